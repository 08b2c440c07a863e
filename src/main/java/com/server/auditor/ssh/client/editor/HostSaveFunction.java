package com.server.auditor.ssh.client.editor;

import com.server.auditor.ssh.client.models.Host;

import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * One-argument Kotlin function. The argument must be a Long[] of ids, which reach
 * launchSharing with the request, host and list captured here.
 */
public final class HostSaveFunction 
        implements Function1 {
    
    private final HostEditorFragment fragment;
    private final HostSaveRequest request;
    private final Host host; 
    private final List list;

    public HostSaveFunction(HostEditorFragment fragment, 
                            HostSaveRequest request, 
                            Host host, 
                            List list) {
        
        this.fragment = fragment;
        this.request = request;
        this.host = host;
        this.list = list;
    }

    public final Object invoke(Object ids) {
        Object object = fragment.launchSharing(
                request,
                host,
                list,
                (Long[])ids);
        
        return object;
    }

    
}
