/*
 * Shows the shortcuts list in the app's shared drawer layout. onCreate applies the stored theme,
 * inflates drawer_main and locks its drawer closed. It then sets up a tinted toolbar with an up
 * arrow and places a new ShortcutsListFragment in content_frame.
 */
package com.server.auditor.ssh.client;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.shortcuts.dialog.ShortcutsListFragment;
import com.server.auditor.ssh.client.utils.ToolbarUtils;
import com.server.auditor.ssh.client.utils.ThemeUtils;

public class ManageShortcutsActivity extends SshBaseFragmentActivity {

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        ToolbarUtils.tintToolbar(toolbar, ThemeUtils.getColorFromAttr(this, R.attr.toolbarElementColor));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView, so the inflated
        // views pick up its attributes, including the toolbar color read later in setupToolbar.
        ThemeUtils.applyTheme(this, AppPreferences2.getInstance().getThemeId());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_main);
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            // The layout is shared with drawer screens, but here the drawer stays closed and
            // cannot be swiped open. The null check lets a layout without the drawer view still
            // work.
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        setupToolbar();

        ShortcutsListFragment fragment = new ShortcutsListFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.commit();
    }
}
