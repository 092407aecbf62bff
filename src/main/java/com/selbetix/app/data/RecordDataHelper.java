/*
 * Records (num, id) pairs in the record table, reached through the provider's record URI. notHave
 * and have look a pair up, and bInsert adds a pair only when it is absent, so repeating a call
 * with the same pair adds nothing. deleteAll clears the table directly under DataProvider.DBLock.
 */
package com.selbetix.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import com.selbetix.app.dao.Column;
import com.selbetix.app.dao.DBHelper;
import com.selbetix.app.dao.DataProvider;
import com.selbetix.app.dao.SQLiteTable;

import java.util.ArrayList;

public class RecordDataHelper extends BaseDataHelper {
	public RecordDataHelper(Context context) {
		super(context);
	}

	@Override
	protected Uri getContentUri() {
		return DataProvider.RECORD_CONTENT_URI;
	}

	public static final class RecordDBInfo implements BaseColumns {
		private RecordDBInfo() {
		}

		public static final String TABLE_NAME = "record";
		public static final String ID = "flow_id";
		/**
		 * The column names are the constant values: NUM maps to a column literally called
		 * "String", and ID maps to "flow_id".
		 */
		public static final String NUM = "String";
		public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
				.addColumn(ID, Column.DataType.INTEGER).addColumn(NUM,
						Column.DataType.INTEGER);
	}

	
	public static int TOUTIAO = 1;
	private ContentValues getContentValues(int num, int id) {
		ContentValues values = new ContentValues();
		values.put(RecordDBInfo.NUM, num);
		values.put(RecordDBInfo.ID, id);
		return values;
	}

	/**
	 * Closes the cursor in either branch and returns true when no row has both values.
	 */
	public boolean notHave(int num, int id) {
		boolean flag = false;
		Cursor cursor = query(null, RecordDBInfo.NUM + "= ? and "
				+ RecordDBInfo.ID + "= ?",
				new String[] { String.valueOf(num), String.valueOf(id) }, null);
		if (cursor.moveToFirst()) {
			cursor.close();
			flag = false;
		} else {
			cursor.close();
			flag = true;
		}
		return flag;
	}

	/**
	 * E.g. bInsert(1, 42) inserts one row; a second bInsert(1, 42) finds it and does nothing.
	 */
	public void bInsert(int num, int id) {
		ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
		if (notHave(num, id)) {
			ContentValues values = getContentValues(num, id);
			contentValues.add(values);

			ContentValues[] valueArray = new ContentValues[contentValues.size()];
			bulkInsert(contentValues.toArray(valueArray));
		}
	}

	public boolean have(int num, int id) {
		if (notHave(num, id))
			return false;
		else
			return true;
	}
	public int deleteAll() {
		synchronized (DataProvider.DBLock) {
			DBHelper mDBHelper = DataProvider.getDBHelper();
			int count = 0;
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			count = db.delete(RecordDBInfo.TABLE_NAME, null, null);
			return count;
		}
	}

	/**
	 * flowId is not used; the loader returns every row, highest _ID first.
	 */
	public CursorLoader getCursorLoader(int flowId) {
		return new CursorLoader(getContext(), getContentUri(), null, null,
				null, RecordDBInfo._ID + " DESC");
	}

}
