/*
 * Checks the two answers TeamLoginActivity gives to the activity that started it. Adding the data
 * to the team finishes the screen at once with RESULT_OK. Deleting the data first shows a
 * confirmation dialog, and the screen finishes with its own result code only after the positive
 * button.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import static com.server.auditor.ssh.client.fragments.loginregistration.SignInScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idle;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.server.auditor.ssh.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The choice, after a team login, of what happens to the data on the device. */
@RunWith(RobolectricTestRunner.class)
public class TeamLoginActivityTest {

    @Test
    public void addingTheDataToTheTeamAnswersOk() {
        TeamLoginActivity activity = Robolectric.buildActivity(TeamLoginActivity.class).setup().get();
        // No confirmation step: the tap alone must finish the activity.
        tap(activity, R.id.add_data_to_team_account);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void deletingTheDataIsConfirmedFirst() {
        TeamLoginActivity activity = Robolectric.buildActivity(TeamLoginActivity.class).setup().get();
        tap(activity, R.id.delete_data_from_device);
        // The confirmation is an androidx AlertDialog, so it is read through ShadowDialog and cast
        // to that type.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The finish and its result come only after the dialog's click handler has run on the main
        // looper.
        idle();

        assertTrue(activity.isFinishing());
        // The literal result code, -32, is what tells this answer apart from RESULT_OK.
        assertEquals(-32, shadowOf(activity).getResultCode());
    }
}
