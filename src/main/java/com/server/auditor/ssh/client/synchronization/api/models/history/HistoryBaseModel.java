/*
 * Carries one command history entry (command, timestamp text and a local integer id), mapped to
 * JSON keys by Gson and read back through getters.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.SerializedName;

public class HistoryBaseModel {

    @SerializedName("local_id")
    private Integer mLocalId;

    @SerializedName("timestamp")
    private String mTimestamp;

    @SerializedName("command")
    private String mCommand;

    /**
     * Lets Gson build instances, leaving every field null until it fills them.
     */
    public HistoryBaseModel() {
    }

    public HistoryBaseModel(Integer id, String timeStamp, String command) {
        mLocalId = id;
        mTimestamp = timeStamp;
        mCommand = command;
    }

    public String getCommand() {
        return mCommand;
    }

    public Integer getLocalId() {
        return mLocalId;
    }

    public String getTimestamp() {
        return mTimestamp;
    }
}
