// Stands in for the Split.io Android SDK's api.Key (not served): the matching and bucketing keys.
package io.split.android.client.api;

public final class Key {
    private final String matchingKey;
    private final String bucketingKey;

    public Key(String matchingKey, String bucketingKey) {
        this.matchingKey = matchingKey;
        this.bucketingKey = bucketingKey;
    }

    public String matchingKey() {
        return matchingKey;
    }

    public String bucketingKey() {
        return bucketingKey;
    }
}
