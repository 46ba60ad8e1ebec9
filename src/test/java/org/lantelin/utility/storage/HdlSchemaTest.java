/*
 * Loads schema.hdl from conf and checks the messages record's field types, its string length limit
 * and its three indexes, with ByDate third.
 */
package org.lantelin.utility.storage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HdlSchemaTest {
    @Test
    public void shippedSchemaGivesFieldTypesAndIndexes() throws Exception {
        HdlSchema schema = new HdlSchema("conf", "schema.hdl");
        RecordMeta messages = schema.getRecordMetaFor("messages");
        assertEquals(FieldMeta.TYPE_LONG, messages.getField("MessageNum").getType());
        assertEquals(FieldMeta.TYPE_STRING, messages.getField("MessageID").getType());
        assertEquals(250, messages.getField("MessageID").getMaxStringLength());
        assertEquals(FieldMeta.TYPE_BLOB, messages.getField("Body").getType());
        IndexMeta[] indexes = schema.getIndexMetaFor("messages", messages);
        assertEquals(3, indexes.length);
        assertEquals("ByDate", indexes[2].getName());
        // No assertions here: the test fails only if building record or index metadata for one of
        // these four databases throws.
        for (String db : new String[] { "groups", "posts", "users", "roles" })
            schema.getIndexMetaFor(db, schema.getRecordMetaFor(db));
    }
}
