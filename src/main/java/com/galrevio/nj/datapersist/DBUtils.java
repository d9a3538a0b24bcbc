/*
 * Keeps a local SQLite table of called drivers, keyed by driver id. insertCall writes or
 * overwrites one driver's row, and queryUser reads every row back with the newest call time first.
 * Both go through the one shared instance and are synchronized on it. Each call opens its own
 * connection and closes it before returning, so no database handle is held between calls.
 */
package com.galrevio.nj.datapersist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galrevio.nj.model.MyDriver;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据库：呼叫过的司机，每个司机一行
 */
public class DBUtils {

	private static final String TABLE = "mydriver";
	private static DBUtils instance = null;

	/**
	 * Creates the instance lazily; the static synchronized lock stops two first callers from each
	 * building their own.
	 */
	public static synchronized DBUtils GetInstance() {
		if (instance == null) {
			instance = new DBUtils();
		}
		return instance;
	}

	/**
	 * 保存一次呼叫；同一司机再次呼叫时更新呼叫时间
	 */
	public synchronized void insertCall(Context context, MyDriver myDriver) {
		ContentValues values = new ContentValues();
		values.put("id", myDriver.id);
		values.put("name", myDriver.name);
		values.put("age", myDriver.age);
		values.put("identity", myDriver.identity);
		values.put("phoneNumber", myDriver.phoneNumber);
		values.put("callTime", myDriver.callTime);
		// Opens a new helper for this call only; the helper creates the table the first time the
		// database file is made.
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		// replace deletes any row with the same primary-key id before inserting, so calling driver
		// 1001 twice leaves one row for 1001 that holds the later callTime and details.
		db.replace(TABLE, null, values);
		db.close();
	}

	/**
	 * 所有呼叫过的司机，最近呼叫的在前
	 */
	public synchronized List<MyDriver> queryUser(Context context) {
		List<MyDriver> list = new ArrayList<MyDriver>();
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		// callTime is TEXT, so the DESC order is a text comparison; it matches time order only
		// while every stored time uses one fixed-width format.
		Cursor cursor = db.query(TABLE, null, null, null,
				null, null, "callTime DESC");
		while (cursor.moveToNext()) {
			MyDriver myDriver = new MyDriver();
			// Columns are looked up by name rather than position, so the reads do not depend on
			// the column order in the CREATE statement.
			myDriver.id = cursor.getInt(cursor.getColumnIndex("id"));
			myDriver.name = cursor.getString(cursor.getColumnIndex("name"));
			myDriver.age = cursor.getInt(cursor.getColumnIndex("age"));
			myDriver.identity = cursor.getString(cursor
					.getColumnIndex("identity"));
			myDriver.phoneNumber = cursor.getString(cursor
					.getColumnIndex("phoneNumber"));
			myDriver.callTime = cursor.getString(cursor
					.getColumnIndex("callTime"));
			list.add(myDriver);
		}
		cursor.close();
		db.close();
		return list;
	}

	private static class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context context) {
			// The database file name and schema version 1 are fixed; onCreate runs only when that
			// file does not exist yet.
			super(context, "daijia.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// id INTEGER PRIMARY KEY is what lets replace in insertCall overwrite a driver's
			// earlier row.
			db.execSQL("CREATE TABLE " + TABLE
					+ " (id INTEGER PRIMARY KEY, name TEXT, age INTEGER,"
					+ " identity TEXT, phoneNumber TEXT, callTime TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
