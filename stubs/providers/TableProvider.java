/*
 * Stand-in base for the platform providers that Robolectric does not have: one SQLite table
 * served at content://<authority>/<path> (the collection) and content://<authority>/<path>/#
 * (one row by _id), with query, insert, update and delete.
 */
package providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

abstract class TableProvider extends ContentProvider {

    private static final int ROWS = 1;
    private static final int ROW = 2;

    private final String table;
    private final String columns;
    private final Uri baseUri;
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    TableProvider(String authority, String path, String table, String columns) {
        this.table = table;
        this.columns = columns;
        this.baseUri = Uri.parse("content://" + authority + "/" + path);
        matcher.addURI(authority, path, ROWS);
        matcher.addURI(authority, path + "/#", ROW);
    }

    /** Lets a provider derive columns from the values written, as the platform's does. */
    void fill(ContentValues values) {
    }

    @Override
    public boolean onCreate() {
        // The table lives in an in-memory database, so its rows are lost whenever the provider is
        // created again, unlike the platform providers, which keep their rows on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns + ")");
        return true;
    }

    private boolean isRow(Uri uri) {
        int match = matcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match == ROW;
    }

    private String where(Uri uri, String selection) {
        return isRow(uri) ? DatabaseUtils.concatenateWhere("_id = ?", selection) : selection;
    }

    private String[] whereArgs(Uri uri, String[] selectionArgs) {
        return isRow(uri)
                ? DatabaseUtils.appendSelectionArgs(new String[]{uri.getLastPathSegment()},
                        selectionArgs == null ? new String[0] : selectionArgs)
                : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table, projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (isRow(uri)) {
            throw new IllegalArgumentException("Insert into a row URI " + uri);
        }
        ContentValues row = new ContentValues(values);
        fill(row);
        long id = db.insert(table, null, row);
        return id < 0 ? null : ContentUris.withAppendedId(baseUri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues(values);
        fill(row);
        return db.update(table, row, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets a null type here, whereas the platform providers report a MIME type for
        // the URIs they serve.
        return null;
    }
}
