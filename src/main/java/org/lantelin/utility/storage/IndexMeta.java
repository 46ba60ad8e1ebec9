/*
 * Describes one index over a record layout: the ordered positions of its key fields, the longest
 * key it can produce, and how a key is built from a record. Building one marks each key field as
 * indexed in the shared RecordMeta.
 */
package org.lantelin.utility.storage;

import java.util.Vector;

public class IndexMeta {

    private String m_name;
    private RecordMeta m_meta;
    private int[] m_fields;
    private int m_length;
    public static final char KEY_SEP_CHAR = '\0';

    public IndexMeta(String name, RecordMeta meta, String[] keys) {
        init(name, meta, keys);
    }

    public void init(String name, RecordMeta meta, String[] keys) {
        m_name = name;
        m_meta = meta;
        m_length = 0;
        m_fields = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            meta.setIsIndexed(keys[i], true);
            m_fields[i] = m_meta.getFieldIndex(keys[i]);
            // Each key field adds its maximum string length plus one for the separator, so keys
            // with maxima 10 and 5 give 17.
            m_length += 1 + m_meta.getField(m_fields[i]).getMaxStringLength();
        }
    }

    public String getName() {
        return m_name;
    }

    public int getKeyLength() {
        return m_length;
    }

    public String computeKey(Record data) {
        StringBuffer key = new StringBuffer();
        for (int i = 0; i < m_fields.length; i++) {
            key.append(data.getString(m_fields[i]));
            // Every value, the last one included, is followed by the separator, so "ab" and "7"
            // give "ab\0" followed by "7\0".
            key.append(KEY_SEP_CHAR);
        }
        return key.toString();
    }

    public static IndexMeta[] toArray(Vector v) {
        // Locking the vector keeps its size and its contents consistent between sizing the array
        // and copying into it.
        synchronized (v) {
            IndexMeta[] indices = new IndexMeta[v.size()];
            v.copyInto(indices);
            return indices;
        }
    }
}
