/*
 * Wraps one private preferences file, with key names kept as constants. A single Editor is made in
 * the constructor and reused by every write, and each write method commits at once, so the change
 * is stored before it returns. Reads return a fixed default when a key is missing.
 */
package com.gardanex.faceUtils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @detail: 管理应用的共享首选项
 */
public class HWFaceSharedPrefUtil {

    private final String prefs_name = "prefs_hwface";
    public final String HWFACE_LOGIN_ID = "HWFACE_LOGIN_ID";
    public final String HWFACE_LOGIN_USERID = "HWFACE_LOGIN_USERID";
    public final String HWFACE_LOGIN_ACCOUNT = "HWFACE_LOGIN_ACCOUNT";
    public final String HWFACE_LOGIN_PASSWORD = "HWFACE_LOGIN_PASSWORD";
    public final String HWFACE_LOGIN_TOKEN = "HWFACE_LOGIN_TOKEN";
    public final String HWFACE_LOGIN_NAME = "HWFACE_LOGIN_NAME";
    public final String HWFACE_ISUPLOADFEATURE_SUCCESSS = "HWFACE_ISUPLOADFEATURE_SUCCESSS";
    public final String HWFACE_COLLECTFEATURE_DATA = "HWFACE_COLLECTFEATURE_DATA";
    public final String HWFACE_COLLECTFEATURE_PHOTOS = "HWFACE_COLLECTFEATURE_PHOTOS";
    public static final String HWFACE_CLOUDFEATURE_COUNT = "HWFACE_CLOUDFEATURE_COUNT";
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    public HWFaceSharedPrefUtil(Context mContext) {
        prefs = mContext.getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * put data to shared preference
     */
    public void put(String key, Object obj) {
        // Only Integer, String and Boolean values are stored; any other type, or null, adds
        // nothing, though commit still runs.
        if (obj instanceof Integer) {
            editor.putInt(key, (Integer) obj);
        } else if (obj instanceof String) {
            editor.putString(key, (String) obj);
        } else if (obj instanceof Boolean) {
            editor.putBoolean(key, (Boolean) obj);
        }
        editor.commit();
    }

    public String getString(String key) {
        // In these getters a missing key reads as "", 0 or false, the same as a stored empty or
        // zero value.
        return prefs.getString(key, "");
    }

    public int getint(String key) {
        return prefs.getInt(key, 0);
    }

    public boolean getbolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void removeMsgByKey(String key) {
        editor.remove(key);
        editor.commit();
    }

    public void clearAllMsg() {
        // Removes every key in this preferences file, not just the login ones.
        editor.clear();
        editor.commit();
    }
}
