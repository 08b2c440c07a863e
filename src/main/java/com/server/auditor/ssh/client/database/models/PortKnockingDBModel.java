/*
 * Plain holder for one port_knocking row: a title, the expression text and the id of the owning
 * host, each with a getter and setter.
 */
package com.server.auditor.ssh.client.database.models;

/**
 * A row of the port_knocking table.
 */
public class PortKnockingDBModel extends BaseDBModel {

    private String title;
    private String expression;
    /**
     * A boxed Long, matching the host_id value the adapter reads with getLong and queries by.
     */
    private Long hostId;

    public PortKnockingDBModel() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public Long getHostId() {
        return hostId;
    }

    public void setHostId(Long hostId) {
        this.hostId = hostId;
    }
}
