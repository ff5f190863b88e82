/*
 * Serves the database that DBHelper opens through a content provider, taking the table from the
 * first path segment of each URI. Query, insert, update and delete all pass the caller's
 * selection, arguments and values straight through to that table.
 */
package com.gardetia.v8.bootloader.contentProvider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * 宿主保存的启动配置（表名取自URI路径），供插件读取
 */
public class LaunchConfigProvider extends ContentProvider {
	private DBHelper mDBHelper;

	@Override
	public boolean onCreate() {
		mDBHelper = new DBHelper(getContext());
		return true;
	}

	private static String getTableName(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mDBHelper.getReadableDatabase().query(getTableName(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/" + getTableName(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mDBHelper.getWritableDatabase().insert(getTableName(uri), null, values);
		// The code treats -1 as a failed insert and returns null; row id 5 on …/launchConfig
		// becomes …/launchConfig/5.
		return id == -1 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDBHelper.getWritableDatabase().delete(getTableName(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDBHelper.getWritableDatabase().update(getTableName(uri), values, selection, selectionArgs);
	}
}
