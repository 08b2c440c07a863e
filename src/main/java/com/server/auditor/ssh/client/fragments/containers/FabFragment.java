/*
 * Base fragment that takes over the floating action button and menu in the hosting activity's
 * layout. Before the default view creation, findFabViews looks both up by id, empties and hides
 * the menu, and resets the single button to the add icon, hidden but enabled. Subclasses can then
 * use fab or fabMenu, and either field stays null when the activity layout lacks that view.
 */
package com.server.auditor.ssh.client.fragments.containers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;

public abstract class FabFragment extends Fragment {
    protected FloatingActionMenu fabMenu;
    protected FloatingActionButton fab;

    public FloatingActionButton getFab() {
        return fab;
    }

    protected void findFabViews() {
        // Views are looked up in the activity rather than the fragment's own view. getActivity()
        // must therefore be non-null, which holds while onCreateView runs.
        fabMenu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        if (fabMenu != null) {
            fabMenu.removeAllMenuButtons();
            // Passing false hides the menu button without animation.
            fabMenu.hideMenuButton(false);
        }

        fab = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (fab != null) {
            fab.setImageResource(R.drawable.fab_add);
            fab.hide(false);
            fab.setEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        findFabViews();
        // The reset runs before super, so each time the view is created the shared button starts
        // hidden with the add icon.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
