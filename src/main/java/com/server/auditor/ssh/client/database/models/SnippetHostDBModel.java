package com.server.auditor.ssh.client.database.models;

/**
 * A row of the snippet_host table: links a snippet to a host by their local ids.
 */
public class SnippetHostDBModel extends BaseDBModel {

    private Long snippetId;
    private Long hostId;

    public SnippetHostDBModel() {
    }

    public Long getSnippetId() {
        return snippetId;
    }

    public void setSnippetId(Long snippetId) {
        this.snippetId = snippetId;
    }

    public Long getHostId() {
        return hostId;
    }

    public void setHostId(Long hostId) {
        this.hostId = hostId;
    }
}
