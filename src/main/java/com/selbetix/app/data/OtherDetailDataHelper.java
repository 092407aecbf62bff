/*
 * Keeps TouTiao feed items in the otherdetail table through the provider's otherdetail URI, one
 * row per publish time and flow id, with the item serialized to JSON. bulkInsert checks each item
 * with notHave and inserts only pairs not yet stored. getCursorLoader lists one flow newest first,
 * and deleteAll clears the table on the shared database under DataProvider.DBLock.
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
import com.selbetix.app.mobel.TouTiao;

import java.util.ArrayList;
import java.util.List;

public class OtherDetailDataHelper extends BaseDataHelper {
	public OtherDetailDataHelper(Context context) {
		super(context);
	}

	@Override
	protected Uri getContentUri() {
		return DataProvider.OTHERDETAIL_CONTENT_URI;
	}

	public static final class OtherDetailDBInfo implements BaseColumns {
		private OtherDetailDBInfo() {
		}

		public static final String TABLE_NAME = "otherdetail";
		public static final String FLOW_ID = "flow_id";
		public static final String PUB_MKTIME = "pub_mktime";
		public static final String OTHERS = "others";
		public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
				.addColumn(FLOW_ID, Column.DataType.INTEGER)
				.addColumn(PUB_MKTIME, Column.DataType.INTEGER)
				.addColumn(OTHERS, Column.DataType.TEXT);
	}

	private ContentValues getContentValues(TouTiao feed, int flowId) {
		ContentValues values = new ContentValues();
		values.put(OtherDetailDBInfo.FLOW_ID, flowId);
		values.put(OtherDetailDBInfo.OTHERS, feed.toJson());
		values.put(OtherDetailDBInfo.PUB_MKTIME, feed.getPub_mktime());
		return values;
	}

	/**
	 * Returns true when no row matches, judged by TouTiao.fromCursor leaving feed null.
	 */
	public boolean notHave(int pubTime, int flowId) {
		TouTiao feed = null;
		Cursor cursor = query(null,
				OtherDetailDBInfo.PUB_MKTIME + "= ? and " + OtherDetailDBInfo.FLOW_ID + "= ?",
				new String[] { String.valueOf(pubTime), String.valueOf(flowId) },
				null);
		if (cursor.moveToFirst()) {
			feed = TouTiao.fromCursor(cursor);
		}
		cursor.close();
		return feed == null;
	}

	public void bulkInsert(List<TouTiao> feeds, int id) {
		ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
		// Lookups see only stored rows, so two items with the same pub_mktime in one call are both
		// inserted. Items already stored are skipped silently; e.g. 3 items with 1 already stored
		// insert 2.
		for (TouTiao feed : feeds) {
			if (notHave(feed.getPub_mktime(), id)) {
				ContentValues values = getContentValues(feed, id);
				contentValues.add(values);
			}
		}
		ContentValues[] valueArray = new ContentValues[contentValues.size()];
		bulkInsert(contentValues.toArray(valueArray));
	}
	
	public int deleteAll() {
		synchronized (DataProvider.DBLock) {
			DBHelper mDBHelper = DataProvider.getDBHelper();
			int count = 0;
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			// Bypasses the provider, so no change notification reaches loaders on
			// OTHERDETAIL_CONTENT_URI.
			count = db.delete(OtherDetailDBInfo.TABLE_NAME, null, null);
			return count;
		}
	}

	/**
	 * Filters on flowId and sorts by pub_mktime descending.
	 */
	public CursorLoader getCursorLoader(int flowId) {
		return new CursorLoader(getContext(), getContentUri(), null,
				OtherDetailDBInfo.FLOW_ID + "= ?", new String[] { String.valueOf(flowId) },
				OtherDetailDBInfo.PUB_MKTIME + " DESC");
	}
}
