/*
 * Opens the snippet run screen with the snippet stored as a parcel under "snippet_item" plus one
 * list of integer ids. Saved host ids go under "running_hosts" and open connection ids go under
 * "active_connections". The caller picks which kind of target to send.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.content.Context;
import android.content.Intent;

import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.snippetrun.SnippetRunActivity;

import java.util.ArrayList;

/**
 * Where a snippet runs: on saved hosts (a hidden session each, results tracked) or typed into open
 * connections. Each opens the run screen.
 */
public final class SnippetTargets {

    /**
     * Receives the picked ids together in one list.
     */
    public interface OnTargetsSelectedListener {
        void onTargetsSelected(ArrayList<Integer> ids);
    }

    /**
     * Cannot be instantiated; every member is static.
     */
    private SnippetTargets() {
    }

    public static void runOnHosts(Context context, SnippetItem snippet, ArrayList<Integer> hostIds) {
        context.startActivity(new Intent(context, SnippetRunActivity.class)
                .putExtra("snippet_item", (android.os.Parcelable) snippet)
                .putIntegerArrayListExtra("running_hosts", hostIds));
    }

    public static void runOnConnections(Context context, SnippetItem snippet, ArrayList<Integer> connectionIds) {
        context.startActivity(new Intent(context, SnippetRunActivity.class)
                .putExtra("snippet_item", (android.os.Parcelable) snippet)
                .putIntegerArrayListExtra("active_connections", connectionIds));
    }
}
