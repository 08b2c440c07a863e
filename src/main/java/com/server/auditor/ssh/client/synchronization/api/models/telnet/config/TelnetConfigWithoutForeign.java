/*
 * An abstract JSON base for telnet settings that hold no foreign keys: color scheme, port, font
 * size, charset, cursor blink and the shared flag. The value constructor makes two changes to its
 * input. It lower-cases a non-empty color scheme, and it turns a null charset into "". The
 * no-argument constructor leaves every field null. getShared implements Shareable and returns the
 * flag as stored.
 */
package com.server.auditor.ssh.client.synchronization.api.models.telnet.config;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.Shareable;

import java.util.Locale;

public abstract class TelnetConfigWithoutForeign implements Shareable {

    @SerializedName("color_scheme")
    @Expose
    private String mColorScheme;

    @SerializedName("port")
    @Expose
    private Integer mPort;

    @SerializedName("font_size")
    @Expose
    private Integer mFontSize;

    @SerializedName("charset")
    @Expose
    private String mCharset;

    @SerializedName("cursor_blink")
    @Expose
    private Boolean mCursorBlink;

    @SerializedName("is_shared")
    @Expose
    private Boolean isShared;

    public TelnetConfigWithoutForeign() {
    }

    public TelnetConfigWithoutForeign(String colorScheme, Integer port, Integer fontSize, String charset,
                                      Boolean cursorBlink, boolean isShared) {
        // For example, "Monokai" is stored as "monokai".
        mColorScheme = colorScheme;

        // Color scheme names are sent in lower case
        if (!TextUtils.isEmpty(mColorScheme)) {
            // toLowerCase() uses Locale.ROOT, so the result does not depend on the device
            // locale. Null and empty values are left as they are.
            mColorScheme = mColorScheme.toLowerCase(Locale.ROOT);
        }

        mPort = port;
        mFontSize = fontSize;
        // Objects built with this constructor never return null from getCharset.
        mCharset = charset == null ? "" : charset;
        mCursorBlink = cursorBlink;
        // The primitive argument is boxed, so isShared starts non-null here, and only
        // setShared(null) can make it null.
        this.isShared = isShared;
    }

    public String getCharset() {
        return mCharset;
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public Integer getFontSize() {
        return mFontSize;
    }

    public Integer getPort() {
        return mPort;
    }

    public void setShared(Boolean shared) {
        isShared = shared;
    }

    @Override
    public Boolean getShared() {
        return isShared;
    }

    /**
     * Returns the boxed value unchanged, so it may be null when null was passed in.
     */
    public Boolean isCursorBlink() {
        return mCursorBlink;
    }
}
