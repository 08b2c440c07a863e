// Stands in for the Split.io Android SDK's SplitClientConfig (not served): holds the values set,
// which the local stand-in client does not need.
package io.split.android.client;

public class SplitClientConfig {
    private final int impressionsRefreshRate;
    private final int connectionTimeout;
    private final int readTimeout;

    private SplitClientConfig(Builder builder) {
        this.impressionsRefreshRate = builder.impressionsRefreshRate;
        this.connectionTimeout = builder.connectionTimeout;
        this.readTimeout = builder.readTimeout;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int impressionsRefreshRate() {
        return impressionsRefreshRate;
    }

    public int connectionTimeout() {
        return connectionTimeout;
    }

    public int readTimeout() {
        return readTimeout;
    }

    /**
     * Only three settings exist here, while the SDK's builder has many more, such as feature and
     * segment refresh rates; calls to those will not compile.
     */
    public static final class Builder {
        private int impressionsRefreshRate = 1800;
        private int connectionTimeout = 15000;
        private int readTimeout = 15000;

        public Builder impressionsRefreshRate(int seconds) {
            this.impressionsRefreshRate = seconds;
            return this;
        }

        public Builder connectionTimeout(int millis) {
            this.connectionTimeout = millis;
            return this;
        }

        public Builder readTimeout(int millis) {
            this.readTimeout = millis;
            return this;
        }

        public SplitClientConfig build() {
            return new SplitClientConfig(this);
        }
    }
}
