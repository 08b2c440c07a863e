// Stands in for the Split.io Android SDK's events.SplitEventTask (not served): the callback run
// when a client event fires, first off the view, then on the main thread.
package io.split.android.client.events;

import io.split.android.client.SplitClient;

public abstract class SplitEventTask {
    public void onPostExecution(SplitClient client) {
    }

    public void onPostExecutionView(SplitClient client) {
    }
}
