package com.ea.ironmonkey;

import android.os.Bundle;

import com.ea.ironmonkey.admob.RewardedVideoAdComponent;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.renverel.android.main.ndkActivity.NdkActivity;
import com.renverel.android.tools.AndroidTools;

/**
 * Singleton holding the consent and age flags. Every request built through GetAdRequestBuilder
 * uses the values from the most recent updateConsentStatus call.
 */
public class AdsCommon
{
    private static AdsCommon s_Instance = null;

    public static AdsCommon GetInstance()
    {
        if (s_Instance == null)
        {
            s_Instance = new AdsCommon();
        }
        return s_Instance;
    }
    /**
     * These defaults apply until updateConsentStatus runs. With no consent, under age and
     * child-directed set, early requests are non-personalised and child tagged.
     */
    private boolean m_TargetedAdsConsent = false;
    private boolean m_IsUnderAge = true;
    private int 	m_ApproxAge = 8;
    private boolean m_IsGDPRCountry = false;
    private boolean m_TFUA = false;
    private boolean m_TFCD = true;             // Tag for child directed treatment, defaults to true

    public AdsCommon()
    {
    }

    public void updateConsentStatus(boolean targetedAdsConsent, boolean gdprCountry, boolean underAge, int approxAge, boolean tfua, boolean tfcd)
    {
        m_TargetedAdsConsent = targetedAdsConsent;
        m_IsUnderAge = underAge;
        m_ApproxAge = approxAge;
        m_IsGDPRCountry = gdprCountry;
        m_TFCD = tfcd;
        m_TFUA = tfua;

        final NdkActivity activity = AndroidTools.getActivity();
        // The runnable reads the fields, not this call's arguments. If two updates arrive before
        // it runs, both runnables push the later values.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Admob rewarded video ads
                RewardedVideoAdComponent.GetInstance().updateConsentStatus(m_TargetedAdsConsent, m_IsUnderAge, m_ApproxAge);
                ConsentInformation.getInstance(activity).setTagForUnderAgeOfConsent(m_TFUA);
            }
        });
    }

    /**
     * Construct a default 'Get Ad' bundle of Network extras
     */
    private Bundle GetNetworkExtrasBundle()
    {
        Bundle extras = new Bundle();
        // npa is "0" only with consent and not under age. For example, consent true and under age
        // true still gives "1".
        extras.putString("npa", ((m_TargetedAdsConsent == true && m_IsUnderAge == false) ? "0" : "1"));      // Toggles personalised/non-personalised ads
        extras.putString("optout", (m_TargetedAdsConsent == true) ? "no" : "yes");
        extras.putString("underage", (m_IsUnderAge == true) ? "yes" : "no");
        extras.putString("coppa", (m_IsUnderAge == true) ? "yes" : "no");           // Duplicate of underage
        return extras;
    }

    /**
     * Use this function to set up a PublisherAdRequest builder with Ironmonkey user consent and age flags,
     * ensuring that the standard extra information and child directed treatment tag are populated
     */
    public PublisherAdRequest.Builder GetAdRequestBuilder()
    {
        // A new builder is made on each call, so targeting one caller adds does not reach other
        // requests.
        PublisherAdRequest.Builder adRequestBuilderDefault = new PublisherAdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, GetNetworkExtrasBundle());
        adRequestBuilderDefault.tagForChildDirectedTreatment(m_TFCD);
        return adRequestBuilderDefault;
    }

    public void LaunchMediationTestSuite()
    {

    }
}
