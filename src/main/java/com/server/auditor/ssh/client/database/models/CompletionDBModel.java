/*
 * Holds one completion word with its row id, its use count and an updated value, and converts
 * itself to ContentValues for writing.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

/**
 * A word the terminal offers as a completion, with how often it was picked and when last.
 */
public class CompletionDBModel {

    private long id;
    private String text;
    private int useCounter;
    private long updated;

    public CompletionDBModel(long id, String text, int useCounter, long updated) {
        this.id = id;
        this.text = text;
        this.useCounter = useCounter;
        this.updated = updated;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public int getUseCounter() {
        return useCounter;
    }

    public void setUseCounter(int useCounter) {
        this.useCounter = useCounter;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    /**
     * The id is not put into the values, so only text, use_counter and updated are written. text
     * and id have no setters and keep their constructor values.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("text", text);
        values.put("use_counter", useCounter);
        values.put("updated", updated);
        return values;
    }
}
