/*
 * Carries the display settings of one trial-expired page: a text, an icon, several int color
 * values, a light-status-bar flag, a fragment class and a no-argument callback. Every field is
 * final and set once by the constructor, and getters read them. equals, hashCode and toString each
 * cover all twelve fields, so two models match only when every field matches.
 */
package com.server.auditor.ssh.client.navigation;

import androidx.fragment.app.Fragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class TrialExpiredPageModel {

    private final String text;

    private final int icon;

    private final int textColor;

    private final int backgroundColor;

    private final int shadowColor;

    private final int titleColor;

    private final int contentBackgroundColor;

    private final int bottomBackgroundColor;

    private final int bottomShadowColor;

    private final boolean isStatusBarLight;

    /**
     * Bounded to Fragment subclasses, so only a fragment type can be stored; the model keeps the
     * class, not an instance.
     */
    private final Class<? extends Fragment> fragmentClass;

    /**
     * Callback that takes nothing and returns Unit. Model equality depends on this object's own
     * equals, so two distinct callback objects make models unequal unless their class defines
     * equality otherwise.
     */
    private final Function0<Unit> function;

    public final String getText() {
        return this.text;
    }

    public final int getIcon() {
        return this.icon;
    }

    public final int getTextColor() {
        return this.textColor;
    }

    public final int getBackgroundColor() {
        return this.backgroundColor;
    }

    public final int getShadowColor() {
        return this.shadowColor;
    }

    public final int getTitleColor() {
        return this.titleColor;
    }

    public final int getContentBackgroundColor() {
        return this.contentBackgroundColor;
    }

    public final int getBottomBackgroundColor() {
        return this.bottomBackgroundColor;
    }

    public final int getBottomShadowColor() {
        return this.bottomShadowColor;
    }

    public final boolean isStatusBarLight() {
        return this.isStatusBarLight;
    }

    public final Class<? extends Fragment> getFragmentClass() {
        return this.fragmentClass;
    }

    public final Function0<Unit> getFunction() {
        return this.function;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof TrialExpiredPageModel) {
                TrialExpiredPageModel other = (TrialExpiredPageModel) obj;
                // Intrinsics.areEqual is a null-safe equals, so text, fragmentClass and function
                // may be null on both sides and still match. The ints and the flag are compared
                // with ==.
                if (Intrinsics.areEqual(this.text, other.text) && this.icon == other.icon && this.textColor == other.textColor && this.backgroundColor == other.backgroundColor && this.shadowColor == other.shadowColor && this.titleColor == other.titleColor && this.contentBackgroundColor == other.contentBackgroundColor && this.bottomBackgroundColor == other.bottomBackgroundColor && this.bottomShadowColor == other.bottomShadowColor && this.isStatusBarLight == other.isStatusBarLight && Intrinsics.areEqual(this.fragmentClass, other.fragmentClass) && Intrinsics.areEqual(this.function, other.function)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Fields are combined with multiplier 31 in declaration order; null references count 0,
        // the flag counts 1 or 0, and int overflow wraps silently. For example, a model with null
        // text, every int 0, the flag true and null class and function gives 1 after the flag
        // step, then (1*31+0)*31+0 = 961.
        int result = this.text != null ? this.text.hashCode() : 0;
        result = ((((((((result * 31 + this.icon) * 31 + this.textColor) * 31 + this.backgroundColor) * 31 + this.shadowColor) * 31 + this.titleColor) * 31 + this.contentBackgroundColor) * 31 + this.bottomBackgroundColor) * 31 + this.bottomShadowColor) * 31 + (this.isStatusBarLight ? 1 : 0);
        result = (result * 31 + (this.fragmentClass != null ? this.fragmentClass.hashCode() : 0)) * 31 + (this.function != null ? this.function.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Log output uses the label "TermiusTrialExpiredPageModel" and prints the callback under
        // "function0", so the text does not mirror the class and field names exactly.
        builder.append("TermiusTrialExpiredPageModel(text=");
        builder.append(this.text);
        builder.append(", icon=");
        builder.append(this.icon);
        builder.append(", textColor=");
        builder.append(this.textColor);
        builder.append(", backgroundColor=");
        builder.append(this.backgroundColor);
        builder.append(", shadowColor=");
        builder.append(this.shadowColor);
        builder.append(", titleColor=");
        builder.append(this.titleColor);
        builder.append(", contentBackgroundColor=");
        builder.append(this.contentBackgroundColor);
        builder.append(", bottomBackgroundColor=");
        builder.append(this.bottomBackgroundColor);
        builder.append(", bottomShadowColor=");
        builder.append(this.bottomShadowColor);
        builder.append(", isStatusBarLight=");
        builder.append(this.isStatusBarLight);
        builder.append(", fragmentClass=");
        builder.append(this.fragmentClass);
        builder.append(", function0=");
        builder.append(this.function);
        builder.append(")");
        return builder.toString();
    }

    /**
     * Arguments are stored as given, with no checks; text, fragmentClass and function may be null.
     */
    public TrialExpiredPageModel(String text, int icon, int textColor, int backgroundColor, int shadowColor, int titleColor, int contentBackgroundColor, int bottomBackgroundColor, int bottomShadowColor, boolean isStatusBarLight, Class<? extends Fragment> fragmentClass, Function0<Unit> function) {
        this.text = text;
        this.icon = icon;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.shadowColor = shadowColor;
        this.titleColor = titleColor;
        this.contentBackgroundColor = contentBackgroundColor;
        this.bottomBackgroundColor = bottomBackgroundColor;
        this.bottomShadowColor = bottomShadowColor;
        this.isStatusBarLight = isStatusBarLight;
        this.fragmentClass = fragmentClass;
        this.function = function;
    }
}
