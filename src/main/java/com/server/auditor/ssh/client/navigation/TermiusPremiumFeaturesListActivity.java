/*
 * Shows what Premium adds as a scrolling list built from string resources, with a button that
 * leads to the plan choice. onCreate puts a header item first and then one item per title and
 * subtitle pair into a FeaturesAdapter. handleClick forwards to onPremiumFeatureClick, which opens
 * the trial-expired screen.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.utils.analytics.AvoTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of what Premium adds to the free plan, with a button to the plan choice.
 */
public final class TermiusPremiumFeaturesListActivity extends AppCompatActivity {

    /**
     * Static entry point that passes a click on to the given activity; the clicked view goes
     * through unchanged.
     */
    public static void handleClick(TermiusPremiumFeaturesListActivity activity, View itemView) {
        activity.onPremiumFeatureClick(itemView);
    }

    /**
     * The clicked view is not consulted: each call opens the plan screen with the LEARN_MORE
     * choose-plan source.
     */
    public void onPremiumFeatureClick(View itemView) {
        TermiusTrialExpiredActivity.Companion.startWithSource(this, AvoTracker.ChoosePlanSource.LEARN_MORE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.premium_features_list_activity_layout);

        // The header is added first, so position 0 of the list is always the header text.
        List<FeaturesAdapter.FeatureItem> items = new ArrayList<>();
        items.add(FeaturesAdapter.FeatureItem.ofText(getString(R.string.premium_features_header)));
        String[] titles = getResources().getStringArray(R.array.premium_feature_titles);
        String[] subtitles = getResources().getStringArray(R.array.premium_feature_subtitles);
        // Titles and subtitles are paired by index, so subtitles needs at least as many entries as
        // titles or indexing throws ArrayIndexOutOfBoundsException; extra subtitles are left out.
        for (int i = 0; i < titles.length; i++) {
            items.add(FeaturesAdapter.FeatureItem.of(titles[i], subtitles[i], true));
        }
        RecyclerView list = findViewById(R.id.features_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new FeaturesAdapter(items));

        findViewById(R.id.see_plans_button).setOnClickListener(new PremiumFeaturesClickListener(this));
    }
}
