package com.server.auditor.ssh.client.models.tags;

/** An item tag whose id is -1 (the root) until set. */
public class DefaultItemTag extends ItemTag {
    public DefaultItemTag() {
        id = -1;
    }
}
