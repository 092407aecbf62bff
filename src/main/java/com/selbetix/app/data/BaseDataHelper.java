/*
 * Subclasses supply only the content URI. Query, getList, bulkInsert, update and delete each pass
 * their arguments unchanged, with that URI, to the context's ContentResolver and return the cursor
 * or row count it gives back.
 */
package com.selbetix.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads and writes one DataProvider table through the ContentResolver, so the provider's DBLock
 * and change notifications apply.
 */
public abstract class BaseDataHelper {
	private final Context mContext;

	public BaseDataHelper(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Called once per operation, so it should name the same table every time.
	 */
	protected abstract Uri getContentUri();

	public Cursor query(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return mContext.getContentResolver().query(getContentUri(), projection,
				selection, selectionArgs, sortOrder);
	}

	/**
	 * Same as query; it adds no default projection, selection or sort.
	 */
	public Cursor getList(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return query(projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * Returns the count of rows the provider reports as inserted.
	 */
	public int bulkInsert(ContentValues[] values) {
		return mContext.getContentResolver().bulkInsert(getContentUri(), values);
	}

	public int update(ContentValues values, String where, String[] whereArgs) {
		return mContext.getContentResolver().update(getContentUri(), values,
				where, whereArgs);
	}

	public int delete(String selection, String[] selectionArgs) {
		return mContext.getContentResolver().delete(getContentUri(), selection,
				selectionArgs);
	}
}
