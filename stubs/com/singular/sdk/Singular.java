// Replacement for Singular's attribution SDK, which reports to an outside server. init resolves
// the link in the configured intent: its "_dl" query value is the deep link (the whole address
// when there is none) and "_p" the passthrough. Events and revenue are kept while tracking runs.
package com.singular.sdk;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Singular {
    private static boolean trackingStopped;
    private static boolean trackingOptedIn;
    private static boolean dataSharingLimited;
    private static String customUserId;
    private static final List<String> events = new ArrayList<String>();

    public static boolean init(Context context, SingularConfig config) {
        final Uri link = config.linkIntent != null ? config.linkIntent.getData() : null;
        if (link != null && config.linkHandler != null) {
            final String deeplink = link.isHierarchical() ? link.getQueryParameter("_dl") : null;
            final String passthrough = link.isHierarchical() ? link.getQueryParameter("_p") : null;
            // The handler runs inside init, before it returns, with the link read only from its
            // own query; Singular resolves links through its servers and calls back later.
            config.linkHandler.onResolved(new SingularLinkParams(deeplink != null ? deeplink : link.toString(), passthrough, false));
        }
        return true;
    }

    public static void setCustomUserId(String id) { customUserId = id; }
    public static void trackingOptIn() { trackingOptedIn = true; }
    public static void resumeAllTracking() { trackingStopped = false; }
    public static void stopAllTracking() { trackingStopped = true; }
    public static boolean isAllTrackingStopped() { return trackingStopped; }
    public static void limitDataSharing(boolean limit) { dataSharingLimited = limit; }
    public static boolean getLimitDataSharing() { return dataSharingLimited; }

    /** What has been tracked, one line an event: its name, then its values or revenue. */
    public static List<String> getEvents() { return events; }

    private static boolean track(String line) {
        if (trackingStopped) {
            return false;
        }
        events.add(line);
        return true;
    }

    public static boolean event(String name) { return track(name); }
    public static boolean eventJSON(String name, JSONObject args) { return track(name + " " + args); }
    public static void revenue(String currency, double amount) { track("revenue " + currency + " " + amount); }
}
