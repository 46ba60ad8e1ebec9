/*
 * Checks that a TYPE_USTRING field of length 10 converts both ways: the long 42 reads back as
 * "42", and "17" reads back as 17.
 */
package org.lantelin.utility.storage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordMetaTest {
    @Test
    public void ustringFieldKeepsNumbersInItsOwnForm() {
        RecordMeta meta = new RecordMeta(new FieldMeta[] { new FieldMeta("u", 10, FieldMeta.TYPE_USTRING) });
        byte[] buf = new byte[meta.getLength()];
        meta.setLongInBuffer(42, 0, buf);
        assertEquals("42", meta.getStringFromBuffer(0, buf));
        meta.setStringInBuffer("17", 0, buf);
        assertEquals(17, meta.getLongFromBuffer(0, buf));
    }
}
