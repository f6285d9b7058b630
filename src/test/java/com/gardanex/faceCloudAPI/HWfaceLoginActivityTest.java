/*
 * Tests the login screen against the StubServer. login builds the activity, fills the form, clicks
 * login and runs the looper until a toast appears or the menu panel is shown. open clicks a menu
 * button and checks which activity class the resulting intent starts. The tests cover these cases:
 * a successful login that saves the user in preferences and opens each screen with its extras; a
 * saved token that shows the menu at once until the quit broadcast brings the form back; and
 * failed logins, with a wrong password or an unreachable server, that leave the form showing.
 */
package com.gardanex.faceCloudAPI;

import static com.gardanex.faceCloudAPI.AppTestSupport.pointAppAtServer;
import static com.gardanex.faceCloudAPI.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.gardanex.calendarAPI.CalendarActivity;
import com.gardanex.faceAddUser.HanvonfaceRegisterActivity;
import com.gardanex.faceUtils.HWFaceSharedPrefUtil;
import com.gardanex.faceUtils.HttpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HWfaceLoginActivityTest {

	@Before
	public void setUp() throws Exception {
		// Restores every HttpUtil address before each test, undoing the unreachable url that
		// failedLoginsStayOnTheForm sets.
		pointAppAtServer();
	}

	private HWfaceLoginActivity login(String account, String password) throws Exception {
		HWfaceLoginActivity activity = Robolectric.buildActivity(HWfaceLoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.et_account)).setText(account);
		((EditText) activity.findViewById(R.id.et_password)).setText(password);
		activity.findViewById(R.id.btn_login).performClick();
		// Either outcome ends the wait: a toast for a failure, or the menu panel for a success.
		waitFor(() -> ShadowToast.getLatestToast() != null || activity.findViewById(R.id.ll_menu).isShown());
		return activity;
	}

	private Intent open(HWfaceLoginActivity activity, int button, Class<?> screen) {
		activity.findViewById(button).performClick();
		// Robolectric's getNextStartedActivity removes the intent it returns, so each open sees
		// only the intent from its own click.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void loginSavesTheUserAndTheMenuOpensEachScreen() throws Exception {
		HWfaceLoginActivity activity = login("zhangsan", "123456");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_menu).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ll_login).getVisibility());
		HWFaceSharedPrefUtil pref = new HWFaceSharedPrefUtil(activity);
		assertEquals("zhangsan", pref.getString(pref.HWFACE_LOGIN_ACCOUNT));
		assertEquals("123456", pref.getString(pref.HWFACE_LOGIN_PASSWORD));
		assertEquals("1001", pref.getString(pref.HWFACE_LOGIN_ID));
		assertEquals("u1001", pref.getString(pref.HWFACE_LOGIN_USERID));
		assertEquals("张三", pref.getString(pref.HWFACE_LOGIN_NAME));
		String token = pref.getString(pref.HWFACE_LOGIN_TOKEN);
		// The token saved after login is the one that is later passed to the detect screen.
		assertEquals(36, token.length());

		Intent register = open(activity, R.id.btn_register, HanvonfaceRegisterActivity.class);
		assertEquals(1, register.getIntExtra("register", 0));
		assertEquals("1001", register.getStringExtra("userid"));
		assertEquals("1001", register.getStringExtra("loginId"));
		// Returns a result as the registration screen would; the login activity shows the errorLog
		// extra as a toast.
		shadowOf(activity).receiveResult(register, Activity.RESULT_OK, new Intent().putExtra("errorLog", "创建成功"));
		assertEquals("创建成功", ShadowToast.getTextOfLatestToast());

		Intent detect = open(activity, R.id.btn_detect, HWFaceDetectActivity.class);
		assertEquals("1001", detect.getStringExtra("loginId"));
		// The detect screen gets the token saved in preferences, not a new login.
		assertEquals(token, detect.getStringExtra("token"));
		assertEquals("张三", detect.getStringExtra("name"));
		open(activity, R.id.btn_calendar, CalendarActivity.class);
		open(activity, R.id.btn_setting, SettingActivity.class);
	}

	@Test
	public void savedTokenOpensTheMenuAndTheQuitBroadcastBringsBackTheForm() throws Exception {
		login("lisi", "654321");
		// A new activity built after a successful login reads the saved token and shows the menu
		// without the form.
		HWfaceLoginActivity again = Robolectric.buildActivity(HWfaceLoginActivity.class).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.ll_menu).getVisibility());

		// The same action that SettingActivity's quit sends, as SettingActivityTest shows.
		again.sendBroadcast(new Intent("BROADCASE_QUIT"));
		// Delivers the broadcast that was queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, again.findViewById(R.id.ll_login).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.ll_menu).getVisibility());
	}

	@Test
	public void failedLoginsStayOnTheForm() throws Exception {
		HWfaceLoginActivity activity = login("zhangsan", "wrong");
		assertEquals("登录失败：账号或密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_login).getVisibility());
		// A failed login leaves no token in preferences.
		assertEquals("", new HWFaceSharedPrefUtil(activity).getString("HWFACE_LOGIN_TOKEN"));

		// Without the reset, the earlier toast would end the next login's wait at once.
		ShadowToast.reset();
		HttpUtil.url = "http://127.0.0.1:9/attend/ws";
		activity = login("zhangsan", "123456");
		assertEquals("服务器访问错误,请检查网络或服务器地址", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_login).getVisibility());
	}
}
