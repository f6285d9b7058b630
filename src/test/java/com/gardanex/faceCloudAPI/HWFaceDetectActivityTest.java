/*
 * Tests the clock-in activity against the StubServer. setUp points HttpUtil at the server,
 * registers the cameras, logs in for a session token and stores the password in shared
 * preferences. start builds the activity with loginId, token and name extras and sizes its
 * surface. Tests either feed camera frames or call resultCallback or cloudDetectCallBack directly.
 * Then locate gives a GPS fix, and waitFor runs the main looper until the background work shows
 * its result on screen or in the server's photos and cards records.
 */
package com.gardanex.faceCloudAPI;

import static com.gardanex.faceCloudAPI.AppTestSupport.addCameras;
import static com.gardanex.faceCloudAPI.AppTestSupport.frame;
import static com.gardanex.faceCloudAPI.AppTestSupport.login;
import static com.gardanex.faceCloudAPI.AppTestSupport.pointAppAtServer;
import static com.gardanex.faceCloudAPI.AppTestSupport.text;
import static com.gardanex.faceCloudAPI.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.gardanex.faceUtils.HWFaceSharedPrefUtil;
import com.gardanex.faceUtils.HttpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HWFaceDetectActivityTest {

	/**
	 * Kept so the tests can check the photos and clock-in cards that the server has recorded per
	 * user.
	 */
	private StubServer server;
	private String token;
	/**
	 * Overwritten by each start call, so pause and resume always act on the most recently started
	 * activity.
	 */
	private ActivityController<HWFaceDetectActivity> controller;

	@Before
	public void setUp() throws Exception {
		server = pointAppAtServer();
		addCameras();
		// Must follow pointAppAtServer, because login sends its request to HttpUtil.url.
		token = login("zhangsan", "123456");
		// The login screen keeps the password; the cloud login takes it.
		HWFaceSharedPrefUtil pref = new HWFaceSharedPrefUtil(RuntimeEnvironment.getApplication());
		pref.put(pref.HWFACE_LOGIN_PASSWORD, "123456");
	}

	private HWFaceDetectActivity start(String token) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HWFaceDetectActivity.class)
				.putExtra("loginId", "1001").putExtra("token", token).putExtra("name", "张三");
		controller = Robolectric.buildActivity(HWFaceDetectActivity.class, intent).setup();
		HWFaceDetectActivity activity = controller.get();
		View view = activity.findViewById(R.id.detect_show_view);
		((ShadowBitmapSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
		// The surface has already had its change event, so the view can have its camera in place
		// when the test reads it.
		return activity;
	}

	private static void locate() {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// Longitude 121.4737 is later expected on screen in six-decimal form, as 121.473700.
		location.setLatitude(31.2304);
		location.setLongitude(121.4737);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
	}

	private static String photo() {
		Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFFC08060);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		// A small JPEG of one flat colour, Base64 encoded, passed as the photo string to the
		// callbacks.
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}

	@Test
	public void localRecognitionStopsAtTheLicenceAndRedetectStartsAgain() {
		HWFaceDetectActivity activity = start(token);
		HWFaceDetectShowView view = (HWFaceDetectShowView) activity.findViewById(R.id.detect_show_view);
		Camera camera = ReflectionHelpers.getField(view, "mCamera");
		// Sends up to 100 identical face frames and stops as soon as the error panel is shown.
		for (int i = 0; i < 100 && !activity.findViewById(R.id.ll_error_msg).isShown(); i++) {
			shadowOf(camera).invokePreviewCallback(frame(640, 480, 240, 160, 160, 120, 200));
		}
		// The test name ties this recognition-failure message to the licence; HWFaceLibTest shows
		// that FaceRecognition returns HW_NOT_VALID_SERIALNUMBER without a serial number.
		assertEquals("抱歉，考勤失败了！\n(原因：人脸识别失败,请更新模板)", text(activity, R.id.tv_error_msg));
		Button redetect = (Button) activity.findViewById(R.id.btn_detect_result);
		assertEquals("重新考勤", redetect.getText().toString());
		redetect.performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.ll_error_msg).getVisibility());
		// Redetect hides the panel and turns both flags back on, so new frames are detected and
		// recognised again.
		assertTrue(view.bStartRec && view.isNeedDet);
	}

	@Test
	public void recognisedUserClocksInWithPlaceMapAndCloudPhoto() throws Exception {
		HWFaceDetectActivity activity = start(token);
		String photo = photo();
		// The place comes after the recognition: waiting for it does not hold the screen.
		activity.resultCallback(0, null, photo + ";", 1, -1, -1, null, "");
		locate();
		// Waits for the success status that the background clock-in posts to the main looper.
		waitFor(() -> text(activity, R.id.tv_status).equals("考勤成功！"));
		assertEquals("1001", text(activity, R.id.tv_userid));
		assertEquals("张三", text(activity, R.id.tv_name));
		assertTrue(text(activity, R.id.tv_date).matches("\\d{4}-\\d{2}-\\d{2}"));
		assertTrue(text(activity, R.id.tv_location_msg).contains("121.473700"));
		ImageView map = (ImageView) activity.findViewById(R.id.img_small_locmap);
		// The static map is fetched from the server's staticmap address in the background, so the
		// test waits until it is shown as a bitmap of the width the server sends.
		waitFor(() -> map.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth() == 106);
		// The recognition photo is uploaded to the cloud address, separate from the clock-in card.
		waitFor(() -> server.photos.getOrDefault("1001", java.util.List.of()).size() == 1);
		assertEquals(1, server.cards.get("1001").size());

		// The cloud now holds a photo of this user, so the cloud recognition passes and clocks in.
		HWFaceDetectActivity cloud = start(token);
		locate();
		// Gives the same photo to the cloud path, which matches it against the photo uploaded
		// above.
		cloud.cloudDetectCallBack(photo);
		waitFor(() -> text(cloud, R.id.tv_status).equals("考勤成功！"));
		// The second clock-in adds a second card for the same user.
		assertEquals(2, server.cards.get("1001").size());
	}

	@Test
	public void clockInFailuresShowTheirMessageAndBackReleasesTheCamera() throws Exception {
		HWFaceDetectActivity noPlace = start(token);
		// No location is simulated here, so the clock-in fails on the place and never reaches the
		// server.
		noPlace.resultCallback(0, null, "", 1, -1, -1, null, "");
		waitFor(() -> noPlace.findViewById(R.id.ll_error_msg).isShown());
		assertEquals("抱歉，考勤失败了！\n(原因：地理位置定位失败-网络不稳定)", text(noPlace, R.id.tv_error_msg));

		// The server refuses the token "expired", which shows the login-expired message.
		HWFaceDetectActivity refused = start("expired");
		locate();
		refused.resultCallback(0, null, "", 1, -1, -1, null, "");
		waitFor(() -> refused.findViewById(R.id.ll_error_msg).isShown());
		assertEquals("考勤失败！\n登录已失效，请重新登录", text(refused, R.id.tv_error_msg));

		// Both addresses point to a local port with no server; setUp's pointAppAtServer restores
		// them for the next test, while cloudUrl is left as it was.
		HttpUtil.url = "http://127.0.0.1:9/attend/ws";
		HttpUtil.mapUrl = "http://127.0.0.1:9/staticmap?";
		HWFaceDetectActivity unreachable = start(token);
		locate();
		unreachable.resultCallback(0, null, "", 1, -1, -1, null, "");
		waitFor(() -> unreachable.findViewById(R.id.ll_error_msg).isShown());
		assertEquals("服务器访问错误,请检查网络后重新考勤", text(unreachable, R.id.tv_error_msg));
		ImageView map = (ImageView) unreachable.findViewById(R.id.img_small_locmap);
		// When the map cannot be fetched, the error drawable is set and the image is hidden.
		waitFor(() -> shadowOf(map.getDrawable()).getCreatedFromResId() == R.drawable.loc_error && !map.isShown());

		// Read before the back key, because the test then asserts on this same instance.
		Camera camera = ReflectionHelpers.getField(unreachable.findViewById(R.id.detect_show_view), "mCamera");
		unreachable.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back releases the camera and finishes the activity in one step.
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(unreachable.isFinishing());
	}

	@Test
	public void thePreviewFollowsTheSurfaceAndComesBackAfterLeavingTheScreen() {
		HWFaceDetectActivity activity = start(token);
		HWFaceDetectShowView view = (HWFaceDetectShowView) activity.findViewById(R.id.detect_show_view);
		ShadowBitmapSurfaceView.BitmapHolder holder = ((ShadowBitmapSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
		Camera camera = ReflectionHelpers.getField(view, "mCamera");
		holder.emitSurfaceChanged(0, 480, 640);
		assertTrue(shadowOf(camera).isPreviewing());

		// Leaving the screen destroys the surface: the camera is released and the app goes on.
		view.surfaceDestroyed(holder);
		// The camera is released as soon as the surface is destroyed, before the activity pauses.
		assertTrue(shadowOf(camera).isReleased());
		controller.pause().resume();
		holder.emitSurfaceChanged(0, 480, 640);
		Camera again = ReflectionHelpers.getField(view, "mCamera");
		// A new surface change after resume opens a different Camera instance and starts its
		// preview.
		assertTrue(again != camera && shadowOf(again).isPreviewing());
	}
}
