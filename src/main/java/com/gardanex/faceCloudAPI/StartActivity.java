/*
 * Splash screen that stretches one image over the whole window and, after 2000 ms, opens
 * HWfaceLoginActivity and finishes itself, so back does not return here.
 */
package com.gardanex.faceCloudAPI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

public class StartActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView img_startPage = new ImageView(mContext);
		img_startPage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		img_startPage.setImageResource(R.drawable.start);
		img_startPage.setScaleType(ImageView.ScaleType.FIT_XY);
		setContentView(img_startPage);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(mContext, HWfaceLoginActivity.class);
				startActivity(intent);
				finish();
			}
		}, 2000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling the superclass, so the activity's default
		// key handling is skipped while the splash shows.
		return false;
	}
}
