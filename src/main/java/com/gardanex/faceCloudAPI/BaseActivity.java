/*
 * Base screen whose onCreate sets up shared fields for subclasses: itself as mContext, a
 * preferences helper, the display size in pixels and whether a network was connected; displayStr
 * shows a short toast. Subclasses must call super.onCreate before they use these fields.
 */
package com.gardanex.faceCloudAPI;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.gardanex.faceUtils.HWFaceSharedPrefUtil;

/**
 * Common state of every screen: context, preferences, screen size and network state.
 */
public class BaseActivity extends Activity {

	protected Context mContext;
	protected HWFaceSharedPrefUtil sharedpref;
	protected int screenWidth;
	protected int screenHeight;
	protected boolean isServiceConnect;
	// 静态地图接口的key
	protected String mapKey = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		sharedpref = new HWFaceSharedPrefUtil(this);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Read once at creation, so later network changes do not update it.
		isServiceConnect = info != null && info.isConnected();
	}

	public void displayStr(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
}
