/*
 * Round-trips one named stream through the compound storage file. It writes data into a new
 * storage held in memory, checks that the bytes start with the storage signature, then reopens
 * them and reads the stream back. Two lengths are used, so that both the mini-sector and the
 * regular-sector paths are taken.
 */
package com.f1j.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

class CompoundFileTest {

    /**
     * Reopens the file bytes for reading only and returns the named stream's contents. The stream
     * named Book was never written, so opening it must give null.
     */
    private static byte[] readBack(byte[] file, String name, int length) throws Exception {
        BiffFile storage = new BiffFile(null, new ByteArrayInputStream(file), null);
        PagedFile stream = storage.openExistingStream(name);
        byte[] data = new byte[length];
        // One byte more than the stream holds is asked for, so the returned count shows that the
        // stream ends where the written data did.
        assertEquals(length, stream.read2(data, 0, length + 1));
        assertNull(storage.openExistingStream("Book"));
        return data;
    }

    @Test
    void streamsSurviveWritingAndReading() throws Exception {
        // A small stream lives in mini sectors, a large one in regular sectors.
        for (int length : new int[] {100, 70000}) {
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++)
                data[i] = (byte) (i * 7 + 3);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BiffFile storage = new BiffFile(null, null, out);
            PagedFile stream = storage.openOrCreateStream("Workbook");
            stream.write2(data, 0, length);
            // The stream is closed first, then the storage, and only after both are the file bytes
            // taken from out.
            stream.close();
            storage.close();
            byte[] file = out.toByteArray();
            assertTrue(BiffFile.hasSignature(file, 8));
            assertArrayEquals(data, readBack(file, "Workbook", length));
        }
    }
}
