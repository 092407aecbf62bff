/*
 * Keeps one local table for several kinds of saved items: subscribed users, collected articles,
 * tags and comment ids. FLOW_ID holds the kind. PUB_MKTIME holds the key used to find an existing
 * row, and OTHERS holds the payload. Each bulkInsert method calls notHave for every entry and then
 * writes only the new rows in one batch through the inherited bulkInsert. getTag, getUser and
 * getCursorLoader read the rows back by kind.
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
import com.selbetix.app.mobel.BaseModel;
import com.selbetix.app.mobel.TouTiao;
import com.selbetix.app.mobel.User;
import com.selbetix.app.util.CLog;

import java.util.ArrayList;
import java.util.List;

public class SubCollDataHelper extends BaseDataHelper {
	public static final class SubCollDBInfo implements BaseColumns {
		private SubCollDBInfo() {
		}
		public static final String TABLE_NAME = "subcoll";
		public static final String FLOW_ID = "flow_id";
		public static final String PUB_MKTIME = "pub_mktime";
		public static final String OTHERS = "others";
		public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
				.addColumn(FLOW_ID, Column.DataType.INTEGER)
				.addColumn(PUB_MKTIME, Column.DataType.INTEGER)
				.addColumn(OTHERS, Column.DataType.TEXT);

	}
	/**
	 * Kind codes written into FLOW_ID; notHave, delete and the readers filter on them.
	 */
	public static int Sub = 1;
	public static int Coll = 2;
	public static int Tag = 3;
	public static int Comment = 4;

	protected Uri getContentUri() {
		return DataProvider.LIKELOVE_CONTENT_URI;
	}

	public SubCollDataHelper(Context c) {
		super(c);
	}

	/**
	 * Stores the model's Gson JSON as the payload; the caller picks the PUB_MKTIME value, which
	 * serves as the row key.
	 */
	private ContentValues getContentValues(BaseModel entry, int flowid,
			int time) {
		ContentValues v = new ContentValues();
		v.put(SubCollDBInfo.FLOW_ID, flowid);
		v.put(SubCollDBInfo.OTHERS, entry.toJson());
		v.put(SubCollDBInfo.PUB_MKTIME, time);
		return v;
	}

	private ContentValues getContentValuesString(String entry, int flowid,
			int time) {
		ContentValues v = new ContentValues();
		v.put(SubCollDBInfo.FLOW_ID, flowid);
		v.put(SubCollDBInfo.OTHERS, entry);
		v.put(SubCollDBInfo.PUB_MKTIME, time);
		return v;
	}

	/**
	 * Stores the int itself as the payload, so comment id 57 gives OTHERS 57 and PUB_MKTIME 57.
	 */
	private ContentValues getContentValuesInteger(int entry, int flowid,
			int time) {
		ContentValues v = new ContentValues();
		v.put(SubCollDBInfo.FLOW_ID, flowid);
		v.put(SubCollDBInfo.OTHERS, entry);
		v.put(SubCollDBInfo.PUB_MKTIME, time);
		return v;
	}

	/**
	 * True only when no row matches both key and kind; the cursor is closed on either branch
	 * before returning.
	 */
	public boolean notHave(int mktime, int type) {
		boolean not = true;
		Cursor cursor = query(null, SubCollDBInfo.PUB_MKTIME + "= ?" + " and "
				+ SubCollDBInfo.FLOW_ID + "= ?", new String[] {
				String.valueOf(mktime), String.valueOf(type) }, null);
		if (cursor.moveToFirst()) {
			not = false;
			cursor.close();
		} else {
			cursor.close();
		}
		return not;
	}

	/**
	 * Users are keyed by user id: id 42 is written only if no row has PUB_MKTIME 42 and FLOW_ID 1.
	 * Each entry costs one query, and an empty list still reaches bulkInsert with a zero-length
	 * array.
	 */
	public void bulkInsertSub(List<User> entrys) {
		ArrayList<ContentValues> values = new ArrayList<ContentValues>();
		for (User entry : entrys) {
			if (notHave(entry.getUser_id(), Sub)) {
				ContentValues v = getContentValues(entry, Sub,
						entry.getUser_id());
				values.add(v);
			}
		}
		@SuppressWarnings("unchecked")
		ContentValues[] a = new ContentValues[values.size()];
		bulkInsert(values.toArray(a));
	}

	public void bulkInsertTag(List<String> entrys) {
		ArrayList<ContentValues> values = new ArrayList<ContentValues>();
		for (String entry : entrys) {

			// Tags are keyed by String.hashCode, while the tag text itself goes into OTHERS.
			if (notHave(entry.hashCode(), Tag)) {
				ContentValues v = getContentValuesString(entry, Tag,
						entry.hashCode());
				values.add(v);
			}

		}
		@SuppressWarnings("unchecked")
		ContentValues[] a = new ContentValues[values.size()];
		bulkInsert(values.toArray(a));
	}

	public void bulkInsertComment(List<Integer> entrys) {
		ArrayList<ContentValues> values = new ArrayList<ContentValues>();
		for (Integer entry : entrys) {

			// Integer.hashCode equals the value, so the id itself is the key.
			if (notHave(entry.hashCode(), Comment)) {
				ContentValues v = getContentValuesInteger(entry, Comment,
						entry.hashCode());
				values.add(v);
			}
		}
		@SuppressWarnings("unchecked")
		ContentValues[] a = new ContentValues[values.size()];
		bulkInsert(values.toArray(a));
	}

	/**
	 * Removes the row of one kind with the given key, e.g. delete(42, Sub) for the user with id
	 * 42.
	 */
	public void delete(int mktime, int type) {
		delete(SubCollDBInfo.PUB_MKTIME + "= ?" + " and "
				+ SubCollDBInfo.FLOW_ID + "= ?", new String[] {
				String.valueOf(mktime), String.valueOf(type) });
	}

	public void bulkInsertColl(List<TouTiao> entrys) {
		ArrayList<ContentValues> values = new ArrayList<ContentValues>();
		for (TouTiao entry : entrys) {
			if (notHave(entry.getPub_mktime(), Coll)) {
				ContentValues v = getContentValues(entry, Coll,
						entry.getPub_mktime());
				values.add(v);
			}
		}
		@SuppressWarnings("unchecked")
		ContentValues[] a = new ContentValues[values.size()];
		bulkInsert(values.toArray(a));
	}

	/**
	 * Deletes directly on the writable database rather than through the content URI, holding
	 * DataProvider.DBLock, and logs and returns the count.
	 */
	public int deleteAll() {
		synchronized (DataProvider.DBLock) {
			DBHelper mDBHelper = DataProvider.getDBHelper();
			int count = mDBHelper.getWritableDatabase().delete(
					SubCollDBInfo.TABLE_NAME, null, null);
			CLog.d("delete table " + SubCollDBInfo.TABLE_NAME + " " + count);
			return count;
		}
	}

	/**
	 * Orders by PUB_MKTIME descending, which follows each kind's key: the newest publish time for
	 * articles and the largest id for users.
	 */
	public CursorLoader getCursorLoader(int flowid) {
		return new CursorLoader(getContext(), getContentUri(), null,
				SubCollDBInfo.FLOW_ID + "= ?",
				new String[] {String.valueOf(flowid) },
				SubCollDBInfo.PUB_MKTIME + " DESC");
	}

	public ArrayList<String> getTag() {
		ArrayList<String> result = new ArrayList<String>();
		Cursor cursor = query(null, SubCollDBInfo.FLOW_ID + "= ?",
				new String[] { String.valueOf(Tag) }, null);
		while (cursor.moveToNext()) {
			result.add(cursor.getString(cursor
					.getColumnIndex(SubCollDBInfo.OTHERS)));
		}
		cursor.close();
		return result;
	}
	/**
	 * Parses each user row's OTHERS JSON back into a User and keeps only its id.
	 */
	public ArrayList<Integer> getUser() {
		ArrayList<Integer> result = new ArrayList<Integer>();
		Cursor cursor = query(null, SubCollDBInfo.FLOW_ID + "= ?",
				new String[] { String.valueOf(Sub) }, null);
		while (cursor.moveToNext()) {
			result.add(User.fromCursor(cursor).getUser_id());
		}
		cursor.close();
		return result;
	}
}
