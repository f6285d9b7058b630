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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HanvonfaceRegisterActivityTest {

	private HanvonfaceRegisterActivity activity;
	private Camera camera;

	@Before
	public void setUp() {
		addCameras();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HanvonfaceRegisterActivity.class)
				.putExtra("register", 1).putExtra("userid", "1001").putExtra("loginId", "1001");
		activity = Robolectric.buildActivity(HanvonfaceRegisterActivity.class, intent).setup().get();
		HanvonfaceAddUserView view = (HanvonfaceAddUserView) activity.findViewById(R.id.hanvonfaceAddUserView1);
		((ShadowBitmapSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
		camera = ReflectionHelpers.getField(view, "mCamera");
	}

	@Test
	public void fiveTemplatesFromTheFrontCameraSaveTheUser() {
		// The face moves and changes its light every analysed (fifth) frame, so each makes a template.
		for (int i = 0; i < 40 && !activity.isFinishing(); i++) {
			int step = i / 5 % 2;
			shadowOf(camera).invokePreviewCallback(frame(640, 480, 240 + step * 10, 160, 160, 120, 150 + step * 60));
		}
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("创建成功", shadowOf(activity).getResultIntent().getStringExtra("errorLog"));
		assertEquals(5, ((ProgressBar) activity.findViewById(R.id.progressBar1)).getProgress());

		int[] count = new int[1];
		int[] id = new int[1];
		HWFaceLib.GetUserIDCount(count);
		HWFaceLib.GetUserIDbyIndex(count[0] - 1, id);
		for (int i = 0; i < 5; i++) {
			assertTrue(new File(HWFaceLib.strDataFile + "/ImgFiles/" + id[0] + "/" + i + ".jpg").exists());
		}
	}

	@Test
	public void framesWithoutAFaceFailTheEnrolment() {
		for (int i = 0; i < 11; i++) {
			shadowOf(camera).invokePreviewCallback(frame(640, 480, 0, 0, 0, 0, 0));
		}
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals("录入失败", shadowOf(activity).getResultIntent().getStringExtra("errorLog"));
	}
}
