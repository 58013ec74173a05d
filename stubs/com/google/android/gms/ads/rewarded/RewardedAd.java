// Stand-in for Google Mobile Ads (ad services are not rebuilt). A load answers from the ad unit
// id and the request: an empty id fails as an invalid request, a child-directed request gets no
// fill, any other loads. A show on a finishing activity fails as the app is not in the
// foreground; otherwise the ad is opened, gives one reward and is closed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public class RewardedAd {
    public static final int ERROR_CODE_APP_NOT_FOREGROUND = 3;

    private final String adUnitId;
    private ServerSideVerificationOptions options;
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) { this.adUnitId = adUnitId; }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions value) { options = value; }

    public ServerSideVerificationOptions getServerSideVerificationOptions() { return options; }

    /**
     * The callback runs at once, inside loadAd; the SDK answers asynchronously after a network
     * request.
     */
    public void loadAd(PublisherAdRequest request, RewardedAdLoadCallback callback) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        } else if (request.isTaggedForChildDirectedTreatment()) {
            callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        } else {
            loaded = true;
            callback.onRewardedAdLoaded();
        }
    }

    public boolean isLoaded() { return loaded; }

    public String getMediationAdapterClassName() { return AdMobAdapter.class.getName(); }

    public void show(Activity activity, RewardedAdCallback callback) {
        if (activity.isFinishing()) {
            callback.onRewardedAdFailedToShow(ERROR_CODE_APP_NOT_FOREGROUND);
            return;
        }
        // isLoaded is not checked and stays true after a show, so an unloaded or already shown ad
        // still opens here; the SDK reports such shows as failures.
        callback.onRewardedAdOpened();
        callback.onUserEarnedReward(new RewardItem() {
            // The reward is fixed at 1 of type "reward"; the SDK gives the amount and type
            // configured for the ad unit.
            public int getAmount() { return 1; }
            public String getType() { return "reward"; }
        });
        callback.onRewardedAdClosed();
    }
}
