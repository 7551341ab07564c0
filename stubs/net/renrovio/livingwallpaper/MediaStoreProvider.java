/*
 * Stand-in for the system's media store, which no host here has: its album tables for the external
 * and internal volumes, kept in one in-memory SQLite table. Registered under the authority "media",
 * it serves MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI and INTERNAL_CONTENT_URI, the volume being
 * the uri's first path segment.
 */
package net.renrovio.livingwallpaper;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MediaStoreProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE albums (volume TEXT, album_key TEXT, album TEXT, artist TEXT, album_art TEXT)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("volume", uri.getPathSegments().get(0));
		return ContentUris.withAppendedId(uri, db.insert("albums", null, row));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("albums", projection, "volume = ?", new String[] { uri.getPathSegments().get(0) }, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
