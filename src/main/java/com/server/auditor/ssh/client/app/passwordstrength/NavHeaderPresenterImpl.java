package com.server.auditor.ssh.client.app.passwordstrength;

import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.server.auditor.ssh.client.adapters.common.StudentSubtitleListener;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;
import com.server.auditor.ssh.client.models.ActiveUserAccount;
import com.server.auditor.ssh.client.models.AnonymousUserAccount;
import com.server.auditor.ssh.client.models.EmailPendingAccount;
import com.server.auditor.ssh.client.models.EmptyState;
import com.server.auditor.ssh.client.models.ErrorAccount;
import com.server.auditor.ssh.client.models.ErrorState;
import com.server.auditor.ssh.client.models.ExpiredState;
import com.server.auditor.ssh.client.models.LoggedOutAccount;
import com.server.auditor.ssh.client.models.StudentPremiumState;
import com.server.auditor.ssh.client.models.SyncState;
import com.server.auditor.ssh.client.utils.DateFormatter;

/**
 * The account's plan as a SyncState, from what the last account fetch stored in the preferences
 * (plan type, user type, current period, team). It follows the preferences, so a new fetch shows at
 * once; the listener hears of each change.
 */
public class NavHeaderPresenterImpl implements DataProvider {
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private final AppPreferences preferences;
    private final DataProvider.Listener listener;
    private final MutableLiveData<SyncState> data = new MutableLiveData<>();
    private final boolean forHeader;
    // Kept here: the preferences hold their change listeners weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener changeListener = (prefs, key) -> onChanged(key);

    public NavHeaderPresenterImpl(AppPreferences preferences, SecureStorage keyStorage, DataProvider.Listener listener) {
        this(preferences, listener, false);
    }

    /**
     * For the drawer's account header, which reads the plans otherwise than the account screen: a
     * trial as EmailPendingAccount with its days and team, a personal subscription as
     * ActiveUserAccount, and a signed-in Free account or a plan not read yet as LoggedOutAccount (the
     * name alone). It shows its ErrorAccount texts only over a header already shown, so it gets none.
     */
    public NavHeaderPresenterImpl(AppPreferences preferences, SecureStorage keyStorage, StudentSubtitleListener listener) {
        this(preferences, listener, true);
    }

    private NavHeaderPresenterImpl(AppPreferences preferences, DataProvider.Listener listener, boolean forHeader) {
        this.preferences = preferences;
        this.listener = listener;
        this.forHeader = forHeader;
        preferences.registerOnSharedPreferenceChangeListener(changeListener);
        data.setValue(readState());
    }

    private void onChanged(String key) {
        if (key != null && (key.startsWith("key_account_") || key.startsWith("api_"))) {
            data.postValue(readState());
            listener.onDismiss();
        }
    }

    @Override
    public void refresh() {
        data.postValue(readState());
    }

    @Override
    public LiveData<SyncState> getData() {
        return data;
    }

    @Override
    public void destroy() {
        preferences.unregisterOnSharedPreferenceChangeListener(changeListener);
    }

    private SyncState readState() {
        boolean signedIn = AppPreferences2.getInstance().isLoggedIn();
        String planType = preferences.getString("key_account_plan_type", null);
        if (forHeader && signedIn && (planType == null || "Free".equals(planType))) {
            return new LoggedOutAccount(true, 0, 0, 0, 0, "");
        }
        if (signedIn && planType == null) {
            return "failed".equals(AppServices.INSTANCE.getAccountFetchStatus().getValue())
                    ? new EmailPendingAccount() : new ActiveUserAccount();
        }
        if (!signedIn || "Free".equals(planType)) {
            return new AnonymousUserAccount(signedIn);
        }
        long from = DateFormatter.toMillis(preferences.getString("key_account_period_from", null));
        long until = DateFormatter.toMillis(preferences.getString("key_account_period_until", null));
        long left = until - System.currentTimeMillis();
        // Whole units left; days turn negative as soon as the period has ended.
        long days = left < 0 ? -1 - (-left / DAY) : left / DAY;
        long hours = Math.max(0, left) / HOUR;
        long minutes = Math.max(0, left) / MINUTE;
        int progress = until > from ? (int) Math.max(0, Math.min(100, 100 * left / (until - from))) : 0;
        String userType = preferences.getString("key_account_user_type", "");
        String teamName = preferences.getString("key_account_team_name", null);
        if ("student".equals(userType)) {
            return new StudentPremiumState(true, days);
        }
        if ("teacher".equals(userType)) {
            return new EmptyState(true, days);
        }
        if ("Trial".equals(planType)) {
            if (forHeader) {
                return new EmailPendingAccount(days, teamName);
            }
            return new LoggedOutAccount(true, days, hours, minutes, progress, teamName == null ? "" : teamName);
        }
        if ("Team".equals(planType) && !TextUtils.isEmpty(teamName)) {
            if (preferences.getBoolean("key_is_team_owner", false)) {
                return new ExpiredState(true, teamName, days, hours, progress);
            }
            return new ErrorState(true, teamName, preferences.getString("key_account_team_owner", ""), days);
        }
        return forHeader ? new ActiveUserAccount(days >= 0) : new ErrorAccount(true, days, hours, minutes, progress);
    }
}
