// Stand-in for Android's media provider (MediaStore, authority "media"), which is the host's part and
// which Robolectric does not have. A ContentProvider over a SQLite table of images with the columns the
// app asks for; every query runs as SQL, as the real provider's does: the app's raw column expressions
// (replace(...), count(...)), its selection as written and a "limit" inside the sort order.
// The host registers it (authority "media") and adds image files with addImage, as its media scanner would;
// like the real one it scans a file Android hands it (scan_file) and opens an image's file for the camera.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private static SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        if (db != null) db.close();
        db = SQLiteDatabase.create(null);   // a fresh media store for each start of the provider
        db.execSQL("CREATE TABLE images (" + ImageColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + ImageColumns.DATA + " TEXT, "
                + ImageColumns.DISPLAY_NAME + " TEXT, " + ImageColumns.BUCKET_DISPLAY_NAME + " TEXT, " + ImageColumns.DATE_TAKEN + " INTEGER)");
        return true;
    }

    /** The host adds an image file it holds: its path, folder (bucket) name, file name and time taken (ms). */
    public static long addImage(String path, String bucket, String displayName, long dateTaken) {
        ContentValues v = new ContentValues();
        v.put(ImageColumns.DATA, path);
        v.put(ImageColumns.BUCKET_DISPLAY_NAME, bucket);
        v.put(ImageColumns.DISPLAY_NAME, displayName);
        v.put(ImageColumns.DATE_TAKEN, dateTaken);
        return db.insert("images", null, v);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("images");
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    // MediaStore.scanFile, which Android calls when an intent carries a file:// output (apps targeting
    // before R): the file becomes an image row, and its content uri is handed back
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) return super.call(method, arg, extras);
        File f = new File(arg);
        Bundle answer = new Bundle();
        long id = addImage(f.getPath(), f.getParentFile().getName(), f.getName(), f.lastModified());
        answer.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
        return answer;
    }

    // the image's file, for the app that writes it (the camera) or reads it
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = db.query("images", new String[]{ImageColumns.DATA}, ImageColumns._ID + " = ?", new String[]{uri.getLastPathSegment()}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    // the app does not change the media store itself
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public String getType(Uri uri) { throw new UnsupportedOperationException(); }
}
