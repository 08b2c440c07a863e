/*
 * Tests the shortcut editor of ManageShortcutsActivity, reached from a settings row. Its floating
 * button opens a key grid, and taps on the grid's keys fill up to four slots. Because the grid is
 * a RecyclerView, keys exist as child views only after layout, so every lookup lays the view out
 * with a fixed size first. The main test checks that a repeated key is refused, and that a
 * pro-only key starts onboarding for a result. It then checks that backspace empties the last
 * slot, that three keys are refused on save, and that four keys are saved in tap order and listed
 * joined by " + ".
 */
package com.server.auditor.ssh.client.shortcuts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Hosts.mainScreen;
import static testsupport.MainLooper.idle;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.server.auditor.ssh.client.ManageShortcutsActivity;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.settings.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The manage-shortcuts screen, opened from the settings' row: a shortcut made of four distinct keys
 * from the key grid is saved and listed; a repeated key is refused, backspace takes the last key
 * back, and a pro-only key opens onboarding without a paid plan.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageShortcutsActivityTest {

    /**
     * The 1080 by 6000 EXACTLY specs give the view a tall fixed size, so many grid rows get laid
     * out as children. A key outside the laid-out area would have no child view and would not be
     * found.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 6000);
    }

    /**
     * Lays the grid out, then clicks the first TextView child whose text equals the key. idle()
     * runs the handlers the click posted.
     */
    private static void tapKey(RecyclerView grid, String key) {
        layout(grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child instanceof TextView && key.equals(((TextView) child).getText().toString())) {
                child.performClick();
                idle();
                return;
            }
        }
        // A key that is not among the laid-out children fails the test here instead of being
        // skipped silently.
        throw new AssertionError("no key " + key);
    }

    @Test
    public void longPressOnAKeyShowsItsName() {
        try (ActivityController<ManageShortcutsActivity> controller =
                     Robolectric.buildActivity(ManageShortcutsActivity.class).setup()) {
            ManageShortcutsActivity activity = controller.get();
            // The floating button opens the editor. The key grid exists only after that and after
            // idle().
            activity.findViewById(R.id.floating_action_button).performClick();
            idle();
            RecyclerView grid = activity.findViewById(R.id.grid_view_keys);
            layout(grid);
            for (int i = 0; i < grid.getChildCount(); i++) {
                View child = grid.getChildAt(i);
                if (child instanceof TextView && "Esc".equals(((TextView) child).getText().toString())) {
                    // Every child reading "Esc" is long-clicked, and the toast checked afterwards
                    // shows that key's name.
                    child.performLongClick();
                }
            }
            idle();
            assertEquals("Esc", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void makeShortcutFromKeyGridAndSeeItListed() {
        Intent shortcuts;
        try (ActivityController<SshNavigationDrawerActivity> main = mainScreen()) {
            ((NavigationView) main.get().findViewById(R.id.navigation_view)).getMenu()
                    .performIdentifierAction(R.id.section_settings, 0);
            idle();
            SettingsFragment settings = (SettingsFragment) main.get().getSupportFragmentManager()
                    .findFragmentById(R.id.content_frame);
            // The row is found by the settings key string. Clicking it starts the shortcuts
            // screen, and that intent is captured.
            Preference row = settings.findPreference(main.get().getString(R.string.settings_key_shortcuts));
            assertEquals("Keyboard shortcuts", row.getTitle().toString());
            row.performClick();
            shortcuts = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(ManageShortcutsActivity.class.getName(), shortcuts.getComponent().getClassName());
        }
        // The intent captured from settings builds the shortcuts screen after the main screen has
        // closed.
        try (ActivityController<ManageShortcutsActivity> controller =
                     Robolectric.buildActivity(ManageShortcutsActivity.class, shortcuts).setup()) {
            ManageShortcutsActivity activity = controller.get();
            // The empty-state view is visible because no shortcut is stored yet.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.shortcuts_empty).getVisibility());

            FloatingActionButton fab = activity.findViewById(R.id.floating_action_button);
            fab.performClick();
            idle();
            RecyclerView grid = activity.findViewById(R.id.grid_view_keys);
            View save = activity.findViewById(R.id.save);
            // The save button is dimmed to 0.5 alpha while fewer than four keys are chosen.
            assertEquals(0.5f, save.getAlpha(), 0.001f);

            // A pro-only key leads to onboarding without a paid plan.
            tapKey(grid, "F1");
            ShadowActivity shadowActivity = shadowOf(activity);
            // F1 is not added to the slots. The saved keys later contain only Esc, Ctrl, Alt and
            // the up arrow.
            ShadowActivity.IntentForResult onboarding = shadowActivity.getNextStartedActivityForResult();
            assertEquals(OnboardingActivity.class.getName(), onboarding.intent.getComponent().getClassName());
            assertEquals(116, onboarding.requestCode);

            tapKey(grid, "Esc");
            tapKey(grid, "Ctrl");
            // The second Ctrl is refused with the "already in group" toast and takes no slot, so
            // Tab becomes the third key.
            tapKey(grid, "Ctrl");
            assertEquals(activity.getString(R.string.shortcut_already_in_group), ShadowToast.getTextOfLatestToast());
            tapKey(grid, "Tab");
            // Backspace takes "Tab" back.
            activity.findViewById(R.id.key_backspace).performClick();
            // After backspace, the third slot, which held Tab, is empty again. Alt then fills it.
            assertEquals("", ((TextView) activity.findViewById(R.id.key_edit3)).getText().toString());
            tapKey(grid, "Alt");
            save.performClick();
            idle();
            // Three keys are not enough: nothing is saved.
            assertEquals(activity.getString(R.string.shortcuts_edit_empty_error_toast), ShadowToast.getTextOfLatestToast());
            // With three keys, saving shows the error toast and no shortcut is stored.
            assertEquals(0, App.getInstance().getShortcutsTrainDBAdapter().getItemListWhichNotDeleted().size());

            tapKey(grid, "\u2191");
            // The fourth key raises the save button to full alpha.
            assertEquals(1f, save.getAlpha(), 0.001f);
            save.performClick();
            idle();

            List<ShortcutsTrainDBModel> saved = App.getInstance().getShortcutsTrainDBAdapter().getItemListWhichNotDeleted();
            assertEquals(1, saved.size());
            assertArrayEquals(new String[]{"Esc", "Ctrl", "Alt", "\u2191"}, saved.get(0).getKeys());
            // After a successful save the editor closes, so the key grid is gone from the layout.
            assertNull(activity.findViewById(R.id.grid_view_keys));
            RecyclerView list = activity.findViewById(R.id.shortcuts_list);
            layout(list);
            // The list row joins the saved keys with " + " in tap order, and the empty-state view
            // hides.
            assertEquals("Esc + Ctrl + Alt + \u2191", ((TextView) list.getChildAt(0).findViewById(R.id.shortcut_keys)).getText().toString());
            assertEquals(View.GONE, activity.findViewById(R.id.shortcuts_empty).getVisibility());
        }
    }
}
