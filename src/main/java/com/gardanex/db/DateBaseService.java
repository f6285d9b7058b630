/*
 * Keeps attendance records and per-user monthly state values in a local SQLite database through
 * one shared helper. Callers get the single instance from getDBInstance and insert rows as
 * ContentValues keyed by the public column constants. They read back either a cursor of attendance
 * rows for a date and user, or the first month-state value for a month and user. createTable holds
 * the schema and runs on first creation and again after onUpgrade drops both tables, so an upgrade
 * discards every stored row.
 */
package com.gardanex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DateBaseService extends SQLiteOpenHelper {

	private static final String DB_NAME = "face_attendclient.db";
	/**
	 * Raising this number makes onUpgrade run on devices holding an older database, which empties
	 * both tables.
	 */
	private static final int DB_VERSION = 4;
	private static DateBaseService instance = null;

	private static final String DB_ATTENDMSG_TABLE_NAME = "t_attend_msg";
	public static final String DB_USER_ID = "user_id";
	public static final String DB_ATTEND_DATE = "attend_date";
	public static final String DB_ATTEND_STATE = "attend_state";
	public static final String DB_ATTEND_TIME = "attend_time";
	public static final String DB_QUIT_TIME = "quit_time";
	public static final String DB_USER_NAME = "user_name";
	
	private static final String DB_MONTHSTATE_TABLE_NAME = "t_month_state";
	public static final String DB_MONTH = "month";
	public static final String DB_MONTHSTATE_VALUE = "month_state_value";

	private DateBaseService(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Synchronized so that concurrent first calls build only one helper; later calls return that
	 * instance and ignore their own context.
	 */
	public static synchronized DateBaseService getDBInstance(Context context) {
		if (instance == null) {
			instance = new DateBaseService(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	private void createTable(SQLiteDatabase db) {
		// IF NOT EXISTS keeps a rerun from failing when a table is already present.
		String sql = "CREATE TABLE IF NOT EXISTS " + DB_ATTENDMSG_TABLE_NAME
				+ " (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
				+ DB_USER_ID + " TEXT, " + DB_ATTEND_DATE + " TEXT, "
				+ DB_ATTEND_STATE + " TEXT, " + DB_ATTEND_TIME + " TIME, "
				+ DB_QUIT_TIME + " TIME, " + DB_USER_NAME + " TEXT" + ")";
		db.execSQL(sql);
		
		String sql_monthstate = "CREATE TABLE IF NOT EXISTS "+DB_MONTHSTATE_TABLE_NAME
				+" (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+DB_USER_ID
				+" TEXT, "+ DB_MONTH + " TEXT, "+DB_MONTHSTATE_VALUE+" TEXT)";
		db.execSQL(sql_monthstate);
	}

	public void insertAttendMsg(final ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		db.insert(DB_ATTENDMSG_TABLE_NAME, null, values);
	}
	
	public void insertMonthStateValue(ContentValues values){
		SQLiteDatabase db = getWritableDatabase();
		db.insert(DB_MONTHSTATE_TABLE_NAME, null, values);
	}

	public byte[] getMonthStateByMonthAndUserId(String month, String userId) {
		byte[] values = null;
		SQLiteDatabase db = getReadableDatabase();
		String sql = "select " + DB_MONTHSTATE_VALUE + " from "
				+ DB_MONTHSTATE_TABLE_NAME + " where " + DB_MONTH + "=? and "
				+ DB_USER_ID + "=?";
		// String.valueOf turns a null month or user id into the text "null", so such a call
		// matches rows holding that literal text instead of failing to bind.
		Cursor cursor = db.rawQuery(sql,
				new String[] { String.valueOf(month), String.valueOf(userId) });
		// Only the first matching row is read; with no match the method returns null.
		if(cursor!=null&&cursor.moveToFirst()){
			values = cursor.getBlob(0);
		}
		if(cursor!=null){
			cursor.close();
		}
		return values;
	}

	public Cursor getAttendMsgByDateAndUserId(String date, String userId) {
		SQLiteDatabase db = getReadableDatabase();
		String sql = "select " + DB_ATTEND_DATE + "," + DB_ATTEND_STATE + ","
				+ DB_ATTEND_TIME + "," + DB_QUIT_TIME + "," + DB_USER_NAME
				+ " from " + DB_ATTENDMSG_TABLE_NAME + " where " + DB_ATTEND_DATE + "=? and "
				+ DB_USER_ID + "=?";
		// The caller receives an open cursor and must close it.
		return db.rawQuery(sql,
				new String[] { String.valueOf(date), String.valueOf(userId) });
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Acts only when the version rises: both tables are dropped, then recreated empty by
		// createTable.
		if(newVersion>oldVersion){
			String sql = "drop table if exists ["+DB_MONTHSTATE_TABLE_NAME+"]";
			db.execSQL(sql);
			String sql2 = "drop table if exists ["+DB_ATTENDMSG_TABLE_NAME+"]";
			db.execSQL(sql2);
			createTable(db);
		}
	}
}
