package com.server.auditor.ssh.client.contracts;

/**
 * A screen that names the title its host shows for it.
 */
public interface TitledScreen {
    int getTitleRes();
}
