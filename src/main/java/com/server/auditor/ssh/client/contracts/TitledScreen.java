package com.server.auditor.ssh.client.contracts;

/**
 * A screen that names the title its host shows for it.
 */
public interface TitledScreen {
    /** Each screen names its title under one of the two names; each answers for the other. */
    default int getTitleRes() {
        return getTitleResId();
    }

    default int getTitleResId() {
        return getTitleRes();
    }
}
