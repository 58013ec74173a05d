/*
 * Robolectric tests of the analytics, crash-reporting and attribution wrappers, run under the
 * game's application class. Each test starts with a reset Engine call log and an empty Singular
 * event list, and with an activity launched by a VIEW intent whose link carries an encoded deep
 * link and a _p value.
 */
package com.ea.firemonkeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ea.firemonkeys.crashlytics.CrashlyticsWrapper;
import com.ea.firemonkeys.firebase.FirebaseWrapper;
import com.ea.firemonkeys.singular.SingularWrapper;
import com.ea.games.simsfreeplay.SimsFreeApplication;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.renverel.android.main.ndkActivity.Engine;
import com.singular.sdk.Singular;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private Activity activity;

    @Before
    public void setUp() {
        Engine.reset();
        Singular.getEvents().clear();
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.example/x?_dl=game%3A%2F%2Fshop&_p=spring"));
        activity = Robolectric.buildActivity(Activity.class, launch).create().get();
    }

    @Test
    public void applicationIsTheGames() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SimsFreeApplication);
    }

    @Test
    public void analyticsStartOffAndCanBeTurnedOn() {
        // After Init alone, collection must still be off; only EnableAnalytics(true) turns it on.
        FirebaseWrapper.Init(activity);
        assertFalse(FirebaseAnalytics.getInstance(activity).isAnalyticsCollectionEnabled());
        FirebaseWrapper.EnableAnalytics(true);
        assertTrue(FirebaseAnalytics.getInstance(activity).isAnalyticsCollectionEnabled());
    }

    @Test
    public void crashReporterCollectsWithKeysAndUser() {
        // Init alone must leave crash collection switched on, unlike analytics.
        CrashlyticsWrapper.Init();
        CrashlyticsWrapper.SetKey("town", "Maple");
        CrashlyticsWrapper.SetUserIdentifier("player-9");
        FirebaseCrashlytics reporter = FirebaseCrashlytics.getInstance();
        assertTrue(reporter.isCrashlyticsCollectionEnabled());
        assertEquals("Maple", reporter.getCustomKeys().get("town"));
        assertEquals("player-9", reporter.getUserId());
    }

    /**
     * Events are recorded only between EnableEvents(true) and EnableEvents(false). Parameters
     * arrive as a JSON object, and a purchase arrives as revenue followed by currency and amount.
     */
    @Test
    public void singularHandsDeepLinkOnAndTracksOnlyWhileEnabled() throws Exception {
        SingularWrapper.Init(activity);
        assertEquals("HandleSingularDeepLink game://shop spring false", Engine.await("HandleSingularDeepLink"));

        SingularWrapper.EnableEvents(true);
        SingularWrapper.LogEvent("level_up");
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("level", "3");
        SingularWrapper.LogEventParams("quest", values);
        SingularWrapper.SendIAPEvent("EUR", 4.99);
        SingularWrapper.EnableEvents(false);
        SingularWrapper.LogEvent("ignored");
        SingularWrapper.LimitDataSharing(true);

        // Exactly three entries, in order: the event logged after EnableEvents(false) is missing,
        // yet LimitDataSharing still takes effect.
        assertEquals(Arrays.asList("level_up", "quest {\"level\":\"3\"}", "revenue EUR 4.99"), Singular.getEvents());
        assertTrue(Singular.getLimitDataSharing());
    }
}
