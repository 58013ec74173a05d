/*
 * Loads and shows rewarded video ads, keyed by ad unit id, and reports each stage to native code.
 * createAndLoad runs on the UI thread: it creates a fresh RewardedAd, stores it in m_VideoAds
 * (replacing any earlier one for that id), applies the current user id for server-side
 * verification, and loads it with AdsCommon's request. show plays the stored ad only if it has
 * loaded, and closing an ad starts a new load for the same id. updateConsentStatus passes consent
 * and age to the mediation SDKs, and setUserId updates the ads already stored.
 */
package com.ea.ironmonkey.admob;

import android.app.Activity;
import android.util.Log;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.ea.ironmonkey.AdsCommon;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.ironsource.mediationsdk.IronSource;
import com.renverel.android.main.ndkActivity.NdkActivity;
import com.renverel.android.tools.AndroidTools;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.mediation.VungleConsent;
import com.vungle.warren.Vungle;

import java.util.HashMap;

public class RewardedVideoAdComponent
{
    public  static final String TAG = "android-admob-rva";
    private static RewardedVideoAdComponent s_Instance = null;

    /**
     * Lazily created and not synchronized.
     */
    public static RewardedVideoAdComponent GetInstance()
    {
        if( s_Instance == null )
        {
            s_Instance = new RewardedVideoAdComponent();
        }
        return s_Instance;
    }

    public RewardedVideoAdComponent()
    {
    }

    /**
     * Written and read on the UI thread in createAndLoad and show. setUserId iterates it on the
     * caller's thread, so the put and the iteration hold the map's lock.
     */
    private HashMap<String, RewardedAd> m_VideoAds = new HashMap<String, RewardedAd>();
    /**
     * Every native callback carries the ad unit id given to load, so native code can track several
     * units at once.
     */
    private native void nativeOnLoaded(String id, String adapterClassName);
    private native void nativeOnFailedToLoad(String id, int what);
    private native void nativeOnOpened(String id);
    private native void nativeOnClosed(String id);
    private native void nativeOnRewarded(String id, int amount, String type);
    private native void nativeOnFailedToShow(String id, int what);
    /**
     * Read when each ad gets its verification options and rewritten by setUserId, both under the
     * m_VideoAds lock.
     */
    private String m_UserId;

    /**
     * The try covers only the posting; an exception thrown by a mediation SDK inside run is not
     * caught here.
     */
    public void updateConsentStatus(boolean targetedAdsConsent, boolean underage, int approxAge)
    {
        final NdkActivity activity = AndroidTools.getActivity();
        if(activity != null) {
            try
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        AppLovinPrivacySettings.setHasUserConsent(targetedAdsConsent, activity);
                        AppLovinPrivacySettings.setIsAgeRestrictedUser(underage, activity);
                        IronSource.setConsent(targetedAdsConsent);
                        IronSource.setAge(approxAge);
                        MetaData gdprMetaData = new MetaData(activity);
                        gdprMetaData.set("gdpr.consent", targetedAdsConsent);
                        gdprMetaData.commit();
                        // true maps to OPTED_IN and false to OPTED_OUT.
                        VungleConsent.updateConsentStatus(targetedAdsConsent ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT, "1.0.0");
                    }
                });
            } catch(Exception e){
                Log.e(TAG, ": Failed to update Consent: " + e.getClass().toString() + " (" + e.getMessage() + ")");
            }
        }
    }

    /**
     * Same as createAndLoad; each call makes and loads a new ad even if one for the id has already
     * loaded.
     */
    public void load(String id)
    {
        createAndLoad(id);
    }

    public void setUserId(String userId)
    {
        // Holding the lock keeps createAndLoad from adding an ad with the old user id while this
        // loop runs.
        synchronized (m_VideoAds)
        {
            m_UserId = userId;

            // Update all the Ads already created and cached
            for (RewardedAd ad : m_VideoAds.values())
                UpdateServerSideVerificationOptions(ad);
        }
    }

    /**
     * Uses whatever m_UserId holds now; callers hold the m_VideoAds lock.
     */
    protected void UpdateServerSideVerificationOptions(RewardedAd ad)
    {
        ServerSideVerificationOptions options =
                new ServerSideVerificationOptions.Builder()
                        .setUserId(m_UserId)
                        .build();
        ad.setServerSideVerificationOptions(options);
    }

    public void createAndLoad(final String id)
    {
        try
        {
            final Activity activity = AndroidTools.getActivity();
            // With no activity nothing is queued and native code hears nothing for this id.
            if(activity != null)
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        Log.i("RewardedVideoAdComponent", "RewardedVideoAdComponent load: " + id);
                        final RewardedAd ad = new RewardedAd(activity, id);
                        synchronized (m_VideoAds)
                        {
                            // Stored before loading, so show finds the newest ad for the id even
                            // while it is still loading, and then returns early.
                            m_VideoAds.put(id, ad);

                            // Set the Server Verification options
                            UpdateServerSideVerificationOptions(ad);
                        }

                        // Start the request
                        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback()
                        {
                            @Override
                            public void onRewardedAdLoaded()
                            {
                                // The ad that this load was for, even if a newer load has
                                // replaced the map's entry.
                                String adapterClassName = ad.getMediationAdapterClassName();
                                Log.i("RewardedVideoAdComponent", "RewardedVideoAdComponent Adapter Class: " + adapterClassName);
                                // The adapter class name tells native code which mediation adapter
                                // filled the request.
                                nativeOnLoaded(id, adapterClassName);
                            }

                            @Override
                            public void onRewardedAdFailedToLoad(int errorCode)
                            {
                                // Used only for the log text; native code gets the raw code. For
                                // example, AdRequest.ERROR_CODE_NO_FILL logs "ERROR_CODE_NO_FILL".
                                String code = ResolveAdErrorCode(errorCode);
                                Log.e("RewardedVideoAdComponent", String.format("RewardedVideoAdComponent load failed: %s -> %s (%d)", id, code, errorCode));
                                nativeOnFailedToLoad(id, errorCode);
                            }
                        };
                        // A new request is built for each load, so it carries the consent state
                        // AdsCommon holds at that moment.
                        ad.loadAd(AdsCommon.GetInstance().GetAdRequestBuilder().build(), adLoadCallback);
                    }
                });
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, ": Failed to createAndLoad Ad: " + e.getClass().toString() + " (" + e.getMessage() + ")");
        }
    }

    public void show(final String id)
    {
        final Activity activity = AndroidTools.getActivity();
        if(activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.i("RewardedVideoAdComponent", "show: " + id + " ad");
                    final RewardedAd ad = m_VideoAds.get(id);
                    // An unknown id or an ad that hasn't loaded only logs and returns; no native
                    // callback follows, so native code should wait for nativeOnLoaded before
                    // calling show.
                    if(ad == null)
                    {
                        Log.i("RewardedVideoAdComponent", "cannot show un-initialised ad");
                        return;
                    }
                    if (ad.isLoaded() == false)
                    {
                        Log.i("RewardedVideoAdComponent", "show called but no ad is loaded!");
                        return;
                    }

                    // Show the ad, passing an Ad callback for monitoring the lifetime of the ad
                    RewardedAdCallback adCallback = new RewardedAdCallback()
                    {
                        @Override
                        public void onRewardedAdOpened()
                        {
                            Log.i("RewardedVideoAdComponent", "show::onRewardedAdOpened: " + id);
                            nativeOnOpened(id);
                        }

                        @Override
                        public void onRewardedAdClosed()
                        {
                            Log.i("RewardedVideoAdComponent", "show::onRewardedAdClosed: " + id);
                            // Native code is told of the close before the reload starts, so it
                            // sees the close before any later load result.
                            nativeOnClosed(id);

                            // After an Ad is closed it is reloaded, and native is notified when done
                            createAndLoad(id);
                        }

                        @Override
                        public void onUserEarnedReward(RewardItem reward)
                        {
                            Log.i("RewardedVideoAdComponent", "show::onUserEarnedReward: " + id);
                            // Amount and type are passed on as the SDK's RewardItem gives them.
                            nativeOnRewarded(id, reward.getAmount(), reward.getType());
                        }

                        @Override
                        public void onRewardedAdFailedToShow(int errorCode)
                        {
                            Log.i("RewardedVideoAdComponent", "show::onRewardedAdFailedToShow: " + id);
                            // No reload follows, and the stored ad stays in the map for this id.
                            nativeOnFailedToShow(id, errorCode);
                        }
                    };

                    ad.show(activity, adCallback);
                }
            });
        }
    }

    private String ResolveAdErrorCode(int code)
    {
        switch (code)
        {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return "ERROR_CODE_INTERNAL_ERROR";
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return "ERROR_CODE_INVALID_REQUEST";
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return "ERROR_CODE_NETWORK_ERROR";
            case AdRequest.ERROR_CODE_NO_FILL:
                return "ERROR_CODE_NO_FILL";
            default:
                break;
        }
        // Any code not in the switch is reported as "UNKNOWN".
        return "UNKNOWN";
    }
}
