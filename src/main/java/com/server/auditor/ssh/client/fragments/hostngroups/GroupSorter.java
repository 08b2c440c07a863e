/*
 * Picks and applies the sort order for hosts and groups from one stored choice. The choice lives
 * in the app's shared preferences under "hosts_sort_type" as a SortType name, with ByName as the
 * default. Every getter reads it again, so a setSortType call takes effect on the next sort.
 * Comparators are built once in static tables, for ByName and ByDate only.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.content.SharedPreferences;

import com.server.auditor.ssh.client.adapters.common.DateGroupComparator;
import com.server.auditor.ssh.client.adapters.common.DateHostComparator;
import com.server.auditor.ssh.client.adapters.common.NameGroupComparator;
import com.server.auditor.ssh.client.adapters.common.NameHostComparator;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.utils.SortType;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupSorter {

    public static final SortType DEFAULT_SORT = SortType.ByName;
    /**
     * Only ByName and ByDate have entries; any other SortType value looks up null here and in
     * groupComparators.
     */
    private static final Map<SortType, Comparator<Host>> hostComparators = new HashMap<>();
    private static final Map<SortType, Comparator<GroupDBModel>> groupComparators = new HashMap<>();

    static {
        hostComparators.put(SortType.ByName, new NameHostComparator());
        hostComparators.put(SortType.ByDate, new DateHostComparator());
        groupComparators.put(SortType.ByName, new NameGroupComparator());
        groupComparators.put(SortType.ByDate, new DateGroupComparator());
    }

    public static Comparator<GroupDBModel> getGroupComparator() {
        return groupComparators.get(getSortType());
    }

    public static void sortGroups(List<GroupDBModel> groups) {
        // Sorts the caller's list in place; under the default ByName choice, NameGroupComparator
        // decides the order.
        Collections.sort(groups, getGroupComparator());
    }

    public static Comparator<Host> getHostComparator() {
        return hostComparators.get(getSortType());
    }

    public static void sortHosts(List<Host> hosts) {
        Collections.sort(hosts, getHostComparator());
    }

    public static SortType getSortType() {
        SharedPreferences sharedPreferences = AppPreferences2.getInstance().getPreferences();
        // A stored string that is not a SortType constant name makes valueOf throw
        // IllegalArgumentException.
        SortType sortType = SortType.valueOf(sharedPreferences.getString("hosts_sort_type",
                GroupSorter.DEFAULT_SORT.name()));
        return sortType;
    }

    /** The hosts list's sort choice, kept where getSortType reads it. */
    public static void setSortType(SortType sortType) {
        AppPreferences2.getInstance().getPreferences().edit().putString("hosts_sort_type", sortType.name()).apply();
    }
}
