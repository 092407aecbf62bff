/*
 * Holds one video play address; a reply lists these entries under durl.
 */
package com.selbetix.app.mobel;

import java.util.ArrayList;

public class Bilibili extends BaseModel {

	public static class BilibiliRequestData {
		public ArrayList<Bilibili> durl;

	}

	private ArrayList<String> backup_url;
	private String url;

	public ArrayList<String> getBackup_url() {
		return backup_url;
	}

	public void setBackup_url(ArrayList<String> backup_url) {
		this.backup_url = backup_url;
	}

	/**
	 * Prefers the first backup address, so backup_url [a, b] gives a; falls back to url when the
	 * list is null or empty.
	 */
	public String getUrl() {
		return backup_url != null && backup_url.size() > 0 ? backup_url.get(0)
				: url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
