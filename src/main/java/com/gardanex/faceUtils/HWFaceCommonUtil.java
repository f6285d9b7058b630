/*
 * Static helpers with no shared state: UTF-8 file reads and writes, blank-string checks, recursive
 * deletion, a choice of storage path, window brightness, and conversion between ints and 4-byte
 * big-endian groups.
 */
package com.gardanex.faceUtils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class HWFaceCommonUtil {

	public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}

	// 读取文件内容，文件不存在时返回null
	public static String readStrFromFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			// The buffer is sized to the file's length and filled by one read call; Math.max turns
			// a -1 end-of-stream result into an empty string.
			byte[] data = new byte[(int) file.length()];
			int len = in.read(data);
			in.close();
			return new String(data, 0, Math.max(len, 0), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void saveStr2File(String str, String dir, String fileName) {
		try {
			// Creates missing parent directories; any failure is only printed, so callers cannot
			// tell whether the write happened.
			new File(dir).mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, fileName));
			out.write(str.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isNullStr(String str) {
		// Whitespace-only strings count as empty, so " " is treated like null.
		return str == null || str.trim().length() == 0;
	}

	// 删除文件或整个目录
	public static void deleteFile(File file) {
		// Children are deleted before their directory, because a non-empty directory cannot be
		// deleted.
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	// SD卡可用时保存在SD卡，否则保存在应用目录
	public static String getFileSavePath(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return context.getFilesDir().getAbsolutePath();
	}

	public static void setScreenBright(Context context) {
		setBrightness(context, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
	}

	public static void setScreenOriginalBright(Context context) {
		setBrightness(context, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
	}

	private static void setBrightness(Context context, float value) {
		if (context instanceof Activity) {
			// Only an Activity's window can be changed, and other contexts are ignored; FULL sets
			// maximum brightness and NONE returns to the system setting.
			WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
			lp.screenBrightness = value;
			((Activity) context).getWindow().setAttributes(lp);
		}
	}

	// 每4个字节还原为一个int
	public static int[] byteArray2intArray(byte[] bytes) {
		// ByteBuffer reads big-endian; leftover bytes are dropped, so 10 bytes give 2 ints.
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		int[] values = new int[bytes.length / 4];
		for (int i = 0; i < values.length; i++) {
			values[i] = buffer.getInt();
		}
		return values;
	}

	public static int[] integers2intArray(List<Integer> list) {
		int[] values = new int[list.size()];
		for (int i = 0; i < values.length; i++) {
			// Unboxing a null element throws NullPointerException.
			values[i] = list.get(i);
		}
		return values;
	}

	public static byte[] integers2byteArray(List<Integer> list) {
		// Each value becomes 4 big-endian bytes, the layout that byteArray2intArray reads back.
		ByteBuffer buffer = ByteBuffer.allocate(list.size() * 4);
		for (Integer value : list) {
			buffer.putInt(value);
		}
		return buffer.array();
	}
}
