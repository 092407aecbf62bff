/*
 * Builds a CREATE TABLE statement from a table name and the columns added to it, in the order they
 * were added. The _id key always comes first, and addColumn returns the table so calls can be
 * chained.
 */
package com.selbetix.app.dao;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;

/**
 * Describes a table as its name plus columns; every table also gets an autoincrement _id.
 */
public class SQLiteTable {
	private final String mTableName;
	private final ArrayList<Column> mColumns = new ArrayList<Column>();

	public SQLiteTable(String tableName) {
		mTableName = tableName;
	}

	public SQLiteTable addColumn(String columnName, Column.DataType type) {
		mColumns.add(new Column(columnName, type));
		return this;
	}

	public void create(SQLiteDatabase db) {
		// For example, table x with columns a INTEGER and b TEXT gives "CREATE TABLE IF NOT EXISTS
		// x (_id INTEGER PRIMARY KEY AUTOINCREMENT, a INTEGER, b TEXT)"; the enum is appended by
		// its name.
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
				.append(mTableName).append(" (").append(BaseColumns._ID)
				.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Column column : mColumns) {
			sql.append(", ").append(column.name).append(' ').append(column.type);
		}
		db.execSQL(sql.append(')').toString());
	}
}
