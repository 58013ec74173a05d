// Stand-in for Google Mobile Ads (ad services are not rebuilt).
package com.google.android.gms.ads.formats;

public class NativeAdOptions {
    public static class Builder {
        /**
         * The value is dropped here; the SDK's options keep it for the loader.
         */
        public Builder setReturnUrlsForImageAssets(boolean value) { return this; }

        public NativeAdOptions build() { return new NativeAdOptions(); }
    }
}
