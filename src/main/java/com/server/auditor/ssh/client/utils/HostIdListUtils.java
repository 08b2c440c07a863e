package com.server.auditor.ssh.client.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A chain's host ids are stored in one text column as "1,2,3" (ChainHostsDBModel.chainigHosts).
 */
public final class HostIdListUtils {

    private HostIdListUtils() {
    }

    /** The ids in the stored text, in order; empty for null or empty text. */
    public static ArrayList<Long> parseHostIds(String hostIds) {
        ArrayList<Long> ids = new ArrayList<>();
        if (hostIds == null) {
            return ids;
        }
        for (String part : hostIds.replace("[", "").replace("]", "").split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                ids.add(Long.parseLong(trimmed));
            }
        }
        return ids;
    }

    /** The same list as parseHostIds, for the sync payloads. */
    public static ArrayList<Long> toIdList(String hostIds) {
        return parseHostIds(hostIds);
    }

    /** The text stored for the given ids. */
    public static String toText(List<Long> hostIds) {
        return TextUtils.join(",", hostIds);
    }
}
