/*
 * Zero-argument Kotlin function that calls closeIfVisible on the held GroupEditorFragment and
 * returns its result unchanged.
 */
package com.server.auditor.ssh.client.editor;

import kotlin.jvm.functions.Function0;

public final class CloseIfVisibleFunction implements Function0 {
    public CloseIfVisibleFunction(GroupEditorFragment fragment) {
        this.fragment = fragment;
    }

    private final GroupEditorFragment fragment;

    public final Object invoke() {
        Object object = this.fragment.closeIfVisible();
        
        return object;
    }

    
}
