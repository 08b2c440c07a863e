/*
 * Base activity that watches the view model's forced action when the notification-bell feature
 * flag is on. Each action goes to a router created on first use, and routed actions are reported
 * back to the view model by id.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.functions.Function0;

public abstract class InAppNotificationRouterActivity extends AppCompatActivity {

    /**
     * NONE skips synchronization; the router is only requested from the observer callback, which
     * LiveData runs on the main thread.
     */
    private final Lazy<InAppLinkRouter> lazyRouter = LazyKt.lazy(
        LazyThreadSafetyMode.NONE,
        new Function0<InAppLinkRouter>() {
            @Override
            public InAppLinkRouter invoke() {
                return InAppNotificationRouterActivity.this.createRouter();
            }
        }
    );

    private ForcedActionViewModel presenter;

    private InAppLinkRouter getRouter() {
        return this.lazyRouter.getValue();
    }

    /**
     * Subclasses may override this to supply a different router; the lazy wrapper calls it at most
     * once, on the first getRouter.
     */
    public InAppLinkRouter createRouter() {
        return new InAppLinkRouter(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ForcedActionViewModel presenter =
                new ViewModelProvider(this).get(ForcedActionViewModel.class);
        this.presenter = presenter;

        boolean isFeatureOn =
                TermiusApplication.getAppContext().getResources()
                        .getBoolean(R.bool.ft_notification_bell_enable);
        // With the flag off, no observer is added and forced actions are never routed from here.
        if (isFeatureOn) {
            presenter.getForcedAction().observe(this, new Observer<NotificationAction>() {
                @Override
                public void onChanged(NotificationAction action) {
                    // Null actions are ignored; the action is recorded only when route reports it
                    // handled the action.
                    if (action != null &&
                            getRouter().route(action.getAction())
                    ) {
                        presenter.addForcedAction(action.getId());
                    }
                }
            });
        }
    }
}
