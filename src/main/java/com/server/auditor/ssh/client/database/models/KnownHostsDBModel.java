/*
 * Plain holder for one known_host row with the host name, its public key, a marker and a comment,
 * all strings, each with a getter and setter. KnownHostsDBAdapter fills it in readRow and reads it
 * in writeRow.
 */
package com.server.auditor.ssh.client.database.models;

/**
 * A row of the known_host table.
 */
public class KnownHostsDBModel extends BaseDBModel {

    private String hostname;
    private String publicKey;
    private String marker;
    private String comment;

    public KnownHostsDBModel() {
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
