/*
 * Keeps a list of action ids in app preferences under "key_notifications_forced_action_ids", as
 * JSON wrapped in NotificationIds. Each query re-reads and re-parses the stored string, with no
 * in-memory copy. addForcedAction appends an id only when it is absent, so the stored list gains
 * no duplicates.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.server.auditor.ssh.client.app.AppPreferences;

import java.util.ArrayList;

public final class ForcedActionIdsStore {

    private final AppPreferences preferences;

    private final Gson gson;

    private ArrayList<Integer> loadForcedActionIds() {
        ArrayList<Integer> forcedIds = new ArrayList<>();

        try {
            String jsonString = preferences.getString("key_notifications_forced_action_ids", "");
            if (jsonString == null) {
                jsonString = "";
            }

            // An empty or malformed stored string makes this line throw, and the catch then
            // returns the empty list created above.
            forcedIds = gson.fromJson(jsonString, NotificationIds.class).getIds();
        } catch (Exception e) {
            // Missing or malformed data leaves the list empty.
        }

        return forcedIds;
    }

    private void saveForcedActionIds(ArrayList<Integer> ids) {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putString("key_notifications_forced_action_ids", gson.toJson(new NotificationIds(ids)));
        // apply commits the edit without blocking on the disk write.
        preferencesEditor.apply();
    }

    public final boolean isForcedAction(int actionId) {
        return loadForcedActionIds().contains(actionId);
    }

    public final void addForcedAction(int actionId) {
        if (!isForcedAction(actionId)) {
            ArrayList<Integer> forcedIds = loadForcedActionIds();
            forcedIds.add(actionId);
            saveForcedActionIds(forcedIds);
        }

    }

    public ForcedActionIdsStore(AppPreferences preferences) {
        this.preferences = preferences;
        this.gson = new Gson();
    }
}
