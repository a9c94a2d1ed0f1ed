// Stands in for the Android system media store (ContentProvider "media": MediaStore.Images,
// MediaStore.Audio and MediaStore.Video on external storage), which Robolectric does not provide.
// Backed by SQLite, filled by the tests from real files and by the media scanner stand-in.
package nils.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaStore;

public class MediaStoreStub extends ContentProvider
{
	private static MediaStoreStub s_Instance;
	private SQLiteDatabase m_Db;

	public static MediaStoreStub install()
	{
		s_Instance = Robolectric.setupContentProvider(MediaStoreStub.class, "media");
		// Robolectric's ImageDecoder cannot decode the files the real thumbnail path opens, so
		// every MICRO_KIND thumbnail is this one 96x96 placeholder.
		Bitmap thumb = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		thumb.eraseColor(0xff20a040);
		ShadowMediaStore.setStubBitmapForThumbnails(thumb);
		return s_Instance;
	}

	public static long addImage(File file, String bucket)
	{
		ContentValues v = new ContentValues();
		v.put("_data", file.getAbsolutePath());
		v.put("bucket_display_name", bucket);
		return s_Instance.m_Db.insert("images", null, v);
	}

	public static long addAudio(File file, String title, String artist, String album)
	{
		ContentValues v = new ContentValues();
		v.put("_data", file.getAbsolutePath());
		v.put("_display_name", file.getName());
		v.put("title", title);
		v.put("artist", artist);
		v.put("album", album);
		v.put("is_music", 1);
		return s_Instance.m_Db.insert("audio", null, v);
	}

	public static void delete(File file)
	{
		String[] args = { file.getAbsolutePath() };
		s_Instance.m_Db.delete("images", "_data = ?", args);
		s_Instance.m_Db.delete("audio", "_data = ?", args);
	}

	@Override
	public boolean onCreate()
	{
		// In memory only, so every row is gone when the process ends, unlike the device's media
		// store.
		m_Db = SQLiteDatabase.create(null);
		// Only the columns the app reads exist; a projection or selection naming any other column
		// makes SQLite throw.
		m_Db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, bucket_display_name TEXT)");
		m_Db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, "
				+ "artist TEXT, album TEXT, title TEXT, is_music INTEGER)");
		m_Db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT)");
		return true;
	}

	/** content://media/external/images/media, content://media/external/audio/media and content://media/external/video/media */
	private static String Table(Uri uri)
	{
		if (uri.getPathSegments().contains("images")) return "images";
		if (uri.getPathSegments().contains("audio")) return "audio";
		if (uri.getPathSegments().contains("video")) return "video";
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String table = Table(uri);
		if (table == null) return null;
		// content://media/external/<kind>/media/<id> is that one row
		if (uri.getLastPathSegment().matches("\\d+"))
		{
			selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
		}
		// _id breaks ties so rows of one album keep the order they were added in
		String order = (sortOrder == null) ? "_id" : sortOrder + ", _id";
		return m_Db.query(table, projection, selection, selectionArgs, null, null, order);
	}

	@Override
	public String getType(Uri uri)
	{
		String table = Table(uri);
		return (table == null) ? null : (table.equals("images") ? "image/*" : table.equals("audio") ? "audio/*" : "video/*");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		String table = Table(uri);
		return (table == null) ? null : ContentUris.withAppendedId(uri, m_Db.insert(table, null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		String table = Table(uri);
		return (table == null) ? 0 : m_Db.delete(table, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		String table = Table(uri);
		return (table == null) ? 0 : m_Db.update(table, values, selection, selectionArgs);
	}
}
