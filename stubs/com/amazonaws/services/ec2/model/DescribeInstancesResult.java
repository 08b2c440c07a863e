// Stands in for the EC2 result class of the AWS SDK for Android (aws-android-sdk-ec2 is not served).
package com.amazonaws.services.ec2.model;

import java.util.ArrayList;
import java.util.List;

public class DescribeInstancesResult {
    private final List<Reservation> reservations = new ArrayList<>();

    public List<Reservation> getReservations() {
        return reservations;
    }
}
