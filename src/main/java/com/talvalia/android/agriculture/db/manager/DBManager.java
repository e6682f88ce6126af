/*
 * Stores the user in the single table of a SQLite file. The file is opened writable once, in the
 * constructor, and stays open until closeDbConnection. insertUser adds a row, getUser reads the
 * first row the query returns, and logout deletes every row.
 */
package com.talvalia.android.agriculture.db.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvalia.android.agriculture.db.User;

/**
 * Keeps the signed-in user in SQLite
 */
public class DBManager implements IDBManager {

	private static final String TABLE = "user";

	private final SQLiteDatabase db;

	public DBManager(Context context) {
		// The version is 1 and onUpgrade is empty, so raising the version number would leave the
		// table as it is.
		db = new SQLiteOpenHelper(context, "agriculture.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (mobile TEXT, password TEXT, openid TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	@Override
	public void insertUser(User user) {
		ContentValues values = new ContentValues();
		values.put("mobile", user.getMobile());
		values.put("password", user.getPassword());
		values.put("openid", user.getOpenid());
		// insert adds a row and keeps the earlier ones, and getUser returns whichever row the
		// query yields first.
		db.insert(TABLE, null, values);
	}

	@Override
	public User getUser() {
		Cursor cursor = db.query(TABLE, new String[] { "mobile", "password", "openid" }, null, null, null, null, null);
		try {
			// An empty table means nobody is signed in, and the caller gets null.
			if (!cursor.moveToFirst()) {
				return null;
			}
			User user = new User();
			user.setMobile(cursor.getString(0));
			user.setPassword(cursor.getString(1));
			user.setOpenid(cursor.getString(2));
			return user;
		} finally {
			// The finally block closes the cursor on both the null path and the user path.
			cursor.close();
		}
	}

	@Override
	public void logout() {
		db.delete(TABLE, null, null);
	}

	@Override
	public void closeDbConnection() {
		db.close();
	}
}
