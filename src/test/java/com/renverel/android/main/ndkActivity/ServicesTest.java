/*
 * Robolectric tests for the services the engine calls while the game runs: on-screen text fields,
 * font rasterising, accelerometer and rotation-vector input, the pose overlay, and the choice of
 * asset group. Each test except the asset one launches the game through Engine.launchGame, then
 * drives the app with key events, sensor samples or lifecycle steps. It checks the engine-bound
 * calls that Engine records, either waiting for one with Engine.await or reading Engine.calls
 * directly. setUp runs before every test and registers the sensors that sample later feeds.
 */
package com.renverel.android.main.ndkActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.ea.games.simsfreeplay.GameActivity;
import com.ea.games.simsfreeplay.MotionData;
import com.ea.games.simsfreeplay.SimsTangoListener;
import com.ea.games.simsfreeplay_rowpk.R;
import com.google.atap.tangoservice.TangoConfig;
import com.renverel.android.tools.ADCAssetsGroupResolver;
import com.renverel.android.tools.view.ITextInputView;
import com.renverel.android.tools.view.TextInputView;
import com.renverel.android.tools.view.TextInputViewUiBridge;
import com.renverel.android.ttffont.TTFAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The services that the engine calls on the running game. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Shadow of the application's SensorManager, filled in setUp and used by sample to push events
     * to whatever listeners the code under test has registered.
     */
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        // Engine.reset comes first so each test starts from its reset state and not from whatever
        // the previous test left there.
        Engine.reset();
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        sensors = shadowOf(manager);
        // Robolectric's shadow manager starts with no sensors, so getDefaultSensor would give null
        // without these two. Only these two types can be sampled.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
    }

    /**
     * Builds one event for the default sensor of the given type and hands it straight to every
     * registered listener. The time is given in milliseconds and stored in nanoseconds, so 200
     * becomes 200,000,000.
     */
    private static void sample(ShadowSensorManager sensors, int type, long millis, float... values) {
        Sensor sensor = ((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(type);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setTimestamp(millis * 1000000).setValues(values).build());
    }

    /**
     * Covers a text field's layout and input settings, edits reported back to the engine, refusal
     * of an emoji, a plain field, and calls made from another thread.
     */
    @Test
    public void textFieldOnRootLayoutReportsEditsToEngineAndRefusesEmoji() throws Exception {
        NdkActivity activity = Engine.launchGame(GameStart.launcherIntent()).get();
        ITextInputView field = TextInputViewUiBridge.createInstance();
        // All settings are made before add, so the assertions below show they are carried onto the
        // view once it is built.
        field.setBounds(10, 20, 300, 40);
        field.setTextS("12");
        field.setPrompt("Age");
        field.setStyle(ITextInputView.TextInputStyleNumeric);
        field.setMaxLength(4);
        field.add();
        field.focus();

        RelativeLayout root = activity.getRootLayout();
        // The field just added is the last child of the root layout, so it is read from the end.
        EditText view = (EditText) root.getChildAt(root.getChildCount() - 1);
        // The bounds become margins and size: x 10 goes to leftMargin, y 20 to topMargin, and 300
        // by 40 to width and height.
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(10, place.leftMargin);
        assertEquals(20, place.topMargin);
        assertEquals(300, place.width);
        assertEquals(40, place.height);
        assertEquals("Age", view.getHint().toString());
        // Only the class bits are compared, so any flags the numeric style adds beside
        // TYPE_CLASS_NUMBER don't matter.
        assertEquals(InputType.TYPE_CLASS_NUMBER, view.getInputType() & InputType.TYPE_MASK_CLASS);
        // The length filter is expected first among the view's filters, with the limit 4 from
        // setMaxLength.
        assertEquals(4, ((InputFilter.LengthFilter) view.getFilters()[0]).getMax());
        assertTrue(field.hasFocus());

        // Typing 3 after "12" must give "123". The engine sees the whole new text, and getTextS
        // reads the same value back.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3));
        Engine.await("OnTextChanged 123");
        assertEquals("123", field.getTextS());
        // A single ENTER key-down is enough to end the edit.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Engine.await("OnTextEditFinished");

        // The surrogate pair is refused outright, and the view is left empty rather than keeping
        // "123".
        field.setTextS("\uD83D\uDE00");
        assertEquals("", view.getText().toString());

        // The plain field is itself the EditText, as the cast below and the equality with the
        // root's last child show.
        ITextInputView plain = TextInputView.createInstance(null);
        plain.setBounds(0, 0, 100, 30);
        plain.add();
        assertEquals(plain, root.getChildAt(root.getChildCount() - 1));
        plain.setStyle(ITextInputView.TextInputStylePassword);
        // Class and variation bits are masked out together, so this checks both text class and
        // password variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((EditText) plain).getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));

        // The engine's thread asks for bounds and focus before the UI thread has built the view.
        Future<String> early = Executors.newSingleThreadExecutor().submit(() -> {
            // The view may not exist yet on this thread, so the bounds and focus asked for must be
            // kept and read back.
            ITextInputView other = TextInputViewUiBridge.createInstance();
            other.setBounds(1, 2, 3, 4);
            boolean before = other.hasFocus();
            other.focus();
            return Arrays.toString(other.getBounds()) + " " + before + " " + other.hasFocus();
        });
        // A result of "[1, 2, 3, 4] false true" means the bounds read back unchanged and focus
        // turned on only after focus(). The five-second limit makes a blocked UI thread fail the
        // test instead of hanging it.
        assertEquals("[1, 2, 3, 4] false true", early.get(5, TimeUnit.SECONDS));
    }

    /**
     * Native graphics mode makes Paint measure and draw real glyphs; the legacy shadows would give
     * made-up metrics.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fontsGiveGlyphsAndMetrics() throws Exception {
        TTFAndroid fonts = new TTFAndroid();
        // createTTFFont takes a file path, so the font resource is copied out of the classpath
        // into a temp file.
        File file = File.createTempFile("font", ".ttf");
        try (InputStream in = getClass().getResourceAsStream("/fonts/DroidSans.ttf")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Handles count up from 1 in creation order. The failed load returns 0 without using a
        // number, so the file font gets 2.
        int family = fonts.createFontByFontFamily("sans-serif", 1, 30);
        assertEquals(1, family);
        assertEquals(0, fonts.createTTFFont("/no/such/font.ttf", 30));
        int font = fonts.createTTFFont(file.getPath(), 40);
        assertEquals(2, font);

        Paint paint = fonts.getPaint(font);
        Rect bounds = new Rect();
        paint.getTextBounds("A", 0, 1, bounds);
        // The metrics are four 16-bit fields packed into a long, each offset by 32768 so negative
        // values fit. Horizontal values are stored as value plus 32768 and vertical ones as 32768
        // minus value. For example, a top of -29 is stored in bits 48 to 63 as 32797.
        long metrics = fonts.getGlyphMetrics(font, 'A');
        assertEquals(bounds.left, (metrics & 0xffff) - 32768);
        assertEquals(bounds.right, ((metrics >> 16) & 0xffff) - 32768);
        assertEquals(bounds.bottom, 32768 - ((metrics >> 32) & 0xffff));
        assertEquals(bounds.top, 32768 - ((metrics >> 48) & 0xffff));

        // The glyph bitmap is cut to the ink bounds, so its size equals the bounds measured above.
        Bitmap glyph = fonts.obtainSurface(font, 'A');
        assertEquals(bounds.width(), glyph.getWidth());
        assertEquals(bounds.height(), glyph.getHeight());
        int covered = 0;
        for (int pixel : fonts.getSurfacePixels(glyph)) {
            covered += pixel != 0 ? 1 : 0;
        }
        assertTrue(covered > 0);
        // A space has no ink, so there is no bitmap to return.
        assertNull(fonts.obtainSurface(font, ' '));

        Paint.FontMetrics fm = paint.getFontMetrics();
        assertEquals(paint.measureText("A"), fonts.getGlyphAdvance(font, 'A'), 0.001f);
        // Ascent is the font's ascent made positive and scaled by 1.2, while descent keeps the
        // opposite sign. For an ascent of -30 and a descent of 8, that gives 36 and -8, and a
        // height of 44.
        assertEquals(-fm.ascent * 1.2f, fonts.getFontAscent(font), 0.001f);
        assertEquals(-fm.descent, fonts.getFontDescent(font), 0.001f);
        assertEquals(fonts.getFontAscent(font) - fonts.getFontDescent(font), fonts.getFontHeight(font), 0.001f);
        assertTrue(fonts.hasGlyph(font, "A"));
        // A private-use code point the font lacks must report no glyph.
        assertFalse(fonts.hasGlyph(font, "\uE000"));

        // Destroying handle 1 frees it, so the next font gets 1 again rather than 3.
        fonts.destroyTTFFont(family);
        assertEquals(1, fonts.createFontByFontFamily("serif", 0, 20));
    }

    /**
     * Checks the axis remapping, the rate limit, and that pausing the game stops sensor input.
     */
    @Test
    public void accelerometerIsRemappedRateLimitedAndPausedWithGame() throws Exception {
        ActivityController<GameActivity> controller = Engine.launchGame(GameStart.launcherIntent());
        NdkActivity activity = controller.get();
        // At a frequency of 10, a sample 50 ms after the last one sent is dropped, as the second
        // sample shows. onResume is what starts listening.
        activity.sensors.setAccelerometerFrequency(10);
        activity.sensors.onResume();

        sample(sensors, Sensor.TYPE_ACCELEROMETER, 200, 1f, 2f, 3f);
        // The axes are remapped: x becomes -2 from y, y becomes 1 from x, and z stays 3. The time
        // goes out in milliseconds.
        assertEquals("didAccelerate 200 -2.0 1.0 3.0", Engine.await("didAccelerate"));
        // The record is cleared so that isEmpty below sees only what the 250 ms sample caused.
        Engine.calls.clear();
        sample(sensors, Sensor.TYPE_ACCELEROMETER, 250, 4f, 5f, 6f);
        assertTrue(Engine.calls.isEmpty());

        controller.pause();
        // The engine is told of the pause before the next sample, which must then produce nothing.
        Engine.await("OnEvent 2");
        sample(sensors, Sensor.TYPE_ACCELEROMETER, 1000, 1f, 2f, 3f);
        assertFalse(Engine.calls.toString().contains("didAccelerate"));
    }

    @Test
    public void motionDataForwardsRotationVectorBetweenStartAndStop() throws Exception {
        Engine.launchGame(GameStart.launcherIntent());
        MotionData.start();
        // The listener is taken right after start so that stop can be shown to remove that one.
        SensorEventListener listener = sensors.getListeners().get(0);
        sample(sensors, Sensor.TYPE_ROTATION_VECTOR, 10, 0.1f, 0.2f, 0.3f, 0.9f);
        // The four rotation-vector components reach the engine unchanged and in order.
        assertEquals("MotionData 0.1 0.2 0.3 0.9", Engine.await("MotionData"));

        MotionData.stop();
        assertFalse(sensors.hasListener(listener));
    }

    @Test
    public void tangoOverlayConnectsConfiguredAndSendsPoseUntilPaused() throws Exception {
        NdkActivity activity = Engine.launchGame(GameStart.launcherIntent()).get();
        // The count before the overlay starts, so the test can show later that the overlay leaves
        // no listeners behind.
        int listeners = sensors.getListeners().size();
        SimsTangoListener.onResume();
        // The first pose is all zeros except the 1.0 that follows them, with 0 as the last field.
        assertEquals("setPose 0.0 0.0 0.0 0.0 0.0 0.0 1.0 0", Engine.await("setPose"));
        assertNotNull(activity.getRootLayout().findViewById(R.id.tango_ux_layout));
        // The config is kept in a static field, read here by reflection to check which features
        // were enabled.
        TangoConfig config = ReflectionHelpers.getStaticField(SimsTangoListener.class, "tangoConfig");
        assertTrue(config.getBoolean("config_enable_motion_tracking"));
        assertTrue(config.getBoolean("config_enable_auto_recovery"));

        SimsTangoListener.onPause();
        // Removing the overlay is posted to the main looper, so it must be idled before checking
        // the layout.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getRootLayout().findViewById(R.id.tango_ux_layout));
        assertNull(ReflectionHelpers.getStaticField(SimsTangoListener.class, "tango"));
        assertEquals(listeners, sensors.getListeners().size());
        // Once paused, the version is reported as -1.
        assertEquals(-1, SimsTangoListener.getTangoVersion());

        // Paused again before the service has connected: nothing connects, and no pose comes.
        Engine.calls.clear();
        // With no idle between resume and pause, the connection never completes, so no pose or
        // listener may follow.
        SimsTangoListener.onResume();
        SimsTangoListener.onPause();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ReflectionHelpers.getStaticField(SimsTangoListener.class, "tango"));
        assertEquals(listeners, sensors.getListeners().size());
        assertFalse(Engine.calls.toString().contains("setPose"));
    }

    @Test
    public void assetGroupFollowsScreenSizeInPoints() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The activity is only created, not resumed, and the qualifiers are changed afterwards, so
        // getAssetGroup must read the current configuration on each call.
        NdkActivity activity = Robolectric.buildActivity(GameActivity.class).create().get();
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land-xhdpi");
        // 1280x800 dp gives group 3, 640x360 gives 2, and 900x500 gives 1. Size alone decides,
        // since all three are landscape xhdpi.
        assertEquals(3, ADCAssetsGroupResolver.getAssetGroup(activity));
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land-xhdpi");
        assertEquals(2, ADCAssetsGroupResolver.getAssetGroup(activity));
        RuntimeEnvironment.setQualifiers("w900dp-h500dp-land-xhdpi");
        assertEquals(1, ADCAssetsGroupResolver.getAssetGroup(activity));
        // xhdpi is density 2, so a height of 500 dp gives a scale of 2 × 500 / 600 ≈ 1.667.
        assertEquals(2f * 500 / 600, ADCAssetsGroupResolver.getContentScale(activity), 0.001f);
    }
}
