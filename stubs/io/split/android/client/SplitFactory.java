// Stands in for the Split.io Android SDK's SplitFactory (not served): hands out one local client.
package io.split.android.client;

public class SplitFactory {
    private final SplitClient client = new SplitClient();

    SplitFactory() {
    }

    public SplitClient client() {
        return client;
    }

    public void destroy() {
        client.destroy();
    }
}
