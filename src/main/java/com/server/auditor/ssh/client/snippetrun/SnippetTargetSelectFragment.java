/*
 * Lets the user pick open connections to run a snippet on. The first row tap starts an action
 * mode, each tap toggles a row, and the mode ends once no row is selected. While the mode is
 * active, an outside Run button shows the snippet title and the selected count. Tapping Run passes
 * the selected connection ids to resultCallback. The owner must set the snippet, action button and
 * both callbacks before selection starts, since these paths use the fields without null checks.
 */
package com.server.auditor.ssh.client.snippetrun;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.ConnectionProgressEvent;
import com.server.auditor.ssh.client.fragments.hostngroups.HostItemHolder;
import com.server.auditor.ssh.client.fragments.snippets.SnippetTargets;
import com.server.auditor.ssh.client.fragments.snippets.TargetSelectionListener;
import com.server.auditor.ssh.client.models.BaseConnection;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class SnippetTargetSelectFragment extends BaseSnippetFragment {

    private SnippetItem snippetItem;
    private Button actionButton;
    private ViewSwitcher buttonsSwitcher;
    private TargetSelectionListener dismissCallback;
    private SnippetTargets.OnTargetsSelectedListener resultCallback;

    @Override
    public int getMenuResId() {
        return 0;
    }

    @Override
    public void onItemClick(int position, HostItemHolder holder) {
        // The first tap starts selection mode before the toggle, so the tapped row becomes the
        // first selection.
        if (!actionModeHelper.isActionModeStarted()) {
            actionModeHelper.startActionMode((AppCompatActivity) (getActivity()), this);
        }
        // The animation length is set before each toggle so the holder animates with it.
        adapter.setAnimationDuration(300);
        adapter.toggleSelection(position);
        holder.updateSelection(adapter.isSelected(position), adapter.getAnimationDuration());
        // Deselecting the last row ends the mode. Otherwise, invalidating runs onPrepareActionMode
        // again to refresh the count and button text.
        if (adapter.getSelectedItemCount() == 0) {
            actionModeHelper.getActionMode().finish();
        } else {
            actionModeHelper.getActionMode().invalidate();
        }
    }

    private void runSnippetOnSelectedConnections() {
        // Marks the snippet executable, which makes SnippetRunFragment append the newline that
        // submits it. Selected positions are mapped back to connection ids, and rows without a
        // connection are left out.
        snippetItem.setExecute(true);
        ArrayList<Integer> ids = new ArrayList<>();
        for (Integer position: adapter.getSelectedItems()) {
            BaseConnection item = connectionItems.get(position).connection;
            if (item != null) {
                ids.add((int) item.getId());
            }
        }
        resultCallback.onTargetsSelected(ids);
        actionModeHelper.finishActionMode();
    }

    public void setSnippetItem(SnippetItem snippetItem) {
        this.snippetItem = snippetItem;
    }

    public void setDismissCallback(TargetSelectionListener callback) {
        dismissCallback = callback;
    }

    public void setActionButton(Button actionButton) {
        this.actionButton = actionButton;
        // The button's parent must be a ViewSwitcher, or this cast fails.
        buttonsSwitcher = (ViewSwitcher) actionButton.getParent();
        this.actionButton.setOnClickListener(new RunTargetsClickListener(this));
    }

    public void onRunClicked(View v) {
        runSnippetOnSelectedConnections();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Any action item ends the mode and leaves the screen by popping the back stack.
        mode.finish();
        getActivity().getSupportFragmentManager().popBackStack();
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Shows the Run button only while it is the next view, so repeated calls never switch it
        // away.
        if (buttonsSwitcher != null && buttonsSwitcher.getNextView() == actionButton) {
            buttonsSwitcher.showNext();
        }
        dismissCallback.onSelectionStarted();
        return super.onCreateActionMode(mode, menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.findItem(R.id.close_all_connections);
        item.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        BusProvider.getBus().post(new ConnectionProgressEvent(false));
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        fragmentView.findViewById(R.id.quick_connect_cli_layout).setVisibility(View.GONE);
        int rightLeftPadding = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int extraBottomPadding = (int) getResources().getDimension(R.dimen.recycler_padding_bottom);
        int topPadding = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        recyclerView.setPadding(rightLeftPadding, topPadding, rightLeftPadding, extraBottomPadding);
        adapter.setShowIcons(false);
        return fragmentView;
    }

    public void setResultCallback(SnippetTargets.OnTargetsSelectedListener resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        super.onDestroyActionMode(mode);
        getView().postDelayed(new ActionModeExitRunnable(this), 200);
    }

    public void clearSelection() {
        actionModeHelper.finishActionMode();
    }

    public void dismissSelection() {
        dismissCallback.onDismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Posts true, the opposite of the false event posted in onCreateView.
        BusProvider.getBus().post(new ConnectionProgressEvent(true));
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        List<Integer> selected = adapter.getSelectedItems();
        int count = selected.size();
        mode.setTitle(getString(R.string.d_selected, selected.size()));
        // Chooses the singular or plural string by count; both are formatted with the snippet
        // title and the count.
        if (count == 1) {
            actionButton.setText(String.format(getString(R.string.run_snippet_on_target), snippetItem.getTitle(), count));
        } else {
            actionButton.setText(String.format(getString(R.string.run_snippet_on_targets), snippetItem.getTitle(), count));
        }
        ThemeUtils.applyMenuTint(menu, true);
        return snippetItem != null;
    }

    @Override
    public int getTitleResId() {
        return R.string.active_connections_fragment;
    }
}
