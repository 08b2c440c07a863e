package com.server.auditor.ssh.client.synchronization.api.models.telnet.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Telnet settings as an item of a bulk upload: the shared settings with their identity and update time.
 */
public class TelnetConfigBulk extends TelnetConfigWithoutForeign {

    @SerializedName("identity")
    @Expose
    private Long mIdentityId;

    @SerializedName("updated_at")
    @Expose
    private String mUpdatedAt;

    public TelnetConfigBulk(String colorScheme, Integer port, Integer fontSize, Boolean cursorBlink, String charset,
                            Long identityId, String updatedAt, boolean isShared) {
        super(colorScheme, port, fontSize, charset, cursorBlink, isShared);
        mIdentityId = identityId;
        mUpdatedAt = updatedAt;
    }
}
