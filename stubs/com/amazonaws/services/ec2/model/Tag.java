// Stands in for the EC2 model class of the AWS SDK for Android (aws-android-sdk-ec2 is not served): a key/value tag.
package com.amazonaws.services.ec2.model;

public class Tag {
    private String key;
    private String value;

    public Tag() {
    }

    public Tag(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
