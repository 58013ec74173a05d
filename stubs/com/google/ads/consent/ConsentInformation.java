// Stand-in for Google's consent library (ad services are not rebuilt): it keeps what it is told.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static final ConsentInformation instance = new ConsentInformation();
    private boolean underAgeOfConsent;

    public static ConsentInformation getInstance(Context context) { return instance; }
    public void setTagForUnderAgeOfConsent(boolean value) { underAgeOfConsent = value; }
    public boolean isTaggedForUnderAgeOfConsent() { return underAgeOfConsent; }
}
