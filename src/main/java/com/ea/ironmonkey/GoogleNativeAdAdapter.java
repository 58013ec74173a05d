/*
 * Lets native code load and read Google custom-template native ads. Native code builds an instance
 * around a handle, and loadAd posts a Loader to the UI thread. The Loader builds an AdLoader with
 * this adapter as both the template listener and the ad listener, and makes the request from
 * AdsCommon's consent-aware builder. Success and failure both come back to native code through
 * adLoadedCallback. The static helpers let native code read asset keys, text and image URIs, and
 * pass clicks and impressions to the ad on the UI thread.
 */
package com.ea.ironmonkey;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.renverel.android.main.ndkActivity.NdkActivity;
import com.renverel.android.tools.AndroidTools;

import java.util.List;

public class GoogleNativeAdAdapter extends AdListener implements NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener
{
    /**
     * Native handle, kept as it is and passed back in every adLoadedCallback so native code can
     * find its listener.
     */
    private long m_Listener;

    public static final String TAG = "GoogleNativeAdAdapter";

    /**
     * Needs API 17 or later; below that, loading, clicks and impressions do nothing.
     */
    private static boolean isSupported()
    {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * An error of -1 means the ad loaded; on failure the ad argument is null.
     */
    static private native void adLoadedCallback(long listener, NativeCustomTemplateAd customAd, int error);
    static private native void onCustomClickCallback(long listener, NativeCustomTemplateAd customAd, String key);

    public GoogleNativeAdAdapter(long listener)
    {
        m_Listener = listener;
    }

    /**
     * Returns at once; the result arrives later through adLoadedCallback, or never if the Loader
     * returns early or throws.
     */
    public void loadAd(final String adUnit, final String template, final String language, final int npa)
    {
        AndroidTools.getActivity().runOnUiThread(new Loader(adUnit, template, language, npa, this));
    }

    /**
     * Google callback override from AdListener, alert JNI bridging to native layer
     */
    @Override
    public void onAdFailedToLoad(int errorCode)
    {
        Log.e(TAG, "onAdFailedToLoad: " + errorCode);
        adLoadedCallback(m_Listener, null, errorCode);
    }

    /**
     * Google callback override, alert JNI bridging to native layer
     * Callback alerts to a NativeCustomTemplateAd ad is ready to be used
     */
    @Override
    public void onCustomTemplateAdLoaded(NativeCustomTemplateAd nativeCustomTemplateAd)
    {
        Log.i(TAG, "onCustomTemplateAdLoaded: " + nativeCustomTemplateAd.getCustomTemplateId());
        // -1 marks success, apart from the SDK's non-negative load error codes.
        adLoadedCallback(m_Listener, nativeCustomTemplateAd, -1);
    }

    public static int getAssetKeyCount(NativeCustomTemplateAd ad)
    {
        // Pair with getAssetKey and walk indexes 0 to count minus one.
        return ad.getAvailableAssetNames().size();
    }

    public static String getAssetKey(NativeCustomTemplateAd ad, int index)
    {
        List<String> availableAssetNames = ad.getAvailableAssetNames();
        // An index out of range gives an empty string instead of throwing; for example, index 3
        // with three names returns "".
        if(index >= 0 && index < availableAssetNames.size()) {
            return availableAssetNames.get(index);
        }
        return "";
    }

    public static String getText(NativeCustomTemplateAd ad, String assetKey)
    {
        CharSequence text = ad.getText(assetKey);
        // A missing text asset gives "", so callers can't tell it from an asset whose text is
        // empty.
        if(text == null) {
            Log.w(TAG, "No asset found for key '" + assetKey + "'!");
            return "";
        }
        else {
            return text.toString();
        }
    }

    /**
     * Returns the URI of the image asset at the key, or an empty string if there is none.
     */
    public static String getImageAssetUri(NativeCustomTemplateAd ad, String assetKey)
    {
        NativeAd.Image image = ad.getImage(assetKey);
        if(image == null) {
            Log.w(TAG, "Image for key '" + assetKey + "' not found!");
            return "";
        }

        // The Loader asks for image URLs, so a downloaded drawable is only logged here and never
        // returned.
        Drawable drawable = image.getDrawable();
        if(drawable != null) {
            Log.w(TAG, "Drawable data downloaded for Image with key '" + assetKey + "'!");
        }

        Uri uri = image.getUri();
        return uri.toString();
    }

    public static void performClick(final NativeCustomTemplateAd ad, final String assetKey)
    {
        if(!isSupported()) {
            return;
        }

        AndroidTools.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Checked inside the posted task because it runs later on the UI thread.
                if(ad != null) {
                    ad.performClick(assetKey);
                    Log.i(TAG, "performClick: on assetName = " + assetKey);
                }
            }
        });
    }

    public static void recordImpression(final NativeCustomTemplateAd ad)
    {
        if(!isSupported()) {
            return;
        }

        AndroidTools.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if(ad != null) {
                    ad.recordImpression();
                    Log.i(TAG, "recordImpression: impression recorded");
                }
            }
        });
    }

    public static void destroy(NativeCustomTemplateAd ad)
    {
        //nothing to do here.
    }

    /**
     * Keeps the load arguments so the AdLoader and request are built on the UI thread.
     */
    class Loader implements Runnable
    {
        private String m_AdUnitId;
        private String m_TemplateId;
        private String m_Language;
        private int m_NPA;
        private GoogleNativeAdAdapter m_Listener;

        Loader(final String adUnitId, final String templateId, final String language, final int npa, GoogleNativeAdAdapter listener)
        {
            m_AdUnitId = adUnitId;
            m_TemplateId = templateId;
            m_Language = language;
            m_NPA = npa;
            m_Listener = listener;
        }

        @Override
        public void run()
        {
            if(!isSupported()) {
                Log.e(TAG, "run() : unsupported version");
                return;
            }
            Log.i(TAG, "Load ad unit (adUnitId = " + m_AdUnitId
                    + ", templateId = " + m_TemplateId
                    + ", language = " + m_Language
                    + ", npa = " + m_NPA
                    + ")");

            try {
                NdkActivity activity = AndroidTools.getActivity();
                // With no activity nothing is requested and native code gets no callback.
                if (activity != null) {

                    AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(activity, m_AdUnitId);
                    // The null third argument means no custom click listener is registered.
                    adLoaderBuilder
                        .forCustomTemplateAd(m_TemplateId, m_Listener, null);

                    // Registering the adapter as AdListener too is what sends failures to
                    // onAdFailedToLoad.
                    adLoaderBuilder.withAdListener(m_Listener);

                    NativeAdOptions.Builder nativeAdBuilder = new NativeAdOptions.Builder();
                    // Image assets come back as URLs, which getImageAssetUri returns.
                    nativeAdBuilder.setReturnUrlsForImageAssets(true);

                    NativeAdOptions options = nativeAdBuilder.build();
                    adLoaderBuilder.withNativeAdOptions(options);

                    // The builder already holds AdsCommon's consent extras and child-directed tag;
                    // language is added as a custom targeting key.
                    PublisherAdRequest.Builder adRequestBuilder = AdsCommon.GetInstance().GetAdRequestBuilder();
                    adRequestBuilder.addCustomTargeting("language", m_Language);

                    AdLoader adLoader = adLoaderBuilder.build();
                    adLoader.loadAd(adRequestBuilder.build());
                }
            } catch(Exception e) {
                // Exceptions are only logged; native code gets no failure callback in this case.
                Log.e(TAG, "run() : could not load ad:" + e.getClass().toString() + " (" + e.getMessage() + ")");
            }
        }
    }
}
