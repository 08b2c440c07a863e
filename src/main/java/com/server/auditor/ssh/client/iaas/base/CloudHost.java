package com.server.auditor.ssh.client.iaas.base;

import java.util.List;

/** A server found at a cloud provider, ready to become a host: its label, address and attributes. */
public class CloudHost {

    private final String label;
    private final String address;
    private final List<String> attributes;
    private final String zone;

    public CloudHost(String label, String address, List<String> attributes, String zone) {
        this.label = label;
        this.address = address;
        this.attributes = attributes;
        this.zone = zone;
    }

    public String getLabel() {
        return label;
    }

    public String getAddress() {
        return address;
    }

    public List<String> getAttributes() {
        return attributes;
    }

    public String getZone() {
        return zone;
    }
}
