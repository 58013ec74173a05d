// Stand-in for AppLovin's privacy settings (ad services are not rebuilt): it keeps what it is told.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static boolean userConsent;
    private static boolean ageRestricted;

    public static void setHasUserConsent(boolean value, Context context) { userConsent = value; }
    public static boolean hasUserConsent(Context context) { return userConsent; }
    public static void setIsAgeRestrictedUser(boolean value, Context context) { ageRestricted = value; }
    public static boolean isAgeRestrictedUser(Context context) { return ageRestricted; }
}
