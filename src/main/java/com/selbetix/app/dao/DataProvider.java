/*
 * Exposes seven local SQLite tables through one content authority. A URI's path is matched to a
 * numeric code, and the code to a table name. Each query, insert, update or delete then runs on
 * the shared DBHelper while holding the static DBLock. Writes run inside a transaction and, once
 * it ends, call notifyChange on the same URI that query registers its cursors on, so loaders
 * watching a path reload after changes to it. The helper is created lazily on first use rather
 * than in onCreate, and the data helpers' deleteAll methods use the lock and helper directly.
 */
package com.selbetix.app.dao;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.selbetix.app.App;
import com.selbetix.app.data.CommentDataHelper;
import com.selbetix.app.data.OtherDetailDataHelper;
import com.selbetix.app.data.RecordDataHelper;
import com.selbetix.app.data.SearchDetailDataHelper;

public class DataProvider extends ContentProvider {
	/**
	 * Single shared helper, created by getDBHelper; it is static so the provider and the data
	 * helpers open the same database.
	 */
	private static DBHelper mDBHelper;
	/**
	 * 异常日志标记
	 */
	static final String TAG = DataProvider.class.getSimpleName();

	/**
	 * 类型
	 */
	public static final String TOUTIAO_CONTENT_TYPE = "vnd.android.cursor.item/vnd.com.selbetix.app.toutiao";
	public static final String COMMENT_CONTENT_TYPE = "vnd.android.cursor.item/vnd.com.selbetix.app.comment";
	public static final String LIKELOVE_CONTENT_TYPE = "vnd.android.cursor.item/vnd.com.selbetix.app.subcoll";
	public static final String USERDETAIL_CONTENT_TYPE = "vnd.android.cursor.item/vnd.com.selbetix.app.userdetail";
	public static final String OTHERDETAIL_CONTENT_TYPE = "vnd.android.cursor.item/vnd.com.selbetix.app.otherdetail";
	public static final String SEARCHDETAIL_CONTENT_TYPE = "vnd.android.cursor.item/vnd.com.selbetix.app.searchdetail";
	public static final String RECORD_CONTENT_TYPE = "vnd.android.cursor.item/vnd.com.selbetix.app.record";

	/**
	 * 序号
	 */
	private static final int TOUTIAO = 1;
	private static final int COMMENT = 2;
	private static final int LIKELOVE = 3;
	private static final int USERDETAIL = 4;
	private static final int OTHERDETAIL = 5;
	private static final int SEARCHDETAIL = 6;
	private static final int RECORD = 7;

	/**
	 * 内容
	 */
	public static final String AUTHORITY = "com.selbetix.app.provider";
	public static final String PATH_TOUTIAO = "/toutiao";
	public static final String PATH_COMMENT = "/comment";
	public static final String PATH_LIKELOVE = "/subcoll";
	public static final String PATH_USERDETAIL = "/userdetail";
	public static final String PATH_OTHERDETAIL = "/otherdetail";
	public static final String PATH_SEARCHDETAIL = "/searchdetail";
	public static final String PATH_RECORD = "/record";

	/**
	 * Held around every database operation in this provider and in the helpers' deleteAll, so lazy
	 * helper creation and writes from different threads do not interleave.
	 */
	public static final Object DBLock = new Object();
	/**
	 * 方案
	 */
	public static final String SCHEME = "content://";
	public static final Uri TOUTIAO_CONTENT_URI = Uri.parse(SCHEME
			+ AUTHORITY + PATH_TOUTIAO);
	public static final Uri COMMENT_CONTENT_URI = Uri.parse(SCHEME
			+ AUTHORITY + PATH_COMMENT);
	public static final Uri LIKELOVE_CONTENT_URI = Uri.parse(SCHEME
			+ AUTHORITY + PATH_LIKELOVE);
	public static final Uri USERDETAIL_CONTENT_URI = Uri.parse(SCHEME
			+ AUTHORITY + PATH_USERDETAIL);
	public static final Uri OTHERDETAIL_CONTENT_URI = Uri.parse(SCHEME
			+ AUTHORITY + PATH_OTHERDETAIL);
	public static final Uri SEARCHDETAIL_CONTENT_URI = Uri.parse(SCHEME
			+ AUTHORITY + PATH_SEARCHDETAIL);
	public static final Uri RECORD_CONTENT_URI = Uri.parse(SCHEME
			+ AUTHORITY + PATH_RECORD);
	
	/**
	 * Builds the helper from App.getContext() on the first call and returns the same instance
	 * afterwards; the shown callers reach it while holding DBLock.
	 */
	public static DBHelper getDBHelper() {
		if (mDBHelper == null) {
			mDBHelper = new DBHelper(App.getContext());
		}
		return mDBHelper;
	}

	/**
	 * UriMatcher匹配
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		// Only the bare paths are registered. A URI with an appended row id, such as the one
		// insert returns, gives NO_MATCH and is rejected with IllegalArgumentException.
		sUriMatcher.addURI(AUTHORITY, "toutiao", TOUTIAO);
		sUriMatcher.addURI(AUTHORITY, "comment", COMMENT);
		sUriMatcher.addURI(AUTHORITY, "subcoll", LIKELOVE);
		sUriMatcher.addURI(AUTHORITY, "userdetail", USERDETAIL);
		sUriMatcher.addURI(AUTHORITY, "otherdetail", OTHERDETAIL);
		sUriMatcher.addURI(AUTHORITY, "searchdetail", SEARCHDETAIL);
		sUriMatcher.addURI(AUTHORITY, "record", RECORD);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		synchronized (DBLock) {
			SQLiteDatabase db = getDBHelper().getWritableDatabase();
			String tableName = matchTable(uri);
			// If delete throws, endTransaction rolls the transaction back and the exception
			// propagates without a change notification.
			db.beginTransaction();
			int count = 0;
			try {
				count = db.delete(tableName, selection, selectionArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// Observers are notified even when count is 0.
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		}
	}

	@Override
	public String getType(Uri uri) {
		String contentType = null;
		// Any URI outside the seven codes throws instead of returning null.
		switch (sUriMatcher.match(uri)) {
		case TOUTIAO:
			contentType = TOUTIAO_CONTENT_TYPE;
			break;
		case COMMENT:
			contentType = COMMENT_CONTENT_TYPE;
			break;
		case LIKELOVE:
			contentType = LIKELOVE_CONTENT_TYPE;
			break;
		case USERDETAIL:
			contentType = USERDETAIL_CONTENT_TYPE;
			break;
		case OTHERDETAIL:
			contentType = OTHERDETAIL_CONTENT_TYPE;
			break;
		case SEARCHDETAIL:
			contentType = SEARCHDETAIL_CONTENT_TYPE;
			break;
		case RECORD:
			contentType = RECORD_CONTENT_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return contentType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		synchronized (DBLock) {
			String tableName = matchTable(uri);
			SQLiteDatabase db = getDBHelper().getWritableDatabase();
			long rowId = 0;
			db.beginTransaction();
			try {
				// Any exception is logged and swallowed, so setTransactionSuccessful is skipped,
				// the insert rolls back and rowId stays 0. A -1 failure result from insert is
				// caught by the same rowId > 0 test below.
				rowId = db.insert(tableName, null, values);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			} finally {
				db.endTransaction();
			}
			if (rowId > 0) {
				Uri rowUri = ContentUris.withAppendedId(uri, rowId);
				getContext().getContentResolver().notifyChange(uri, null);
				return rowUri;
			}
			throw new SQLException("Failed to insert row into " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		// No setup here; the database is opened on the first call that needs it.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		synchronized (DBLock) {
			SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
			String tableName = matchTable(uri);
			sqLiteQueryBuilder.setTables(tableName);
			// The cursor is returned open after the lock is released, and the caller must close
			// it.
			SQLiteDatabase db = getDBHelper().getReadableDatabase();
			Cursor c = sqLiteQueryBuilder.query(db, projection, selection,
					selectionArgs, null, null, sortOrder);
			// Registers the cursor on the request URI, so a later notifyChange on that URI from
			// insert, update or delete marks it changed.
			c.setNotificationUri(getContext().getContentResolver(), uri);
			return c;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		synchronized (DBLock) {
			SQLiteDatabase db = getDBHelper().getWritableDatabase();
			String tableName = matchTable(uri);
			db.beginTransaction();
			int count = 0;
			try {
				count = db.update(tableName, values, selection, selectionArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// As in delete, the notification is sent after the transaction ends, whatever the row
			// count.
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		}
	}

	private String matchTable(Uri uri) {
		String tableName = null;
		// Some cases use literal table names and others the TABLE_NAME constants of the data
		// helpers; e.g. the comment path resolves to CommentDBInfo.TABLE_NAME, "comment".
		switch (sUriMatcher.match(uri)) {
		case TOUTIAO:
			tableName = "toutiao";
			break;
		case COMMENT:
			tableName = CommentDataHelper.CommentDBInfo.TABLE_NAME;
			break;
		case LIKELOVE:
			tableName = "subcoll";
			break;
		case USERDETAIL:
			tableName = "userdetail";
			break;
		case OTHERDETAIL:
			tableName = OtherDetailDataHelper.OtherDetailDBInfo.TABLE_NAME;
			break;
		case SEARCHDETAIL:
			tableName = SearchDetailDataHelper.SearchDetailDBInfo.TABLE_NAME;
			break;
		case RECORD:
			tableName = RecordDataHelper.RecordDBInfo.TABLE_NAME;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return tableName;
	}
}
