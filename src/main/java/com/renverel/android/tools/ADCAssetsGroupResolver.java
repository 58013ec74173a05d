/*
 * Sorts the display into a small, large or extra large asset group and picks a content scale from
 * the screen's full pixel size and density. getAssetGroupScale measures the display, converts
 * pixels to density-independent units and compares them with size thresholds. Each public getter
 * runs that whole measurement again and reads one field of the result. A mid-size screen that
 * misses the large thresholds can still be moved into the large group by shrinking its density,
 * and every step is logged at info level.
 */
package com.renverel.android.tools;

import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.renverel.android.main.ndkActivity.NdkActivity;

import java.lang.reflect.Method;

public final class ADCAssetsGroupResolver {

	private static final int ASSET_GROUP_LARGE			= 1;
	private static final int ASSET_GROUP_SMALL			= 2;
	private static final int ASSET_GROUP_EXTRA_LARGE	= 3;
		
	public static ScreenResolution resolveResolution(NdkActivity activity) {
		int assetGroup = getAssetGroup(activity);
		
		// Both fields get the asset group number, so the result reads like 1x1 rather than a pixel
		// size.
		return new ScreenResolution(assetGroup, assetGroup);
	}
	
	public static float getContentScale(NdkActivity activity) {
		return getAssetGroupScale(activity).scale;
	}
	
	public static int getAssetGroup(NdkActivity activity) {
		return getAssetGroupScale(activity).assetGroup;
	}
	
    @SuppressWarnings("deprecation")
	private static AssetGroupScale getAssetGroupScale(NdkActivity activity) {
    	
    	DisplayMetrics dm = new DisplayMetrics();
    	Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);

        int xres = dm.widthPixels;
        int yres = dm.heightPixels;

        // Prefers the full physical size, including any system bars, over getMetrics; on API 17+
        // getRealMetrics also refreshes dm, older versions read the raw size through reflection,
        // and any failure keeps the getMetrics size.
        try {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        		display.getRealMetrics(dm);
        		xres = dm.widthPixels;
        		yres = dm.heightPixels;
        	} else {
        		Method mHeight = Display.class.getMethod("getRawHeight");
        		Method mWidth = Display.class.getMethod("getRawWidth");
        		xres = (Integer) mWidth.invoke(display);
        		yres = (Integer) mHeight.invoke(display);
        	}
        } catch (Exception e) {
        }

        final float xdpi = dm.xdpi;
        final float ydpi = dm.ydpi;

        // Taking max and min makes the result the same in either orientation.
        final int maxResolution = Math.max(xres, yres);
        final int minResolution = Math.min(xres, yres);
		
		float densityContinuous = xdpi / DisplayMetrics.DENSITY_DEFAULT;
		Log.i("ADCAssetsGroupResolver", "Model = " + Build.MODEL);
		Log.i("ADCAssetsGroupResolver", "densityContinuous = " + densityContinuous);
		float densityRounded = dm.density;
		Log.i("ADCAssetsGroupResolver", "densityRounded = " + densityRounded);
		
		// use the rounded density up to 2x, the continuous one above that
		float density = (densityRounded <= 2.f) ? densityRounded : densityContinuous;
		
		// E.g. 2560x1600 at density 2.0 gives 1280x800 units, which meets both extra large
		// thresholds.
		float maxDIP = maxResolution / density;
		float minDIP = minResolution / density;
				
		int assetGroup = -1;

		if ((maxDIP >= 970.0f) && (minDIP >= 600.0f)) {
			// Large AG
			if ((maxDIP >= 1200.0f) && (minDIP >= 730.0f)) {
				assetGroup = ASSET_GROUP_EXTRA_LARGE;
			} else {
				assetGroup = ASSET_GROUP_LARGE;
			}
		} else {
			assetGroup = ASSET_GROUP_SMALL;
			
			// Screens between 725x460 and the large thresholds are compared against whichever
			// large shape their aspect ratio is nearer; 1.6166667 is 970/600.
			if ((maxDIP >= 725.0f) && (minDIP >= 460.0f)) {
				float hRatio = maxDIP / minDIP;
				float sfScale;

				if (hRatio >= 1.6166667f) { // 970x600 is closer
					if (minDIP < 600.0f) {
						sfScale = minDIP / 600.0f;
					}
					else {
						sfScale = 1.0f;
					}
				}
				else { // 725x460 is closer
					if (maxDIP < 970.0f) {
						sfScale = maxDIP / 970.0f;
					}
					else {
						sfScale = 1.0f;
					}
				}

				// sfScale shrinks density so the limiting side spans exactly 970 or 600 units.
				// E.g. 1280x800 at density 1.5 is 853x533 with ratio 1.6, so sfScale = 853.3/970 ≈
				// 0.88 and density becomes about 1.32, making 1280 px span 970 units. The move is
				// refused if density would drop below 1.
				if (density * sfScale >= 1.0f) {
					density *= sfScale;
					assetGroup = ASSET_GROUP_LARGE;
				}
			}
		}
		
		// Samsung Galaxy Note 20+ Ultra always uses the phone layout.
		if (Build.MODEL.startsWith("SM-N985") || Build.MODEL.startsWith("SM-N986")) {
			Log.i("ADCAssetsGroupResolver", "Detected Samsung Galaxy Note 20+ Ultra, forcing phone layout");
			// This overrides every size rule above for the listed model prefixes.
			assetGroup = ASSET_GROUP_SMALL;
		}
		
		switch (assetGroup) {
	        case ASSET_GROUP_LARGE: Log.i("ADCAssetsGroupResolver", "assetGroup = large"); break;
	        case ASSET_GROUP_SMALL: Log.i("ADCAssetsGroupResolver", "assetGroup = small"); break;
	        case ASSET_GROUP_EXTRA_LARGE: Log.i("ADCAssetsGroupResolver", "assetGroup = extra large"); break;
	        default: Log.e("ADCAssetsGroupResolver", "unknown assetGroup " + assetGroup); break;
		}
		
		// The returned scale is the density behind the decision, including any shrink from the
		// mid-size branch, so the logged DIP values below reflect it too.
		final AssetGroupScale assetGroupScale = new AssetGroupScale(assetGroup, density);

		Log.i("ADCAssetsGroupResolver", "density = " + density);
		Log.i("ADCAssetsGroupResolver", "max DIP = " + maxResolution / density);
		Log.i("ADCAssetsGroupResolver", "min DIP = " + minResolution / density);

		Log.i("ADCAssetsGroupResolver", "Model = " + Build.MODEL);
		
		// Physical inches from pixels and dpi, used only in the log line.
		final float width = (float)xres/xdpi;
		final float height = (float)yres/ydpi;
		Log.i("ADCAssetsGroupResolver", "getAssetGroupScale xres=" + xres + ", yres=" + yres + ", xpoints=" + maxResolution / density + ", ypoints=" + minResolution / density + ", xdpi=" + xdpi + ", ydpi=" + ydpi + ", width=" + width + ", height=" + height + ", diagonalInches=" + (float)Math.sqrt(width*width+height*height) + ", assetGroup=" + assetGroupScale.assetGroup + ", scale=" + assetGroupScale.scale);
		
		return assetGroupScale;
	}
		
    /**
     * A pair of sizes whose equality ignores orientation, so 800x480 equals 480x800.
     */
    public static final class ScreenResolution {

        ScreenResolution(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override public boolean equals(Object o) {
            if (!(o instanceof ScreenResolution)) {
                return false;
            }

            final ScreenResolution other = (ScreenResolution)o;

            return (width == other.width && height == other.height
                || height == other.width && width == other.height);
        }

        @Override public String toString() {
            return width + "x" + height;
        }

        public final int width;
        public final int height;

    }
    
	/**
	 * Pairs the chosen group with its density-based scale, so one measurement can serve both
	 * public getters.
	 */
	private static class AssetGroupScale {
		
		public AssetGroupScale(int assetGroup, float scale) {
			this.assetGroup = assetGroup;
			this.scale = scale;
		}
		
		public int assetGroup;
		public float scale;
		
	}
		
	
}
