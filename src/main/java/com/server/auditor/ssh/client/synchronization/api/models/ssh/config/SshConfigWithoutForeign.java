/*
 * Abstract base for SSH config payloads that carry settings only, with no references to other
 * synced items; Gson serializes the fields under the shown keys. The full constructor normalizes
 * two inputs, lowercasing the color scheme and turning a null charset into an empty string, and
 * copies the rest as given. The no-arg constructor leaves every field null. Settings are boxed so
 * that each can be absent, and the sharing state is exposed through the Shareable getter and a
 * plain setter.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.crypto.Cryptable;
import com.server.auditor.ssh.client.crypto.DecryptionFallback;
import com.server.auditor.ssh.client.crypto.Labeled;
import com.server.auditor.ssh.client.synchronization.api.Shareable;

import java.util.Locale;

public abstract class SshConfigWithoutForeign implements Shareable {

    @SerializedName("color_scheme")
    private String mColorScheme;

    @SerializedName("port")
    private Integer mPort;

    @SerializedName("font_size")
    private Integer mFontSize;

    @SerializedName("strict_host_key_check")
    private Boolean mStrictHostKeyCheck;

    @SerializedName("use_ssh_key")
    private Boolean mUseSshKey;

    @SerializedName("timeout")
    private Integer mTimeout;

    @SerializedName("is_forward_ports")
    private Boolean mIsForwardPorts;

    @SerializedName("keep_alive_packages")
    private Integer mKeepAlivePackages;

    @SerializedName("charset")
    private String mCharset;

    @SerializedName("cursor_blink")
    private Boolean mCursorBlink;

    @SerializedName("use_mosh")
    private Boolean mIsUseMosh;

    /**
     * Public, and marked Cryptable with an UNCHANGED decryption fallback, while mEnvVariables
     * below is marked Labeled; these are the same markers SshConfigBase.encrypt checks, though
     * nothing in this class acts on them.
     */
    @SerializedName("mosh_server_command")
    @Cryptable(decryptionFallback = DecryptionFallback.UNCHANGED)
    public String mMoshServerCommand;

    @SerializedName("env_variables")
    @Labeled
    public String mEnvVariables;

    @SerializedName("agent_forwarding")
    private Boolean mIsUseAgentForwarding;

    @SerializedName("is_shared")
    private Boolean isShared;

    public SshConfigWithoutForeign() {
    }

    public SshConfigWithoutForeign(String colorScheme,
                                   Integer port,
                                   Integer fontSize,
                                   Boolean strictHostKeyCheck,
                                   Boolean useSshKey,
                                   Integer timeout,
                                   Boolean isForwardPorts,
                                   Integer keepAlivePackages,
                                   String charset,
                                   Boolean cursorBlink,
                                   Boolean isUseMosh,
                                   String moshServerCommand,
                                   String envVariables,
                                   Boolean isUseAgentForwarding,
                                   boolean isShared) {
        mColorScheme = colorScheme;
        // TextUtils.isEmpty is true for null and for "", so either one passes through unchanged.
        // Locale.ROOT keeps the result independent of the device language. Example: "Monokai"
        // becomes "monokai".
        if (!TextUtils.isEmpty(mColorScheme)) {
            mColorScheme = mColorScheme.toLowerCase(Locale.ROOT);
        }

        mPort = port;
        mFontSize = fontSize;
        mStrictHostKeyCheck = strictHostKeyCheck;
        mUseSshKey = useSshKey;
        mTimeout = timeout;
        mIsForwardPorts = isForwardPorts;
        mKeepAlivePackages = keepAlivePackages;
        // Unlike the other arguments, a null charset is stored as "", so getCharset never returns
        // null for objects built by this constructor.
        mCharset = charset == null ? "" : charset;
        mCursorBlink = cursorBlink;
        mIsUseMosh = isUseMosh;
        mMoshServerCommand = moshServerCommand;
        mEnvVariables = envVariables;
        mIsUseAgentForwarding = isUseAgentForwarding;
        // The primitive argument is boxed, so this constructor never stores null here, while the
        // no-arg constructor and setShared(null) can.
        this.isShared = isShared;
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public Integer getPort() {
        return mPort;
    }

    public Integer getFontSize() {
        return mFontSize;
    }

    public Integer getTimeout() {
        return mTimeout;
    }

    public Integer getKeepAlivePackages() {
        return mKeepAlivePackages;
    }

    public Boolean isIsForwardPorts() {
        return mIsForwardPorts;
    }

    public Boolean isUseSshKey() {
        return mUseSshKey;
    }

    public Boolean isStrictHostKeyCheck() {
        return mStrictHostKeyCheck;
    }

    public String getCharset() {
        return mCharset;
    }

    public Boolean isCursorBlink() {
        return mCursorBlink;
    }

    public Boolean isUseMosh() {
        return mIsUseMosh;
    }

    public void setUseAgentForwarding(Boolean isUseAgentForwarding) {
        mIsUseAgentForwarding = isUseAgentForwarding;
    }

    public Boolean getUseAgentForwarding() {
        return mIsUseAgentForwarding;
    }

    /**
     * Returns the boxed flag as stored, which can be null.
     */
    @Override
    public Boolean getShared() {
        return isShared;
    }

    public void setShared(Boolean shared) {
        isShared = shared;
    }
}
