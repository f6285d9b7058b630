package com.gardanex.faceCloudAPI;

import android.app.Application;
import android.content.Context;

import com.gardanex.faceRec.HWFaceLib;
import com.gardanex.faceUtils.HWFaceCommonUtil;
import com.gardanex.faceUtils.HttpUtil;

/**
 * Keeps the application context for code without one of its own, such as HWFaceLib's data paths,
 * and restores the server address saved in settings (url.txt) when the app starts.
 */
public class MyApplication extends Application {

	/**
	 * This is static so classes without a context can reach it. It stays null until onCreate runs.
	 */
	public static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		String serverUrl = HWFaceCommonUtil.readStrFromFile(HWFaceLib.innerDataFile + "/url.txt");
		// A missing or blank url.txt keeps the built-in address in HttpUtil.url.
		if (!HWFaceCommonUtil.isNullStr(serverUrl)) {
			HttpUtil.url = serverUrl;
		}
	}
}
