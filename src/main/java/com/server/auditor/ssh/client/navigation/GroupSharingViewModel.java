/*
 * Drives the group-sharing flow. It loads a group by local id, then either starts sharing through
 * SharingHelper or prepares host additions or moves, and it tells a GroupSharingListener which
 * screen to show next. Each init method stores the listener and group first; most other methods
 * reach them through getView and getGroup, which throw NullPointerException when they are unset.
 * Work that needs user confirmation is kept in pendingAction, with the affected hosts in
 * pendingHosts (and selectedHosts for moves). Screens pull these through the deliver methods and
 * confirm through runPendingAction.
 */
package com.server.auditor.ssh.client.navigation;

import androidx.lifecycle.ViewModel;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupSharingState;
import com.server.auditor.ssh.client.fragments.hostngroups.SharingHelper;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.utils.analytics.Analytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class GroupSharingViewModel extends ViewModel {
    private GroupDBModel group;
    /**
     * Hosts shown for confirmation. They are rebuilt from ids by the share listeners, by
     * prepareHostAddition and by setupHostMove.
     */
    private List<? extends Host> pendingHosts;
    /**
     * Deferred work run by runPendingAction or runSecondaryAction. It stays set after running, so
     * each further call invokes it again.
     */
    private Function0<Unit> pendingAction;
    /**
     * Set only by setupHostMove: the hosts resolved from the selected ids, plus the optional extra
     * host.
     */
    private List<? extends Host> selectedHosts;
    private GroupSharingListener view;
    /**
     * Replaced with a new SharingHelper each time sharing starts.
     */
    private SharingHelper sharingPresenter;

    /**
     * Counts the non-deleted hosts in the group and, recursively, in every subgroup. For example,
     * 2 direct hosts plus a subgroup holding 3 hosts gives 5. The group tree must have no cycles
     * for the recursion to end.
     */
    private final int countNestedHosts(long groupId) {
        int itemsCountWhichNotDeleted = App.getDatabase().getHostAdapter().getItemsCountWhichNotDeleted(groupId);
        for (GroupDBModel groupDBModel : App.getDatabase().getGroupAdapter().getItemsListByGroupId(groupId)) {
            itemsCountWhichNotDeleted += countNestedHosts(groupDBModel.getIdInDatabase());
        }
        return itemsCountWhichNotDeleted;
    }

    /**
     * Listener for the fallback path. When sharing finishes without host ids, the returned action
     * runs at once instead of waiting for the user.
     */
    private final SharingHelper.ShareActions createImmediateListener() {
        return new SharingHelper.ShareActions() {
            @Override // com.server.auditor.ssh.client.fragments.hostngroups.SharingHelper.ShareActions
            public void onShareDoneWithIds(Long[] hostIds, Function0<Unit> action) {
                // When host ids come back, the action is parked and each id is resolved to a Host
                // model so the move-hosts screen can list them. The action runs only when
                // runPendingAction or runSecondaryAction is called.
                GroupSharingViewModel.setPendingAction(GroupSharingViewModel.this, action);
                HostsDBAdapter hostsAdapter = App.getDatabase().getHostAdapter();
                GroupSharingViewModel groupSharingViewModel = GroupSharingViewModel.this;
                ArrayList arrayList = new ArrayList(hostIds.length);
                for (Long hostId : hostIds) {
                    arrayList.add(hostsAdapter.getApplicationModel(hostId.longValue()));
                }
                GroupSharingViewModel.setPendingHosts(groupSharingViewModel, arrayList);
                GroupSharingViewModel.getView(GroupSharingViewModel.this).showMoveHosts();
            }

            @Override // com.server.auditor.ssh.client.fragments.hostngroups.SharingHelper.ShareActions
            public void onShareDone(Function0<Unit> action) {
                action.invoke();
            }
        };
    }

    private final SharingHelper.SharingCallback createSharingCallback() {
        return new SharingHelper.SharingCallback() {
            @Override // com.server.auditor.ssh.client.fragments.hostngroups.SharingHelper.SharingCallback
            public void onError(String str) {
                // An error leaves pendingAction and both host lists as they were; only the view is
                // told, and it receives the message unchanged.
                GroupSharingViewModel.getView(GroupSharingViewModel.this).showError(str);
            }

            @Override // com.server.auditor.ssh.client.fragments.hostngroups.SharingHelper.SharingCallback
            public void onSnapshotReady(GroupSharingState groupDataSet) {
                Analytics.getTracker().trackGroupShared(GroupSharingViewModel.getGroup(GroupSharingViewModel.this).getIdOnServer());
                GroupDBModel sharedGroup = GroupSharingViewModel.getGroup(GroupSharingViewModel.this);
                // The count is recomputed after sharing so that the group's nested-host count
                // matches the database when success is shown.
                sharedGroup.setCountAllNestedHosts(GroupSharingViewModel.countNestedHostsFor(GroupSharingViewModel.this, sharedGroup.getIdInDatabase()));
                App.getInstance().refreshData();
                GroupSharingViewModel.getView(GroupSharingViewModel.this).showSuccess();
            }
        };
    }

    /**
     * Listener for the normal path. Unlike createImmediateListener, a share that finishes without
     * ids parks the action and shows group selection, so the user decides before the action runs.
     */
    private final SharingHelper.ShareActions createSharingListener() {
        return new SharingHelper.ShareActions() {
            @Override // com.server.auditor.ssh.client.fragments.hostngroups.SharingHelper.ShareActions
            public void onShareDoneWithIds(Long[] hostIds, Function0<Unit> action) {
                GroupSharingViewModel.setPendingAction(GroupSharingViewModel.this, action);
                HostsDBAdapter hostsAdapter = App.getDatabase().getHostAdapter();
                GroupSharingViewModel groupSharingViewModel = GroupSharingViewModel.this;
                ArrayList arrayList = new ArrayList(hostIds.length);
                for (Long hostId : hostIds) {
                    arrayList.add(hostsAdapter.getApplicationModel(hostId.longValue()));
                }
                GroupSharingViewModel.setPendingHosts(groupSharingViewModel, arrayList);
                GroupSharingViewModel.getView(GroupSharingViewModel.this).showMoveHosts();
            }

            @Override // com.server.auditor.ssh.client.fragments.hostngroups.SharingHelper.ShareActions
            public void onShareDone(Function0<Unit> action) {
                GroupSharingViewModel.setPendingAction(GroupSharingViewModel.this, action);
                GroupSharingViewModel.getView(GroupSharingViewModel.this).showGroupSelection();
            }
        };
    }

    /**
     * These static accessors let the anonymous listeners and inner classes reach private state.
     * getView and getGroup throw NullPointerException when their field is null instead of
     * returning it.
     */
    public static final int countNestedHostsFor(GroupSharingViewModel groupSharingViewModel, long groupId) {
        return groupSharingViewModel.countNestedHosts(groupId);
    }

    public static final GroupSharingListener getView(GroupSharingViewModel groupSharingViewModel) {
        GroupSharingListener groupSharingNavigation = groupSharingViewModel.view;
        if (groupSharingNavigation != null) {
            return groupSharingNavigation;
        }
        throw null;
    }

    public static final void setPendingHosts(GroupSharingViewModel groupSharingViewModel, List<? extends Host> list) {
        groupSharingViewModel.pendingHosts = list;
    }

    public static final void setPendingAction(GroupSharingViewModel groupSharingViewModel, Function0<Unit> action) {
        groupSharingViewModel.pendingAction = action;
    }

    /**
     * list holds the ids whose Host models become selectedHosts, together with host when it is
     * non-null. list2 holds the ids that MoveHostsAction will move, and these are also kept as
     * Host models in pendingHosts.
     */
    private final void setupHostMove(List<Long> list, List<Long> list2, Host host) {
        HostsDBAdapter hostsAdapter = App.getDatabase().getHostAdapter();
        Collection arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
        for (Long hostId : list) {
            arrayList.add(hostsAdapter.getApplicationModel(hostId.longValue()));
        }
        // The result is copied into a mutable list so the extra host can be appended. For ids [4,
        // 7] and a non-null host, selectedHosts has three entries.
        List selected = CollectionsKt.toMutableList(arrayList);
        if (host != null) {
            selected.add(host);
        }
        this.selectedHosts = selected;
        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(list2, 10));
        for (Long hostId : list2) {
            arrayList2.add(hostsAdapter.getApplicationModel(hostId.longValue()));
        }
        this.pendingHosts = arrayList2;
        // The move itself waits for the pending action to run; only the move-chains screen is
        // shown now.
        this.pendingAction = new MoveHostsAction(list2);
        GroupSharingListener groupSharingNavigation = this.view;
        if (groupSharingNavigation != null) {
            groupSharingNavigation.showMoveChains();
        } else {
            throw null;
        }
    }

    public static final GroupDBModel getGroup(GroupSharingViewModel groupSharingViewModel) {
        GroupDBModel groupDBModel = groupSharingViewModel.group;
        if (groupDBModel != null) {
            return groupDBModel;
        }
        throw null;
    }

    /**
     * Parks an action that moves each listed host into the group and saves it, then shows the
     * move-hosts screen listing those hosts. Nothing changes in the database until the pending
     * action runs.
     */
    private final void prepareHostAddition(List<Long> list) {
        final class AddHostsAction extends Lambda<Unit> implements Function0<Unit> {
            AddHostsAction() {
                super(0);
            }

            @Override // kotlin.jvm.functions.Function0
            public Unit invoke() {
                addHosts();
                return Unit.INSTANCE;
            }

            public final void addHosts() {
                for (Long hostId : list) {
                    long longValue = hostId.longValue();
                    HostDBModel itemByLocalId = App.getDatabase().getHostAdapter().getItemByLocalId(longValue);
                    // The group's local id is read when the action runs, not when the action is
                    // created.
                    itemByLocalId.setGroupId(GroupSharingViewModel.getGroup(GroupSharingViewModel.this).getIdInDatabase());
                    App.getInstance().getHostsApiAdapter().putItem(itemByLocalId);
                }
                // Called once after all hosts are saved, even when the id list is empty.
                GroupSharingViewModel.getView(GroupSharingViewModel.this).showSharingFragment();
            }
        }
        this.pendingAction = new AddHostsAction();
        HostsDBAdapter hostsAdapter = App.getDatabase().getHostAdapter();
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
        for (Long hostId : list) {
            arrayList.add(hostsAdapter.getApplicationModel(hostId.longValue()));
        }
        this.pendingHosts = arrayList;
        GroupSharingListener groupSharingNavigation = this.view;
        if (groupSharingNavigation != null) {
            groupSharingNavigation.showMoveHosts();
        } else {
            throw null;
        }
    }

    /**
     * The two start methods differ only in the ShareActions they pass. The callback, the group and
     * the true flag are the same in both.
     */
    private final void startSharing() {
        // every constructor argument is left at its default value
        this.sharingPresenter = new SharingHelper();
        SharingHelper groupFormState = this.sharingPresenter;
        if (groupFormState == null) {
            throw null;
        }
        GroupDBModel groupDBModel = this.group;
        if (groupDBModel != null) {
            groupFormState.shareGroupWithCallbacks(groupDBModel, true, createSharingListener(), createSharingCallback());
        } else {
            throw null;
        }
    }

    private final void startSharingImmediately() {
        this.sharingPresenter = new SharingHelper();
        SharingHelper groupFormState = this.sharingPresenter;
        if (groupFormState == null) {
            throw null;
        }
        GroupDBModel groupDBModel = this.group;
        if (groupDBModel != null) {
            groupFormState.shareGroupWithCallbacks(groupDBModel, true, createImmediateListener(), createSharingCallback());
        } else {
            throw null;
        }
    }

    public void deliverGroup(GroupSelectionListener groupSelectionListener) {
        GroupDBModel groupDBModel = this.group;
        if (groupDBModel != null) {
            groupSelectionListener.showGroup(groupDBModel);
        } else {
            throw null;
        }
    }

    public void deliverGroupTo(GroupSharingActionListener groupSharingActionListener) {
        GroupDBModel groupDBModel = this.group;
        if (groupDBModel != null) {
            groupSharingActionListener.showSharedGroup(groupDBModel);
        } else {
            throw null;
        }
    }

    /**
     * Does nothing unless both host lists are set. In this code, both are set only after
     * setupHostMove.
     */
    public void deliverHostLists(HostsMoveListener groupHostsListener) {
        List<? extends Host> list = this.selectedHosts;
        List<? extends Host> list2 = this.pendingHosts;
        if (list != null && list2 != null) {
            GroupDBModel groupDBModel = this.group;
            if (groupDBModel != null) {
                groupHostsListener.showSharingPrompt(groupDBModel, list, list2);
            } else {
                throw null;
            }
        }
    }

    /**
     * A missing pendingHosts becomes an empty list, so the sharing view always receives a non-null
     * list.
     */
    public void deliverHosts(GroupSharingView groupSharingView) {
        List list;
        GroupDBModel groupDBModel = this.group;
        if (groupDBModel != null) {
            List<? extends Host> list2 = this.pendingHosts;
            if (list2 == null) {
                list = CollectionsKt.emptyList();
            } else {
                list = list2;
            }
            groupSharingView.showGroupSharing(groupDBModel, list);
            return;
        }
        throw null;
    }

    /**
     * Uses selectedHosts (the move flow) first, then pendingHosts, then an empty list.
     */
    public void deliverHostsOrEmpty(MoveHostsSuccessView hostsOrEmptyListener) {
        List list;
        List<? extends Host> list2 = this.selectedHosts;
        if (list2 == null) {
            list2 = this.pendingHosts;
        }
        if (list2 == null) {
            list = CollectionsKt.emptyList();
        } else {
            list = list2;
        }
        GroupDBModel groupDBModel = this.group;
        if (groupDBModel != null) {
            hostsOrEmptyListener.showSuccess(groupDBModel, list);
        } else {
            throw null;
        }
    }

    /**
     * Loads the group by local id, fills in its nested-host count and starts normal sharing. A
     * missing group throws NullPointerException after the listener has already been stored.
     */
    public void init(GroupSharingListener groupSharingNavigation, long groupId) {
        this.view = groupSharingNavigation;
        this.group = App.getDatabase().getGroupAdapter().getItemByLocalId(groupId);
        GroupDBModel groupDBModel = this.group;
        if (groupDBModel != null) {
            groupDBModel.setCountAllNestedHosts(countNestedHosts(groupId));
            startSharing();
            return;
        }
        throw null;
    }

    /**
     * Works like init but passes the immediate listener, so a share without ids completes without
     * a group-selection step.
     */
    public void initForFallback(GroupSharingListener groupSharingNavigation, long groupId) {
        this.view = groupSharingNavigation;
        this.group = App.getDatabase().getGroupAdapter().getItemByLocalId(groupId);
        GroupDBModel groupDBModel = this.group;
        if (groupDBModel != null) {
            groupDBModel.setCountAllNestedHosts(countNestedHosts(groupId));
            startSharingImmediately();
            return;
        }
        throw null;
    }

    /**
     * Loads the group the same way as init, but instead of sharing it parks an add-hosts action
     * for the given host ids.
     */
    public void initWithHosts(GroupSharingListener groupSharingNavigation, long groupId, List<Long> list) {
        this.view = groupSharingNavigation;
        this.group = App.getDatabase().getGroupAdapter().getItemByLocalId(groupId);
        GroupDBModel groupDBModel = this.group;
        if (groupDBModel != null) {
            groupDBModel.setCountAllNestedHosts(countNestedHosts(groupId));
            prepareHostAddition(list);
            return;
        }
        throw null;
    }

    /**
     * Unlike the other init methods, this one neither checks the group nor counts its hosts. A
     * missing group only surfaces when the move action calls getGroup.
     */
    public void initWithMoves(GroupSharingListener groupSharingNavigation, long groupId, List<Long> list, List<Long> list2, Host host) {
        this.view = groupSharingNavigation;
        this.group = App.getDatabase().getGroupAdapter().getItemByLocalId(groupId);
        setupHostMove(list, list2, host);
    }

    /**
     * Navigation taps are forwarded to the listener stored by the most recent init call.
     */
    public void onCancelClicked() {
        GroupSharingListener groupSharingNavigation = this.view;
        if (groupSharingNavigation != null) {
            groupSharingNavigation.onCancel();
        } else {
            throw null;
        }
    }

    public void onDoneClicked() {
        GroupSharingListener groupSharingNavigation = this.view;
        if (groupSharingNavigation != null) {
            groupSharingNavigation.onDone();
        } else {
            throw null;
        }
    }

    public void onLearnMoreClicked() {
        GroupSharingListener groupSharingNavigation = this.view;
        if (groupSharingNavigation != null) {
            groupSharingNavigation.openLearnMore(TermiusApplication.getInstance().getString(R.string.chain_sharing_learn_more_link));
        } else {
            throw null;
        }
    }

    /**
     * Does nothing when no action is pending.
     */
    public void runPendingAction() {
        Function0<Unit> action = this.pendingAction;
        if (action != null) {
            action.invoke();
        }
    }

    /**
     * Runs the same pendingAction as runPendingAction.
     */
    public void runSecondaryAction() {
        Function0<Unit> action = this.pendingAction;
        if (action != null) {
            action.invoke();
        }
    }

    /**
     * Moves each listed host into the group and saves it. It also registers each host with a fresh
     * SharingHelper, using the group's shared flag at that moment.
     */
    final class MoveHostsAction extends Lambda<Unit> implements Function0<Unit> {
        final List pendingHostIds;

        MoveHostsAction(List list) {
            super(0);
            this.pendingHostIds = list;
        }

        @Override // kotlin.jvm.functions.Function0
        public Unit invoke() {
            moveHosts();
            return Unit.INSTANCE;
        }

        public final void moveHosts() {
            SharingHelper groupFormState = new SharingHelper();
            for (Object hostId : this.pendingHostIds) {
                // The elements are stored untyped; each must be a Number, which is read as a long
                // local id.
                long longValue = ((Number) hostId).longValue();
                HostDBModel itemByLocalId = App.getDatabase().getHostAdapter().getItemByLocalId(longValue);
                itemByLocalId.setGroupId(GroupSharingViewModel.getGroup(GroupSharingViewModel.this).getIdInDatabase());
                App.getInstance().getHostsApiAdapter().putItem(itemByLocalId);
                // The shared flag is read from the group on each iteration, after the host has
                // been saved with its new group id.
                groupFormState.setHostShared(longValue, GroupSharingViewModel.getGroup(GroupSharingViewModel.this).isShared());
            }
            // Shown once after the loop, even for an empty id list.
            GroupSharingViewModel.getView(GroupSharingViewModel.this).showSharingFragment();
        }
    }
}
