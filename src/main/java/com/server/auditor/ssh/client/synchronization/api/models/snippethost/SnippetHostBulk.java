/*
 * Builds one snippet-to-host link for a bulk sync payload, which Gson writes under the keys
 * snippet, host and updated_at. The full constructor looks up both ids in the local host and
 * snippet tables. It rewrites any id that is not found into a set reference string, so each id
 * field may hold either a Long or a String.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippethost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;

public class SnippetHostBulk {
    @Expose
    @SerializedName("snippet")
    private Object mSnippetId;
    @Expose
    @SerializedName("host")
    private Object mHostId;
    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    public SnippetHostBulk() {

    }

    public SnippetHostBulk(Long snippetId, Long hostId, String updatedAt) {
        mSnippetId = snippetId;
        mHostId = hostId;
        mUpdatedAt = updatedAt;
        DbAdapterAbstract hostDbAdapter = App.getInstance().getHostDBAdapter();
        DbAdapterAbstract snippetDbAdapter = App.getInstance().getSnippetDBAdapter();
        HostDBModel host = (HostDBModel) hostDbAdapter.getItemByRemoteId(hostId);
        SnippetDBModel snippet = (SnippetDBModel) snippetDbAdapter.getItemByRemoteId(snippetId);
        // Ids unknown locally are sent as references to items of the same bulk request
        if (host == null) {
            // Example: hostId 42 with no matching local host becomes the string "host_set/42".
            mHostId = String.format("%s/%s", "host_set", mHostId);
        }
        if (snippet == null) {
            mSnippetId = String.format("%s/%s", "snippet_set", mSnippetId);
        }
    }

    public Object getHostId() {
        return mHostId;
    }

    public Object getSnippetId() {
        return mSnippetId;
    }

    public void setHostId(Object hostId) {
        mHostId = hostId;
    }

    public void setSnippetId(Object snippetId) {
        mSnippetId = snippetId;
    }
}
