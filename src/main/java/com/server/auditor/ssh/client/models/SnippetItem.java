/*
 * Holds a snippet's id, title, script text and execute flag, and moves it between screens either
 * by Java serialization or as a Parcelable. getExpression and getScript read the same field, which
 * setScript writes. writeToParcel and CREATOR must handle the four fields in one order: id, title,
 * expression, then execute as an int.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A snippet as the app uses it (one snippet row).
 */
public class SnippetItem implements Serializable, Parcelable {

    private long id;
    private String title;
    private String expression;
    private boolean execute;

    public SnippetItem() {
    }

    /** A snippet made on the spot from a script (not saved). */
    public SnippetItem(String script, long id) {
        // The title stays null here, so a snippet built from a bare script has no name.
        this.id = id;
        this.expression = script;
    }

    /**
     * Copies all four fields; execute is set after the chained call because the three-argument
     * constructor does not take it.
     */
    public SnippetItem(SnippetItem other) {
        this(other.id, other.title, other.expression);
        this.execute = other.execute;
    }

    public SnippetItem(long id, String title, String expression) {
        this.id = id;
        this.title = title;
        this.expression = expression;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getExpression() {
        return expression;
    }

    public String getScript() {
        return expression;
    }

    public void setScript(String script) {
        this.expression = script;
    }

    /** Whether the script is run (a newline after it) when typed into a terminal. */
    public boolean isExecute() {
        return execute;
    }

    public void setExecute(boolean execute) {
        this.execute = execute;
    }

    public static final Creator<SnippetItem> CREATOR = new Creator<SnippetItem>() {
        @Override
        public SnippetItem createFromParcel(Parcel in) {
            // Reads back in the order writeToParcel wrote: the long id, title, expression, then an
            // int where any non-zero value means execute.
            SnippetItem item = new SnippetItem(in.readLong(), in.readString(), in.readString());
            item.execute = in.readInt() != 0;
            return item;
        }

        @Override
        public SnippetItem[] newArray(int size) {
            return new SnippetItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(title);
        out.writeString(expression);
        // The flag is written as 1 or 0, and it must stay last to match createFromParcel.
        out.writeInt(execute ? 1 : 0);
    }
}
