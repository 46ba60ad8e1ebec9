/*
 * Holds one row as a byte buffer laid out by RecordMeta, and reads or writes typed field values
 * through that meta, either by position or by name. Blob contents are not kept in the buffer.
 * setBlob stages bytes in m_blobMods, and getBlob returns a staged value before a stored one.
 * writeBlobs later puts each staged value into the blob Storage and writes its id into the buffer.
 * An id of -1 marks a record that has not yet been given one. Once an id is set, the typed setters
 * refuse to change indexed fields.
 */
package org.lantelin.utility.storage;

import java.io.IOException;
import java.util.Vector;

public class Record {
    /**
     * Holds -1 until setId assigns a value; the setters check it before allowing edits to indexed
     * fields.
     */
    private int m_id;
    private RecordMeta m_meta;
    private byte[] m_buffer;
    /**
     * Holds the blob contents; the buffer keeps only their ids.
     */
    private Storage m_blobs;
    /**
     * Has one slot per field: a non-null slot holds staged bytes not yet written, and null means
     * reads use the stored blob.
     */
    private byte[][] m_blobMods;
    private Database m_owner;

    /**
     * Starts with a zero-filled buffer and id -1; a zero blob slot reads back as an empty blob
     * because stored ids are offset by one.
     */
    Record(RecordMeta meta, Storage blobs, Database owner) {
        this(meta, -1, new byte[meta.getLength()], blobs, owner);
    }

    /**
     * setBytes keeps the given array by reference, so later writes change the caller's array.
     */
    Record(RecordMeta meta, int id, byte[] buf, Storage blobs, Database owner) {
        m_meta = meta;
        m_id = id;
        m_blobs = blobs;
        setBytes(buf);
        m_blobMods = new byte[m_meta.getNumFields()][];
        m_owner = owner;
    }

    public Database getDB() {
        return m_owner;
    }

    /**
     * Returns the record to its fresh state, with id -1, a new zeroed buffer and no staged blobs;
     * blobs that the old buffer referenced stay in storage.
     */
    public void reset() {
        m_id = -1;
        setBytes(new byte[m_meta.getLength()]);
        m_blobMods = new byte[m_meta.getNumFields()][];
    }

    /**
     * Returns the live buffer, so changes to this array change the record.
     */
    public byte[] getBytes() {
        return m_buffer;
    }

    public void setBytes(byte[] data) {
        m_buffer = data;
    }

    void setId(int id) {
        m_id = id;
    }

    int getId() {
        return m_id;
    }

    public RecordMeta getMeta() {
        return m_meta;
    }

    /**
     * Name lookups go through RecordMeta.getFieldIndex, and an unknown name throws
     * NullPointerException.
     */
    public String getString(String name) {
        return m_meta.getStringFromBuffer(m_meta.getFieldIndex(name), m_buffer);
    }

    public short getShort(String name) {
        return m_meta.getShortFromBuffer(m_meta.getFieldIndex(name), m_buffer);
    }

    public int getInt(String name) {
        return m_meta.getIntFromBuffer(m_meta.getFieldIndex(name), m_buffer);
    }

    public long getLong(String name) {
        return m_meta.getLongFromBuffer(m_meta.getFieldIndex(name), m_buffer);
    }

    /**
     * RecordMeta converts by field type, so calling getString on an int field gives the text of
     * its number.
     */
    public String getString(int idx) {
        return m_meta.getStringFromBuffer(idx, m_buffer);
    }

    public short getShort(int idx) {
        return m_meta.getShortFromBuffer(idx, m_buffer);
    }

    public int getInt(int idx) {
        return m_meta.getIntFromBuffer(idx, m_buffer);
    }

    public long getLong(int idx) {
        return m_meta.getLongFromBuffer(idx, m_buffer);
    }

    public void setString(String name, String val) {
        setString(m_meta.getFieldIndex(name), val);
    }

    public void setShort(String name, short val) {
        setShort(m_meta.getFieldIndex(name), val);
    }

    public void setInt(String name, int val) {
        setInt(m_meta.getFieldIndex(name), val);
    }

    public void setLong(String name, long val) {
        setLong(m_meta.getFieldIndex(name), val);
    }

    /**
     * An indexed field may be set only while the id is -1; after that the setter throws
     * RuntimeException before touching the buffer.
     */
    public void setString(int idx, String val) {
        if (m_id != -1 && m_meta.isIndexed(idx))
            throw new RuntimeException("cannot modify indexed field");
        m_meta.setStringInBuffer(val, idx, m_buffer);
    }

    public void setShort(int idx, short val) {
        if (m_id != -1 && m_meta.isIndexed(idx))
            throw new RuntimeException("cannot modify indexed field");
        m_meta.setShortInBuffer(val, idx, m_buffer);
    }

    public void setInt(int idx, int val) {
        if (m_id != -1 && m_meta.isIndexed(idx))
            throw new RuntimeException("cannot modify indexed field");
        m_meta.setIntInBuffer(val, idx, m_buffer);
    }

    public void setLong(int idx, long val) {
        if (m_id != -1 && m_meta.isIndexed(idx))
            throw new RuntimeException("cannot modify indexed field");
        m_meta.setLongInBuffer(val, idx, m_buffer);
    }

    public byte[] getBlob(String name) throws IOException, StorageException {
        return getBlob(m_meta.getFieldIndex(name));
    }

    /**
     * A staged value wins and is returned as the same array that was staged.
     */
    public byte[] getBlob(int idx) throws IOException, StorageException {
        if (m_blobMods[idx] != null) {
            return m_blobMods[idx];
        } else {
            return m_meta.getBlobFromBuffer(idx, m_buffer, m_blobs);
        }
    }

    /**
     * Each byte becomes one char in the range 0 to 255.
     */
    public String getBlobAsString(int idx) throws IOException, StorageException {
        return Packer.stringFromBytes(getBlob(idx), 0);
    }

    public String getBlobAsString(String name) throws IOException, StorageException {
        return Packer.stringFromBytes(getBlob(name), 0);
    }

    public void setBlob(String name, byte[] val) {
        setBlob(m_meta.getFieldIndex(name), val);
    }

    /**
     * This only stages the bytes, and neither the buffer nor storage changes until writeBlobs
     * runs. Staging null makes reads use the stored blob again, and no indexed-field check applies
     * here.
     */
    public void setBlob(int idx, byte[] val) {
        m_blobMods[idx] = val;
    }

    /**
     * Each char keeps only its low 8 bits when it is turned into a byte.
     */
    public void setBlob(String name, String val) throws IOException {
        setBlob(name, Packer.stringToBytes(val));
    }

    public void setBlob(int idx, String val) throws IOException {
        setBlob(idx, Packer.stringToBytes(val));
    }

    /**
     * Releases each blob id the current buffer refers to, and staged values play no part.
     */
    void deleteBlobs() throws IOException, StorageException {
        m_meta.deleteBlobsForBuffer(m_buffer, m_blobs);
    }

    /**
     * For each staged slot, the old blob is released, the new bytes are stored and the new id is
     * written into the buffer; the slots stay staged afterwards.
     */
    void writeBlobs() throws IOException, StorageException {
        for (int i = 0; i < m_blobMods.length; i++) {
            if (m_blobMods[i] != null) {
                m_meta.setBlobInBuffer(m_blobMods[i], i, m_buffer, m_blobs);
            }
        }
    }

    public static Record[] toArray(Vector list) {
        // Locking the vector keeps its size and its contents consistent between sizing the array
        // and copying into it.
        synchronized (list) {
            Record[] records = new Record[list.size()];
            list.copyInto(records);
            return records;
        }
    }
}
