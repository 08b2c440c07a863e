/*
 * Base for editor screens. It turns on the options menu, inflates the editor menu with a save
 * item, and calls the subclass's save() when that item is picked. Subclasses supply isFieldEmpty,
 * which decides the save icon's alpha, and bindTextWatchers, which runs once the view exists. A
 * ConnectionProgressEvent carrying false is posted when the view is created, and one carrying true
 * when it is destroyed.
 */
package com.server.auditor.ssh.client.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.ConnectionProgressEvent;
import com.server.auditor.ssh.client.fragments.base.BaseFragment;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.ThemeUtils;

public abstract class AbstractEditorFragment extends BaseFragment {

    protected abstract void save();

    public abstract boolean isFieldEmpty();

    public abstract void bindTextWatchers();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked, so the save item would never
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Watchers attach only after the view exists. The subclass watchers call
        // invalidateOptionsMenu, so the menu is rebuilt and the save alpha is recomputed on each
        // edit.
        bindTextWatchers();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.editor_menu, menu);
        MenuItem item = menu.findItem(R.id.save);
        // The alpha is read once per menu build and changes only when the menu is invalidated and
        // rebuilt.
        updateSaveItemAlpha(item);
        ThemeUtils.applyMenuTint(menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            save();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBus.getInstance().post(new ConnectionProgressEvent(false));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getInstance().post(new ConnectionProgressEvent(true));
    }

    private void updateSaveItemAlpha(final MenuItem menuItem) {
        if (isFieldEmpty()) {
            menuItem.getIcon().setAlpha(getResources().getInteger(R.integer.save_item_alpha_50));

        } else {
            menuItem.getIcon().setAlpha(getResources().getInteger(R.integer.save_item_alpha_100));
        }
    }
}
