/*
 * A bag of public, mutable fields that the host and group editors fill and read. It has no methods
 * or checks. It starts with no tags in an empty list and every other field at its Java default.
 */
package com.server.auditor.ssh.client.editor;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.util.ArrayList;
import java.util.List;

/** What a host or group editor is editing; id -1 is a new one. */
public class HostSaveRequest {
    public long id = -1L;
    public String alias;
    public String hostname;
    public List<TagDBModel> tags = new ArrayList<>();
    public GroupDBModel parentGroup;
    public SshProperties sshProperties;
    public TelnetProperties telnetProperties;
    /**
     * A Boolean object, so besides true and false it can stay null when nothing was chosen.
     */
    public Boolean backspaceType;
    public boolean shared;
    public ChainingHost chainingHost;
}
