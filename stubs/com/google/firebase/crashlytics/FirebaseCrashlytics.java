// Replacement for Crashlytics, which reports to an outside server: one instance that keeps whether
// collection is on, the custom keys and the user id that a crash report would carry.
package com.google.firebase.crashlytics;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private boolean collectionEnabled;
    private final Map<String, String> customKeys = new HashMap<String, String>();
    private String userId = "";

    public static FirebaseCrashlytics getInstance() { return instance; }

    public void setCrashlyticsCollectionEnabled(boolean enabled) { collectionEnabled = enabled; }

    public boolean isCrashlyticsCollectionEnabled() { return collectionEnabled; }

    public void setCustomKey(String key, String value) { customKeys.put(key, value); }

    public Map<String, String> getCustomKeys() { return customKeys; }

    public void setUserId(String id) { userId = id; }

    public String getUserId() { return userId; }
}
