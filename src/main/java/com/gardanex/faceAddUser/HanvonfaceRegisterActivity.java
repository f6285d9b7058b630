/*
 * Runs one face-registration session. On create it trims the enrolled users when there are more
 * than 50, then picks the preview resolution and camera from the "register" extra. It sizes the
 * preview frame and hands these settings, the user ID and this activity as the result callback to
 * the add-user view. Preview starts in onResume and the SDK is released in onStop. The view then
 * reports back through registerCallback until a success or failure result finishes the activity.
 */
package com.gardanex.faceAddUser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardanex.faceCloudAPI.BaseActivity;
import com.gardanex.faceCloudAPI.R;
import com.gardanex.faceRec.HWFaceLib;
import com.gardanex.faceUtils.HWFaceCommonUtil;

import java.io.File;

@SuppressLint("NewApi")
public class HanvonfaceRegisterActivity extends BaseActivity implements IRegisterCallback{

	private FrameLayout frm_view;
	private TextView tvusername;
	private ProgressBar mProgress;
	private HanvonfaceAddUserView mShowSurfaceView;
	private final static String TAG = "Register";
	private int mOpenedCamera = 0;  //0  后置，1 前置
	/**
	 * Static, so the size chosen by the last case 0–3 outlives this instance; the default case
	 * keeps whatever an earlier screen set.
	 */
	private static int PIXEL_WIDTH = 640;
	private static int PIXEL_HEIGHT = 480;
	private boolean bShowAdd = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faceaddshow);
		
		//注册上限为50个
		int[] idNum = new int[1];
		HWFaceLib.GetUserIDCount(idNum);
		Log.d(TAG, "=========IDCount:====Bf====="+idNum[0]);
		// Only past 50 users (51 or more) is one user removed, the one at index 1. Its image
		// folder under strDataFile is deleted even when the returned ID is not positive.
		if(idNum[0] > 50)
		{
			int[] pnID = new int[1];
			HWFaceLib.GetUserIDbyIndex(1, pnID);
			if(pnID[0] > 0)
			{
				HWFaceLib.RemoveUserbyID(pnID[0]);
			}
			HWFaceCommonUtil.deleteFile(new File(HWFaceLib.strDataFile+"ImgFiles/"+pnID[0]));
		}
		
		Camera.CameraInfo info = new Camera.CameraInfo();
		int nCameraNum = Camera.getNumberOfCameras();
		Intent intent = getIntent();
		
		int registerType = intent.getIntExtra("register", 0);  // Get Register Type
		String strUserID = intent.getStringExtra("userid");  //Get User ID 
		String strLoginID = intent.getStringExtra("loginId");
		 switch(registerType){
		  case 0:  //高清前摄
			  PIXEL_WIDTH = 1280 ;  
			  PIXEL_HEIGHT = 720 ;
			  // Front-camera modes fall back to camera 0 when the device has a single camera;
			  // otherwise they use camera 1.
			  if(nCameraNum == 1)  //只有一个摄像头自动选择
				{
					mOpenedCamera = 0;   
					Camera.getCameraInfo(mOpenedCamera , info);
				}
				else   //两个摄像头选择前置   0 表示后置，1表示前置
				{
					mOpenedCamera = 1;
					Camera.getCameraInfo(mOpenedCamera , info);
				}
	    	  break;
		  case 1:  //标清前摄
			  PIXEL_WIDTH = 640 ;  
			  PIXEL_HEIGHT = 480 ;
			  if(nCameraNum == 1)  //只有一个摄像头自动选择
				{
					mOpenedCamera = 0;   
					Camera.getCameraInfo(mOpenedCamera , info);
				}
				else   //两个摄像头选择前置   0 表示后置，1表示前置
				{
					mOpenedCamera = 1;
					Camera.getCameraInfo(mOpenedCamera , info);
					
				}
	    	  break;
		  case 2:  //高清后摄
			  PIXEL_WIDTH = 1280;  
			  PIXEL_HEIGHT = 720;
			  mOpenedCamera = 0;  
			  Camera.getCameraInfo(mOpenedCamera , info);   // camera selection
			  break;
		  case 3:  //标清后摄
			  PIXEL_WIDTH = 640 ;  
			  PIXEL_HEIGHT = 480 ;
			  mOpenedCamera = 0;   
			  Camera.getCameraInfo(mOpenedCamera , info);   //camera selection
			  break;
		  // Any other register value keeps camera 0 and the current static resolution.
		  default:
			 break;
		 }
	
		tvusername = (TextView)findViewById(R.id.textview2);
		mProgress = (ProgressBar) findViewById(R.id.progressBar1);
		
		// Progress values from registerCallback type 0 are read on this 0–5 scale.
		mProgress.setMax(5);  //设置进度
		mProgress.setProgress(0);
		
		frm_view = (FrameLayout) findViewById(R.id.frameLayout1);
		// The frame is 4/5 of the screen width and 6/5 as tall as it is wide, e.g. screenWidth
		// 1000 gives 800 x 960.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth*4/5,screenWidth*4/5*6/5);
		params.leftMargin = 20;
		params.rightMargin = 20;
		params.gravity = Gravity.CENTER_HORIZONTAL;
		frm_view.setLayoutParams(params);
		
		
		mShowSurfaceView = (HanvonfaceAddUserView)findViewById(R.id.hanvonfaceAddUserView1);
		mShowSurfaceView.onInitSDK(PIXEL_WIDTH, PIXEL_HEIGHT, mOpenedCamera , strUserID, this);
		mShowSurfaceView.setSurfaceView((SurfaceView) findViewById(R.id.mSurfaceView01));
		
		// 设置注册结果回调
		mShowSurfaceView.onRegisterResultCallback(this);
		// The result callback is attached before registering is turned on, so the first progress
		// report has a target.
		mShowSurfaceView.bRegistering = true;
	
		tvusername.setText("工号："+strLoginID+"正在录入……");
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Preview restarts on every resume because onStop releases the SDK.
		mShowSurfaceView.onStartPreview(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(mShowSurfaceView != null)
		{
			mShowSurfaceView.onReleaseSDK();
		}
		}

	private class onButtonClick implements View.OnClickListener{
		@Override
		public void onClick(final View view) {
			view.getId();

		}
	}

	@Override
	public void registerCallback(final int nResultType, int progress, final String strLog) {

		// Type 0 moves the bar; type 1 returns RESULT_OK with resolution 1 and the log; type 2
		// returns RESULT_CANCELED with the log. Other types are ignored.
		switch(nResultType){
		
				case 0:  
	           		mProgress.setProgress(progress);
	               	break;
	           	case 1:
	   		  		Intent itent = getIntent();
	   		  		itent.putExtra("resolution", 1);
	   		  		itent.putExtra("errorLog", strLog);
	   		  		setResult(Activity.RESULT_OK, itent);
	   		  		finish();
	   		  		break;
	           	case 2:
		  		  Intent intent = getIntent();
			  		intent.putExtra("errorLog", strLog);
			  		setResult(Activity.RESULT_CANCELED, intent);
			  		finish();
			  		break;
			  	}
	}

}
