/*
 * Base activity that applies the stored theme and then makes the status bar transparent, with
 * content laid out behind it. The nested companion holds the window-flag helpers. applyStatusBar
 * runs once after super.onCreate, and updateStatusBar can later choose light or dark status bar
 * icons again, either from a theme id or from a background colour.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.utils.ThemeUtils;

/**
 * Base activity that draws its content behind a transparent status bar.
 */
public abstract class TransparentStatusBarActivity extends InAppNotificationRouterActivity {

    public static final TransparentStatusBarCompanion Companion = new TransparentStatusBarCompanion(null);

    /**
     * Subclasses can override this to choose a theme other than the stored preference. Both
     * onCreate steps use it.
     */
    protected int getThemeId() {
        return AppPreferences2.getInstance().getThemeId();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        ThemeUtils.applyTheme(this, getThemeId());
        super.onCreate(bundle);
        TransparentStatusBarCompanion.applyStatusBarStyle(Companion, this, getThemeId());
    }

    public static final class TransparentStatusBarCompanion {
        private TransparentStatusBarCompanion() {
        }

        public /* synthetic */ TransparentStatusBarCompanion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        private final void setWindowFlag(Window window, int flags, boolean on) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            if( on ) {
                // Turning a flag on ORs it in, and turning it off ANDs with its complement, since
                // flags ^ -1 equals ~flags. Example: clearing 0x4 from 0x6 leaves 0x2.
                attributes.flags = flags | attributes.flags;
            } else {
                attributes.flags = (flags ^ -1) & attributes.flags;
            }
            window.setAttributes(attributes);
        }

        private final void applyStatusBar(AppCompatActivity appCompatActivity, int theme) {
            // On API 23 and up the window draws its own bar background, with colour 0 (fully
            // transparent) and the translucent flag cleared. Older versions get the system
            // translucent status bar instead.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                setWindowFlag(appCompatActivity.getWindow(), WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, true);
                setWindowFlag(appCompatActivity.getWindow(), WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
                appCompatActivity.getWindow().setStatusBarColor(0);
                View decorView = appCompatActivity.getWindow().getDecorView();
                decorView.setSystemUiVisibility(
                        lightStatusBarFlagForTheme(theme)
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            } else {
                setWindowFlag(appCompatActivity.getWindow(), WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, false);
                setWindowFlag(appCompatActivity.getWindow(), WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
            }
        }

        public static final void applyStatusBarStyle(TransparentStatusBarCompanion companion, AppCompatActivity appCompatActivity, int theme) {
            companion.applyStatusBar(appCompatActivity, theme);
        }

        private final boolean isDarkColor(int color) {
            // A colour counts as dark when its luminance is 0.5 or lower. Example: black has
            // luminance 0 and is dark, and white has luminance 1 and is not.
            return 1.0f - androidx.core.graphics.ColorUtils.calculateLuminance(color) >= 0.5;
        }

        private final int lightStatusBarFlagForTheme(int theme) {
            // Dark status bar icons are requested only for theme 0 and only on API 23 and up.
            // Every other case returns 0.
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M || theme != 0 ) {
                return 0;
            }
            return View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        private final int lightStatusBarFlagForColor(int color) {
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isDarkColor(color) ) {
                return 0;
            }
            return View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        public final void updateStatusBar(AppCompatActivity appCompatActivity, int theme, boolean useTheme, int color) {
            View decorView = appCompatActivity.getWindow().getDecorView();
            // useTheme chooses whether the icon style follows the theme id or the given colour.
            // The layout flags are set again either way, because setSystemUiVisibility replaces
            // the whole value.
            int lightStatusBarFlag = useTheme ? lightStatusBarFlagForTheme(theme) : lightStatusBarFlagForColor(color);
            decorView.setSystemUiVisibility(
                    lightStatusBarFlag
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }
}
