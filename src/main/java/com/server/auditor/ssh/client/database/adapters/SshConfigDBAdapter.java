/*
 * Maps ssh_config rows to SshRemoteConfigDBModel objects and back through the shared adapter base.
 * readRow and writeRow handle the same eleven columns: display settings, port, mosh and agent
 * forwarding flags, environment variables, and the ids of an identity, a proxy and a startup
 * snippet.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;

/**
 * SSH settings of hosts and groups. Table ssh_config.
 */
public class SshConfigDBAdapter extends DbAdapterAbstract<SshRemoteConfigDBModel> {

    public static final String TABLE = "ssh_config";

    public SshConfigDBAdapter(SQLiteOpenHelper helper) {
        super(helper, TABLE);
    }

    @Override
    protected SshRemoteConfigDBModel newModel() {
        return new SshRemoteConfigDBModel();
    }

    @Override
    protected void readRow(Cursor cursor, SshRemoteConfigDBModel model) {
        model.setColorScheme(getString(cursor, "color_scheme"));
        model.setCharset(getString(cursor, "charset"));
        // Port and font size use getInteger rather than a primitive read, matching the boxed
        // values that writeRow later passes back to ContentValues.put.
        model.setPort(getInteger(cursor, "port"));
        model.setFontSize(getInteger(cursor, "font_size"));
        model.setUseMosh(getBoolean(cursor, "use_mosh"));
        model.setMoshServerCommand(getString(cursor, "mosh_server_command"));
        model.setUseAgentForwarding(getBoolean(cursor, "agent_forwarding"));
        model.setEnvironmentVariables(getString(cursor, "env_variables"));
        model.setIdentityId(getLong(cursor, "identity_id"));
        model.setProxyId(getLong(cursor, "proxy_id"));
        model.setStartupSnippetId(getLong(cursor, "startup_snippet_id"));
    }

    @Override
    protected void writeRow(SshRemoteConfigDBModel model, ContentValues values) {
        values.put("color_scheme", model.getColorScheme());
        values.put("charset", model.getCharset());
        values.put("port", model.getPort());
        values.put("font_size", model.getFontSize());
        // Both flags are written with putBoolean and read with getBoolean, so their stored form is
        // whatever that base helper pair agrees on. Writing one of them directly with put would
        // break that pairing.
        putBoolean(values, "use_mosh", model.getUseMosh());
        values.put("mosh_server_command", model.getMoshServerCommand());
        putBoolean(values, "agent_forwarding", model.getUseAgentForwarding());
        values.put("env_variables", model.getEnvironmentVariables());
        values.put("identity_id", model.getIdentityId());
        values.put("proxy_id", model.getProxyId());
        values.put("startup_snippet_id", model.getStartupSnippetId());
    }
}
