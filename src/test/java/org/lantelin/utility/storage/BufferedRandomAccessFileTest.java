/*
 * Checks two behaviours of BufferedRandomAccessFile: its input stream reports -1 once all written
 * data is read, and writes made after abort still reach the file.
 */
package org.lantelin.utility.storage;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;

public class BufferedRandomAccessFileTest {
    @Test
    public void streamReadEndsAtEndOfFile() throws Exception {
        File file = File.createTempFile("braf", ".dat");
        BufferedRandomAccessFile f = new BufferedRandomAccessFile(file.getPath());
        f.write(new byte[700], 0, 700);
        f.seek(0);
        InputStream in = f.getInput();
        byte[] buf = new byte[512];
        int total = 0, count = 0;
        // The cap of ten reads ends the loop even if -1 never comes; 700 bytes should arrive as
        // 512 then 188, then -1 stops it.
        for (int i = 0; i < 10 && (count = in.read(buf, 0, buf.length)) > 0; i++)
            total += count;
        assertEquals(700, total);
        assertEquals(-1, count);
        f.close();
    }

    @Test
    public void writeAfterAbortReachesTheFile() throws Exception {
        File file = File.createTempFile("braf", ".dat");
        BufferedRandomAccessFile f = new BufferedRandomAccessFile(file.getPath());
        f.write(new byte[] { 1, 2, 3 }, 0, 3);
        f.abort();
        f.write(new byte[] { 4, 5 }, 0, 2);
        f.close();
        // The length is 2, so the three bytes written before abort never reach the file.
        assertEquals(2, file.length());
    }
}
