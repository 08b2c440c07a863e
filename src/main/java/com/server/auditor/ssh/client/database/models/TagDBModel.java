/*
 * One tag row with only a title. Equality and hashing use the local database id together with the
 * title, and toString returns the bare title, so list widgets that print items through toString
 * show the tag's name.
 */
package com.server.auditor.ssh.client.database.models;

/**
 * A row of the tag table.
 */
public class TagDBModel extends BaseDBModel {

    private String title;

    public TagDBModel() {
    }

    public TagDBModel(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TagDBModel)) return false;
        TagDBModel other = (TagDBModel) o;
        // Both the local id and the title must match. hashCode hashes the same two values, so tags
        // that are equal here also land in the same hash bucket.
        return getIdInDatabase() == other.getIdInDatabase() && java.util.Objects.equals(title, other.title);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(getIdInDatabase(), title);
    }

    @Override
    public String toString() {
        // Returns the title unchanged, which is null for a tag built with the no-argument
        // constructor and never given a title.
        return title;
    }
}
