/*
 * Caches articles in a local table with one row per article and feed: FLOW_ID names the feed,
 * PUB_MKTIME holds the publish time and OTHERS holds the article JSON. bulkInsert skips any
 * article whose publish time already exists in that feed, so the feed id and publish time together
 * act as the row key. getCursorLoader gives readers the rows of one feed, newest first.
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

public class TouTiaoDataHelper extends BaseDataHelper {
	public static final class TouTiaoDBInfo implements BaseColumns {
		private TouTiaoDBInfo() {
		}
		public static final String TABLE_NAME = "toutiao";
		public static final String FLOW_ID = "flow_id";
		public static final String PUB_MKTIME = "pub_mktime";
		public static final String OTHERS = "others";
		public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
				.addColumn(FLOW_ID, Column.DataType.INTEGER)
				.addColumn(PUB_MKTIME, Column.DataType.INTEGER)
				.addColumn(OTHERS, Column.DataType.TEXT);

	}

	protected Uri getContentUri() {
		return DataProvider.TOUTIAO_CONTENT_URI;
	}

	public TouTiaoDataHelper(Context c) {
		super(c);
	}

	private ContentValues getContentValues(TouTiao entry, int flowid) {
		ContentValues v = new ContentValues();
		v.put(TouTiaoDBInfo.FLOW_ID, flowid);
		v.put(TouTiaoDBInfo.OTHERS, entry.toJson());
		v.put(TouTiaoDBInfo.PUB_MKTIME, entry.getPub_mktime());
		return v;
	}

	/**
	 * True when the feed has no row with this publish time; the cursor is closed on both paths.
	 */
	public boolean notHave(int mktime, int flowid) {
		boolean not = true;
		Cursor cursor = query(null, TouTiaoDBInfo.PUB_MKTIME + "= ?" + " and "
				+ TouTiaoDBInfo.FLOW_ID + "= ?", new String[] {
				String.valueOf(mktime), String.valueOf(flowid) }, null);
		if (cursor.moveToFirst()) {
			not = false;
			cursor.close();
		} else {
			cursor.close();
		}
		return not;
	}

	/**
	 * Runs one notHave query per article, then writes the new rows in a single batch; an article
	 * already stored in feed 3 can still be added to feed 5.
	 */
	public void bulkInsert(List<TouTiao> entrys, int flowid) {
		ArrayList<ContentValues> values = new ArrayList<ContentValues>();
		for (TouTiao entry : entrys) {
			if (notHave(entry.getPub_mktime(), flowid)) {
				ContentValues v = getContentValues(entry, flowid);
				values.add(v);
			}
		}
		@SuppressWarnings("unchecked")
		ContentValues[] a = new ContentValues[values.size()];
		bulkInsert(values.toArray(a));
	}

	/**
	 * Clears every feed at once on the writable database while holding DataProvider.DBLock, and
	 * returns the number of rows removed.
	 */
	public int deleteAll() {
		synchronized (DataProvider.DBLock) {
			DBHelper mDBHelper = DataProvider.getDBHelper();
			int count = mDBHelper.getWritableDatabase().delete(
					TouTiaoDBInfo.TABLE_NAME, null, null);

			return count;
		}
	}

	/**
	 * Removes one article from one feed, matching on the same key that bulkInsert uses.
	 */
	public void delete(int mktime, int flowid) {
		delete(TouTiaoDBInfo.PUB_MKTIME + "= ?" + " and "
				+ TouTiaoDBInfo.FLOW_ID + "= ?", new String[] {
				String.valueOf(mktime), String.valueOf(flowid) });
	}

	public CursorLoader getCursorLoader(int flowid) {
		return new CursorLoader(getContext(), getContentUri(), null,
				TouTiaoDBInfo.FLOW_ID + "= ?",
				new String[] { String.valueOf(flowid) },
				TouTiaoDBInfo.PUB_MKTIME + " DESC");
	}
}
