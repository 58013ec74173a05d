// Stand-in for Vungle's consent (ad services are not rebuilt): it keeps what it is told.
package com.vungle.mediation;

import com.vungle.warren.Vungle;

public class VungleConsent {
    private static Vungle.Consent consent;

    /**
     * The message version is dropped here; Vungle keeps it along with the consent.
     */
    public static void updateConsentStatus(Vungle.Consent value, String messageVersion) {
        consent = value;
    }

    public static Vungle.Consent getCurrentVungleConsent() { return consent; }
}
