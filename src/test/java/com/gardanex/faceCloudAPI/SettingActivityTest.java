/*
 * Tests the settings screen in one pass. The network dialog saves the web-service address both to
 * HttpUtil.url and to url.txt, and a rebuilt SettingActivity or a fresh Application.onCreate reads
 * it back from that file. The function-introduction row only shows a toast. Confirming quit sends
 * BROADCASE_QUIT, clears the saved token, deletes hwFeature.dat and finishes the activity.
 */
package com.gardanex.faceCloudAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.gardanex.faceRec.HWFaceLib;
import com.gardanex.faceUtils.HWFaceCommonUtil;
import com.gardanex.faceUtils.HWFaceSharedPrefUtil;
import com.gardanex.faceUtils.HttpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@Test
	public void serverAddressIsSavedAndReadBackAndQuitClearsTheLogin() throws Exception {
		// Removes any saved address, so the dialog starts from the HttpUtil.url value set next.
		new File(HWFaceLib.innerDataFile + "/url.txt").delete();
		HttpUtil.url = "http://127.0.0.1:8300/attend/ws";
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("V1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());

		activity.findViewById(R.id.rl_config_net).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText address = (EditText) dialog.findViewById(R.id.et_webservice);
		assertEquals("http://127.0.0.1:8300/attend/ws", address.getText().toString());
		address.setText("http://127.0.0.1:8400/attend/ws");
		dialog.findViewById(R.id.btn_outside).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("http://127.0.0.1:8400/attend/ws", HttpUtil.url);
		assertEquals("http://127.0.0.1:8400/attend/ws", HWFaceCommonUtil.readStrFromFile(HWFaceLib.innerDataFile + "/url.txt"));
		// HttpUtil.url is reset before each reload, so the assertions show that the value really
		// comes from url.txt.
		HttpUtil.url = "http://127.0.0.1:8300/attend/ws";
		Robolectric.buildActivity(SettingActivity.class).setup();
		assertEquals("http://127.0.0.1:8400/attend/ws", HttpUtil.url);
		HttpUtil.url = "http://127.0.0.1:8300/attend/ws";
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals("http://127.0.0.1:8400/attend/ws", HttpUtil.url);
		// Deletes the saved address so that later tests do not load it.
		new File(HWFaceLib.innerDataFile + "/url.txt").delete();

		activity.findViewById(R.id.rl_function_introduce).performClick();
		assertEquals("暂无，敬请期待！", ShadowToast.getTextOfLatestToast());

		HWFaceSharedPrefUtil pref = new HWFaceSharedPrefUtil(activity);
		pref.put(pref.HWFACE_LOGIN_TOKEN, "t");
		// A feature file to check that quit deletes it.
		HWFaceCommonUtil.saveStr2File("x", HWFaceLib.innerDataFile, "hwFeature.dat");
		activity.findViewById(R.id.btn_quit).performClick();
		AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
		// Only the positive button confirms the quit; the clean-up happens after this click.
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The first broadcast the application recorded must be the quit action.
		assertEquals("BROADCASE_QUIT", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		assertEquals("", pref.getString(pref.HWFACE_LOGIN_TOKEN));
		assertFalse(new File(HWFaceLib.innerDataFile + "/hwFeature.dat").exists());
		assertTrue(activity.isFinishing());
	}
}
