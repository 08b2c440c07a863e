package com.server.auditor.ssh.client.database.models;

/**
 * A keyboard shortcut of the terminal's key bar: four key names, shown in ascending order.
 */
public class ShortcutsTrainDBModel extends BaseDBModel {

    private String[] keys;
    private double order;

    public ShortcutsTrainDBModel() {
    }

    public ShortcutsTrainDBModel(String[] keys, double order) {
        this.keys = keys;
        this.order = order;
    }

    public String[] getKeys() {
        return keys;
    }

    public void setKeys(String[] keys) {
        this.keys = keys;
    }

    public double getOrder() {
        return order;
    }

    public void setOrder(double order) {
        this.order = order;
    }
}
