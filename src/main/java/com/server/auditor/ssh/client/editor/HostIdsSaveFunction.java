package com.server.auditor.ssh.client.editor;

import com.server.auditor.ssh.client.models.Host;

import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Later save step. It keeps the ids from the earlier step and passes them with the new Long[]
 * argument to launchSharingUpdate; any other argument type throws.
 */
public final class HostIdsSaveFunction 
        implements Function1 {
    
    private final HostEditorFragment fragment;
    private final HostSaveRequest request;
    private final Host host;
    private final List list;
    private final Long[] ids;

    public HostIdsSaveFunction(HostEditorFragment fragment, 
                               HostSaveRequest request, 
                               Host host, 
                               List list, 
                               Long[] ids) {
        
        this.fragment = fragment;
        this.request = request;
        this.host = host;
        this.list = list;
        this.ids = ids;
    }

    public final Object invoke(Object p1) {
        Object object = this.fragment.launchSharingUpdate(
                this.request,
                this.host,
                this.list,
                this.ids,
                (Long[])p1);
        
        return object;
    }

}
