/*
 * Tests the face-registration activity under Robolectric by pushing synthetic NV21 preview frames
 * through the shadow camera. setUp registers the two camera infos and launches the activity with
 * register, userid and loginId extras. It then emits a 480x640 surface change on the view's
 * bitmap-backed holder and reads the private mCamera by reflection. Every frame has to go through
 * that Camera's preview callback, so the field is read again whenever the surface is rebuilt. The
 * tests check three things: a successful enrolment that leaves five jpg templates, a cancelled
 * result after faceless frames, and an enrolment that still completes after a surface teardown and
 * a full stop and restart.
 */
package com.gardanex.faceAddUser;

import static com.gardanex.faceCloudAPI.AppTestSupport.addCameras;
import static com.gardanex.faceCloudAPI.AppTestSupport.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.ProgressBar;

import com.gardanex.faceCloudAPI.R;
import com.gardanex.faceCloudAPI.ShadowBitmapSurfaceView;
import com.gardanex.faceRec.HWFaceLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HanvonfaceRegisterActivityTest {

	private ActivityController<HanvonfaceRegisterActivity> controller;
	private HanvonfaceRegisterActivity activity;
	private HanvonfaceAddUserView view;
	/**
	 * The bitmap-backed holder that the view draws on; emitting a surface change on it is how the
	 * tests start the preview again.
	 */
	private ShadowBitmapSurfaceView.BitmapHolder holder;
	/**
	 * Read from the view's mCamera field; after the surface is destroyed the view can hold a
	 * different Camera, so the tests read the field again.
	 */
	private Camera camera;

	@Before
	public void setUp() {
		// Registers the camera infos before the activity is created, so any camera lookup made
		// during setup finds them.
		addCameras();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HanvonfaceRegisterActivity.class)
				.putExtra("register", 1).putExtra("userid", "1001").putExtra("loginId", "1001");
		controller = Robolectric.buildActivity(HanvonfaceRegisterActivity.class, intent).setup();
		activity = controller.get();
		view = (HanvonfaceAddUserView) activity.findViewById(R.id.hanvonfaceAddUserView1);
		holder = ((ShadowBitmapSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
		// The surface is 480 wide by 640 high, the same size as BitmapHolder's bitmap, while the
		// frames are 640x480.
		holder.emitSurfaceChanged(0, 480, 640);
		camera = ReflectionHelpers.getField(view, "mCamera");
	}

	/** The face moves and changes its light every analysed (fifth) frame, so each makes a template. */
	private void enrol() {
		// Sends at most 40 frames and stops early once the activity finishes; step changes every
		// five frames, e.g. i=7 gives 7/5=1, 1%2=1, so the box sits at x=250 with luma 210, while
		// i=12 gives step 0, x=240 and luma 150.
		for (int i = 0; i < 40 && !activity.isFinishing(); i++) {
			int step = i / 5 % 2;
			shadowOf(camera).invokePreviewCallback(frame(640, 480, 240 + step * 10, 160, 160, 120, 150 + step * 60));
		}
	}

	@Test
	public void fiveTemplatesFromTheFrontCameraSaveTheUser() {
		enrol();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("创建成功", shadowOf(activity).getResultIntent().getStringExtra("errorLog"));
		// The progress bar counts templates, so five means every template was taken before the
		// result.
		assertEquals(5, ((ProgressBar) activity.findViewById(R.id.progressBar1)).getProgress());

		int[] count = new int[1];
		int[] id = new int[1];
		HWFaceLib.GetUserIDCount(count);
		// The newest user is at index count-1, and its numeric id names its folder under ImgFiles.
		HWFaceLib.GetUserIDbyIndex(count[0] - 1, id);
		for (int i = 0; i < 5; i++) {
			// One jpg per template, named 0.jpg to 4.jpg.
			assertTrue(new File(HWFaceLib.strDataFile + "/ImgFiles/" + id[0] + "/" + i + ".jpg").exists());
		}
	}

	@Test
	public void framesWithoutAFaceFailTheEnrolment() {
		for (int i = 0; i < 11; i++) {
			// Each frame has a zero-size box, so it is a plain background of luma 40 with no face;
			// eleven of them end the attempt as cancelled.
			shadowOf(camera).invokePreviewCallback(frame(640, 480, 0, 0, 0, 0, 0));
		}
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals("录入失败", shadowOf(activity).getResultIntent().getStringExtra("errorLog"));

		// The next attempt in the same session gets its own count of failed frames.
		List<Integer> results = new ArrayList<Integer>();
		// Collects only the result type of each callback, so an empty list means that no result
		// was reported.
		view.onRegisterResultCallback((type, progress, log) -> results.add(type));
		view.startRegister();
		shadowOf(camera).invokePreviewCallback(frame(640, 480, 0, 0, 0, 0, 0));
		assertEquals(List.of(), results);
	}

	@Test
	public void thePreviewFollowsTheSurfaceAndTheEnrolmentGoesOnAfterLeavingTheScreen() {
		// A frame before the overlay surface is ready has nothing to draw on.
		ReflectionHelpers.setField(view, "mOverlayHolder", new ShadowSurfaceView.FakeSurfaceHolder());
		// The single frame must be handled while the overlay holder gives no canvas; the test
		// needs only that nothing throws.
		shadowOf(camera).invokePreviewCallback(frame(640, 480, 0, 0, 0, 0, 0));
		holder.emitSurfaceChanged(0, 480, 640);
		// The surface change, not the frame, is what leaves the camera previewing.
		assertTrue(shadowOf(camera).isPreviewing());

		controller.pause();
		// Destroying the surface between pause and stop copies the order in which a screen is
		// left.
		view.surfaceDestroyed(holder);
		controller.stop().restart().start().resume();
		holder.emitSurfaceChanged(0, 480, 640);
		// The old Camera no longer receives frames, so enrol needs the one the view holds now.
		camera = ReflectionHelpers.getField(view, "mCamera");
		enrol();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}
}
