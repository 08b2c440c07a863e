/*
 * Holds the SSH settings shared by config sync payloads and encrypts the sensitive ones in place
 * through a FieldCipher. encrypt uses reflection to walk the declared fields of the runtime class
 * and of its SshConfigBase ancestors. It encrypts every String field that carries Cryptable or
 * Labeled, then restores an environmentVariables value it computed before the walk. decrypt
 * restores only environmentVariables. Because encrypt mutates the instance, calling it twice
 * encrypts the values twice.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.keystore.callbacks.FieldCipher;
import com.server.auditor.ssh.client.crypto.Cryptable;
import com.server.auditor.ssh.client.crypto.DecryptionFallback;
import com.server.auditor.ssh.client.crypto.Labeled;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class SshConfigBase implements Encryptable {

    @SerializedName("color_scheme")
    private final String colorScheme;

    @SerializedName("charset")
    private final String charset;

    @SerializedName("port")
    private final int port;

    @SerializedName("font_size")
    private final int fontSize;

    public final Boolean isShared() {
        return isShared;
    }

    @SerializedName("use_mosh")
    private final boolean isUseMosh;

    @SerializedName("agent_forwarding")
    private final boolean isUseAgentForwarding;

    /**
     * Although final, this field is overwritten by encrypt through reflection because it is a
     * Cryptable String; decrypt does not touch it.
     */
    @SerializedName("mosh_server_command")
    @Cryptable(decryptionFallback = DecryptionFallback.UNCHANGED)
    private final String moshServerCommand;

    @Labeled
    @SerializedName("env_variables")
    private String environmentVariables;

    /**
     * Boxed, so it may be null; it is read through isShared() declared above.
     */
    @SerializedName("is_shared")
    private final Boolean isShared;

    public SshConfigBase(String colorScheme,
                         String charset,
                         int port,
                         int fontSize,
                         boolean isUseMosh,
                         boolean isUseAgentForwarding,
                         String moshServerCommand,
                         String environmentVariables,
                         Boolean isShared) {
        this.colorScheme = colorScheme;
        this.charset = charset;
        this.port = port;
        this.fontSize = fontSize;
        this.isUseMosh = isUseMosh;
        this.isUseAgentForwarding = isUseAgentForwarding;
        this.moshServerCommand = moshServerCommand;
        this.environmentVariables = environmentVariables;
        this.isShared = isShared;
    }

    public final String getColorScheme() {
        return this.colorScheme;
    }

    public final String getCharset() {
        return this.charset;
    }

    public final int getFontSize() {
        return this.fontSize;
    }

    public final int getPort() {
        return this.port;
    }

    public final boolean isUseMosh() {
        return this.isUseMosh;
    }

    public final boolean isUseAgentForwarding() {
        return this.isUseAgentForwarding;
    }

    public final String getMoshServerCommand() {
        return this.moshServerCommand;
    }

    public final String getEnvironmentVariables() {
        return this.environmentVariables;
    }

    public final void setEnvironmentVariables(String env) {
        this.environmentVariables = env;
    }

    @Override
    public void encrypt(FieldCipher cipher) {
        // Fields declared on the runtime class and on every class up to and including this one are visited.
        Field[] fields = collectFields(this.getClass());
        // Encrypted from the plaintext before the loop runs, because the loop also matches this
        // Labeled field and replaces it; the saved result is written back at the end.
        String encrypt = cipher.encrypt(environmentVariables);
        for (Field field : fields) {
            String fieldDescription = "Field name: " + field.getName();
            // Only String fields qualify, so int, boolean and Boolean fields and the transient
            // boolean flags of subclasses are skipped even if annotated.
            if ((SshConfigBaseKt.isCryptable(field) || SshConfigBaseKt.isCryptField(field)) && Intrinsics.areEqual(field.getType(), String.class)) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(this);
                    // A null field value is handed to the cipher as an empty string rather than as
                    // null.
                    if (!(value instanceof String)) {
                        value = null;
                    }
                    String plainValue = (String) value;
                    if (plainValue == null) {
                        plainValue = "";
                    }
                    // setAccessible(true) above is what lets this write private final instance
                    // fields such as moshServerCommand.
                    field.set(this, cipher.encrypt(plainValue));
                } catch (IllegalArgumentException ignored) {
                } catch (IllegalAccessException ignored) { }
            }
        }
        // Replaces the loop's result for this field with a single encryption of its original
        // value.
        environmentVariables = encrypt;
    }

    private static Field[] collectFields(Class<?> type) {
        List<Field> result = new ArrayList<>();
        // Climbs the superclass chain and stops at the first class that is not an SshConfigBase,
        // so Object's fields are never included; for SshConfigBulkNew this yields its own fields
        // followed by this class's.
        for (Class<?> c = type; c != null && SshConfigBase.class.isAssignableFrom(c); c = c.getSuperclass()) {
            Collections.addAll(result, c.getDeclaredFields());
        }
        return result.toArray(new Field[0]);
    }

    @Override
    public void decrypt(FieldCipher cipher) {
        // Reverses only environmentVariables; every other field keeps whatever value it holds.
        environmentVariables = cipher.decrypt(environmentVariables);
    }

    public SshConfigBase(String colorScheme, String charset, int port, int fontSize, boolean isUseMosh, boolean isUseAgentForwarding, String moshServerCommand, String environmentVariables, Boolean isShared, int defaultsMask, DefaultConstructorMarker marker) {
        // Every argument passes through except charset, which becomes "" when bit value 2 of
        // defaultsMask is set; marker is never read. Example: mask 2 with charset "utf-8" gives
        // charset "".
        this(colorScheme, (defaultsMask & 2) != 0?"":charset, port, fontSize, isUseMosh, isUseAgentForwarding, moshServerCommand, environmentVariables, isShared);
    }
}
