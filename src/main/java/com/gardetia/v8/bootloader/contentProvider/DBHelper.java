/*
 * Creates and opens the local SQLite database HostConfig.db. It holds one name/value table for
 * launch settings, and SQLiteOpenHelper calls onCreate the first time the database is opened.
 */
package com.gardetia.v8.bootloader.contentProvider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	public static final String LAUNCH_CONFIG_NAME = "launchConfig";

	private static final String DATABASE_NAME = "HostConfig.db";

	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// 第一次使用数据库时自动建表
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Using the name as the primary key allows at most one row per setting, and NOT NULL
		// rejects rows with a missing value. IF NOT EXISTS keeps a second run of this statement
		// from failing.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + LAUNCH_CONFIG_NAME + "(" + "name TEXT NOT NULL PRIMARY KEY, " + "value TEXT NOT NULL" + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 数据库版本更新时调用
	}

}
