/*
 * Stores comments in the comment table through the provider's comment URI, one row per pair of
 * publish time and flow id, with the whole comment kept as JSON in the others column. notHave
 * looks a pair up. change uses it to update only rows that exist, and bulkInsert uses it to add
 * only pairs not yet stored. getCursorLoader feeds a list for one flow, and deleteAll empties the
 * table directly on the shared database under DataProvider.DBLock.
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
import com.selbetix.app.mobel.Comment;
import com.selbetix.app.util.CLog;

import java.util.ArrayList;
import java.util.List;

public class CommentDataHelper extends BaseDataHelper {
	public CommentDataHelper(Context context) {
		super(context);
	}

	@Override
	protected Uri getContentUri() {
		return DataProvider.COMMENT_CONTENT_URI;
	}

	public static final class CommentDBInfo implements BaseColumns {
		private CommentDBInfo() {
		}

		public static final String TABLE_NAME = "comment";
		public static final String FLOW_ID = "flow_id";
		public static final String PUB_MKTIME = "pub_mktime";
		public static final String OTHERS = "others";
		public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
				.addColumn(FLOW_ID, Column.DataType.INTEGER)
				.addColumn(PUB_MKTIME, Column.DataType.INTEGER)
				.addColumn(OTHERS, Column.DataType.TEXT);
	}

	private ContentValues getContentValues(Comment comment, int flowId) {
		ContentValues values = new ContentValues();
		values.put(CommentDBInfo.FLOW_ID, flowId);
		values.put(CommentDBInfo.OTHERS, comment.toJson());
		values.put(CommentDBInfo.PUB_MKTIME, comment.getPub_mktime());
		return values;
	}

	/**
	 * Queries by both columns; e.g. pubTime 1500 and flowId 42 bind as "1500" and "42". Returns
	 * true only when Comment.fromCursor left comment null, which is the case when no row matches.
	 */
	public boolean notHave(int pubTime, int flowId) {
		Comment comment = null;
		Cursor cursor = query(
				null,
				CommentDBInfo.PUB_MKTIME + "= ? and " + CommentDBInfo.FLOW_ID
						+ "= ?",
				new String[] { String.valueOf(pubTime), String.valueOf(flowId) },
				null);
		if (cursor.moveToFirst()) {
			comment = Comment.fromCursor(cursor);
		}
		cursor.close();
		return comment == null;
	}

	public void change(Comment comment, int flowId) {
		// A missing row is only logged; nothing is inserted.
		if (notHave(comment.getPub_mktime(), flowId)) {
			CLog.e("change data error");
		} else {
			ContentValues values = getContentValues(comment, flowId);
			update(values,
					CommentDBInfo.PUB_MKTIME + "= ? and "
							+ CommentDBInfo.FLOW_ID + "= ?",
					new String[] { String.valueOf(comment.getPub_mktime()),
							String.valueOf(flowId) });
		}
	}

	public void bulkInsert(List<Comment> comments, int id) {
		ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
		// Each lookup sees only stored rows, so two comments in the same list with equal
		// pub_mktime both pass and both are inserted. An empty list ends in an empty array.
		for (Comment comment : comments) {
			if (notHave(comment.getPub_mktime(), id)) {
				ContentValues values = getContentValues(comment, id);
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
			// Deletes directly rather than through the provider, so no notifyChange is sent and
			// cursors on COMMENT_CONTENT_URI are not told.
			count = db.delete(CommentDBInfo.TABLE_NAME, null, null);
			CLog.d("delete table " + CommentDBInfo.TABLE_NAME + " " + count);
			return count;
		}
	}

	/**
	 * Rows of one flow, newest pub_mktime first.
	 */
	public CursorLoader getCursorLoader(int flowId) {
		return new CursorLoader(getContext(), getContentUri(), null,
				CommentDBInfo.FLOW_ID + "= ?",
				new String[] { String.valueOf(flowId) }, CommentDBInfo.PUB_MKTIME
						+ " DESC");
	}
}
