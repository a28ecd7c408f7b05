/*
 * Checks that CaptureProvider, registered under ru.evrania.sad.files, opens and queries only files
 * whose names match the ones MainActivity gives camera output, and only in plain read and write
 * modes.
 */
package ru.evrania.sad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureProviderTest {
    /**
     * Shaped like those names: a 36-character UUID followed by .jpg.
     */
    private static final String NAME = "0123abcd-0000-4000-8000-0123456789ab.jpg";
    private final CaptureProvider provider = Robolectric.setupContentProvider(CaptureProvider.class, "ru.evrania.sad.files");

    @Test
    public void servesOnlyUuidNamedJpegsInItsOwnAuthority() throws Exception {
        // Each URI breaks one rule: a foreign authority, an extra path segment, a name that isn't
        // a UUID, and a PNG extension. Each must fail to open and return a null cursor.
        for (String uri : new String[] { "content://other.files/" + NAME, "content://ru.evrania.sad.files/a/" + NAME,
                "content://ru.evrania.sad.files/photo.jpg", "content://ru.evrania.sad.files/" + NAME.replace("jpg", "png") }) {
            assertThrows(FileNotFoundException.class, () -> provider.openFile(Uri.parse(uri), "r"));
            assertNull(provider.query(Uri.parse(uri), null, null, null, null));
        }
        Uri photo = Uri.parse("content://ru.evrania.sad.files/" + NAME);
        // Read, write and read-write open, while append and read-write-truncate are refused.
        for (String mode : new String[] { "w", "rw", "r" }) {
            assertNotNull(provider.openFile(photo, mode));
        }
        for (String mode : new String[] { "wa", "rwt" }) {
            assertThrows(FileNotFoundException.class, () -> provider.openFile(photo, mode));
        }
    }

    @Test
    public void queryGivesNameAndSizeAndNullForUnknownColumns() {
        Uri photo = Uri.parse("content://ru.evrania.sad.files/" + NAME);
        try (Cursor cursor = provider.query(photo, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(NAME, cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // Nothing was written under NAME in this test, so SIZE reads 0.
            assertEquals(0, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // A projection is kept in the requested order and width, and _data, which the provider
        // doesn't fill, comes back as a null column.
        try (Cursor cursor = provider.query(photo, new String[] { "_data", OpenableColumns.SIZE }, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(2, cursor.getColumnCount());
            assertTrue(cursor.isNull(0));
            assertEquals(0, cursor.getLong(1));
        }
    }
}
