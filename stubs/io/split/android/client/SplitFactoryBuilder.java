// Stands in for the Split.io Android SDK's SplitFactoryBuilder (not served). It keeps the SDK's
// signature (including its checked exceptions) but opens no connection.
package io.split.android.client;

import android.content.Context;

import io.split.android.client.api.Key;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.TimeoutException;

public final class SplitFactoryBuilder {
    private SplitFactoryBuilder() {
    }

    public static SplitFactory build(String apiToken, Key key, SplitClientConfig config, Context context)
            throws IOException, InterruptedException, TimeoutException, URISyntaxException {
        if (apiToken == null || key == null || config == null || context == null) {
            throw new IllegalArgumentException("apiToken, key, config and context are required");
        }
        return new SplitFactory();
    }
}
