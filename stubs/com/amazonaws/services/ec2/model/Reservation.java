// Stands in for the EC2 model class of the AWS SDK for Android (aws-android-sdk-ec2 is not served): the instances
// started by one launch request.
package com.amazonaws.services.ec2.model;

import java.util.ArrayList;
import java.util.List;

public class Reservation {
    private List<Instance> instances = new ArrayList<>();

    public List<Instance> getInstances() {
        return instances;
    }
}
