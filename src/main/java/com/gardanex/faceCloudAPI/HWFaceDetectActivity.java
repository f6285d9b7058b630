/*
 * Runs a face-recognition attendance check-in screen. A camera detection view recognizes the user
 * either locally (resultCallback) or through a cloud recognition request (cloudDetectCallBack).
 * The activity then waits for a location fix and submits the photo, location and token through the
 * SOAP call "addCardNew", showing the server time on success or an error panel with a retry
 * button. Location comes from HWfaceMapUtil, which answers polling and also pushes fixes to
 * onStateListener, where a static map image is fetched on a worker thread. Worker threads report
 * back through the handler, whose message codes drive map display, the cloud login and feature
 * upload chain, and cloud-recognition submission. The flags isAlreadyForResult and isGetDetectMap
 * keep one submission and one map fetch per attempt, and reDetected resets them.
 */
package com.gardanex.faceCloudAPI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.gardanex.faceAddUser.IRegisterCallback;
import com.gardanex.faceGIAPI.HWfaceMapUtil;
import com.gardanex.faceGIAPI.HWfaceMapUtil.IGetMapPicFromLocListener;
import com.gardanex.faceRec.HWFaceLib;
import com.gardanex.faceRec.HWFaceLib.eRrofileRule;
import com.gardanex.faceRec.OUserInfo;
import com.gardanex.faceUtils.HWFaceCommonUtil;
import com.gardanex.faceUtils.HWFaceSharedPrefUtil;
import com.gardanex.faceUtils.HWLogUtil;
import com.gardanex.faceUtils.HttpUtil;

import gardanex.aebr.hvttsmod.ITTSCallBack;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

@SuppressLint("NewApi")
public class HWFaceDetectActivity extends BaseActivity implements IResultCallback, IRegisterCallback, ITTSCallBack, IGetMapPicFromLocListener, OnClickListener {
	
	private Context mContext;
	private int nID;
	private Bitmap avatar = null;
	private String loginId;
	private String name; // 用户的名字
	private String token;
	private String strBase64photo;  // base64Str
	private HWFaceDetectShowView detectview;
	private HWfaceMapUtil locationMsg;
	protected String cookie;
	private String location; // 地理位置信息
	private Bitmap mapPic = null; // 由地图的static图接口得到
	private int cameraStyle;
	/**
	 * Preview size handed to the detection view's SDK initialization in onCreate.
	 */
	private static int PIXEL_WIDTH = 640;
	private static int PIXEL_HEIGHT = 480;
	private boolean isGetDetectMap = true;  // 是否获取地图
	/**
	 * Set before a submission starts and on any failure; the local and cloud recognition paths
	 * both check it, so only the first result of an attempt is submitted.
	 */
	private boolean isAlreadyForResult = false;
	/**
	 * Counts 500 ms location polls in uploadAddCardMsg; reset to 0 once the poll loop ends,
	 * whether or not a fix arrived.
	 */
	private int locateCount = 0; // 考勤时等待定位的次数
	/**
	 * Set by the GetCloudFeatureNum worker while its query runs, so resultCallback does not start
	 * a second query at the same time.
	 */
	protected boolean isGetFeatureCountRunning = false;
	
    private TextView tvTitle;
    private TextView tv_error_msg;
	private TextView tv_order_show;
	private TextView tv_location;
	private TextView tv_location_tip;
	private TextView tv_userId,tv_userName,tv_date,tv_time,tv_status;
	private TextView tv_detect_state; //  显示：张三，正在考勤...
	private Button btn_detect_result;
	
	private RelativeLayout pro_addcard;
	private RelativeLayout rl_show_view;
	private RelativeLayout rl_error_msg;
	private RelativeLayout rl_result_show;
	
	private ImageView img_error_icon;
	private ImageView img_small_locmap;
	private ImageView img_small_locmap_icon;
	private ImageView img_user_avatar; // 用户头像
	                      
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hw_facedetect_show);
		mContext = getApplicationContext();
		// The helper starts locating at once; getLocationMsg returns null until a fix exists,
		// which uploadAddCardMsg later polls for.
		locationMsg = new HWfaceMapUtil(mContext, this);
		location = locationMsg.getLocationMsg();
		// cameraStyle is 0 on a device with a single camera and 1 otherwise; the same value goes
		// to onInitSDK here and to onStartPreview in onResume.
		if (Camera.getNumberOfCameras() == 1) {
			cameraStyle = 0;
		} else {
			cameraStyle = 1;
		}
		initDetectResultView();
		initViews();
		detectview = (HWFaceDetectShowView) findViewById(R.id.detect_show_view);
		detectview.onInitSDK(PIXEL_WIDTH, PIXEL_HEIGHT, cameraStyle);
		detectview.setSurfaceView((SurfaceView) findViewById(R.id.surface_view));

		// Registers this activity for both pose prompts (registerCallback) and recognition results
		// (resultCallback, cloudDetectCallBack) before recognition is switched on.
		detectview.onRegisterResultCallback(this);
		detectview.onResultCallback(this);
		detectview.bStartRec = true;
		detectview.isNeedDet = true;
		
		tv_order_show.setText("提示：正在识别，请稍等……");
		Intent intent = this.getIntent();
		loginId = intent.getStringExtra("loginId");
		token = intent.getStringExtra("token");
		name = intent.getStringExtra("name");
		tv_detect_state.setText(name + ",正在考勤……");
	}

	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("考勤结果");
		View btn_back = findViewById(R.id.btn_back_icon);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);

		tv_error_msg = (TextView) findViewById(R.id.tv_error_msg);
		rl_error_msg = (RelativeLayout) findViewById(R.id.ll_error_msg);
		img_error_icon = (ImageView) findViewById(R.id.img_error_icon);
		btn_detect_result = (Button) findViewById(R.id.btn_detect_result);
		btn_detect_result.setOnClickListener(this);
		pro_addcard = (RelativeLayout) findViewById(R.id.rl_pro_addcard);
		rl_show_view = (RelativeLayout) findViewById(R.id.rl_show_view);
		tv_order_show = (TextView) findViewById(R.id.tvwShow);
		tv_detect_state = (TextView) findViewById(R.id.tv_detect_state);
		
		img_user_avatar = (ImageView) findViewById(R.id.img_user_avatar);
	}

	private void initDetectResultView() {
		rl_result_show = (RelativeLayout) findViewById(R.id.rl_detect_msg);
		tv_userId = (TextView) findViewById(R.id.tv_userid);
		tv_userName = (TextView) findViewById(R.id.tv_name);
		tv_date = (TextView) findViewById(R.id.tv_date);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_status = (TextView) findViewById(R.id.tv_status);
		tv_location = (TextView) findViewById(R.id.tv_location_msg);
		tv_location_tip = (TextView) findViewById(R.id.tv_location_tip);
		img_small_locmap = (ImageView) findViewById(R.id.img_small_locmap);
		img_small_locmap.setOnClickListener(this);
		img_small_locmap_icon = (ImageView) findViewById(R.id.img_small_locmap_icon);
		img_small_locmap_icon.setOnClickListener(this);
	}
	
	// 重新考勤
	private void reDetected(){
		// Clears every per-attempt flag so that the next local or cloud result is submitted again
		// and a new map is fetched when the next fix arrives.
		detectview.isServerSuccessed=false;
		isAlreadyForResult = false;
		isGetDetectMap=true;
		
		// onPause may have stopped and dropped the location helper, so it is rebuilt here before
		// recognition restarts.
		if(locationMsg==null){
			locationMsg = new HWfaceMapUtil(mContext, this);
			location = locationMsg.getLocationMsg();
		}
		// The preview surface was hidden and sent behind other views on the last result; it has to
		// be shown and raised again for detection to be visible.
		detectview.face_surfaceView.setVisibility(View.VISIBLE);
		detectview.face_surfaceView.setZOrderOnTop(true);
		detectview.bStartRec = true;
		detectview.isNeedDet = true;
		
		tv_order_show.setText("提示：正在识别，请稍等……");
		rl_show_view.setVisibility(View.VISIBLE);
		tv_detect_state.setText(name + ",正在考勤……");
		rl_error_msg.setVisibility(View.GONE);
		rl_result_show.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.img_small_locmap_icon:
			img_small_locmap.setVisibility(View.VISIBLE);
			break;
		case R.id.img_small_locmap:
			img_small_locmap.setVisibility(View.GONE);
			break;
		case R.id.btn_back_icon:
			releaseResources();
			finish();
			break;
		}
		// The retry path is chosen by comparing the clicked Button's text with this literal, so
		// the label set through upDateUIState must match it exactly.
		if (v instanceof Button && ((Button)v).getText().equals("重新考勤")){ // 重新考勤
			reDetected();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Location updates are stopped while the screen is not visible; onResume and the retry
		// paths create a new helper when this field is null.
		if (locationMsg != null) {
			locationMsg.stopLocation();
			locationMsg = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		detectview.onStartPreview(cameraStyle);
		if (locationMsg==null) {
			locationMsg =new HWfaceMapUtil(mContext, this);
			location = locationMsg.getLocationMsg();
		}
	}

	@Override
	public void resultCallback(int nResultType, OUserInfo info,
			String strPhoto, int nID, int nAge, int nGender,
			eRrofileRule nRro, String strLog) {
		
		// Any result ends detection for this attempt: the preview is hidden and both recognition
		// flags are cleared, so no further frames are processed until reDetected.
		detectview.face_surfaceView.setZOrderOnTop(false);
		detectview.face_surfaceView.setVisibility(View.GONE);
		detectview.bStartRec=false;
		detectview.isNeedDet = false;
		// Type 0 is a local pass and type 1 a failure carrying its reason in strLog; other types
		// only stop detection.
		if (nResultType == 0) {
			strBase64photo = strPhoto;
			if (!isAlreadyForResult) {
				// 根据用户取到地理位置后在考勤时更新服务端接口
				tv_order_show.setText("提示：本地识别通过,正在获取位置信息");
				uploadAddCardMsg(0);
			}
			
			// While fewer than 5 cloud features are cached locally, a worker asks the server for
			// the real count. If the server count is still below 5 the handler chain logs in
			// (message 2) and uploads this photo (message 7); otherwise the count is stored and
			// the query stops running on later passes.
			if ((sharedpref.getint(HWFaceSharedPrefUtil.HWFACE_CLOUDFEATURE_COUNT) < 5) && !isGetFeatureCountRunning){
                new Thread(new GetCloudFeatureNum()).start();				
			}
		} else if (nResultType == 1) {
			if (!isAlreadyForResult) {
				isAlreadyForResult = true;
				String msg = "抱歉，考勤失败了！\n(原因："+strLog+")";
				HWLogUtil.d("HWDetect", "考勤失败！原因："+strLog);
				upDateUIState(msg, R.string.redetect);
				isGetDetectMap = false;
				HWFaceCommonUtil.setScreenOriginalBright(HWFaceDetectActivity.this);
			}
		}
	}

	// 更新UI状态：错误提示
	private void upDateUIState(String msg, int msgId) {
		rl_show_view.setVisibility(View.GONE);
		rl_error_msg.setVisibility(View.VISIBLE);
		tv_error_msg.setText(msg);
		img_error_icon.setImageResource(R.drawable.error_icon);
		btn_detect_result.setText(msgId);
	}

	// 根据获取到地理位置信息后在考勤时更新服务端接口
	private void uploadAddCardMsg(final int recogSource) {
		// Marked first so that a cloud pass arriving during the location wait does not start a
		// second submission.
		isAlreadyForResult = true;
		// 尚未定位时每500毫秒再取一次，最多6次；由handler延时执行，不阻塞界面线程
		if ((location == null) && (locateCount < 6)) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (locationMsg==null) {
						locationMsg = new HWfaceMapUtil(mContext, HWFaceDetectActivity.this);
					}
					location = locationMsg.getLocationMsg();
					locateCount ++;
					uploadAddCardMsg(recogSource);
				}
			}, 500);
			return;
		}
		locateCount = 0;
		// Still no fix after the polls: the attempt fails with a location error and the map fetch
		// is disabled for it.
		if (location==null) {
			isGetDetectMap=false;
			String msg = "抱歉，考勤失败了！\n(原因：地理位置定位失败-网络不稳定)";
			upDateUIState(msg, R.string.redetect);
			tv_location_tip.setVisibility(View.GONE);
			HWFaceCommonUtil.setScreenOriginalBright(HWFaceDetectActivity.this);
		}else{
			// LinkedHashMap keeps insertion order, so arg0 to arg4 reach the web service in this
			// order: recognition source (0 local, 1 cloud), an empty slot, location text, photo
			// and token.
			Map<String, Object> param = new LinkedHashMap<String, Object>();
			param.put("arg0", recogSource);
			param.put("arg1", null);
			param.put("arg2", location);
			param.put("arg3", strBase64photo);
			param.put("arg4", token);
			tv_location.setText(location);
			new addCardTask().execute(param);
		}
	}
	
	private void updateResultMsg(String result, String time){
		detectview.face_surfaceView.setZOrderOnTop(false);
		detectview.face_surfaceView.setVisibility(View.GONE);
		tv_userId.setText(loginId);
		tv_userName.setText(name);
		// The server time is split at its first space: for "A B" the date field shows "A" and the
		// time field " B", with the leading space kept. A value with no space would make indexOf
		// return -1 and substring throw.
		tv_date.setText(time.substring(0, time.indexOf(" ")));
		tv_time.setText(time.substring(time.indexOf(" ")));
		tv_status.setText(result);
		byte[] bytePhoto;
		// The photo string can carry extra data after a semicolon; only the part before it is
		// decoded as the avatar image.
		if(strBase64photo.contains(";")){
			bytePhoto = Base64.decode(strBase64photo.substring(0, strBase64photo.indexOf(";")), Base64.DEFAULT);
		}else{
			bytePhoto = Base64.decode(strBase64photo, Base64.DEFAULT);
		}
        avatar = BitmapFactory.decodeByteArray(bytePhoto, 0, bytePhoto.length);
        // The avatar is two sevenths of the screen width with a 3:4 aspect. For a 1080-pixel
        // width, integer math gives 1080*2/7 = 308 wide and 308*4/3 = 410 high.
        LayoutParams params = new LayoutParams(screenWidth*2/7, screenWidth*2/7*4/3);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW, R.id.img_small_locmap_icon);
        params.topMargin = 10;
        img_user_avatar.setLayoutParams(params);
        img_user_avatar.setImageBitmap(avatar);
        rl_result_show.setVisibility(View.VISIBLE);
        rl_error_msg.setVisibility(View.GONE);
        rl_show_view.setVisibility(View.GONE);
	}

	// 根据考勤时的地理位置经纬度信息获取静态考勤地图
	private void getDetectMapPic(final String latlng, final String desc) {
		// A null latlng means no coordinates; message 0 shows a location failure toast-style text
		// instead of fetching.
		if (latlng != null) {
			// The requested image is a third of the screen in each dimension, e.g. 360*640 on a
			// 1080x1920 screen, centered and marked at the given coordinates at zoom 17.
			String url = new StringBuilder(HttpUtil.mapUrl).append("location=").append(latlng).append("&zoom=17&size=")
					.append(screenWidth / 3).append("*").append(screenHeight / 3).append("&markers=large,0xFF0000,A:")
					.append(latlng).append("&scale=2").append("&key=").append(mapKey).toString();
			byte[] mapbytes = HttpUtil.httpClientRequest(mContext, url);
			int errNum = 0;
			// A failed request is retried up to 3 more times, 2 seconds apart, so at most 4
			// requests are made; this blocks only the worker thread that called it.
			while ((mapbytes == null) && (errNum < 3)) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mapbytes = HttpUtil.httpClientRequest(mContext, url);
				errNum++;
			}

			if ((mapbytes != null) && mapbytes.length > 0) {
				mapPic = BitmapFactory.decodeByteArray(mapbytes, 0, mapbytes.length);
			}
			// Cleared after one fetch, success or not, so later location fixes in the same attempt
			// do not fetch the map again.
			isGetDetectMap = false;
			handler.sendEmptyMessage(1);
		}else{
			handler.sendEmptyMessage(0);
		}

	}
	
	/**
	 * Created while the activity is constructed on the main thread, so every message below is
	 * handled on the UI thread; worker threads send codes here instead of touching views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				displayStr("获取地理位置失败");
				break;
			case 1:
				if (mapPic==null) {
					img_small_locmap.setImageResource(R.drawable.loc_error);
				}else{
					img_small_locmap.setImageBitmap(mapPic);
				}
				break;
				
			// Messages 2 and 7 form the feature-upload chain: 2 starts the cloud login, and the
			// login thread sends 7 only when it obtained a non-empty cookie, which the upload
			// thread then sends.
			case 2:
				new Thread(new loginCloudServerThread()).start();
				break;

			case 7:
				new Thread(new upLoadFeatureImgThread()).start();
				break;
			// Sent by the cloud recognition thread with the recognized image; the
			// isAlreadyForResult check drops it if a local pass already started a submission.
			case 10:
				if(!isAlreadyForResult){
					tv_order_show.setText("提示：云端识别通过,正在获取位置信息");
					strBase64photo = msg.getData().getString("base64Pic");
					rl_error_msg.setVisibility(View.GONE);
					uploadAddCardMsg(1); // 根据考勤时的经纬度更新服务端数据
				}
				break;
			}
		}
	};
	
	@Override
	public void onStateListener(final String latlng, final String desc) {
		// Each location fix updates the description used for submission, but only while a map is
		// still wanted for this attempt.
		if (isGetDetectMap) {
			location = desc;
			class getDetectMapPicThread implements Runnable {
				@Override
				public void run() {
					getDetectMapPic(latlng, desc);
				}
			}
			new Thread(new getDetectMapPicThread()).start();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back first closes the enlarged map if it is showing; only a second press releases
			// resources and leaves.
			if (img_small_locmap.isShown()) {
				img_small_locmap.setVisibility(View.GONE);
			}else{
				releaseResources();
				finish();
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		// Returning true marks back and volume keys as handled, so the system does not also act on
		// them.
		return true;
	}

	// ttsRead 方法回调
	@Override
	public void ttsReadStatus(int status) {

	}

	// 动作回调
	@Override
	public void registerCallback(int nResultType, int progress,
			String strLog) {
		// Only type 2, a pose instruction, is handled; its progress value selects the prompt
		// through GetPoseOrder.
		switch (nResultType) {
		case 2:
			eRrofileRule[] eTempRroRule = new eRrofileRule[1];
			GetPoseOrder(progress, eTempRroRule);
			if (eTempRroRule[0] != null) {
				String strSpeaks = "";
				if (eTempRroRule[0] == eRrofileRule.Rrofile_Front) {
					strSpeaks = "请正视摄像头";
					tv_order_show.setText("姿态提醒..." + strSpeaks);
				} else if (eTempRroRule[0] == eRrofileRule.Rrofile_Left) {
					strSpeaks = "请将头向左转动";
					tv_order_show.setText("姿态提醒..." + strSpeaks);
				} else if (eTempRroRule[0] == eRrofileRule.Rrofile_Right) {
					strSpeaks = "请将头向右转动";
					tv_order_show.setText("姿态提醒..." + strSpeaks);
				} else if (eTempRroRule[0] == eRrofileRule.Rrofile_Up) {
					strSpeaks = "请抬头";
					tv_order_show.setText("姿态提醒..." + strSpeaks);
				} else if (eTempRroRule[0] == eRrofileRule.Rrofile_Down) {
					strSpeaks = "请低头";
					tv_order_show.setText("姿态提醒..." + strSpeaks);
				}
			}
			break;
		}

	}

	/**
	 * Fills RroRule[0] through the one-element array: values 1 to 5 map to front, left, right, up
	 * and down, and any other value leaves it null so no prompt is shown.
	 */
	private void GetPoseOrder(int PoseOrder, eRrofileRule[] RroRule) {
		if (RroRule == null) {
			return;
		}
		RroRule[0] = null;
		switch (PoseOrder) {
		case 1:
			RroRule[0] = eRrofileRule.Rrofile_Front;
			break;
		case 2:
			RroRule[0] = eRrofileRule.Rrofile_Left;
			break;
		case 3:
			RroRule[0] = eRrofileRule.Rrofile_Right;
			break;
		case 4:
			RroRule[0] = eRrofileRule.Rrofile_Up;
			break;
		case 5:
			RroRule[0] = eRrofileRule.Rrofile_Down;
			break;
		}
	}

	// 释放资源
	private void releaseResources() {
		// Reached from the back button, the back key and onDestroy; locationMsg is nulled after
		// stopping so a later call skips it.
		if (detectview!=null) {
			detectview.onReleaseSDK();
		}
		if (locationMsg != null) {
			locationMsg.stopLocation();
			locationMsg = null;
		}
		HWFaceLib.ReleaseFaceEngine();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing pending messages and callbacks also cancels any scheduled location poll from
		// uploadAddCardMsg, so it cannot submit after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		releaseResources();
		// Both bitmaps are owned only by this activity and are recycled here after their views
		// stop being used.
		if (avatar != null) {
			avatar.recycle();
			avatar = null;
		}
		if (mapPic != null) {
			mapPic.recycle();
			mapPic = null;
		}
	}

	@Override
	public void cloudDetectCallBack(final String base64Image) {
		// Frames are dropped once isNeedDet is false, which happens after any local result or a
		// cloud pass.
		synchronized (this) {
			if (detectview.isNeedDet) {
				new Thread (new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject jsonObj = new JSONObject();
							jsonObj.put("img", base64Image);
							jsonObj.put("clientType", 1);
							jsonObj.put("cardId", loginId);
							
							JSONObject requestJson = new JSONObject();
							requestJson.put("faceImg", jsonObj);
							String detectUrl = HttpUtil.cloudUrl + "/recognize/faceRecognize.whtml";
							String response = HttpUtil.httpCloudDetecteMethod(detectUrl, requestJson.toString());
							// Only a response with success true, code 0 and recPass true counts as
							// a cloud pass; any other response is ignored and detection keeps
							// running.
							if (response != null) {
								JSONObject resJson = new JSONObject(response);
								if (resJson.getBoolean("success")){
									if (0 == resJson.getInt("code")){
										boolean recPass = resJson.getBoolean("recPass");
										if (recPass) {
											// These flags are set on this worker thread before the
											// UI message is posted, so later frames stop starting
											// new requests right away.
											detectview.isServerSuccessed=true;
											detectview.bStartRec=false;
											detectview.isNeedDet = false;
											// 云端识别通过，提交服务端考勤
											Bundle bdl = new Bundle();
											bdl.putString("base64Pic", base64Image);
											// The image travels in the message bundle because
											// strBase64photo must be assigned on the UI thread, in
											// handler case 10.
											Message msg = new Message();
											msg.setData(bdl);
											msg.what = 10;
											handler.sendMessage(msg);
										}
									}
								}
							}
						} catch (JSONException e) {

							e.printStackTrace();
						}
					}
				}).start();
			}
		}
	}
	
	class GetCloudFeatureNum implements Runnable{
		@Override
		public void run() {
			try {
				isGetFeatureCountRunning = true;
				String queryUrl = HttpUtil.cloudUrl + "/recognize/queryUserFeatureCount.whtml";
				
				JSONObject faceImgJson = new JSONObject();
				faceImgJson.put("cardId", loginId);
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("faceImg", faceImgJson);
				String response = HttpUtil.httpCloudDetecteMethod(queryUrl, jsonObj.toString());
				if (response != null) {
					JSONObject respObj = new JSONObject(response);
					if (respObj.getBoolean("success")){
						if (0 == respObj.getInt("code")){
							int featureCount = respObj.getInt("featureCount");
							// With fewer than 5 features on the server the current photo is
							// uploaded; otherwise the count is cached, and because it is at least
							// 5, resultCallback stops querying on later results.
							if (featureCount < 5) {
								handler.sendEmptyMessage(2);
							}else{
								sharedpref.put(HWFaceSharedPrefUtil.HWFACE_CLOUDFEATURE_COUNT, featureCount);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Cleared outside the try so that a JSON error does not leave the flag stuck and block
			// all later queries.
			isGetFeatureCountRunning = false;
		}
	}
	
	class upLoadFeatureImgThread implements Runnable{
		@Override
		public void run() {
			try {
				JSONObject json = new JSONObject();
				// As in updateResultMsg, only the part before a semicolon is sent as the image.
				if(strBase64photo.contains(";")){
					json.put("img", strBase64photo.substring(0, strBase64photo.indexOf(";")));
				}else{
					json.put("img", strBase64photo);
				}
				json.put("photoType", 3);
				
				JSONObject requestJson = new JSONObject();
				requestJson.put("faceImg", json);
				String uploadFeatureUrl = HttpUtil.cloudUrl + "/user/uploadBase64Picture.whtml";
				
				// Uses the cookie stored by loginCloudServerThread, which runs first through
				// handler messages 2 and 7.
				HttpUtil.postFaceCloudData(uploadFeatureUrl, requestJson.toString(), cookie);
                
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	// 根据登录号登录到云端服务器
	class loginCloudServerThread implements Runnable{
		@Override
		public void run() {
			JSONObject json = new JSONObject();
			try {
				json.put("loginId", loginId);
				// Sends the password saved in shared preferences together with the login id passed
				// in the intent.
				json.put("password", sharedpref.getString(sharedpref.HWFACE_LOGIN_PASSWORD));
				JSONObject userJson = new JSONObject();
				userJson.put("user", json);
				String urlLogin = HttpUtil.cloudUrl + "/login.whtml";
				
				cookie = HttpUtil.postLoginFaceCloudReturnCookie(urlLogin, userJson.toString());
				// A null or empty cookie means the login failed, so message 8 is sent instead of 7
				// and no upload follows.
				if (cookie==null||"".equals(cookie)) {
					handler.sendEmptyMessage(8);
				}else{
					handler.sendEmptyMessage(7);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		}
	}
	
	class addCardTask extends AsyncTask<Map<String, Object>, Void, SoapObject>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread: shows the progress panel while the web-service request runs
			// in doInBackground.
			pro_addcard.setVisibility(View.VISIBLE);
			tv_order_show.setText("提示：正在上传考勤数据");
		}
		@Override
		protected SoapObject doInBackground(Map<String, Object>... params) {
			return HttpUtil.webServiceRequest("addCardNew", params[0]);
		}
		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			pro_addcard.setVisibility(View.GONE);
			// Three failure cases lead to the retry panel: no result (network), an empty code (bad
			// reply) and a non-zero code (server message shown and logged).
			if (result!=null) {
				String code = result.getPropertyAsString("code");
				if (!HWFaceCommonUtil.isNullStr(code)) {
					// A code of 0 is success: the returned result field is the server time, split
					// into date and time by updateResultMsg.
					if(Integer.parseInt(code) == 0){
						String serviceTime = result.getPropertyAsString("result");
						tv_location_tip.setVisibility(View.VISIBLE);
						tvTitle.setText("识别结果");
						updateResultMsg("考勤成功！", serviceTime);
						detectview.bStartRec=false;
						detectview.isNeedDet = false;
					}else{
						upDateUIState("考勤失败！\n"+result.getPropertySafelyAsString("message"), R.string.redetect);
						HWLogUtil.d("HWDetect", result.getPropertySafelyAsString("message"));
						isGetDetectMap=false;
					}
				}else{
					isGetDetectMap=false;
					upDateUIState("服务器返回失败,请重新考勤", R.string.redetect);
				}
			}else{
				isGetDetectMap=false;
				upDateUIState("服务器访问错误,请检查网络后重新考勤",R.string.redetect);
			}
			
			// Runs after every outcome, success or failure, restoring the screen brightness.
			HWFaceCommonUtil.setScreenOriginalBright(HWFaceDetectActivity.this);
		}
	}
}
