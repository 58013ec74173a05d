// Stand-in for Google Mobile Ads (ad services are not rebuilt). A load answers from the ad unit
// id and the request: an empty id fails as an invalid request, otherwise the template ad carries
// the request's custom targeting as its text assets; a click on an asset goes to the click
// listener.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

import java.util.ArrayList;
import java.util.List;

public class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) { this.builder = builder; }

    public void loadAd(final PublisherAdRequest request) {
        if (builder.adUnitId == null || builder.adUnitId.isEmpty()) {
            builder.adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }
        // The ad is handed to the listener at once, on the calling thread, before loadAd returns;
        // the SDK calls back later, after fetching the ad over the network.
        builder.loadedListener.onCustomTemplateAdLoaded(new NativeCustomTemplateAd() {
            public String getCustomTemplateId() { return builder.templateId; }
            public List<String> getAvailableAssetNames() { return new ArrayList<String>(request.getCustomTargeting().keySet()); }
            public CharSequence getText(String name) { return request.getCustomTargeting().getString(name); }
            public NativeAd.Image getImage(String name) { return null; }
            public void performClick(String name) {
                if (builder.clickListener != null) builder.clickListener.onCustomClick(this, name);
            }
            // Empty here, so no impression is recorded; the SDK reports it to the ad server.
            public void recordImpression() { }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private String templateId;
        private NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener loadedListener;
        private NativeCustomTemplateAd.OnCustomClickListener clickListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) { this.adUnitId = adUnitId; }

        public Builder forCustomTemplateAd(String templateId, NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener listener,
                NativeCustomTemplateAd.OnCustomClickListener clickListener) {
            this.templateId = templateId;
            this.loadedListener = listener;
            this.clickListener = clickListener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /**
         * The options are ignored here; the SDK applies them to the ads it loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) { return this; }

        public AdLoader build() { return new AdLoader(this); }
    }
}
