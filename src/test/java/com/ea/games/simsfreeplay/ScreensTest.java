/*
 * Robolectric tests of the screens around the game: the help web page, the home-screen shortcut
 * request, the video ad and the HTML promo. Each starts from a reset Engine log, and calls made to
 * the engine are checked as strings in that log. Controllers drive rotation, pause, resume and
 * destroy.
 */
package com.ea.games.simsfreeplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ea.games.simsfreeplay_rowpk.R;
import com.renverel.android.main.ndkActivity.Engine;
import com.renverel.android.main.ndkActivity.WebActivity;
import com.valvizo.pcsp.marketing.draper.DraperHtmlActivity;
import com.valvizo.pcsp.marketing.ima.GoogleImaActivity;
import com.valvizo.pcsp.marketing.ima.GoogleImaAgent;
import com.valvizo.pcsp.marketing.ima.StandaloneVideoAdPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() {
        Engine.reset();
    }

    /**
     * Builds the page activity with URL and Language extras and takes it through create, start and
     * resume.
     */
    private static WebActivity openPage() {
        Intent intent = new Intent().putExtra("URL", "https://example.com/help").putExtra("Language", "en");
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    @Test
    public void webPageLoadsWithTitleAndBackButtonClosesIt() {
        WebActivity activity = openPage();
        // isOpen is a static flag that is true while the page shows and false once it closes.
        assertTrue(WebActivity.isOpen);
        WebView page = activity.findViewById(R.id.mainWebView);
        assertEquals("https://example.com/help", shadowOf(page).getLastLoadedUrl());
        assertEquals("Town Life Game™", ((TextView) activity.findViewById(R.id.appName)).getText().toString());

        // Half loaded: the page's bar runs to 100, the window's to 10000.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, ((ProgressBar) activity.findViewById(R.id.progressBarWeb)).getProgress());
        // The window's bar has no id in R, so its id is looked up by name in the android package;
        // half loaded scales to 5000.
        int windowBar = activity.getResources().getIdentifier("progress_horizontal", "id", "android");
        assertEquals(5000, ((ProgressBar) activity.getWindow().findViewById(windowBar)).getProgress());

        activity.findViewById(R.id.backButton).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(WebActivity.isOpen);
    }

    @Test
    public void backKeyShowsPressedButtonWhileDownAndClosesOnRelease() {
        WebActivity activity = openPage();
        ImageView button = activity.findViewById(R.id.backButton);
        // The two bitmaps are private fields, read by reflection so that the drawable's bitmap can
        // be compared by identity.
        Bitmap pressed = ReflectionHelpers.getField(activity, "pressedButtonBitmap");
        Bitmap normal = ReflectionHelpers.getField(activity, "normalButtonBitmap");

        // A key down alone only swaps the image; closing waits for the matching key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertSame(pressed, ((BitmapDrawable) button.getDrawable()).getBitmap());
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertSame(normal, ((BitmapDrawable) button.getDrawable()).getBitmap());
        assertTrue(activity.isFinishing());
        assertFalse(WebActivity.isOpen);
    }

    @Test
    public void shortcutRequestReturnsIntentThatOpensGame() {
        // create alone is enough: the activity sets its result and finishes during onCreate.
        CreateShortcutActivity activity = Robolectric.buildActivity(CreateShortcutActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Intent opens = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(GameActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("LaunchedFromHomeScreen", false));
        assertEquals("Town Life", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // Only the end of the resource name is checked, because its start names the package.
        assertTrue(icon.resourceName.endsWith("mipmap/ic_launcher"));
    }

    @Test
    public void videoAdKeepsPositionAcrossRotationAndFollowsActivity() throws Exception {
        // Once launchGame returns, AndroidTools.getActivity gives this game to playVideo, whose
        // started activity the helper reads from it.
        GameActivity game = Engine.launchGame(new Intent(Intent.ACTION_MAIN)).get();
        ActivityController<GoogleImaActivity> controller = playVideo(game, "https://example.com/ads/spot.mp4");
        StandaloneVideoAdPlayer player = GoogleImaAgent.getInstance().getPlayer();
        ShadowVideoView video = shadowOf(player);
        assertTrue(player.isShown());
        assertEquals("https://example.com/ads/spot.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // 4000 ms, so the checks below can tell a kept position from a restart at 0.
        player.seekTo(4000);

        Configuration rotated = new Configuration(controller.get().getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The player was made with the application context, so it outlives the recreated screen
        // and keeps both its position and its playing state.
        controller.configurationChange(rotated);
        assertEquals(4000, player.getCurrentPosition());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertTrue(player.isShown());

        // Pausing saves 4000; the seek to 0 below proves that resume restores the saved value
        // rather than keeping the current one.
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        player.seekTo(0);
        controller.resume();
        assertEquals(4000, player.getCurrentPosition());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // The back key does not close the ad while it plays.
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());

        // The video's end closes the screen; the next video starts from its beginning.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(controller.get().isFinishing());
        // Ends the finished screen, so the next call starts a fresh one.
        controller.pause().stop().destroy();
        playVideo(game, "https://example.com/ads/next.mp4");
        assertEquals("https://example.com/ads/next.mp4", video.getVideoURIString());
        // setVideoURI resets the saved position, so the second video starts at 0.
        assertEquals(0, player.getCurrentPosition());
    }

    /** The engine's call on the running game, and the video screen that it starts. */
    private static ActivityController<GoogleImaActivity> playVideo(GameActivity game, String url) {
        GoogleImaAgent.playVideo(url);
        // Runs the Runnable that playVideo posted to the UI thread; only then has the game started
        // the video screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(GoogleImaActivity.class.getName(), started.getComponent().getClassName());
        // setup takes the new screen through create, start and resume with the intent the game
        // sent.
        return Robolectric.buildActivity(GoogleImaActivity.class, started).setup();
    }

    @Test
    public void htmlPromoReportsClicksAndCloseAndBackWalksHistory() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // 77 is the id the engine gets back in the click and close calls.
        DraperHtmlActivity.ShowHtml(game, "<a href='https://example.com'>Play</a>", 77L);
        Intent started = shadowOf(game).getNextStartedActivity();
        ActivityController<DraperHtmlActivity> controller = Robolectric.buildActivity(DraperHtmlActivity.class, started).setup();
        // A rotation keeps the page: the engine hears of no close.
        DraperHtmlActivity shown = controller.get();
        Configuration rotated = new Configuration(shown.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(rotated);
        // Getting the same instance back shows the activity was not recreated by the change.
        assertSame(shown, controller.get());
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The page is the content view's first child.
        ShadowWebView page = shadowOf((WebView) content.getChildAt(0));
        assertEquals("<a href='https://example.com'>Play</a>", page.getLastLoadData().data);

        // A tap on a link is passed to the engine together with the promo id.
        page.getWebViewClient().shouldOverrideUrlLoading((WebView) content.getChildAt(0), "https://example.com");
        assertEquals("notifyHtmlClicked 77", Engine.await("notifyHtmlClicked"));

        // With history, the back key goes back one page and keeps the screen; without history, the
        // screen finishes.
        page.setCanGoBack(true);
        controller.get().onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(controller.get().isFinishing());
        page.setCanGoBack(false);
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());

        // Finishing alone sends no close; the engine hears of it only on destroy.
        assertFalse(Engine.calls.contains("notifyHtmlClosed 77"));
        controller.destroy();
        assertEquals("notifyHtmlClosed 77", Engine.await("notifyHtmlClosed"));
    }
}
