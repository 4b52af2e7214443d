/*
 * Reads the display size, orientation and density from a Context and sorts the screen into a tier
 * code with a matching description. init must run before the getters, because every field except
 * sdkVersion keeps its Java default until detectResolution fills it. Exact width-height pairs pick
 * tiers 1 to 9 in either orientation. An unmatched screen larger than 1024 on either side gets
 * tier 10. On older platforms, apps without large-screen support can be moved down to a smaller
 * tier with scaled dimensions.
 */
package com.quarira.transkey;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

public class DeviceProperty {
	private static final String TAG_TRANSKEY = "TransKey";
    private static final String TAG_DEVICE = "DeviceProperty";

    /**
     * TIER_3_ALT has the same value as TIER_3, so code cannot tell the two apart.
     */
    public static final int TIER_0 = 0;
	public static final int TIER_1 = 1;
	public static final int TIER_2 = 2;
	public static final int TIER_3 = 3;
	public static final int TIER_3_ALT = 3;
	public static final int TIER_4 = 4;
	public static final int TIER_5 = 5;
	public static final int TIER_6 = 6;
	public static final int TIER_7 = 7;
	public static final int TIER_8 = 8;
	public static final int TIER_9 = 9;
	public static final int TIER_10 = 10;
	
	String resolutionName;
	boolean landscape;
	int width;
	int height;
    /**
     * Holds the leading number of the release string once it is parsed, and keeps 2 if parsing
     * fails.
     */
    int sdkVersion = 2;
	
	// DPI
	float densityDpi;
	
	// scaledDensity
	float scaledDensity;
	/**
	 * Tier code set by detectResolution. It stays 0 when no case and no fallback rule matched.
	 */
	int resolutionCode;
	int type;

    public void init(Context ctx) {
        detectResolution(ctx);

        // Each log line runs only when Global.debug is set.
        if(Global.debug) Log.i(TAG_DEVICE, Utils.decode("") + resolutionName);
        if(Global.debug) Log.i(TAG_DEVICE, CryptoUtils.decode("") + resolutionCode);
        if(Global.debug) Log.i(TAG_DEVICE, Utils.decode("") + landscape);
        if(Global.debug) Log.i(TAG_DEVICE, CryptoUtils.decode("") + width + Utils.decode("") + height + CryptoUtils.decode(""));
        if(Global.debug) Log.i(TAG_DEVICE, Utils.decode("") + densityDpi);
    }

	public int getWidth() {
		return width;
	}

	public float getScaledDensity() {
		return scaledDensity;
	}

	public float getDensityDpi() {
		return densityDpi;
	}

    private void detectResolution(Context ctx) {
        try {
            // Takes the part before the first separator of the release string as a number. A part
            // that is not numeric throws, the catch absorbs it, and sdkVersion keeps its previous
            // value.
            String verStr = new String(android.os.Build.VERSION.RELEASE);
            if (verStr != null) {
                String[] arr = verStr.split(CryptoUtils.decode(""));
                if (arr != null && arr.length > 0) {
                    sdkVersion = Integer.valueOf(arr[0]);
                }
            }
        } catch (Exception ex) {
            if(Global.debug) Log.d(Utils.decode(""), ex.getStackTrace().toString());
        }

        // The default display's width and height follow the current rotation, so they swap between
        // orientations, which is why the switch below lists both orders.
        WindowManager wm = (WindowManager)ctx.getSystemService(CryptoUtils.decode(""));
        Display display = wm.getDefaultDisplay();

        width = display.getWidth();
        height = display.getHeight();
        landscape = ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        densityDpi = ctx.getResources().getDisplayMetrics().densityDpi;
        scaledDensity = ctx.getResources().getDisplayMetrics().scaledDensity;

        // Each case matches exact pixel pairs; for example width 480 with height 854 gives TIER_6,
        // while 480 with 810 leaves 0.
        resolutionCode = 0;
        switch (width) {
            case 240:
                if (height == 400) {
                    resolutionCode = TIER_2;
                }
                else if (height == 432) {
                    resolutionCode = TIER_3;
                }
                else if (height == 320) {
                    resolutionCode = TIER_1;
                }
                break;
            case 400:
                if (height == 240) {
                    resolutionCode = TIER_2;
                }
                break;
            case 432:
                if (height == 240) {
                    resolutionCode = TIER_3;
                }
                break;
            case 320:
                if (height == 480) {
                    resolutionCode = TIER_4;
                }
                else if (height == 240) {
                    resolutionCode = TIER_1;
                }
                break;
            case 480:
                if (height == 800) {
                    resolutionCode = TIER_5;
                }
                else if (height == 854) {
                    resolutionCode = TIER_6;
                }
                else if (height == 320) {
                    resolutionCode = TIER_4;
                }
                break;
            case 854:
                if (height == 480) {
                    resolutionCode = TIER_6;
                }
                break;
            // 800 and 720 share one case, so 720x480 also maps to TIER_5 and 720x1280 maps to
            // TIER_9.
            case 800:
            case 720:
                if (height == 480) {
                    resolutionCode = TIER_5;
                }
                else if (height == 1280 || height == 1232) {
                    resolutionCode = TIER_9;
                }
                break;
            case 1280:
                if (height == 800 || height == 752 || height == 720) {
                    resolutionCode = TIER_9;
                }
                break;
            case 540:
                if (height == 960) {
                    resolutionCode = TIER_7;
                }
                break;
            case 960:
                if (height == 540) {
                    resolutionCode = TIER_7;
                }
                break;
            case 600:
                if (height == 1024) {
                    resolutionCode = TIER_8;
                }
                break;
            case 1024:
                if (height == 600) {
                    resolutionCode = TIER_8;
                }
                break;
            default:
                resolutionCode = 0;
                break;
        }

        // Fallback for unlisted sizes: anything wider or taller than 1024 pixels becomes TIER_10,
        // for example 1080x1920. Smaller unknown sizes such as 300x500 stay 0.
        if (resolutionCode == 0) {
            if (width > 1024 || height > 1024) {
                resolutionCode = TIER_10;
            }
        }

        // compatible mode
        if (resolutionCode >= TIER_8 && android.os.Build.VERSION.SDK_INT <= 10) {
            if ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_SUPPORTS_LARGE_SCREENS) == 0) {
                if (scaledDensity == 1.5) {
                    resolutionCode = TIER_5;
                }
                else if (scaledDensity == 2) {
                    resolutionCode = TIER_7;
                }
                // The old width is saved because width is overwritten first. For example, 600x1024
                // at density 1.5 becomes width 480, since 600 < 1024 selects 320*1.5, and height
                // 720, since 1024 > 600 selects 480*1.5.
                int oldWidth = width;
                width = width >= height ? (int)(480 * scaledDensity) : (int)(320 * scaledDensity);
                height = height > oldWidth ? (int)(480 * scaledDensity) : (int)(320 * scaledDensity);
            }
        }

        // Maps the final tier to a description; TIER_10 and 0 both fall to the default text.
        switch (resolutionCode) {
            case TIER_1:
                resolutionName = "RES 240x320 device(ex. Sony X10...)";
                break;
            case TIER_2:
                resolutionName = "";
                break;
            case TIER_3:
                resolutionName = "";
                break;
            case TIER_4:
                resolutionName = "RES 320x480 device(ex. Optimus One...)";
                break;
            case TIER_5:
                resolutionName = "RES 480x800 device(ex. Galaxy S...)";
                break;
            case TIER_6:
                resolutionName = "RES 480x854 device(ex. Motoroi...)";
                break;
            case TIER_7:
                resolutionName = "RES 540x960 device(ex. Atrix...)";
                break;
            case TIER_8:
                resolutionName = "RES 600x1024 device(ex. Galaxy Tab...)";
                break;
            case TIER_9:
                resolutionName = "RES 800x1280 device(ex. Motorola Xoom...)";
                break;
            default:
                resolutionName = "unknown device";
                break;
        }

    }

	/**
	 * Returns 0 before init runs and whenever no tier matched.
	 */
	public int getResolutionCode() {
		return this.resolutionCode;
	}
	
	public int getHeight() {
		return height;
	}

    // XOR-decodes s from the last character backwards, alternating two keys.
    public static String decode(String s) {
        // Same backward, alternating XOR as CryptoUtils.decode but with different key values. With
        // an odd length, index 0 gets firstKey; with an even length, it gets secondKey.
        int spareKey = (3 ^ 5) << 3 ^ (3 ^ 5);
        int length = s.length();
        char[] out = new char[length];
        int secondKey = 4 << 3 ^ (3 ^ 5);
        int firstKey = 5 << 4 ^ 3 << 1;
        int i = length - 1;
        while (i >= 0) {
            out[i] = (char) (s.charAt(i) ^ firstKey);
            i--;
            if (i < 0) {
                break;
            }
            out[i] = (char) (s.charAt(i) ^ secondKey);
            i--;
        }
        return new String(out);
    }

    public String getResolutionName() {
        return this.resolutionName;
    }

    public boolean isLandscape() {
        return this.landscape;
    }

    /**
     * Always the negation of landscape, so both methods read the one flag set in detectResolution.
     */
    public boolean isPortrait() {
        return !this.landscape;
    }
}
