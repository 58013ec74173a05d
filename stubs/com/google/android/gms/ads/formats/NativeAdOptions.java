// Stand-in for Google Mobile Ads (ad services are not rebuilt).
package com.google.android.gms.ads.formats;

public class NativeAdOptions {
    public final boolean returnUrlsForImageAssets;

    private NativeAdOptions(boolean returnUrls) { returnUrlsForImageAssets = returnUrls; }

    public static class Builder {
        private boolean returnUrls;

        public Builder setReturnUrlsForImageAssets(boolean value) {
            returnUrls = value;
            return this;
        }

        public NativeAdOptions build() { return new NativeAdOptions(returnUrls); }
    }
}
