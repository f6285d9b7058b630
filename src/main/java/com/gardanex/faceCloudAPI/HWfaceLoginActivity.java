/*
 * Login screen that switches between a login form and a menu, and starts on the menu when a token
 * is already saved. Logging in sends the account and password as arg0 and arg1 to the web
 * service's login method on a background task; on code "0" the task stores them and the returned
 * user fields in preferences, then shows the menu. Menu buttons open registration, detection, the
 * calendar and settings, passing on the saved login id, token and name. A receiver registered in
 * onCreate and removed in onDestroy brings the login form back when the quit broadcast arrives.
 */
package com.gardanex.faceCloudAPI;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gardanex.calendarAPI.CalendarActivity;
import com.gardanex.faceAddUser.HanvonfaceRegisterActivity;
import com.gardanex.faceUtils.HWFaceCommonUtil;
import com.gardanex.faceUtils.HttpUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

/**
 * Login screen; after login it shows the menu of the attendance screens. The BROADCASE_QUIT
 * broadcast of the settings screen brings the login form back.
 */
public class HWfaceLoginActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Matched in onActivityResult so that only the registration screen's result is read.
	 */
	private static final int REQUEST_REGISTER = 1;
	private EditText et_account;
	private EditText et_password;
	private View ll_login;
	private View ll_menu;

	/**
	 * Delivered on the main thread, so it can change view visibility directly.
	 */
	private BroadcastReceiver quitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showLogin(true);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hw_login);
		((TextView) findViewById(R.id.tv_title)).setText("人脸考勤");
		et_account = (EditText) findViewById(R.id.et_account);
		et_password = (EditText) findViewById(R.id.et_password);
		ll_login = findViewById(R.id.ll_login);
		ll_menu = findViewById(R.id.ll_menu);
		for (int id : new int[] { R.id.btn_login, R.id.btn_login_setting, R.id.btn_register, R.id.btn_detect,
				R.id.btn_calendar, R.id.btn_setting }) {
			findViewById(id).setOnClickListener(this);
		}
		et_account.setText(sharedpref.getString(sharedpref.HWFACE_LOGIN_ACCOUNT));
		// isNullStr counts a missing or blank token as logged out.
		showLogin(HWFaceCommonUtil.isNullStr(sharedpref.getString(sharedpref.HWFACE_LOGIN_TOKEN)));
		if (Build.VERSION.SDK_INT >= 33) {
			// RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from reaching the receiver; this
			// form of registerReceiver exists only from API 33.
			registerReceiver(quitReceiver, new IntentFilter("BROADCASE_QUIT"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(quitReceiver, new IntentFilter("BROADCASE_QUIT"));
		}
		if (Build.VERSION.SDK_INT >= 23) {
			// Runtime permissions exist from API 23; earlier versions grant them at install time.
			requestPermissions(new String[] { Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
		}
	}

	private void showLogin(boolean login) {
		ll_login.setVisibility(login ? View.VISIBLE : View.GONE);
		ll_menu.setVisibility(login ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Read for every click, but only the register and detect branches use it.
		String loginId = sharedpref.getString(sharedpref.HWFACE_LOGIN_ID);
		switch (v.getId()) {
		case R.id.btn_login:
			String account = et_account.getText().toString().trim();
			// The account is trimmed but the password is kept as typed, so spaces in it count.
			String password = et_password.getText().toString();
			if (HWFaceCommonUtil.isNullStr(account) || HWFaceCommonUtil.isNullStr(password)) {
				displayStr("请输入账号和密码");
				return;
			}
			// LinkedHashMap keeps arg0 before arg1, because webServiceRequest adds the properties
			// in the map's iteration order.
			Map<String, Object> param = new LinkedHashMap<String, Object>();
			param.put("arg0", account);
			param.put("arg1", password);
			// The account and password also go to the task, so they are saved only after the
			// server accepts them.
			new LoginTask(account, password).execute(param);
			break;
		case R.id.btn_register:
			Intent register = new Intent(mContext, HanvonfaceRegisterActivity.class);
			register.putExtra("register", 1);
			register.putExtra("userid", loginId);
			register.putExtra("loginId", loginId);
			startActivityForResult(register, REQUEST_REGISTER);
			break;
		case R.id.btn_detect:
			Intent detect = new Intent(mContext, HWFaceDetectActivity.class);
			detect.putExtra("loginId", loginId);
			detect.putExtra("token", sharedpref.getString(sharedpref.HWFACE_LOGIN_TOKEN));
			detect.putExtra("name", sharedpref.getString(sharedpref.HWFACE_LOGIN_NAME));
			startActivity(detect);
			break;
		case R.id.btn_calendar:
			startActivity(new Intent(mContext, CalendarActivity.class));
			break;
		case R.id.btn_setting:
		case R.id.btn_login_setting:
			startActivity(new Intent(mContext, SettingActivity.class));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the registration screen's errorLog extra is shown; a result without data is
		// ignored.
		if (requestCode == REQUEST_REGISTER && data != null && data.getStringExtra("errorLog") != null) {
			displayStr(data.getStringExtra("errorLog"));
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(quitReceiver);
		super.onDestroy();
	}

	/**
	 * doInBackground runs the SOAP call off the main thread; onPostExecute runs on the main thread
	 * and can touch the views and preferences.
	 */
	class LoginTask extends AsyncTask<Map<String, Object>, Void, SoapObject> {
		private final String account;
		private final String password;

		LoginTask(String account, String password) {
			this.account = account;
			this.password = password;
		}

		@Override
		protected SoapObject doInBackground(Map<String, Object>... params) {
			return HttpUtil.webServiceRequest("login", params[0]);
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			// webServiceRequest returns null for any failed call, including timeouts and replies
			// that are not objects.
			if (result == null) {
				displayStr("服务器访问错误,请检查网络或服务器地址");
			} else if ("0".equals(result.getPropertySafelyAsString("code"))) {
				// A successful reply must hold a result object; its fields are read with
				// getPropertySafelyAsString, which does not throw when a field is missing.
				SoapObject user = (SoapObject) result.getProperty("result");
				sharedpref.put(sharedpref.HWFACE_LOGIN_ACCOUNT, account);
				sharedpref.put(sharedpref.HWFACE_LOGIN_PASSWORD, password);
				sharedpref.put(sharedpref.HWFACE_LOGIN_ID, user.getPropertySafelyAsString("loginId"));
				sharedpref.put(sharedpref.HWFACE_LOGIN_USERID, user.getPropertySafelyAsString("userId"));
				sharedpref.put(sharedpref.HWFACE_LOGIN_TOKEN, user.getPropertySafelyAsString("token"));
				sharedpref.put(sharedpref.HWFACE_LOGIN_NAME, user.getPropertySafelyAsString("name"));
				showLogin(false);
			} else {
				displayStr("登录失败：" + result.getPropertySafelyAsString("message"));
			}
		}
	}
}
