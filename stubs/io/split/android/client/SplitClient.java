// Stands in for the Split.io Android SDK's SplitClient (io.split.client:android-client, not served).
// No server is reached: there are no split definitions, so every treatment is "control", the SDK's
// answer for an unknown split, and the app falls back to its default variant.
package io.split.android.client;

import android.os.Handler;
import android.os.Looper;

import io.split.android.client.events.SplitEvent;
import io.split.android.client.events.SplitEventTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SplitClient {
    public static final String CONTROL = "control";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<SplitEventTask> readyTasks = new ArrayList<>();
    private boolean ready;
    private boolean destroyed;

    SplitClient() {
        // With nothing to fetch, the client is ready as soon as the main thread runs again.
        handler.post(this::markReady);
    }

    private void markReady() {
        if (destroyed) {
            return;
        }
        ready = true;
        List<SplitEventTask> tasks = new ArrayList<>(readyTasks);
        readyTasks.clear();
        for (SplitEventTask task : tasks) {
            fire(task);
        }
    }

    private void fire(SplitEventTask task) {
        task.onPostExecution(this);
        task.onPostExecutionView(this);
    }

    public boolean isReady() {
        return ready;
    }

    public void on(SplitEvent event, SplitEventTask task) {
        if (event == SplitEvent.SDK_READY) {
            if (ready) {
                handler.post(() -> fire(task));
            } else {
                readyTasks.add(task);
            }
        }
        // SDK_READY_TIMED_OUT never fires: the stand-in is always ready in time.
    }

    public String getTreatment(String split) {
        return CONTROL;
    }

    public String getTreatment(String split, Map<String, Object> attributes) {
        return CONTROL;
    }

    public void destroy() {
        destroyed = true;
        readyTasks.clear();
    }
}
