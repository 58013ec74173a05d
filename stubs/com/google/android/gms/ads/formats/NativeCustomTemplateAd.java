// Stand-in for Google Mobile Ads (ad services are not rebuilt).
package com.google.android.gms.ads.formats;

import java.util.List;

/**
 * The SDK's interface also declares destroy and video accessors, which this stub lacks.
 */
public interface NativeCustomTemplateAd {
    String getCustomTemplateId();
    List<String> getAvailableAssetNames();
    CharSequence getText(String assetName);
    NativeAd.Image getImage(String assetName);
    void performClick(String assetName);
    void recordImpression();

    interface OnCustomTemplateAdLoadedListener {
        void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad);
    }

    interface OnCustomClickListener {
        void onCustomClick(NativeCustomTemplateAd ad, String assetName);
    }
}
