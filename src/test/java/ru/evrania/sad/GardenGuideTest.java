/*
 * Tests GardenGuide's download and save steps without a network, using a mocked HttpURLConnection
 * for fetch, synthetic bodies for cachePdf and a mocked ContentResolver for save. Each refusal is
 * identified by its IOException message, and a refused fetch must still disconnect.
 */
package ru.evrania.sad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GardenGuideTest {
    private final File cache = RuntimeEnvironment.getApplication().getCacheDir();

    /**
     * Builds a body of exactly size bytes: the five-byte %PDF- header, then padding. For example,
     * pdf(10) is the header plus five more bytes.
     */
    private static InputStream pdf(long size) {
        return new SequenceInputStream(new ByteArrayInputStream("%PDF-".getBytes()), new InputStream() {
            long left = size - 5;

            @Override
            public int read() {
                return left-- > 0 ? ' ' : -1;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                // Bulk reads leave the buffer's contents unchanged and only report a count, capped
                // by what is left.
                int count = (int) Math.min(length, left);
                left -= count;
                return count > 0 ? count : -1;
            }
        });
    }

    /**
     * Asserts the exact refusal message and that the connection was disconnected on the failure
     * path.
     */
    private void assertRefused(String message, HttpURLConnection connection) throws Exception {
        assertEquals(message, assertThrows(IOException.class, () -> GardenGuide.fetch(cache, "session=x", connection)).getMessage());
        verify(connection).disconnect();
    }

    @Test
    public void fetchTakesOnlyA200WithExactlyThePdfType() throws Exception {
        HttpURLConnection missing = mock(HttpURLConnection.class);
        // A redirect is refused even when the type is correct.
        when(missing.getResponseCode()).thenReturn(302);
        when(missing.getHeaderField("Content-Type")).thenReturn("application/pdf");
        assertRefused("PDF unavailable", missing);
        HttpURLConnection typed = mock(HttpURLConnection.class);
        when(typed.getResponseCode()).thenReturn(200);
        // A parameter after the media type is refused too, so the whole header must match.
        when(typed.getHeaderField("Content-Type")).thenReturn("application/pdf; charset=binary");
        assertRefused("PDF unavailable", typed);
    }

    @Test
    public void cachePdfChecksSignatureLengthAndCap() throws Exception {
        // One case per index: an HTML body fails the signature check, a declared length of 32 MiB
        // + 1 is oversized, a declared 11 against a 10-byte body is incomplete, and an undeclared
        // length (-1) with 32 MiB + 1 bytes hits the cap while reading.
        String[] refused = { "Invalid PDF", "Oversized PDF", "Incomplete PDF", "Oversized PDF" };
        InputStream[] bodies = { new ByteArrayInputStream("<html>".getBytes()), pdf(10), pdf(10), pdf(32 * 1024 * 1024 + 1) };
        long[] lengths = { -1, 32 * 1024 * 1024 + 1, 11, -1 };
        for (int index = 0; index < refused.length; index += 1) {
            int at = index;
            assertEquals(refused[at], assertThrows(IOException.class,
                    () -> GardenGuide.cachePdf(cache, bodies[at], lengths[at])).getMessage());
        }
        // Refused bodies leave no file in the cache.
        assertEquals(0, cache.list().length);
        // A declared length of 10 matching a 10-byte body yields a 10-byte file.
        assertEquals(10, Files.size(GardenGuide.cachePdf(cache, pdf(10), 10).toPath()));
    }

    @Test
    public void saveFailsWhenTheDestinationGivesNoStream() throws Exception {
        // An unstubbed mock returns null from openOutputStream, which save must report as an
        // IOException.
        ContentResolver resolver = mock(ContentResolver.class);
        File source = GardenGuide.cachePdf(cache, pdf(10), -1);
        assertEquals("Destination unavailable", assertThrows(IOException.class,
                () -> GardenGuide.save(resolver, Uri.parse("content://documents/1"), source)).getMessage());
    }
}
