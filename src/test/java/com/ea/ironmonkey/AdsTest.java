/*
 * Checks that the ad layer passes the player's consent to each mediation network and into the next
 * ad request. It also checks that rewarded and native template ads report their load, show, reward
 * and failure events to the engine. Every event the code hands to native code is caught by the
 * shadows in Engine as one text line, so each test reads Engine.calls or blocks in Engine.await
 * until the wanted line appears. setUp first clears that record and the static singletons, then
 * creates a game activity on mounted storage for the ad singletons to work with.
 */
package com.ea.ironmonkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.ea.games.simsfreeplay.GameActivity;
import com.ea.ironmonkey.admob.RewardedVideoAdComponent;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.ironsource.mediationsdk.IronSource;
import com.renverel.android.main.ndkActivity.Engine;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.mediation.VungleConsent;
import com.vungle.warren.Vungle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * The context against which the networks' consent settings are read in the assertions.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // Must run before the activity is built, so the ad singletons are created anew for this
        // test rather than reused from an earlier one, and the recorded calls start empty.
        Engine.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(GameActivity.class).create().get();
    }

    @Test
    public void consentReachesNetworksAndNextRequest() {
        // Before any consent update the AdMob extras read npa "1" and "yes" for the other three
        // keys, and the request is tagged for child-directed treatment.
        PublisherAdRequest before = AdsCommon.GetInstance().GetAdRequestBuilder().build();
        Bundle extras = before.getNetworkExtrasBundle(AdMobAdapter.class);
        assertEquals(Arrays.asList("1", "yes", "yes", "yes"), Arrays.asList(extras.getString("npa"),
                extras.getString("optout"), extras.getString("underage"), extras.getString("coppa")));
        assertTrue(before.isTaggedForChildDirectedTreatment());

        // One call fans out to every network: the assertions below show consent granted, a user of
        // age 30 who is not age-restricted, and the consent library's underage tag set.
        AdsCommon.GetInstance().updateConsentStatus(true, true, false, 30, true, false);
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
        assertFalse(AppLovinPrivacySettings.isAgeRestrictedUser(activity));
        assertEquals(Boolean.TRUE, IronSource.consent);
        assertEquals(30, IronSource.age);
        assertEquals(true, MetaData.committed.get("gdpr.consent"));
        assertEquals(Vungle.Consent.OPTED_IN, VungleConsent.getCurrentVungleConsent());
        assertTrue(ConsentInformation.getInstance(activity).isTaggedForUnderAgeOfConsent());

        // The builder is asked again after the update, so the next request carries the new state:
        // every extra turns to "0" or "no" and the child-directed tag is cleared.
        PublisherAdRequest after = AdsCommon.GetInstance().GetAdRequestBuilder().build();
        extras = after.getNetworkExtrasBundle(AdMobAdapter.class);
        assertEquals(Arrays.asList("0", "no", "no", "no"), Arrays.asList(extras.getString("npa"),
                extras.getString("optout"), extras.getString("underage"), extras.getString("coppa")));
        assertFalse(after.isTaggedForChildDirectedTreatment());
    }

    @Test
    public void rewardedAdLoadsShowsRewardsAndReloads() throws Exception {
        // Consent is given first; without it the load fails, as
        // failedLoadAndFailedShowReportTheirCodes shows.
        AdsCommon.GetInstance().updateConsentStatus(true, true, false, 30, false, false);
        RewardedVideoAdComponent ads = RewardedVideoAdComponent.GetInstance();
        // Nothing is cached for the unit yet, so this show produces no engine call at all.
        ads.show("unit-1");
        assertTrue(Engine.calls.isEmpty());

        ads.load("unit-1");
        // A successful load names the unit and the mediation adapter class that served it.
        assertEquals("nativeOnLoaded unit-1 " + AdMobAdapter.class.getName(), Engine.await("nativeOnLoaded"));
        ads.setUserId("player-9");
        // Loaded ads are held per unit id in a private map, read here by reflection to show that
        // setUserId reached an ad that was already loaded.
        Map<String, RewardedAd> cached = ReflectionHelpers.getField(ads, "m_VideoAds");
        assertEquals("player-9", cached.get("unit-1").getServerSideVerificationOptions().getUserId());

        // Cleared so the list below holds only what the show produced.
        Engine.calls.clear();
        ads.show("unit-1");
        // Showing reports open, a reward of amount 1 and type "reward", then close; closing starts
        // a fresh load of the same unit, which is why a fourth nativeOnLoaded line follows.
        assertEquals(Arrays.asList("nativeOnOpened unit-1", "nativeOnRewarded unit-1 1 reward", "nativeOnClosed unit-1",
                "nativeOnLoaded unit-1 " + AdMobAdapter.class.getName()), Engine.calls);
    }

    @Test
    public void failedLoadAndFailedShowReportTheirCodes() throws Exception {
        // No consent update has run in this test yet, and this load fails with code 3.
        RewardedVideoAdComponent.GetInstance().load("unit-1");
        assertEquals("nativeOnFailedToLoad unit-1 3", Engine.await("nativeOnFailedToLoad"));

        AdsCommon.GetInstance().updateConsentStatus(true, true, false, 30, false, false);
        RewardedVideoAdComponent.GetInstance().load("unit-1");
        Engine.await("nativeOnLoaded");
        // Finishing the activity before the show makes the show fail, again reported with code 3.
        activity.finish();
        RewardedVideoAdComponent.GetInstance().show("unit-1");
        assertEquals("nativeOnFailedToShow unit-1 3", Engine.await("nativeOnFailedToShow"));
    }

    @Test
    public void nativeTemplateAdLoadsOrFailsAndReachesAd() throws Exception {
        // The listener handle 42 comes back in the callback; on success the ad is non-null and the
        // error is -1.
        new GoogleNativeAdAdapter(42L).loadAd("unit-2", "template-5", "fr", 1);
        assertEquals("adLoadedCallback 42 true -1", Engine.await("adLoadedCallback"));
        // The shadow keeps the last ad passed to adLoadedCallback, so its assets can be read here.
        NativeCustomTemplateAd loaded = Engine.NativeAdShadow.lastAd;
        assertEquals(1, GoogleNativeAdAdapter.getAssetKeyCount(loaded));
        assertEquals("language", GoogleNativeAdAdapter.getAssetKey(loaded, 0));
        // An index past the asset count gives an empty string rather than an exception, as does a
        // missing text asset two lines below.
        assertEquals("", GoogleNativeAdAdapter.getAssetKey(loaded, 1));
        assertEquals("fr", GoogleNativeAdAdapter.getText(loaded, "language"));
        assertEquals("", GoogleNativeAdAdapter.getText(loaded, "headline"));

        Engine.calls.clear();
        // An empty unit id fails: the callback gets a null ad and error 1.
        new GoogleNativeAdAdapter(43L).loadAd("", "template-5", "fr", 1);
        assertEquals("adLoadedCallback 43 false 1", Engine.await("adLoadedCallback"));

        final List<String> reached = new ArrayList<String>();
        // A hand-made ad lets the static helpers be checked without a load: its image asset yields
        // a URI string, and click and impression are recorded in the order they are called.
        NativeCustomTemplateAd ad = new NativeCustomTemplateAd() {
            public String getCustomTemplateId() { return "template-5"; }
            public List<String> getAvailableAssetNames() { return Arrays.asList("image"); }
            public CharSequence getText(String name) { return null; }
            public NativeAd.Image getImage(String name) {
                return new NativeAd.Image() {
                    public Drawable getDrawable() { return null; }
                    public Uri getUri() { return Uri.parse("https://cdn.example/ad.png"); }
                };
            }
            public void performClick(String name) { reached.add("click " + name); }
            public void recordImpression() { reached.add("impression"); }
        };
        assertEquals("https://cdn.example/ad.png", GoogleNativeAdAdapter.getImageAssetUri(ad, "image"));
        GoogleNativeAdAdapter.performClick(ad, "image");
        GoogleNativeAdAdapter.recordImpression(ad);
        assertEquals(Arrays.asList("click image", "impression"), reached);
    }
}
