/*
 * Builds a bulk telnet config from a stored TelnetRemoteConfigDBModel and tags it with the local
 * database id under the JSON key "local_id". BULK_CREATOR validates the model and converts its
 * color scheme with VariablesConverter.deconvertToAPIColorScheme. It then passes port, font size,
 * charset, cursor blink, identity id, update time and the shared flag to the constructor.
 */
package com.server.auditor.ssh.client.synchronization.api.models.telnet.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.api.VariablesConverter;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import lib.common.model.validation.ModelValidator;

public class TelnetConfigBulkLocal extends TelnetConfigBulk {
    public static final BulkApiAdapter.BulkItemCreator<TelnetConfigBulk, TelnetRemoteConfigDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<TelnetConfigBulk, TelnetRemoteConfigDBModel>() {
                @Override
                public TelnetConfigBulk createItem(TelnetRemoteConfigDBModel model) {
                    ModelValidator.validate(model);
                    // The converted name then goes through TelnetConfigWithoutForeign, which may
                    // lower-case it again if it is not empty.
                    String colorScheme = VariablesConverter.deconvertToAPIColorScheme(model.getColorScheme());
                    return new TelnetConfigBulkLocal(colorScheme, model.getPort(), model.getFontSize(),
                            model.getCharset(), model.isIsCursorBlink(), model.getIdInDatabase(),
                            model.getIdentityId(), model.getUpdatedAtTime(), model.isShared());
                }
            };

    @SerializedName("local_id")
    @Expose
    private Long mId;

    /**
     * The parameter mId shadows the field, so the field is assigned through this.mId.
     */
    public TelnetConfigBulkLocal(String colorScheme, Integer port, Integer fontSize, String charset,
                            Boolean cursorBlink, Long mId, Long mIdentityId, String updatedAt, boolean isShared) {
        // TelnetConfigBulk's constructor takes cursorBlink before charset, the reverse of this
        // constructor's order. It also takes the identity id but not the local id.
        super(colorScheme, port, fontSize, cursorBlink, charset, mIdentityId, updatedAt, isShared);
        this.mId = mId;
    }

    public Long getId() {
        return mId;
    }
}
