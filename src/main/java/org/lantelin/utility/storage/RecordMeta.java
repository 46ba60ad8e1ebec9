/*
 * Defines a fixed byte layout for records: fields sit back to back in the given order, and each
 * starts at the sum of the lengths before it. The typed getters and setters switch on the field's
 * type and convert, so any numeric or string field can be read or written as a long or a string.
 * They narrow values or parse decimal text as needed. A blob field stores an int holding a blob
 * Storage id plus one, so zero means there is no blob. Per-field indexed flags are set from
 * outside through setIsIndexed.
 */
package org.lantelin.utility.storage;

import java.io.IOException;
import java.util.Hashtable;

public class RecordMeta {
	/**
	 * Holds one flag per field position; all flags start false on each init.
	 */
	private boolean m_indexedField[];
	/**
	 * Maps each field name to its position, held as an Integer.
	 */
	private Hashtable m_fieldsByName;
	private FieldMeta m_fields[];
	/**
	 * Holds the byte offset of each field within the record buffer.
	 */
	private int m_offsets[];
	private int m_length;

    public RecordMeta(FieldMeta[] fields) {
        init(fields);
    }

	public void init(FieldMeta[] fields) {
        m_fields = fields;
        m_length = 0;

        m_fieldsByName = new Hashtable();
        m_offsets = new int[m_fields.length];
        m_indexedField = new boolean[m_fields.length];
        // With field lengths 24, 4 and 8, the offsets become 0, 24 and 28 and m_length becomes 36.
        // A repeated name keeps its last position in the map, but every field still gets an
        // offset.
        for (int i = 0; i < fields.length; i++) {
            m_fieldsByName.put(fields[i].getName(), new Integer(i));
            m_offsets[i] = m_length;
            m_length += m_fields[i].getLength();
        }
    }

	public boolean isIndexed(int idx)
	{ return m_indexedField[idx]; }

	/**
	 * A name that is not in the map fails with NullPointerException when the null lookup result is
	 * unboxed.
	 */
	public void setIsIndexed(String name, boolean ii)
	{ m_indexedField[((Integer) m_fieldsByName.get(name)).intValue()] = ii; }

	/**
	 * A name that is not in the map throws NullPointerException.
	 */
	public int getFieldIndex(String name)
	{ return ((Integer) m_fieldsByName.get(name)).intValue(); }

	public FieldMeta getField(String name)
	{ return m_fields[((Integer) m_fieldsByName.get(name)).intValue()]; }

	public FieldMeta getField(int idx)
	{ return m_fields[idx]; }

	/**
	 * Returns the internal array itself, so edits to it reach this meta.
	 */
	public FieldMeta[] getFields()
	{ return m_fields; }

	public int getNumFields()
	{ return m_fields.length; }

	public int getLength()
	{ return m_length; }

	/**
	 * The narrowing cast keeps only the low 16 bits, so a long field holding 70000 reads as 4464.
	 */
	public short getShortFromBuffer(int idx, byte buf[]) {
        return (short) getLongFromBuffer(idx, buf);
	}

    public int getIntFromBuffer(int idx, byte buf[]) {
        return (int) getLongFromBuffer(idx, buf);
    }

    public long getLongFromBuffer(int idx, byte buf[]) {
        // A blob field falls to the default case and throws RuntimeException.
        switch (m_fields[idx].getType()) {
            case FieldMeta.TYPE_SHORT:
                return Packer.getShort(buf, m_offsets[idx]);
            case FieldMeta.TYPE_INT:
                return Packer.getInt(buf, m_offsets[idx]);
            case FieldMeta.TYPE_LONG:
                return Packer.getLong(buf, m_offsets[idx]);
            case FieldMeta.TYPE_STRING:
            case FieldMeta.TYPE_USTRING:
                // String fields, read in their own form, must hold a decimal number; anything else
                // throws NumberFormatException.
                return Long.parseLong(getStringFromBuffer(idx, buf));
            default:
                throw new RuntimeException();
        }
    }

    public String getStringFromBuffer(int idx, byte buf[]) {
        // Numbers are rendered through FieldMeta helpers, and a blob field throws
        // RuntimeException.
        switch (m_fields[idx].getType()) {
            case FieldMeta.TYPE_SHORT:
                return FieldMeta.shortToString(Packer.getShort(buf, m_offsets[idx]));
            case FieldMeta.TYPE_INT:
                return FieldMeta.intToString(Packer.getInt(buf, m_offsets[idx]));
            case FieldMeta.TYPE_LONG:
                return FieldMeta.longToString(Packer.getLong(buf, m_offsets[idx]));
            case FieldMeta.TYPE_STRING:
                return Packer.getString(buf, m_offsets[idx]);
            case FieldMeta.TYPE_USTRING:
                return Packer.getUString(buf, m_offsets[idx]);
            default:
                throw new RuntimeException();
        }
    }

    public void setStringInBuffer(String val, int idx, byte buf[]) {
        FieldMeta field = m_fields[idx];
        switch (field.getType()) {
            case FieldMeta.TYPE_SHORT:
                // A short field parses the text as an int and keeps its low 16 bits, so "70000"
                // stores 4464; text that is not a number throws NumberFormatException.
                Packer.putShort((short) Integer.parseInt(val), buf, m_offsets[idx]);
                break;
            case FieldMeta.TYPE_INT:
                Packer.putInt(Integer.parseInt(val), buf, m_offsets[idx]);
                break;
            case FieldMeta.TYPE_LONG:
                Packer.putLong(Long.parseLong(val), buf, m_offsets[idx]);
                break;
            case FieldMeta.TYPE_STRING:
                // Text longer than the field length is cut to that many characters before it is
                // packed.
                Packer.putString(val, field.getLength(), buf, m_offsets[idx]);
                break;
            case FieldMeta.TYPE_USTRING:
                Packer.putUString(val, field.getLength(), buf, m_offsets[idx]);
                break;
            default:
                throw new RuntimeException();
        }
    }

    public void setShortInBuffer(short val, int idx, byte buf[])
    { setLongInBuffer(val, idx, buf); }

    public void setIntInBuffer(int val, int idx, byte buf[])
    { setLongInBuffer(val, idx, buf); }

    /**
     * Short and int fields keep only the low bits of val, so storing 70000 into a short field
     * stores 4464.
     */
    public void setLongInBuffer(long val, int idx, byte buf[]) {
        FieldMeta field = m_fields[idx];
        switch (field.getType()) {
            case FieldMeta.TYPE_SHORT:
                Packer.putShort((short) val, buf, m_offsets[idx]);
                break;
            case FieldMeta.TYPE_INT:
                Packer.putInt((int) val, buf, m_offsets[idx]);
                break;
            case FieldMeta.TYPE_LONG:
                Packer.putLong(val, buf, m_offsets[idx]);
                break;
            case FieldMeta.TYPE_STRING:
            case FieldMeta.TYPE_USTRING:
                // Each string kind is written in its own form.
                setStringInBuffer(String.valueOf(val), idx, buf);
                break;
            default:
                throw new RuntimeException();
        }
    }

    public byte[] getBlobFromBuffer(int idx, byte buf[], Storage blobs) throws IOException, StorageException {
        if (m_fields[idx].getType() != FieldMeta.TYPE_BLOB)
            throw new RuntimeException();
        // The stored value is the id plus one, so the zero of a fresh buffer maps to -1 and gives
        // an empty array without touching storage.
        int id = Packer.getInt(buf, m_offsets[idx]) - 1;
        return id == -1 ? new byte[0] : blobs.get(id);
    }

    public void setBlobInBuffer(byte data[], int idx, byte buf[], Storage blobs) throws IOException, StorageException {
        if (m_fields[idx].getType() != FieldMeta.TYPE_BLOB)
            throw new RuntimeException();
        int id = Packer.getInt(buf, m_offsets[idx]) - 1;
        // Replacing a blob releases the old one first, then stores the new data and writes its id
        // plus one.
        if (id != -1)
            blobs.release(id);
        id = blobs.put(data);
        Packer.putInt(id + 1, buf, m_offsets[idx]);
    }

    /**
     * Releases every blob the buffer refers to, but leaves the ids in the buffer.
     */
    public void deleteBlobsForBuffer(byte buf[], Storage blobs) throws IOException, StorageException {
        for (int i = 0; i < m_fields.length; i++) {
            if (m_fields[i].getType() == FieldMeta.TYPE_BLOB) {
                int id = Packer.getInt(buf, m_offsets[i]) - 1;
                if (id != -1)
                    blobs.release(id);
            }
        }
    }
}
