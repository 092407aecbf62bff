/*
 * Opens the app's database file and, the first time the file is created, builds the seven tables
 * from the descriptions their data helpers hold. Because VERSION is 1 and onUpgrade is empty, the
 * schema is only created here and never migrated.
 */
package com.selbetix.app.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selbetix.app.data.CommentDataHelper;
import com.selbetix.app.data.OtherDetailDataHelper;
import com.selbetix.app.data.RecordDataHelper;
import com.selbetix.app.data.SearchDetailDataHelper;
import com.selbetix.app.data.SubCollDataHelper;
import com.selbetix.app.data.TouTiaoDataHelper;
import com.selbetix.app.data.UserDetailDataHelper;

/**
 * The one database behind DataProvider, holding the seven helpers' tables.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "selbetix.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which changes nothing as written, so
	 * tables on existing installs would stay as they are.
	 */
	private static final int VERSION = 1;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet. Each create uses IF NOT EXISTS and
		// no table refers to another, so the order of these calls does not matter.
		TouTiaoDataHelper.TouTiaoDBInfo.TABLE.create(db);
		CommentDataHelper.CommentDBInfo.TABLE.create(db);
		SubCollDataHelper.SubCollDBInfo.TABLE.create(db);
		UserDetailDataHelper.UserDetailDBInfo.TABLE.create(db);
		OtherDetailDataHelper.OtherDetailDBInfo.TABLE.create(db);
		SearchDetailDataHelper.SearchDetailDBInfo.TABLE.create(db);
		RecordDataHelper.RecordDBInfo.TABLE.create(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only one schema version exists so far.
	}
}
