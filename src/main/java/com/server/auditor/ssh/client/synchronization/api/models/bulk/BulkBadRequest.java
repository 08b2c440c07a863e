package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One object of a bulk upload that the server refused: its set name (e.g. "host_set"), its local
 * and remote ids, and the server's message (shown by MergeIssueDialog).
 */
public class BulkBadRequest {

    @SerializedName("object_type")
    @Expose
    private String objectType;

    @SerializedName("local_id")
    @Expose
    private Long localId;

    @SerializedName("remote_id")
    @Expose
    private Long remoteId;

    @SerializedName("error_message")
    @Expose
    private String errorMessage;

    public BulkBadRequest() {
    }

    public BulkBadRequest(String objectType, Long localId, Long remoteId, String errorMessage) {
        this.objectType = objectType;
        this.localId = localId;
        this.remoteId = remoteId;
        this.errorMessage = errorMessage;
    }

    public String getObjectType() {
        return objectType;
    }

    public Long getLocalId() {
        return localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
