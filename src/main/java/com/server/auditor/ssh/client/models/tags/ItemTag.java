package com.server.auditor.ssh.client.models.tags;

/** The tag a list view carries: the id of the item it shows. */
public abstract class ItemTag {
    public long id;
}
