/*
 * Serves JPEG files from a "capture" folder in the app cache directory through a content provider.
 * file turns a URI into a file path after checking the authority, the path depth and the name
 * pattern. openFile and query both go through it, so a URI that file rejects gives
 * FileNotFoundException from openFile and a null cursor from query. Insert, delete and update
 * always throw.
 */
package ru.evrania.sad;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class CaptureProvider extends ContentProvider {
    /**
     * Builds the path as cache/capture/<segment> without checking that the file exists. Example: a
     * URI with one path segment of 36 lowercase hex digits and hyphens plus ".jpg" passes, while
     * one with two segments or an uppercase letter throws.
     */
    private File file(Uri uri) throws FileNotFoundException {
        String segment = uri.getLastPathSegment();
        // Only a single UUID-named JPEG directly under the capture directory may be served
        if (
                !"ru.evrania.sad.files".equals(uri.getAuthority()) ||
                        uri.getPathSegments().size() != 1 ||
                        segment == null ||
                        !segment.matches("[a-f0-9-]{36}\\.jpg")
        ) {
            throw new FileNotFoundException();
        }
        return new File(new File(getContext().getCacheDir(), "capture"), segment);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File target = file(uri);
        // Creates the capture folder on demand, because opening in "w" or "rw" mode creates the
        // file but not its parent directory.
        target.getParentFile().mkdirs();
        // Only the three plain modes are accepted, so modes such as "wa" or "rwt" are refused.
        if (!mode.equals("r") && !mode.equals("w") && !mode.equals("rw")) {
            throw new FileNotFoundException();
        }
        return ParcelFileDescriptor.open(target, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        try {
            File target = file(uri);
            // With no projection, the cursor gets the display name and size columns. Any other
            // requested column is filled with null. The single row is produced even when the file
            // is absent, and in that case File.length reports 0.
            String[] columns = projection == null ? new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE } : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int index = 0; index < columns.length; index += 1) {
                row[index] = OpenableColumns.DISPLAY_NAME.equals(columns[index]) ? target.getName() :
                        OpenableColumns.SIZE.equals(columns[index]) ? target.length() : null;
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException missing) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
