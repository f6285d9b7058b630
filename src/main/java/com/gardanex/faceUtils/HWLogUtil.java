/*
 * Forwards debug messages to android.util.Log under the given tag.
 */
package com.gardanex.faceUtils;

import android.util.Log;

public class HWLogUtil {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
