/*
 * Runs a native game engine inside an Android activity. onCreate shows a placeholder with a splash
 * screen and runs pre-launch tasks, then resumeApp builds the GL surface view and renderer and
 * starts the engine on the GL thread. Every lifecycle pause and resume goes through pauseCount, so
 * pauseGame and resumeApp act only when leaving or reaching zero, and they queue the native
 * pause/resume events, audio and sensor changes onto the GL thread, where appPaused and
 * pausedDuration are kept. A splash with a progress bar covers the game while loadingCount is
 * above zero. onDestroy waits for the engine to be released on the GL thread and then exits the
 * process.
 */
package com.renverel.android.main.ndkActivity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.hardware.Sensor;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ea.games.simsfreeplay.CreateShortcutActivity;
import com.renverel.android.fmod.FModPlayer;
import com.renverel.android.main.crossActivity.CrossActivity;
import com.renverel.android.main.crossActivity.CrossInputHandler;
import com.renverel.android.sensors.SensorsManager;
import com.renverel.android.tools.AndroidTools;
import com.renverel.android.tools.DebugTools;
import com.renverel.android.tools.LocalNotification;
import com.renverel.android.tools.PreLaunchManager;
import com.renverel.android.tools.ZipInstallerTask;
import com.renverel.android.tools.pushnote.DelayedNotificationService;
import com.renverel.android.ttffont.TTFAndroid;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NdkActivity extends CrossActivity {

	/**
	 * Plain holder for four pixel insets: computeInsets returns one, and createGameView copies it
	 * into insetLeft, insetTop, insetRight and insetBottom.
	 */
	class Insets {

		public Insets(final int _left, final int _top, 
				final int _right, final int _bottom) {
			left = _left;
			top = _top;
			right = _right;
			bottom = _bottom;
		}

		public int left, top, right, bottom;
	};

	/**
	 * ARGB colour used for both the fill and the border of the splash progress bar, but only when
	 * a splash image was loaded.
	 */
	public static final int barColor = 0xff07499d;
	/**
	 * Splash background when no splash image is found; otherwise createSplashView takes the
	 * image's top-left pixel instead.
	 */
	public static final int backgroundColor = 0xff7dafbd;

	/**
	 * Static so createSplashView can open splash images from it; set at the start of onCreate
	 * before the placeholder is built, and cleared in onDestroy.
	 */
	static AssetManager assets;

	static volatile int engineState = 0; // 0 stopped, 1 <= started, 2 <= initialized/visible.
	/**
	 * Written only inside tasks queued on the GL thread by pauseGame and resumeApp; volatile so
	 * isPaused and resumeRendering on other threads see the latest value.
	 */
	static volatile boolean appPaused = false;
	/**
	 * Reset to false at the start of onCreate and set by startLaunch; if isAllowed blocks
	 * onCreate, resumeGame sees false and runs startLaunch then.
	 */
	static boolean initialized = false;

	/**
	 * Set on the GL thread just before glView.startGame; it is the zero point for
	 * getPlayTimeMillis.
	 */
	private long startTimeMillis;
	/**
	 * Time at which the GL-thread pause task ran; the resume task subtracts it from the current
	 * time.
	 */
	private long pauseTimeMillis;
	/**
	 * Sum of all paused spans. Pausing at 20000 ms and resuming at 25000 ms adds 5000.
	 */
	private long pausedDuration;

	protected NdkRenderer renderer = null;

	// Starts at 1, 0 => actually visible to user.
	private int pauseCount = 1;
	/**
	 * Mirrors the last onWindowFocusChanged value; the system UI visibility listener re-applies
	 * immersive mode only while this is true.
	 */
	private boolean hasWindowFocus = false;
	
	/**
	 * A negative value stops the pause and resume events from being sent to native code.
	 */
	int nativeState = 0;

	// Transient.
	private boolean keyboardHidden = false;
	/**
	 * View that had focus when hideKeyboard ran; changeLoadingCount gives focus back to it when it
	 * removes the loading splash, then clears it.
	 */
	private android.view.View focusedView = null;

	// Engine view.
	protected NdkInputHandler glView = null;
	/**
	 * Captured on the GL thread when the game starts; until then runOnGlThread never matches it
	 * and always queues.
	 */
	protected java.lang.Thread glThread = null;
	TTFAndroid ttfFont;

	// Splash view.
	protected android.widget.RelativeLayout rootLayout = null;
	protected android.view.View splashView = null;
	protected android.view.View initialView = null;
	protected android.widget.ImageView screenshotView = null;
    
	// Static component of splash view.
	protected android.graphics.Bitmap splashBitmap = null;
    /**
     * Allocated only on tablets at Honeycomb or later. updateScreenshot fills it from the last
     * native frame, and setScreenshotVisible shows it over the paused game; it stays null once a
     * frame copy fails.
     */
    protected android.graphics.Bitmap screenshotBitmap = null;
    
	// Dynamic component of splash view, set to NULL when its no longer needed.
	protected volatile android.widget.ProgressBar loadingBar = null;
	/**
	 * Number of loading tasks still running; the splash stays up while it is above zero.
	 * createGameView starts it at 1.
	 */
	protected volatile int loadingCount = 0;

	/**
	 * Progress bar of the first splash view, kept hidden until setLoadingVisible(true); later
	 * loading splashes use loadingBar instead.
	 */
	protected volatile android.widget.ProgressBar progressBar = null;

	/**
	 * Filled either from computeInsets or, on Android P and later, from the display cutout's safe
	 * insets; they stay zero if neither applies.
	 */
	private int insetBottom = 0;
	private int insetTop = 0;
	private int insetLeft = 0;
	private int insetRight = 0;

	// Tools (snapshot, utilities, ...).
	public int getWindowInsetLeft(){ return insetLeft;}
	public int getWindowInsetTop(){ return insetTop;}
	public int getWindowInsetRight(){ return insetRight;}
	public int getWindowInsetBottom(){ return insetBottom;}
	/**
	 * Created lazily by getTools, so it exists before startLaunch needs it.
	 */
	AndroidTools tools = null;
	PreLaunchManager preLaunchManager = null;
	SensorsManager sensors = null;
	/**
	 * Last URL taken from an intent; it is passed on to the tools at once only if the engine is
	 * already at state 2.
	 */
	String launchUrl = null;

	/**
	 * Looks up hasPermanentMenuKey by reflection. If the method can't be found or invoked the
	 * answer is true, and hasSoftNavigationBar then decides only from the system navigation bar
	 * resource.
	 */
	static public boolean hasMenuKey(final ViewConfiguration config) {
		Method m;
		try {
			m = ViewConfiguration.class.getMethod("hasPermanentMenuKey");
		} catch (final NoSuchMethodException ex) {
			// disregard - just assume its there because we cant find out.
			return true;
		}
		if(m == null)
		{
			return true;
		}
		try {
			return (Boolean)m.invoke(config);
		} catch (InvocationTargetException ignored) {
		} catch (IllegalAccessException ignored) {
		}
		// disregard - just assume its there because we cant find out.
		return true;
	}

	/**
	 * True when the API level is at least the minimum and either the device has neither a menu key
	 * nor a back key, or the system resource says a navigation bar is shown. A device with a
	 * hardware back key and the resource false gives false on any API level.
	 */
	public boolean hasSoftNavigationBar() {

		// Has soft nav overridden by resources?
		final int id = getResources().getIdentifier("config_showNavigationBar", "bool", "android");
     	// getIdentifier returns 0 when the resource doesn't exist, which counts as no navigation
     	// bar.
     	final boolean androidHasNavBar = id > 0 ? getResources().getBoolean(id) : false;

     	// Has a real menu button?	
		final boolean hasMenuKeyOrBackButton = 
			NdkActivity.hasMenuKey(ViewConfiguration.get(this))
		  	|| android.view.KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

		// Soft nav bars are handled from ICS on, from Lollipop MR1 on Amazon devices.
		int minApiLevel = android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
		// On devices the tools report with isAmazon, soft navigation handling starts only at API
		// 22.
		if (getTools().isAmazon()) {
			minApiLevel = android.os.Build.VERSION_CODES.LOLLIPOP_MR1;
		}
		
		return !hasMenuKeyOrBackButton || androidHasNavBar 
        	? isApiLevelAtLeast(minApiLevel)
        	: false;
    }

	// Lifecycle.

	static {
		// Touches AsyncTask so that its class is loaded here.
        new android.os.AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
				// doInBackground only forwards to runBackground, which returns null; the instance
				// in this static block is created and never executed.
				return runBackground((Void[]) params);
			}

            protected Void runBackground(Void... params) {
				return null;
			}
        };
	}

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {

		// Fail-safe for armv6 devices.

		final String os_arch = System.getProperty("os.arch");
		
		System.out.println("os.arch - " + os_arch);

		// Block any armv6

		if (os_arch.startsWith("armv6")) {
			// Exits before super.onCreate, so no view, asset or launch work starts on ARMv6.
			System.out.println("Fatal error - ARMv6 devices not supported for SimsFreeplay");
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
		
		super.onCreate(savedInstanceState);

		// Must come before createPlaceholderView, because the splash image is read from these
		// assets.
		assets = getAssets();

		// Create main view for the application to supply UI into.
		if (initialView == null) {
			// The placeholder is an idle GL surface under a splash; it stays the content view
			// until createGameView replaces it.
			setContentView(initialView = createPlaceholderView());
		}

		// If isAllowed rejects the launch here, initialized stays false and resumeGame runs
		// startLaunch later; notification channels are then not set up in onCreate.
		initialized = false;
		if (!isAllowed(12346)) { return; }
		startLaunch();

		LocalNotification.initNotificationChannels();
    }

	/**
	 * Reads the launch intent, then hands work to the PreLaunchManager (here a zip install task).
	 * While preLaunchManager is non-null, resumeApp starts it instead of creating the game view;
	 * onPreLaunchFinished clears it and creates the view.
	 */
	protected void startLaunch() {
		initialized = true;
		
		handleIntent(getIntent());
		
		preLaunchManager = new PreLaunchManager(this, getTools());
		preLaunchManager.addTask(new ZipInstallerTask());
		preLaunchManager.onCreate();
		if (!getTools().isAmazon()) {		
			// Posted so the release runs after the current lifecycle callback has returned.
			getUiHandler().post(new Runnable() { public void run() {
				CreateShortcutActivity.release(NdkActivity.this);
			} });
		}

		setupImmersiveMode();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the search key on both down and up, so the system search never starts;
		// onSearchRequested returning false backs this up.
		if(keyCode == KeyEvent.KEYCODE_SEARCH) return true;

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_SEARCH) return true;

		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onNewIntent(android.content.Intent intent) {
		super.onNewIntent(intent);
		if (!isAllowed(12345)) { return; }
		handleIntent(intent);
	}
	
	private void handleIntent(android.content.Intent intent) {
		// Cleared first so a notification name from an earlier intent doesn't carry over to one
		// that has none.
		LocalNotification.NotificationName = "";
		if(intent.getExtras() != null) {
			final String notificationKey = intent.getExtras().getString("LocalNotificationName");
			if(notificationKey != null) {
				LocalNotification.NotificationName = notificationKey;
			}
		}
		// A link in the intent's data, or the launch URL that a delayed notification puts in its extra.
		final String url = intent.getData() != null ? intent.getData().toString()
				: intent.getStringExtra(DelayedNotificationService.EXTRA_LAUNCH_URL);
		if (url != null) {
			launchUrl = url;
			// Before the engine reaches state 2 the URL is only stored in launchUrl.
			if (engineState == 2 && getTools() != null) {
				getTools().setDLLaunchUrl(launchUrl);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (!isAllowed(12345)) { return; }
		if (getTools() != null) {
			getTools().onActivityResult(requestCode, resultCode, data);
		}
	}

   	@Override
	public void onLowMemory() {
		// Drops the cached splash image; createSplashView loads it from the assets again the next
		// time it is needed.
		splashBitmap = null;
   		super.onLowMemory();
   	}

	/**
	 * Always queues, even when called on the GL thread. glView is null until createGameView's
	 * posted task has run.
	 */
	final public void postToGlThread(final java.lang.Runnable task) {
		glView.queueEvent(task);
	}

    final public CrossInputHandler getGlView() {
    	return glView;
    }

	/**
	 * Runs at once on the GL thread, otherwise queues. Before the game starts glThread is null, so
	 * every call is queued.
	 */
	final public void runOnGlThread(final Runnable runnable) {
		if (Thread.currentThread() == glThread) {
			runnable.run();
		} else {
			glView.queueEvent(runnable);
		}
	}

	final public AndroidTools getTools() {
		if (tools == null) {
			tools = new AndroidTools(this); 
		}
		return tools;
	}

	/**
	 * preLaunchManager must be cleared first: resumeApp returns early while it is set, and
	 * createGameView only goes ahead when pauseCount is 0.
	 */
	final public void onPreLaunchFinished() {
		preLaunchManager = null;

		createGameView();
	}

	final boolean isProblemDevice() {
		// && binds tighter than ||, so the API check limits only the first model string; the other
		// three match on any version.
		return android.os.Build.MODEL.toUpperCase().contains("SM-M205") 
			&& android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P
			|| android.os.Build.MODEL.toLowerCase().contains("vivo 1818")
			|| android.os.Build.MODEL.toUpperCase().contains("CPH1969")
			|| android.os.Build.MODEL.toUpperCase().contains("CPH1909");
	}

	/**
	 * On the models isProblemDevice matches, returns a left inset of 4% of the view width,
	 * truncated: width 2280 gives 91 px. Otherwise null, so createGameView uses the cutout
	 * listener.
	 */
	final Insets computeInsets(final View initialView) {
		if(isProblemDevice()) {
			return new Insets((int)(initialView.getWidth() * 0.04), 0, 0, 0);
		}
		return null;
	}

	/**
	 * Returns false if the activity isn't resumed or the view already exists. Otherwise it posts
	 * the build and returns true, which tells resumeApp to stop there. The posted task checks both
	 * conditions again, because a pause or a second call can come in before it runs.
	 */
	final boolean createGameView() {
		if (pauseCount != 0 || glView != null) {
			return false;
		}
		if (initialView == null) {
			setContentView(initialView = createPlaceholderView());
		}

		// Add a short delay to handle case where called from onResume().
		getUiHandler().post(new Runnable() { public void run() {
			if (pauseCount != 0 || glView != null) {
				return;
			}

			// Var might not be available if called from OnCreate/OnResume.
			// So get them the hard way.
  		
			int viewWidth = Math.max(initialView.getWidth(), initialView.getHeight());
			int viewHeight = Math.min(initialView.getWidth(), initialView.getHeight());

			renderer = createRenderer();
			glView = createSurfaceView();
			splashView = createSplashView(true, viewWidth, viewHeight);
	
			if (glView.isSoftKeyboardPresent()) {
				// The splash view built just above already holds the image, so only the cached
				// reference is released here.
				splashBitmap = null;
			}

			// Sized to the landscape dimensions; without it no screenshot overlay is ever shown.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && AndroidTools.isTablet()) {
				screenshotBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
			}

			final RelativeLayout.LayoutParams fill = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			rootLayout = new RelativeLayout(NdkActivity.this);

			// Model-specific insets take priority; otherwise on Android P and later the listener
			// refreshes the insets from the display cutout each time insets are dispatched.
			Insets insets = computeInsets(initialView);
			if (insets != null) {
				insetLeft = insets.left;
				insetTop = insets.top;
				insetRight = insets.right;
				insetBottom = insets.bottom;
			} else
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
				rootLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
					@Override
					public WindowInsets onApplyWindowInsets(View _view, WindowInsets _insets) {
						DisplayCutout cutout = _insets.getDisplayCutout();
						if (cutout != null) {
							insetLeft =cutout.getSafeInsetLeft();
							insetTop =cutout.getSafeInsetTop();
							insetRight = cutout.getSafeInsetRight();
							insetBottom = cutout.getSafeInsetBottom();
						}
						return _insets;
					}
				});
			}
			// The GL view is added before the splash, so the splash is drawn on top and catches
			// touches.
			rootLayout.addView(glView, fill);
			rootLayout.addView(splashView, fill);

			// On Kindle Fire the layout fills the window.
			if (getTools().isAmazonKindleFire()) {
				setContentView(rootLayout);
			}
			else {
				// The content is given an explicit landscape size except on the device family that
				// isAmazonKindleFire checks for, where it fills the window.
				ViewGroup.LayoutParams	viewParams = new ViewGroup.LayoutParams(viewWidth, 
					viewHeight);
				setContentView(rootLayout, viewParams);					
			}

			// The placeholder is not referenced any more once the root layout replaces it.
			initialView = null;
            // Set to 1 to block switching off splash until all loading tasks complete.
			loadingCount = 1;
			rootLayout.requestFocus();

			sensors = SensorsManager.getInstance(NdkActivity.this);
			// The pause and resume tasks later call onPause and onResume on this sensor manager.
			sensors.loadDefaultSensor(Sensor.TYPE_ACCELEROMETER);

			// Post all these tasks so they (probably) won't start until the view is created
            // and showing (presumably on the next frame).	    		
			renderer.runWhenReady(new Runnable() { public void run() {
				glView.queueEvent(new Runnable() { public void run() {
					startTimeMillis = System.currentTimeMillis();
		    		glThread = Thread.currentThread();
	    			glView.startGame();
				}});
			}});

			setInstances(glView, rootLayout);
        }});	

        return true;
	}

    /**
     * Called on the GL thread from onPause. If GetFramePixels fails the bitmap is dropped for
     * good, so later calls and the overlay skip it.
     */
    final public void updateScreenshot() {
    	final Bitmap bitmap = screenshotBitmap;
    	if (bitmap != null && !NativeMethods.GetFramePixels(0, 0, bitmap)) {
    		screenshotBitmap = null;
    	}
    }

    /**
     * Acts only when the wanted state differs from whether the overlay exists. Showing needs a
     * screenshot bitmap; the overlay is added last, so it lies above the GL view and any splash.
     */
    final public void setScreenshotVisible(boolean visible) {
    	if ((screenshotView != null) != visible) {
    		if (visible) {
    			if (screenshotBitmap != null) {
        			screenshotView = new ImageView(NdkActivity.this);
    				screenshotView.setImageBitmap(screenshotBitmap);
        			screenshotView.setScaleType(ImageView.ScaleType.CENTER);
        			rootLayout.addView(screenshotView, new RelativeLayout.LayoutParams(
        					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    			}
    		} else {
    			rootLayout.removeView(screenshotView);
    			screenshotView = null;
    		}
    	}
    }

    /**
     * Any positive diff counts as +1 and any negative as -1: diff 5 on a count of 1 gives 2. A
     * non-zero call also reapplies fullscreen and, on Android P and later, short-edge cutout
     * layout on the UI thread. Returns whether loading is still going on.
     */
    final public boolean changeLoadingCount(final int diff) {
    	// 0 call ping is used to just check loading status.
    	if (diff != 0) {
    		runOnUiThread(new Runnable() { public void run() {
    			getWindow().setFlags(
    					WindowManager.LayoutParams.FLAG_FULLSCREEN,
    					WindowManager.LayoutParams.FLAG_FULLSCREEN);

    			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
        			// Define the root view's attributes.
        			WindowManager.LayoutParams windowAttributes = getWindow().getAttributes();

        			// Indicate that the layout should extend into the cutout area.
        			windowAttributes.layoutInDisplayCutoutMode = 
        				WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        			// Set the attributes.
           	        getWindow().setAttributes(windowAttributes);	
    			}
    		}});
    		loadingCount += diff > 0 ? 1 : -1;
    		final boolean loading = loadingCount > 0;
        	// Posts a splash change only when whether a splash exists differs from the loading
        	// state; the UI task checks again before adding or removing. With the count at 1, a
        	// call with -1 brings it to 0 and removes the splash.
        	if ((splashView != null) != loading) {
        		runOnUiThread(new Runnable() { public void run() {
        			// Built with first set to false, so its bar becomes loadingBar and not
        			// progressBar.
        			if (loading && splashView == null) {
        				splashView = createSplashView(false, 
        					rootLayout.getWidth(), rootLayout.getHeight());
            			rootLayout.addView(splashView, new RelativeLayout.LayoutParams(
            				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));        				
        			} else
        			if (!loading && splashView != null) {
        				rootLayout.removeView(splashView);    
        				splashView = null;
        				// Clearing loadingBar makes setLoadingProgress do nothing once the splash
        				// is gone.
        				loadingBar = null;
            			if (focusedView != null) {
            				focusedView.requestFocus();
            				focusedView = null;
            			}
        			}
        		}});
        	}
    	}
    	return loadingCount > 0;
    }

    final public void setLoadingProgress(final int current, final int size) {
    	// Read once into a local, because the volatile field can be set to null on the UI thread
    	// during the call.
    	final ProgressBar bar = loadingBar;
    	if (bar != null) {
    		if (bar.getMax() != size) {
    			bar.setMax(size);
    		}		
    		bar.setProgress(current);
    	}
    }

    final public RelativeLayout getRootLayout() {
    	return rootLayout;
    }

    final public TTFAndroid getTtfFont() {
    	return ttfFont;
    }

	private final NdkRenderer createRenderer() {
        return new NdkRenderer(this, renderCallback);
	}

	private final NdkInputHandler createSurfaceView() {
        return new NdkInputHandler(this, renderer, getSurfaceOptions());
	}

	/**
	 * Uses the given size, or the real display size when either side is 0, always in landscape
	 * order. The splash image is the smallest candidate width at least as large as the screen
	 * width, or the largest if none is: width 1080 picks splash_1280.png, width 3000 picks 2960.
	 * If the asset is missing the view has no image and uses the default background.
	 */
	private final android.view.View createSplashView(final boolean first, final int required_width, int required_height) {
        int width = required_width;
        int height = required_height;
        
        if (width == 0 || height == 0) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
		        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		        Display d = wm.getDefaultDisplay();

		        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
		        d.getRealMetrics(realDisplayMetrics);

				width = Math.max(realDisplayMetrics.widthPixels,realDisplayMetrics.heightPixels);
				height = Math.min(realDisplayMetrics.widthPixels,realDisplayMetrics.heightPixels);
			}
			else {
				// Get resolution as best we can.
				final android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
				// Splash screens only landscape.
				width = Math.max(metrics.widthPixels, metrics.heightPixels);
				height = Math.min(metrics.widthPixels, metrics.heightPixels);
			}
        }
        
        Bitmap image = splashBitmap;
		if (image == null) {
			try {
				final int[] candidateWidths = {480, 800, 854, 960, 1024, 1280, 1920, 2560, 2960};
				int closestIdx = 0;
				while (closestIdx < candidateWidths.length - 1 && candidateWidths[closestIdx] < width) {
					++ closestIdx;
				}
				final String path = "downloadcontent/splash_" + candidateWidths[closestIdx] + ".png";
				final InputStream is = assets.open(path);
				try {
					image = android.graphics.BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
			} catch (final IOException ignored) {
			}
			// Cached even when null, so a missing image is looked up again on the next call.
			splashBitmap = image;
		}

    	// Blocks touches from reaching the views below the splash.
    	final android.view.View.OnTouchListener touchBlocker = new android.view.View.OnTouchListener() {
    		@Override public boolean onTouch(final android.view.View view, final android.view.MotionEvent event) {
    			return true;
    		}
    		};

    	int backgroundColour = backgroundColor;

		final android.widget.ImageView splash = new android.widget.ImageView(NdkActivity.this);
		if (image != null) {
			splash.setImageBitmap(image);
			splash.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
			// The background takes the image's top-left pixel, so it matches the image's edge
			// colour.
			backgroundColour = image.getPixel(0, 0);
		}

		splash.setBackgroundColor(backgroundColour);

		android.widget.RelativeLayout.LayoutParams splashLayout = new android.widget.RelativeLayout.LayoutParams(
			android.view.ViewGroup.LayoutParams.MATCH_PARENT,
			android.view.ViewGroup.LayoutParams.MATCH_PARENT);

		android.widget.RelativeLayout parent = new android.widget.RelativeLayout(NdkActivity.this);
		parent.addView(splash, splashLayout);

		// At least 8 px, otherwise height/60, then rounded up to even: height 1080 gives 18,
		// height 540 gives 8, height 600 gives 10.
		int borderSize = Math.max(8, height / 60);
		// Pick an even number so borderSize / 2 has no residual.
       	if (1 == (borderSize & 1)) {
    		++ borderSize;
    	}
       	
		// The bar is a third of the width, centred at the bottom and lifted 1.5 border sizes:
		// width 2280 and border 18 give 760 px wide with a 27 px margin.
		final android.widget.RelativeLayout.LayoutParams progressLayout = new android.widget.RelativeLayout.LayoutParams(
				width / 3, borderSize);

		progressLayout.addRule(android.widget.RelativeLayout.CENTER_HORIZONTAL);
		progressLayout.addRule(android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM);
		progressLayout.bottomMargin = 3 * borderSize / 2;

		final android.widget.ProgressBar progress = new android.widget.ProgressBar(NdkActivity.this, null,
				android.R.attr.progressBarStyleHorizontal);
		progress.setIndeterminate(false);
		// Only the first splash's bar is kept in progressBar, and it starts hidden until
		// setLoadingVisible(true).
		if (first) {
			progressBar = progress;
			progressBar.setVisibility(android.view.View.GONE);
		} else {
			loadingBar = progress;
		}

		// The fill is clipped from the left according to the progress level. The background is a
		// ring whose outer corners have radius border/2 and whose inner rectangle is inset by
		// borderInset; border 18 gives radius 9, inset 2 and inner radius 7.
		if (image != null) {  // If we have a splash screen.
			final float[] cornerSize = new float[8];
			final int roundReduction = (borderSize / 2);
       		java.util.Arrays.fill(cornerSize, roundReduction);
			final ShapeDrawable progressFill = new ShapeDrawable(new RoundRectShape(cornerSize, null,
					null));
			progressFill.getPaint().setColor(barColor);
			progress.setProgressDrawable(new ClipDrawable(progressFill, Gravity.LEFT, ClipDrawable.HORIZONTAL));
			
			final int borderInset = borderSize > 10 ? 2 : 1;
			final android.graphics.RectF rectf = new android.graphics.RectF(borderInset, borderInset, borderInset, borderInset);
			final float[] innerCornerSize = new float[8];
       		java.util.Arrays.fill(innerCornerSize, roundReduction - borderInset);

			final ShapeDrawable progressBack = new ShapeDrawable(new RoundRectShape(cornerSize, rectf,
					innerCornerSize));
			progressBack.getPaint().setColor(barColor);
			progress.setBackgroundDrawable(progressBack);
		}

		parent.addView(progress, progressLayout);

        // The listener is on the whole splash container, so no touch reaches the GL view
        // underneath while the splash is up.
        parent.setOnTouchListener(touchBlocker);

		return parent;
	}

	// Placeholder shown with a splash until the game view is created.
	private final android.view.View createPlaceholderView() {
		RelativeLayout result = new RelativeLayout(NdkActivity.this);
		// The surface has an empty renderer and draws only when asked, so it just holds the GL
		// surface in place until the real view arrives.
		android.opengl.GLSurfaceView placeholderSurface = new android.opengl.GLSurfaceView(NdkActivity.this);
		placeholderSurface.setRenderer(new android.opengl.GLSurfaceView.Renderer() {
			public void onDrawFrame(javax.microedition.khronos.opengles.GL10 gl) {}
			public void onSurfaceChanged(javax.microedition.khronos.opengles.GL10 gl, int width, int height) {}
			public void onSurfaceCreated(javax.microedition.khronos.opengles.GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {}
		});
		placeholderSurface.setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		// Passing 0,0 makes the splash use the display metrics, because the layout has no size
		// yet; first is true, so progressBar is set here.
		android.view.View splash = createSplashView(true, 0, 0);
		result.addView(placeholderSurface, new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		result.addView(splash, new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		return result;
	}

    final public void setLoadingVisible(final boolean visible) {
    	// Does nothing before a first splash has created progressBar; otherwise the visibility
    	// change is posted to the UI thread.
    	final android.widget.ProgressBar progress = progressBar;
    	if (progress != null) {
    		runOnUiThread(new Runnable() { public void run() {
    			if (progress != null) {
    				if (visible) {
    					progress.setVisibility(android.view.View.VISIBLE);
    				} else {
    					progress.setVisibility(android.view.View.GONE);
    				}
    			}
    		}});
    	}
    }

	/**
	 * Unlike setLoadingProgress, this works on the first splash's progressBar and runs on the
	 * caller's thread.
	 */
	public void setProgressBarValue(final int current, final int size) {
		if (progressBar != null) {
			if (progressBar.getMax() != size) {
				progressBar.setMax(size);
			}
			progressBar.setProgress(current);
		}
	}

    /**
     * Applied to the GL view on the UI thread; ignored until the game view exists.
     */
    final public void setKeepScreenOn(final boolean keep) {
    	if (glView != null) {
    		runOnUiThread(new Runnable() {
    			public void run() {
    				glView.setKeepScreenOn(keep);
    			}
    		});
    	}
    }

    final public boolean isPaused() {
    	return appPaused;
    }

	/**
	 * Wall time since the game started, minus all paused spans: start 10000, one 5000 ms pause,
	 * now 30000 gives 15000.
	 */
	public final long getPlayTimeMillis() {
		return System.currentTimeMillis() - startTimeMillis - pausedDuration; 
	}

  	@Override
	protected void onDestroy() {
		// When isAllowed rejects, only the base class is destroyed.
		if (!isAllowed(12345)) { super.onDestroy(); return; }

		if (preLaunchManager != null) {
			preLaunchManager.onDestroy();
		}

		// Blocks the UI thread until the engine is released on the GL thread. requestRender wakes
		// the GL thread so the queued task also runs when rendering only happens on demand.
		if (engineState == 2) {
			final java.util.concurrent.CountDownLatch countDown = new java.util.concurrent.CountDownLatch(1);
			glView.queueEvent(new java.lang.Runnable() {
				public void run() {
					try {
						DebugTools.logV("Before NativeMethods.OnEvent."); 
					
						// The destroy event is sent before ReleaseApp and in the same task, so both
						// run on the GL thread in this order.
						NativeMethods.OnEvent(NativeEventCodes.appDestroy, -1, '\0', 0, 0);
						NativeMethods.ReleaseApp();
						
						DebugTools.logV("After NativeMethods.ReleaseApp.");
					} catch (Throwable t) {
						t.printStackTrace();
					}
					countDown.countDown();
				}
			});
			glView.requestRender();
			try {
				// Wait until the engine has been released on the GL thread.
				countDown.await();
			} catch (Exception ex) {				
			}
		}

		assets = null;
		getTools().onDestroy();
		// Exit the process once the current message has been handled.
		getUiHandler().post(new Runnable() { public void run() {
			DebugTools.logV("Before System.exit"); 
			System.exit(0);
		}});

		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!isAllowed(12345)) { return; }
		hasWindowFocus = hasFocus;
		// The orientation is refreshed only when focus returns while the activity is resumed, that
		// is, when pauseCount is 0.
		if (hasFocus && pauseCount == 0) {
			updateOrientation();
		}
	}

	public final void killProcess() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void onPause() {
		if (preLaunchManager != null) {
			preLaunchManager.onPause();
		}

		DebugTools.logI("onPause");
		// pauseGame runs before the isAllowed check, so pauseCount goes up even when the rest of
		// onPause is skipped.
		pauseGame();
		super.onPause();
		if (!isAllowed(12345)) { return; }
	
        if (glView != null) {
			if (engineState != 0) {
				// Queued after pauseGame's task, so the GL thread pauses the engine, copies the
				// last frame, and then reports surface loss unless a soft keyboard is present.
				glView.queueEvent(new java.lang.Runnable() { public void run() {
					updateScreenshot();
					if (!glView.isSoftKeyboardPresent()) {
						NativeMethods.OnSurfaceLost();
					}
				}});
				glView.requestRender();
			}

       		if (!glView.isSoftKeyboardPresent()) {
				hideKeyboard();
			}
       		
	        // Called after the tasks are queued and a render requested; then the stored screenshot
	        // covers the paused surface.
	        glView.onPause();

	        setScreenshotVisible(true);
        }
    }

	/**
	 * Records the focused view so it can be refocused later, and sets keyboardHidden so resumeGame
	 * raises the loading count and covers the game with a splash on return.
	 */
	private final void hideKeyboard() {
       	keyboardHidden = true;
			  
		if ((focusedView = getWindow().getCurrentFocus()) != null) {
	 	    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
	 	    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}

		glView.requestFocus();
    }

    @Override
	protected void onResume() {
		if (preLaunchManager != null) {
			preLaunchManager.onResume();
		}

		super.onResume();
		// pauseCount starts at 1, so the first resume brings it to 0; pauseCount goes down even if
		// isAllowed then stops the resume.
		-- pauseCount;
		if (!isAllowed(12348)) { return; }
		resumeGame();
    }

    /**
     * The pending launch is run first, then the splash is put up if hideKeyboard ran, the GL view
     * is resumed, and resumeApp continues the engine.
     */
    protected void resumeGame() {
		if (!initialized) {
			startLaunch();
		}
    	
       	if (keyboardHidden) {
        	keyboardHidden = false;
        	changeLoadingCount(1);
        }

       	if (glView != null) {
       		glView.onResume();
    	}

       	resumeApp(); 
    }

	public final void pauseGame() {
		// Acts only on the change to 1: from 0 a call proceeds, and a second call before any
		// resume reaches 2 and returns, after which two resumes are needed before resumeApp acts.
		if (++ pauseCount != 1) {
			return;
		}

		DebugTools.logI("onPauseApp");
		
		if (glView != null) {
			if (engineState != 0) {
				glView.queueEvent(new java.lang.Runnable() { public void run() {
					DebugTools.logI("onPauseApp::run");
					
					// appPaused makes repeated pause tasks harmless, so pauseTimeMillis is set
					// only once per pause.
					if (appPaused) {
						return;
					}
					appPaused = true;

					pauseTimeMillis = System.currentTimeMillis();

					FModPlayer.setPaused( true ); 				
					
					sensors.onPause();
					if(nativeState >= 0) {
						NativeMethods.OnEvent(NativeEventCodes.appPause, -1, '\0', 0, 0);
					}

					glView.setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_WHEN_DIRTY);
					
				}});

				glView.requestRender();
			} else {
				glView.setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			}
		}
    }

    private void updateOrientation() {
    	// If system auto-rotate is on, both landscape directions follow the sensor; otherwise the
    	// orientation is fixed landscape.
    	if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    	} else {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}
    }

    /**
     * Acts only when pauseCount is 0. A pending pre-launch is started, or a first view build is
     * started, and either one ends the call. Only when the view already exists does it continue
     * the engine and hide the screenshot.
     */
    public final void resumeApp() {
		if (pauseCount != 0) {
			return;
		}

		DebugTools.logI("onResumeApp");
		updateOrientation();
		if (preLaunchManager != null) {
			preLaunchManager.start();
			return;
		}

		if (createGameView()) {
			return;
		}

		if (glView != null) {
       		scheduleImmersive();
       		if (engineState != 0) {
				glView.queueEvent(new java.lang.Runnable() { public void run() {
					DebugTools.logI("onResumeApp::run");
					
					// appPaused makes repeated resume tasks harmless, so each paused span is added
					// to pausedDuration only once.
					if (!appPaused) {
						return;
					}
					
					appPaused = false;
				
					pausedDuration += System.currentTimeMillis() - pauseTimeMillis;
				
					if(nativeState >= 0) {
						NativeMethods.OnEvent(NativeEventCodes.appResume, -1, '\0', 0, 0);
					}

					FModPlayer.setPaused( false ); 

					sensors.onResume();
					glView.setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_CONTINUOUSLY);
				}});

				glView.requestRender();
			}
    	}
    	
		setScreenshotVisible(false);
    }

    @Override
    public boolean onSearchRequested() {
		return false;
	}
    
    @Override
    public void onBackPressed() {
    	// Before the engine starts, the pre-launch manager may consume back; otherwise the default
    	// back handling runs. Once started, back goes to native code as a key down and up on the
    	// GL thread, and the activity isn't finished here.
    	if (engineState == 0) {
    		// Back before anything initialized.
    		if (preLaunchManager == null || !preLaunchManager.onBackPressed()) {
    			super.onBackPressed();
    		}
    	} else {
    		glView.queueEvent(new Runnable() { public void run() {
    			NativeMethods.OnEvent(NativeEventCodes.keyDownEvent, -1, (char) KeyEvent.KEYCODE_BACK, 0, 0);
    			NativeMethods.OnEvent(NativeEventCodes.keyUpEvent, -1, (char) KeyEvent.KEYCODE_BACK, 0, 0);
    		}});
    	}
    }

	/**
	 * Turns off continuous rendering without a native pause event; resumeRendering turns it back
	 * on only when the app isn't paused.
	 */
	public final void pauseRendering() {
		if (glView != null) {
    		glView.setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    	}
	}

	public final void resumeRendering() {
		if (glView != null && !isPaused()) {
    		glView.setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    	}
	}

    // Kindle Fire Landscape only workaround.
    private boolean landscape = true;
    /**
     * Defaults to true and is only updated on the device family that isAmazonKindleFire checks
     * for.
     */
    public boolean isLandscape() 
    {
    	return landscape;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(getTools().isAmazonKindleFire()) 
        {
            landscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }  
    }    

	/**
	 * Both keyboard methods target glView, so they need the game view to exist.
	 */
	public void showSoftKeyboard() {
		final InputMethodManager methodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	methodManager.showSoftInput(glView, InputMethodManager.SHOW_FORCED);
	}

	public void hideSoftKeyboard() {
		final InputMethodManager methodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		methodManager.hideSoftInputFromWindow(glView.getWindowToken(), 0);
	}

	/**
	 * On KitKat and later it sets sticky immersive flags that hide both system bars. From Ice
	 * Cream Sandwich up to KitKat it only sets low profile, and only if it isn't set already.
	 */
	private final Runnable immersiveTask = new Runnable() {
		@Override
		public void run() {
			if (NdkActivity.this.hasSoftNavigationBar()) {
				if (isApiLevelAtLeast(android.os.Build.VERSION_CODES.KITKAT)) {
					// Sticky immersive mode: hides the nav and status bars.
					getWindow().getDecorView().setSystemUiVisibility(
							  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN);
				} else if (isApiLevelAtLeast(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
				&& (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != View.SYSTEM_UI_FLAG_LOW_PROFILE ) {
					// Before KitKat only dim the system bars.
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
				}
				
			}
		}
	};

    /**
     * Does nothing without a soft navigation bar. Otherwise, whenever the system bars change while
     * the window has focus, the flags are reapplied after a delay.
     */
    private void setupImmersiveMode() {

		if (hasSoftNavigationBar())
		{
			if (isApiLevelAtLeast(android.os.Build.VERSION_CODES.KITKAT)) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}

			// Re-apply immersive mode whenever the system bars change while focused.
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if (hasWindowFocus) {
						scheduleImmersive();
					}
				}
			});
		}
    }

    // Re-applies the immersive flags after a delay.
	public void scheduleImmersive() {

		// Posted through the GL view, so nothing is scheduled before the game view exists; the
		// one-second delay lets bars the user pulled out stay visible briefly.
		if (glView != null && hasSoftNavigationBar()) {
			glView.postDelayed(immersiveTask, 1000);
        }
	}

	public boolean isApiLevelAtLeast(int apiLevel)
	{
		return android.os.Build.VERSION.SDK_INT >= apiLevel;
	}

	/**
	 * Returns true here. Being protected, an override can make the guarded callbacks return early;
	 * the code passed in differs by callback.
	 */
	protected boolean isAllowed(int _code) {
		return true;
	}
}
