// Stand-in for Vungle's consent (ad services are not rebuilt): it keeps what it is told.
package com.vungle.mediation;

import com.vungle.warren.Vungle;

public class VungleConsent {
    private static Vungle.Consent consent;
    private static String messageVersion;

    public static void updateConsentStatus(Vungle.Consent value, String version) {
        consent = value;
        messageVersion = version;
    }

    public static Vungle.Consent getCurrentVungleConsent() { return consent; }
}
