// Stands in for the EC2 request class of the AWS SDK for Android (aws-android-sdk-ec2 is not served): all instances
// of the account in the client's region.
package com.amazonaws.services.ec2.model;

import com.amazonaws.AmazonWebServiceRequest;

public class DescribeInstancesRequest extends AmazonWebServiceRequest {
}
