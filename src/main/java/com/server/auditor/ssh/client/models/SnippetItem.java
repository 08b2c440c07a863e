package com.server.auditor.ssh.client.models;

import java.io.Serializable;

/**
 * A snippet as the app uses it (one snippet row).
 */
public class SnippetItem implements Serializable {

    private long id;
    private String title;
    private String expression;

    public SnippetItem() {
    }

    /** A snippet made on the spot from a script (not saved). */
    public SnippetItem(String script, long id) {
        this.id = id;
        this.expression = script;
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
}
