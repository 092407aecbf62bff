/*
 * Keeps search terms in the searchdetail table, which has one text column named "String", through
 * the provider's searchdetail URI. Adding a term first deletes any stored copies and then inserts
 * it again as a new row. getBase reads up to eleven terms ordered by _ID descending, and deleteAll
 * clears the table directly under DataProvider.DBLock.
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
import java.util.List;

public class SearchDetailDataHelper extends BaseDataHelper {
	public SearchDetailDataHelper(Context context) {
		super(context);
	}

	@Override
	protected Uri getContentUri() {
		return DataProvider.SEARCHDETAIL_CONTENT_URI;
	}

	public static final class SearchDetailDBInfo implements BaseColumns {
		private SearchDetailDBInfo() {
		}

		public static final String TABLE_NAME = "searchdetail";
		public static final String STRING = "String";
		public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
				.addColumn(STRING, Column.DataType.TEXT);
	}

	private ContentValues getContentValues(String term) {
		ContentValues values = new ContentValues();
		values.put(SearchDetailDBInfo.STRING, term);
		return values;
	}

	/**
	 * String.valueOf turns a null term into the text "null", so null is looked up as that word.
	 */
	public boolean notHave(String term) {
		boolean flag = false;
		Cursor cursor = query(null, SearchDetailDBInfo.STRING + "= ?",
				new String[] { String.valueOf(term) }, null);
		if (cursor.moveToFirst()) {
			cursor.close();
			flag = false;
		} else {
			cursor.close();
			flag = true;
		}
		return flag;
	}

	public void bulkInsert(List<String> terms) {
		ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
		// Only stored copies are removed beforehand, so a term listed twice in one call, e.g.
		// ["a", "a"], ends up as two rows.
		for (String term : terms) {
			if (!notHave(term)) {
				delete(term);
			}
			ContentValues values = getContentValues(term);
			contentValues.add(values);
		}
		ContentValues[] valueArray = new ContentValues[contentValues.size()];
		bulkInsert(contentValues.toArray(valueArray));
	}

	public void bInsert(String term) {
		ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
		// A repeated term is deleted and re-added, so it exists once, as a new row.
		if (!notHave(term)) {
			delete(term);
		}
		ContentValues values = getContentValues(term);
		contentValues.add(values);
		ContentValues[] valueArray = new ContentValues[contentValues.size()];
		bulkInsert(contentValues.toArray(valueArray));
	}

	public void delete(String term) {
		delete(SearchDetailDBInfo.STRING + "= ?",
				new String[] { String.valueOf(term) });
	}

	public int deleteAll() {
		synchronized (DataProvider.DBLock) {
			DBHelper mDBHelper = DataProvider.getDBHelper();
			int count = 0;
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			count = db.delete(SearchDetailDBInfo.TABLE_NAME, null, null);
			return count;
		}
	}

	public ArrayList<String> getBase() {
		ArrayList<String> terms = new ArrayList<String>();
		Cursor cursor = getList(null, null, null, SearchDetailDBInfo._ID
				+ " DESC");
		int i = 0;
		// Stops after the eleventh row, because i reaches 11 right after that row is added; an
		// empty table gives an empty list.
		while (cursor.moveToNext()) {
			terms.add(cursor.getString(cursor
					.getColumnIndex(SearchDetailDBInfo.STRING)));
			i++;
			if (i == 11)
				break;
		}
		cursor.close();
		return terms;
	}

	/**
	 * flowId is not used; all terms are returned, highest _ID first.
	 */
	public CursorLoader getCursorLoader(int flowId) {
		return new CursorLoader(getContext(), getContentUri(), null, null,
				null, SearchDetailDBInfo._ID + " DESC");
	}

}
