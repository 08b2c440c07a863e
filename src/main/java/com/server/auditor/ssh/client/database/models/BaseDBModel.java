package com.server.auditor.ssh.client.database.models;

/**
 * The columns every synced row has: the local row id, the id the sync server gave it, the time of
 * the last local change, the sync status (see DbAdapterAbstract.STATUS_*) and the team-shared flag.
 */
public abstract class BaseDBModel implements java.io.Serializable {

    private long idInDatabase;
    private Long idOnServer;
    private String updatedAtTime;
    private int status;
    private boolean isShared;

    public long getIdInDatabase() {
        return idInDatabase;
    }

    public void setIdInDatabase(long idInDatabase) {
        this.idInDatabase = idInDatabase;
    }

    public Long getIdOnServer() {
        return idOnServer;
    }

    public void setIdOnServer(Long idOnServer) {
        this.idOnServer = idOnServer;
    }

    public String getUpdatedAtTime() {
        return updatedAtTime;
    }

    public void setUpdatedAtTime(String updatedAtTime) {
        this.updatedAtTime = updatedAtTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isShared() {
        return isShared;
    }

    public void setShared(boolean shared) {
        isShared = shared;
    }
}
