package com.selbetix.app.mobel;

import java.util.ArrayList;
import java.util.List;

/**
 * An interest category and its columns, from the SCHEMA endpoint; wei is set locally to the
 * category's index in StringUtils.allSchema.
 */
public class Schema extends BaseModel {

	/**
	 * Gson fills this from the answer's schema key.
	 */
	public static class SchemaRequestData {
		public ArrayList<Schema> schema;
	}

	private String name;
	private List<String> column_list;
	/**
	 * Not in the server JSON, so Gson leaves it at 0 until it is set.
	 */
	public int wei;

	public String getName() {
		return name;
	}

	public List<String> getColumn_list() {
		return column_list;
	}
}
