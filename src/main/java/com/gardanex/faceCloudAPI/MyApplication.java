package com.gardanex.faceCloudAPI;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code without one of its own, such as HWFaceLib's data paths.
 */
public class MyApplication extends Application {

	public static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
	}
}
