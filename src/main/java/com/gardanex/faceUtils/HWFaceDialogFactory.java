/*
 * Builds two kinds of AlertDialog without showing them, so the caller must call show(). One wraps
 * a view the caller supplies. The other is a titled message dialog whose confirm button runs the
 * caller's listener, while its cancel button only dismisses.
 */
package com.gardanex.faceUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.gardanex.faceCloudAPI.R;

/**
 * 通用的Dialog(默认提供确定、取消按钮)
 */
public class HWFaceDialogFactory {
	public static Dialog getConfigDialog(Context mContext, View view){
		AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		// Zero spacing lets the custom layout reach the dialog's edges.
		dialog.setView(view, 0, 0, 0, 0);
		return dialog;
	}
	/**
	 * 只有文字说明的提示信息Dialog
	 */
	public static Dialog getSimpleMsgDialog(Context mContext,int msgId,DialogInterface.OnClickListener listener){
		AlertDialog dialog = new AlertDialog.Builder(mContext)
		.setTitle(R.string.dialog_title_tip)
		.setMessage(msgId)
		.setPositiveButton(R.string.confim, listener)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
			})
			.create();
		return dialog;
	}

}
