package com.server.auditor.ssh.client.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import com.server.auditor.ssh.client.crypto.credentials.DefaultKeyStorageProvider;
import com.server.auditor.ssh.client.crypto.credentials.KeyStorageMigrator;
import com.server.auditor.ssh.client.crypto.credentials.KeyStorageProvider;
import com.server.auditor.ssh.client.pincode.PinCodeManager;

import java.security.KeyStore;

/**
 * The application class named in the manifest. It runs the start-up steps: the key-storage
 * migrations, then the preference migrations (through the first AppPreferences2 access).
 */
public class TermiusApplication extends App {
    /**
     * Preference key of the random id that keys this installation for the feature-flag client.
     */
    public static final String USER_PREFERENCE = "feature_flag_user_key";

    private static TermiusApplication instance;
    private static boolean coldStart = true;
    private static boolean locked;
    private static boolean planScreenShown;

    public static TermiusApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * True until the app has once been in the foreground and left it.
     */
    public static boolean isColdStart() {
        return coldStart;
    }

    public static void setLocked(boolean isLocked) {
        locked = isLocked;
    }

    /**
     * True while the choose-plan screen is open, so it is not opened a second time.
     */
    public static boolean isPlanScreenSuppressed() {
        return planScreenShown;
    }

    public static void setPlanScreenShown(boolean shown) {
        planScreenShown = shown;
    }

    @Override
    public void onCreate() {
        instance = this;
        // A new process starts cold, with no plan screen open (a static outlives the Application where a host reuses the classes).
        coldStart = true;
        planScreenShown = false;
        super.onCreate();
        new KeyStorageMigrator(androidKeyStore(), new KeyStorageProvider().createStorage(this),
                new DefaultKeyStorageProvider().createStorage(this)).migrate();
        AppPreferences2.open(this);
        // The app ships the in-app messages and their bell on, as it ships the ft_* flags; a stored choice stays.
        if (!AppPreferences2.getInstance().getPreferences().contains("show_bell")) {
            AppPreferences2.getInstance().getPreferences().edit().putBoolean("show_bell", true).apply();
        }
        // Image views of the onboarding screens (SimpleDraweeView) need the image pipeline; it keeps
        // images in Java buffers (the app ships no native image code).
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        registerActivityLifecycleCallbacks(new ForegroundTracker());
    }

    /** The Android KeyStore, or null where the platform has none (the migrations then keep plain storage). */
    static KeyStore androidKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Counts started activities; when the last one stops the app has left the foreground, and a
     * later return to it is no longer a cold start. Coming to the foreground asks for the PIN when
     * the lock timeout has passed; leaving it records the time.
     */
    private static final class ForegroundTracker implements ActivityLifecycleCallbacks {
        private int started;

        @Override
        public void onActivityStarted(Activity activity) {
            if (started++ == 0) {
                new PinCodeManager().lockIfNeeded(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            started--;
            if (started == 0) {
                coldStart = false;
                new PinCodeManager().resetLockState(activity);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
