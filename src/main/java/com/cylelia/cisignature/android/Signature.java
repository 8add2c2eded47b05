/*
 * Mutable holder for one signature that maps its fields onto the text columns of the provider's
 * signatures table through getContentValues; CONTENT_URI is how the rest of the code reaches that
 * table.
 */
package com.cylelia.cisignature.android;

import android.content.ContentValues;
import android.net.Uri;

/** A signature of the user's, as one row of the signature database. */
public class Signature {

	public static final Uri CONTENT_URI = Uri.parse("content://com.cylelia.cisignature.android.provider/signatures");

	public enum Type {
		HTML, RTF, TEXT
	}

	private String name;
	private String content;
	private Type type;
	private boolean local;
	private boolean master;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public void setMaster(boolean master) {
		this.master = master;
	}

	/**
	 * The flags are stored as the text "true" or "false" and the type by its enum name, such as
	 * "HTML"; type must be set before this call, since type.name() throws NullPointerException
	 * when it is null.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("content", content);
		cv.put("type", type.name());
		cv.put("is_local", String.valueOf(local));
		cv.put("is_master", String.valueOf(master));
		return cv;
	}

}
