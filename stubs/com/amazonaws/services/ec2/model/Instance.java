// Stands in for the EC2 model class of the AWS SDK for Android (aws-android-sdk-ec2 is not served): one instance
// as DescribeInstances reports it (the fields the app reads).
package com.amazonaws.services.ec2.model;

import java.util.ArrayList;
import java.util.List;

public class Instance {
    private String instanceId;
    private String instanceType;
    /**
     * A new instance here starts with an empty Placement, while the SDK model class leaves
     * placement null until it is set.
     */
    private Placement placement = new Placement();
    private String platform;
    private String architecture;
    private String privateIpAddress;
    private String publicDnsName;
    private List<Tag> tags = new ArrayList<>();

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceType() {
        return instanceType;
    }

    public void setInstanceType(String instanceType) {
        this.instanceType = instanceType;
    }

    public Placement getPlacement() {
        return placement;
    }

    public void setPlacement(Placement placement) {
        this.placement = placement;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getArchitecture() {
        return architecture;
    }

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    public String getPrivateIpAddress() {
        return privateIpAddress;
    }

    public void setPrivateIpAddress(String privateIpAddress) {
        this.privateIpAddress = privateIpAddress;
    }

    public String getPublicDnsName() {
        return publicDnsName;
    }

    public void setPublicDnsName(String publicDnsName) {
        this.publicDnsName = publicDnsName;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }
}
