/*
 * Settings screen showing the app version, an editable server address and a quit action. On
 * creation, an address saved in url.txt under HWFaceLib.innerDataFile replaces HttpUtil.url when
 * it is not empty, and the network dialog writes that same file and field. Quitting, once
 * confirmed, sends a quit broadcast, clears all shared preferences, deletes hwFeature.dat and
 * closes this screen.
 */
package com.gardanex.faceCloudAPI;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gardanex.faceRec.HWFaceLib;
import com.gardanex.faceUtils.HWFaceCommonUtil;
import com.gardanex.faceUtils.HWFaceDialogFactory;
import com.gardanex.faceUtils.HttpUtil;

import java.io.File;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	TextView tv_Version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		View btn_back = findViewById(R.id.btn_back_icon);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("设置");
		tv_Version = (TextView) findViewById(R.id.tv_version);
		// If the version name cannot be read, the trace is printed and the view keeps whatever
		// text the layout gave it.
		try {
			tv_Version.setText("V" + HWFaceCommonUtil.getVersionName(mContext));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		findViewById(R.id.rl_config_net).setOnClickListener(this);
		findViewById(R.id.rl_function_introduce).setOnClickListener(this);
		findViewById(R.id.btn_quit).setOnClickListener(this);
		String serverUrl = HWFaceCommonUtil.readStrFromFile(HWFaceLib.innerDataFile + "/url.txt");
		//读取url.txt中保存的服务器地址,若不为空,则设为HttpUtil当前使用的地址
		if (!HWFaceCommonUtil.isNullStr(serverUrl)) {
			HttpUtil.url = serverUrl;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_icon:
			finish();
			break;
		case R.id.rl_config_net:// 配置网络
		{
			View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_config_network, null);
			final EditText et_server = (EditText)dialogView.findViewById(R.id.et_webservice);
			// Starting from the live address means confirming without edits writes the same value
			// back to url.txt.
			et_server.setText(HttpUtil.url);

			dialogView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// configDialog is assigned before show(), so it is already set whenever this
					// button can be clicked.
					if (configDialog != null) {
						configDialog.dismiss();
					}
				}
			});
			Button outside_serv = (Button)dialogView.findViewById(R.id.btn_outside);
			outside_serv.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String url = et_server.getText().toString();
					// An empty text is not taken: the live and saved addresses stay as they were.
					if (!HWFaceCommonUtil.isNullStr(url)) {
						HttpUtil.url = url;
						// Saving the file lets the new address outlive the process, because
						// onCreate reads url.txt back into HttpUtil.url.
						HWFaceCommonUtil.saveStr2File(url,HWFaceLib.innerDataFile,"url.txt");
					}
					if (configDialog != null) {
						configDialog.dismiss();
					}
				}
			});
			configDialog = HWFaceDialogFactory.getConfigDialog(this, dialogView);
			configDialog.show();
		}
			break;
		case R.id.rl_function_introduce:
			displayStr("暂无，敬请期待！");
			break;
		case R.id.btn_quit:
			showQuitDialog();
			break;

		default:
			break;
		}
	}
	/**
	 * Holds the most recently built network dialog. Each click on the network row replaces it, and
	 * the inner buttons dismiss whichever dialog it holds at click time.
	 */
	Dialog configDialog = null;

	public void showQuitDialog() {
		// Runs only from the confirm button; the dialog's cancel button just dismisses.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent("BROADCASE_QUIT");
				sendBroadcast(intent);
				sharedpref.clearAllMsg();//清空首选项中所有数据
				File datFile = new File(HWFaceLib.innerDataFile + "/hwFeature.dat");//删除特征文件
				if(datFile.exists()){
					datFile.delete();
				}
				finish();
			}
		};
		Dialog dialog = HWFaceDialogFactory.getSimpleMsgDialog(this, R.string.quit_tip, listener);
		dialog.show();
	}
}
