/*
 * A plain holder for one snippet row: a title, the expression text and a close-after-run flag,
 * with nothing but getters and setters around them.
 */
package com.server.auditor.ssh.client.database.models;

/**
 * A row of the snippet table.
 */
public class SnippetDBModel extends BaseDBModel {

    private String title;
    private String expression;
    /**
     * A Boolean object rather than a primitive, so it can be null as well as true or false, and
     * readers must allow for null.
     */
    private Boolean closeAfterRunDefault;

    public SnippetDBModel() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public Boolean getCloseAfterRunDefault() {
        return closeAfterRunDefault;
    }

    public void setCloseAfterRunDefault(Boolean closeAfterRunDefault) {
        this.closeAfterRunDefault = closeAfterRunDefault;
    }
}
