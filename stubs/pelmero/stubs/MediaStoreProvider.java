/*
 * Stand-in for a device's media store: a provider for the authority "media" that keeps image rows
 * with their _data path in memory and answers insert, query and delete. Runs under Robolectric
 * register it in place of Robolectric's own, which refuses _data.
 */
package pelmero.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private final Map<Long, ContentValues> mRows = new LinkedHashMap<Long, ContentValues>();
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = mNextId++;
        ContentValues row = new ContentValues(values);
        row.put(BaseColumns._ID, id);
        mRows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    /** The row of an item Uri, or every row of a table Uri. */
    private List<ContentValues> rowsOf(Uri uri) {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            ContentValues row = mRows.get(Long.parseLong(last));
            if (row != null) {
                rows.add(row);
            }
        } else {
            rows.addAll(mRows.values());
        }
        return rows;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        List<ContentValues> rows = rowsOf(uri);
        if (projection == null) {
            projection = rows.isEmpty() ? new String[] {BaseColumns._ID}
                    : rows.get(0).keySet().toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        for (ContentValues row : rowsOf(uri)) {
            mRows.remove(row.getAsLong(BaseColumns._ID));
            count++;
        }
        return count;
    }

    /** Nothing in the app updates a row. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }
}
