/*
 * Abstract base for editor screens. It turns on the options menu, inflates the editor menu, fades
 * the save icon while the form counts as empty, and routes the save item to save() through onSave.
 * It posts ConnectionProgressEvent(false) when the view is created and
 * ConnectionProgressEvent(true) when it is destroyed. Once the view exists, it binds the subclass
 * text watchers through onEditorReady.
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
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.ThemeUtils;

public abstract class BaseEditorFragment extends BaseFragment {

    /**
     * The alpha is chosen once, when the menu is created: the save_item_alpha_50 value while
     * isFieldEmpty is true, and save_item_alpha_100 otherwise.
     */
    private void tintSaveIcon(MenuItem saveItem) {
        if(isNewHost()) {
            saveItem.getIcon().setAlpha(
                    getResources().getInteger(R.integer.save_item_alpha_50));
        } else {
            saveItem.getIcon().setAlpha(
                    getResources().getInteger(R.integer.save_item_alpha_100));
        }
    }

    protected void onSave() {
        save();
    }

    protected abstract void save();

    public boolean isNewHost() {
        return isFieldEmpty();
    }

    public abstract boolean isFieldEmpty();

    public void onEditorReady() {
        bindTextWatchers();
    }

    public abstract void bindTextWatchers();
    
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's menu callbacks never run, so no save item would appear.
        setHasOptionsMenu(true);

    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.editor_menu, menu);
        tintSaveIcon(menu.findItem(R.id.save));
        ThemeUtils.applyMenuTint(menu, false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BusProvider.getBus().post(new ConnectionProgressEvent(false));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void onDestroyView() { super.onDestroyView();
        BusProvider.getBus().post(new ConnectionProgressEvent(true));
    }

    /**
     * The save item is always reported as consumed; any other item goes to the superclass, and its
     * answer is returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) { boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.save:
                onSave();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after the superclass has set up the view, so bindTextWatchers can find the subclass
        // fields.
        onEditorReady();
    }
}
