package com.server.auditor.ssh.client.synchronization.api.adapters;

/**
 * Bulk upload of local rows. Each bulk model offers a BulkItemCreator (BULK_CREATOR) that turns one database
 * model into the item sent under its "*_set" key.
 */
public class BulkApiAdapter {

    public interface BulkItemCreator<T, M> {
        T createItem(M model);
    }
}
