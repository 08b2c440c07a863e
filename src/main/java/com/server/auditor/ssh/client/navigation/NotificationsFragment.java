/*
 * Displays notifications in a swipe-to-refresh list, backed by a NotificationsContract obtained as
 * the activity-scoped NotificationsViewModel. onViewCreated attaches the fragment to it as its
 * view. initialize builds the adapter and the refresh gesture, and each show method observes
 * LiveData through the view lifecycle. That way the list, the loading text, the empty-state texts
 * and the spinner follow the view model. A row click travels through ItemClickFunction to the view
 * model's onItemClick, and openMigration starts the new-crypto activity.
 */
package com.server.auditor.ssh.client.navigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.contracts.TitledScreen;
import com.server.auditor.ssh.client.fragments.hostngroups.SpacingItemDecoration;
import com.server.auditor.ssh.client.navigation.notifications.newcrypto.NewCryptoActivity;
import com.server.auditor.ssh.client.ui.base.BaseFragment;

import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

public final class NotificationsFragment extends BaseFragment implements TitledScreen, NotificationsContract.View {

    /**
     * Per-view id cache, filled by findCachedView and emptied in onDestroyView.
     */
    private HashMap viewCache;
    private NotificationsContract viewModel;
    /**
     * Created in initialize. getAdapter throws NullPointerException until then, so notifications
     * delivered before initialize fail.
     */
    private NotificationsAdapter adapter;

    public static final NotificationsAdapter getAdapter(NotificationsFragment fragment) {
        NotificationsAdapter notificationsAdapter = fragment.adapter;
        if (notificationsAdapter == null) {
            throw null;
        }
        return notificationsAdapter;
    }

    public static final NotificationsContract getViewModel(NotificationsFragment fragment) {
        NotificationsContract presenter = fragment.viewModel;
        if (presenter == null) {
            throw null;
        }
        return presenter;
    }

    @Override
    public void openMigration() {
        // Uses requireActivity(), so calling this while the fragment is detached throws
        // IllegalStateException.
        Intent intent = new Intent(this.requireActivity(), NewCryptoActivity.class);
        this.requireActivity().startActivity(intent);
    }


    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    @Override
    public void initialize() {
        // Each call builds a new adapter and adds another spacing decoration to the list.
        this.adapter = new NotificationsAdapter(new ItemClickFunction());
        RecyclerView notificationsList = (RecyclerView) this.findCachedView(com.server.auditor.ssh.client.ViewIds.notifications_list);
        NotificationsAdapter notificationsAdapter = this.adapter;
        if (notificationsAdapter == null) {
            throw null;
        } else {
            notificationsList.setAdapter(notificationsAdapter);
            ((RecyclerView) this.findCachedView(com.server.auditor.ssh.client.ViewIds.notifications_list)).setLayoutManager(new LinearLayoutManager(this.getContext()));
            int horizontalMargin = this.getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
            ((RecyclerView) this.findCachedView(com.server.auditor.ssh.client.ViewIds.notifications_list)).addItemDecoration(new SpacingItemDecoration(0, horizontalMargin));
            ((SwipeRefreshLayout) this.findCachedView(com.server.auditor.ssh.client.ViewIds.swipe_refresh_layout)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Only asks the view model to refresh; the spinner is turned off through
                    // showSyncing, not here.
                    getViewModel(NotificationsFragment.this).refresh();
                }
            });
            ((SwipeRefreshLayout) this.findCachedView(com.server.auditor.ssh.client.ViewIds.swipe_refresh_layout)).setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        }
    }

    @Override
    public void showNotifications(LiveData<List<NotificationModel>> liveData) {
        // The view lifecycle owner drops this observer when the view is destroyed, so no update
        // reaches a dead RecyclerView. The adapter must already exist by then.
        liveData.observe(this.getViewLifecycleOwner(), new Observer<List<NotificationModel>>() {
            @Override
            public final void onChanged(List<NotificationModel> notifications) {
                // Replaces the items wholesale and redraws before reporting the same list back, so
                // the adapter is already up to date when the view model is told.
                getAdapter(NotificationsFragment.this).getItems().clear();
                getAdapter(NotificationsFragment.this).getItems().addAll(notifications);
                getAdapter(NotificationsFragment.this).notifyDataSetChanged();
                getViewModel(NotificationsFragment.this).onNotificationsUpdated(notifications);
            }
        });
    }

    @Override
    public void showLoading(LiveData<Boolean> liveData) {
        liveData.observe(this.getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public final void onChanged(Boolean it) {
                // Unboxes the Boolean, so a null emission would throw NullPointerException.
                if (it) {
                    ((AppCompatTextView) findCachedView(com.server.auditor.ssh.client.ViewIds.loading_view)).setVisibility(View.VISIBLE);
                } else {
                    ((AppCompatTextView) findCachedView(com.server.auditor.ssh.client.ViewIds.loading_view)).setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void showEmptyState(LiveData<Boolean> liveData) {
        liveData.observe(this.getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public final void onChanged(Boolean it) {
                // Both empty-state texts are shown or hidden together.
                if (it) {
                    ((AppCompatTextView) findCachedView(com.server.auditor.ssh.client.ViewIds.you_up_to_date_text)).setVisibility(View.VISIBLE);
                    ((AppCompatTextView) findCachedView(com.server.auditor.ssh.client.ViewIds.check_back_later_text)).setVisibility(View.VISIBLE);
                } else {
                    ((AppCompatTextView) findCachedView(com.server.auditor.ssh.client.ViewIds.you_up_to_date_text)).setVisibility(View.GONE);
                    ((AppCompatTextView) findCachedView(com.server.auditor.ssh.client.ViewIds.check_back_later_text)).setVisibility(View.GONE);
                }

            }
        });
    }

    @Override
    public void showSyncing(LiveData<Boolean> liveData) {
        liveData.observe(this.getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public final void onChanged(Boolean it) {
                ((SwipeRefreshLayout) findCachedView(com.server.auditor.ssh.client.ViewIds.swipe_refresh_layout)).setRefreshing(it);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity-scoped, so the same instance outlives this fragment's view and is shared with
        // other fragments of the activity.
        this.viewModel = (new ViewModelProvider(this.requireActivity())).get(NotificationsViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FloatingActionMenu menuFab;
        View frameLayout = inflater.inflate(R.layout.notifications_fragment_layout, container, false);
        // The floating menu and button belong to the host activity. Each is null-checked, because
        // there may be no activity or no such view, and each is cleared or hidden without
        // animation.
        Activity activity = this.getActivity();
        if (activity != null) {
            menuFab = (FloatingActionMenu) activity.findViewById(R.id.floating_action_menu);
        } else {
            menuFab = null;
        }

        if (menuFab != null) {
            menuFab.removeAllMenuButtons();
            menuFab.hideMenuButton(false);
        }

        FloatingActionButton fabButton;
        Activity hostActivity = this.getActivity();
        if (hostActivity != null) {
            fabButton = (FloatingActionButton) hostActivity.findViewById(R.id.floating_action_button);
        } else {
            fabButton = null;
        }

        if (fabButton != null) {
            fabButton.setImageResource(R.drawable.fab_add);
            fabButton.hide(false);
            fabButton.setEnabled(true);
        }

        return this.wrapInBaseLayout(frameLayout, R.layout.base_scroll_fragment_with_bg, R.dimen.layout_util_no_top_margin);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded on every resume, including the return from the migration activity.
        NotificationsContract presenter = this.viewModel;
        if (presenter == null) {
            throw null;
        } else {
            presenter.onResume();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attached after the view exists, so any view method the contract calls from attachView
        // can find views and a view lifecycle owner.
        NotificationsContract presenter = this.viewModel;
        if (presenter == null) {
            throw null;
        } else {
            presenter.attachView(this);
        }
    }

    // Looks up views once and caches them by id until the view is destroyed.
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // Keys are boxed ids. A cached null counts as a miss and is searched for again.
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            View rootView = this.getView();
            // No view yet, or it has already been destroyed: returns null without caching.
            if (rootView == null) {
                return null;
            }

            view = rootView.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    public int getTitleRes() {
        // Title resource reported through TitledScreen.
        return R.string.notifications_label;
    }

    /**
     * Kotlin Function1 handed to the adapter: super(1) declares arity one, and invoke unboxes the
     * position and returns Unit.INSTANCE. Positions come from getAdapterPosition at click time, so
     * they can be RecyclerView.NO_POSITION (-1) while a layout is pending.
     */
    public final class ItemClickFunction extends Lambda implements Function1 {
        public final void onItemClick(int it) {
            getViewModel(NotificationsFragment.this).onItemClick(it);
        }

        @Override
        public Object invoke(Object position) {
            this.onItemClick(((Number) position).intValue());
            return Unit.INSTANCE;
        }

        ItemClickFunction() {
            super(1);
        }
    }
}
