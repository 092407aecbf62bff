/*
 * Caches articles in a second table laid out like the article cache. FLOW_ID groups the rows,
 * PUB_MKTIME holds the publish time and OTHERS holds the article JSON. bulkInsert adds only
 * articles whose publish time is not yet stored under the same FLOW_ID. getCursorLoader returns
 * the rows of one FLOW_ID, newest first.
 */
package com.selbetix.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import com.selbetix.app.dao.Column;
import com.selbetix.app.dao.DBHelper;
import com.selbetix.app.dao.DataProvider;
import com.selbetix.app.dao.SQLiteTable;
import com.selbetix.app.mobel.TouTiao;

import java.util.ArrayList;
import java.util.List;

public class UserDetailDataHelper extends BaseDataHelper {
	public static final class UserDetailDBInfo implements BaseColumns {
		private UserDetailDBInfo() {
		}
		public static final String TABLE_NAME = "userdetail";
		public static final String FLOW_ID = "flow_id";
		public static final String PUB_MKTIME = "pub_mktime";
		public static final String OTHERS = "others";
		public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
				.addColumn(FLOW_ID, Column.DataType.INTEGER)
				.addColumn(PUB_MKTIME, Column.DataType.INTEGER)
				.addColumn(OTHERS, Column.DataType.TEXT);

	}

	protected Uri getContentUri() {
		return DataProvider.USERDETAIL_CONTENT_URI;
	}

	public UserDetailDataHelper(Context c) {
		super(c);
	}

	private ContentValues getContentValues(TouTiao entry, int flowid) {
		ContentValues v = new ContentValues();
		v.put(UserDetailDBInfo.FLOW_ID, flowid);
		v.put(UserDetailDBInfo.OTHERS, entry.toJson());
		v.put(UserDetailDBInfo.PUB_MKTIME, entry.getPub_mktime());
		return v;
	}

	/**
	 * Parses the first matching row with TouTiao.fromCursor and returns true when nothing matched
	 * or the parsed item is null; the cursor is closed after either branch.
	 */
	public boolean notHave(int mktime, int id) {
		TouTiao item=null;
		Cursor cursor = query(null, UserDetailDBInfo.PUB_MKTIME + "= ?"
				+ " and " + UserDetailDBInfo.FLOW_ID + "= ?", new String[] {
				String.valueOf(mktime), String.valueOf(id) }, null);
		if (cursor.moveToFirst()) {
			item = TouTiao.fromCursor(cursor);
		}
		cursor.close();
		return item==null;

	}

	/**
	 * The id parameter of notHave receives flowid, so the key is the pair of publish time and
	 * FLOW_ID, checked once per article before one batch write.
	 */
	public void bulkInsert(List<TouTiao> entrys, int flowid) {
		ArrayList<ContentValues> values = new ArrayList<ContentValues>();
		for (TouTiao entry : entrys) {
			if (notHave(entry.getPub_mktime(),flowid)) {
				ContentValues v = getContentValues(entry, flowid);
				values.add(v);
			}
		}
		@SuppressWarnings("unchecked")
		ContentValues[] a = new ContentValues[values.size()];
		bulkInsert(values.toArray(a));
	}


	/**
	 * Deletes all rows directly through the shared DBHelper while holding DataProvider.DBLock, and
	 * returns the count.
	 */
	public int deleteAll() {
		synchronized (DataProvider.DBLock) {
			DBHelper mDBHelper = DataProvider.getDBHelper();
			int count = mDBHelper.getWritableDatabase().delete(
					UserDetailDBInfo.TABLE_NAME, null, null);

			return count;
		}
	}

	public CursorLoader getCursorLoader(int flowid) {
		return new CursorLoader(getContext(), getContentUri(), null,
				UserDetailDBInfo.FLOW_ID + "= ?",
				new String[] { String.valueOf(flowid) },
				UserDetailDBInfo.PUB_MKTIME + " DESC");
	}
}
