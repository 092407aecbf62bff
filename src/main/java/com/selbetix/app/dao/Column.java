package com.selbetix.app.dao;

/**
 * One column of an SQLiteTable: its name and SQLite type.
 */
public class Column {
	public enum DataType {
		INTEGER, TEXT
	}

	/**
	 * Package-private: only SQLiteTable reads these when it builds its CREATE statement.
	 */
	final String name;
	final DataType type;

	Column(String name, DataType type) {
		this.name = name;
		this.type = type;
	}
}
