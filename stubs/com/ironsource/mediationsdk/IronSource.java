// Stand-in for the IronSource ads SDK (ad services are not rebuilt): it keeps what it is told.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    public static Boolean consent;
    public static int age;
    public static void setConsent(boolean value) { consent = value; }
    public static void setAge(int value) { age = value; }
    /**
     * Empty here; the SDK uses these calls to follow the activity's lifecycle.
     */
    public static void onResume(Activity activity) { }
    public static void onPause(Activity activity) { }
}
