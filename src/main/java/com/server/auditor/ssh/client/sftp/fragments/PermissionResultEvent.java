package com.server.auditor.ssh.client.sftp.fragments;

/** A permission answer handed on through the event bus to the SFTP tab of the terminal screen. */
public class PermissionResultEvent {

    private final int mRequestCode;
    private final String[] mPermissions;
    private final int[] mGrantResults;

    public PermissionResultEvent(int requestCode, String[] permissions, int[] grantResults) {
        mRequestCode = requestCode;
        mPermissions = permissions;
        mGrantResults = grantResults;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public String[] getPermissions() {
        return mPermissions;
    }

    public int[] getGrantResults() {
        return mGrantResults;
    }
}
