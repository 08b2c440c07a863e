/*
 * Builds TermiusPremiumFeaturesListActivity and lays out its list, which holds a header row
 * followed by one row per premium feature title. The see-plans button must start
 * TermiusTrialExpiredActivity without the basic plan, and only once while that screen counts as
 * shown. That shown flag is process-wide, so setUp clears it before each test.
 */
package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TermiusPremiumFeaturesListActivityTest {

    /** The shown flag is process-wide: each test starts as a fresh process does. */
    @Before
    public void setUp() {
        TermiusTrialExpiredActivity.Companion.setShown(false);
    }

    @Test
    public void listsPremiumFeaturesAndOpensThePlanChoiceWithoutTheBasicPlan() {
        try (ActivityController<TermiusPremiumFeaturesListActivity> controller =
                     Robolectric.buildActivity(TermiusPremiumFeaturesListActivity.class).setup()) {
            TermiusPremiumFeaturesListActivity activity = controller.get();
            RecyclerView list = activity.findViewById(R.id.features_list);
            // A measure with unspecified size and a fixed layout make the RecyclerView bind rows
            // under Robolectric.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            String[] titles = activity.getResources().getStringArray(R.array.premium_feature_titles);
            // One row per feature title plus the header row: with five titles the adapter holds
            // six items.
            assertEquals(titles.length + 1, list.getAdapter().getItemCount());
            // Child 0 is the header, and feature rows start at child 1.
            TextView header = list.getChildAt(0).findViewById(android.R.id.text1);
            assertEquals(activity.getString(R.string.premium_features_header), header.getText().toString());
            TextView firstTitle = list.getChildAt(1).findViewById(R.id.title);
            assertEquals(titles[0], firstTitle.getText().toString());

            activity.findViewById(R.id.see_plans_button).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(TermiusTrialExpiredActivity.class.getName(), started.getComponent().getClassName());
            // The extra defaults to true here, so false proves the button set it explicitly.
            assertFalse(started.getBooleanExtra("show_basic_plan", true));

            // A second tap while the plan screen is open does not open another.
            activity.findViewById(R.id.see_plans_button).performClick();
            // No second intent is queued, because the first tap marked the plan screen as shown.
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
        }
    }
}
