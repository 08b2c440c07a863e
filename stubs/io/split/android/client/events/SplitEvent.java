// Stands in for the Split.io Android SDK's events.SplitEvent (not served).
package io.split.android.client.events;

public enum SplitEvent {
    SDK_READY,
    SDK_READY_TIMED_OUT
}
