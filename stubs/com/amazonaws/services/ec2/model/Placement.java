// Stands in for the EC2 model class of the AWS SDK for Android (aws-android-sdk-ec2 is not served): where an instance runs.
package com.amazonaws.services.ec2.model;

public class Placement {
    private String availabilityZone;

    public String getAvailabilityZone() {
        return availabilityZone;
    }

    public void setAvailabilityZone(String availabilityZone) {
        this.availabilityZone = availabilityZone;
    }
}
