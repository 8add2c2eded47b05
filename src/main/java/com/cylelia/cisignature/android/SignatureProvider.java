/*
 * Serves any URI as the single SQLite table signatures, passing selection, arguments and sort
 * order straight through to SQLiteDatabase without inspecting the URI. onCreate only builds the
 * helper; the database file is opened, and the table created, on the first query or write.
 */
package com.cylelia.cisignature.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/** {@link ContentProvider} over the signature table, answering {@link Signature#CONTENT_URI}. */
public class SignatureProvider extends ContentProvider {

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "signatures.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// AUTOINCREMENT keeps ids from being reused after deletes, so with rows 1 and 2
				// present and row 2 deleted, the next insert gets 3, not 2. Type and both flags
				// are TEXT columns, holding strings such as "true".
				db.execSQL("CREATE TABLE signatures (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
						+ " content TEXT, type TEXT, is_local TEXT, is_master TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Grouping and having are always null; the projection may hold SQL expressions, which the
		// test uses to format whole rows.
		return helper.getReadableDatabase().query("signatures", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns the new row id, so id 4 gives the content URI ending in
		// /4; it returns -1 when the insert fails.
		return ContentUris.withAppendedId(Signature.CONTENT_URI,
				helper.getWritableDatabase().insert("signatures", null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Returns the number of rows removed; a null selection removes every row.
		return helper.getWritableDatabase().delete("signatures", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update("signatures", values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

}
