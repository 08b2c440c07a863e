package com.server.auditor.ssh.client.database.models;

/**
 * A row of the tag_host table: links a tag to a host by their local ids.
 */
public class TagHostDBModel extends BaseDBModel {

    private Long tagId;
    private Long hostId;

    public TagHostDBModel() {
    }

    public TagHostDBModel(Long tagId, Long hostId) {
        this.tagId = tagId;
        this.hostId = hostId;
    }

    public Long getTagId() {
        return tagId;
    }

    public void setTagId(Long tagId) {
        this.tagId = tagId;
    }

    public Long getHostId() {
        return hostId;
    }

    public void setHostId(Long hostId) {
        this.hostId = hostId;
    }
}
