package com.server.auditor.ssh.client.fragments.hosteditor.dialogs;

import android.text.TextUtils;

import com.server.auditor.ssh.client.R;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks a charset among those Java knows. The first entry, "" (shown as the default charset the
 * host would get), clears the host's own charset.
 */
public class CharsetSelectionDialog extends SelectionDialog<String> {

    @Override
    protected List<String> getValues() {
        List<String> values = new ArrayList<>();
        values.add("");
        values.addAll(Charset.availableCharsets().keySet());
        return values;
    }

    @Override
    protected String getTitle(String value) {
        return TextUtils.isEmpty(value)
                ? getString(R.string.hostseditor_default_charset, defaultValue != null ? defaultValue : "UTF-8")
                : value;
    }

    @Override
    protected int getTitleResId() {
        return R.string.hostseditor_charset;
    }
}
