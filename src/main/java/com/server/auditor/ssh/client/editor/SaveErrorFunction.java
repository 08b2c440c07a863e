/*
 * One-argument Kotlin function for group save failures; the argument is cast to Throwable, so any
 * other type throws before onSaveError runs.
 */
package com.server.auditor.ssh.client.editor;

import kotlin.jvm.functions.Function1;

public final class SaveErrorFunction implements Function1 {
    
    private final GroupEditorFragment fragment;

    public SaveErrorFunction(GroupEditorFragment fragment) {
        this.fragment = fragment;
    }

    public final Object invoke(Object p1) {
        Object object = this.fragment.onSaveError((Throwable)p1);
        
        return object;
    }

    
}
