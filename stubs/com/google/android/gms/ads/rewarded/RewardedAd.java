// Stand-in for Google Mobile Ads (ad services are not rebuilt). A load answers from the request and the ad unit id:
// an empty id fails as an invalid request, a request without the child-directed tag loads. A
// loaded ad shows once (opened, one reward, closed); a second show fails as the ad is reused.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public class RewardedAd {
    public static final int ERROR_CODE_AD_REUSED = 1;

    private final String adUnitId;
    private ServerSideVerificationOptions options;
    private boolean loaded;
    private boolean shown;

    public RewardedAd(Context context, String adUnitId) { this.adUnitId = adUnitId; }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions value) { options = value; }

    public ServerSideVerificationOptions getServerSideVerificationOptions() { return options; }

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
        if (shown) {
            callback.onRewardedAdFailedToShow(ERROR_CODE_AD_REUSED);
            return;
        }
        shown = true;
        callback.onRewardedAdOpened();
        callback.onUserEarnedReward(new RewardItem() {
            public int getAmount() { return 1; }
            public String getType() { return "reward"; }
        });
        callback.onRewardedAdClosed();
    }
}
