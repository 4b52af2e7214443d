package com.quarira.transkey;

public class Global {
	// debug logging
	public static boolean debug = false;

	// cipher module: 0 = SEED engine (TransKeyActivity.mTK_DEFAULT_MODULE), 1 = CMVP module (mTK_CMVP_MODULE)
	public static int useModule = 0;

	public static final boolean CMVP_MODULE_SUPPORT_MODE = true;
}
