/*
 * Opens a Database over files in one directory: a fixed-length data file sized from the record
 * layout, a blob file of 1024-byte records, and one B-tree index file per index definition. Both
 * constructors go through initializeDatabase, which opens all files and then hands the layout and
 * storage to the base class. main is a demo that inserts four rows, replaces the last row's blob,
 * and walks each index from its start, printing every record.
 */
package org.lantelin.utility.storage;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

public class SimpleDatabase extends Database {
    private FileStorage m_datafile;
    private VariableStorage m_blobfile;
    private BTreeIndex[] m_indexes;

    public SimpleDatabase(RecordMeta meta, IndexMeta[] indexes, String dir, String name) throws IOException, StorageException {
        initializeDatabase(meta, indexes, dir, name);
    }

    public SimpleDatabase(Schema schema, String dir, String name) throws IOException, StorageException {
        RecordMeta meta = schema.getRecordMetaFor(name);
        initializeDatabase(meta, schema.getIndexMetaFor(name, meta), dir, name);
    }

    private void initializeDatabase(RecordMeta meta, IndexMeta[] indexMetas, String dir, String name) throws IOException,
            StorageException {
        // Appending the separator lets callers pass the directory with or without a trailing one;
        // ".", for example, becomes "./" on Unix.
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }

        m_datafile = new FileStorage(dir + name + ".data", meta.getLength());
        // VariableStorage keeps 8 bytes of each record for its header, so each blob node here
        // carries 1016 payload bytes.
        m_blobfile = new VariableStorage(dir + name + "_blobs.data", 1024);

        m_indexes = new BTreeIndex[indexMetas.length];
        for (int k = 0; k < m_indexes.length; k++) {
            // For base name "_test" and index "Both" this gives "_test_Both.index" inside the
            // directory.
            String filename = dir + name + "_" + indexMetas[k].getName() + ".index";
            // The same 10 goes to calcRecordLength and the BTreeIndex constructor, so the record
            // size of the file matches what the index writes.
            int length = BTreeIndex.calcRecordLength(indexMetas[k].getKeyLength(), 10);
            FileStorage storage = new FileStorage(filename, length);
            m_indexes[k] = new BTreeIndex(storage, indexMetas[k].getKeyLength(), 10);
        }

        setMeta(meta, indexMetas);
        setStorage(m_datafile, m_blobfile, m_indexes);
    }

    ///////////////////////////////////////////////////////////////////////////
    // test
    ///////////////////////////////////////////////////////////////////////////

    private static void walk(String indexname, DatabaseNavigator nav) throws Exception {
        PrintStream p = System.out;
        p.println("Index: " + indexname);

        int k = 1;
        while (nav.isValid()) {
            p.println("record #" + k + ": key = '" + nav.getKey() + "'");

            Record r = nav.getRecord();
            p.println("  GroupName : " + r.getString("GroupName"));
            p.println("  NextNumber: " + r.getString("NextNumber"));
            p.println("        Body: " + new String(r.getBlob("Body")));

            nav.next();
            k++;
        }
    }

    public static void main(String[] argv) throws Exception {
        FieldMeta[] fields = new FieldMeta[] { new FieldMeta("GroupName", 48, FieldMeta.TYPE_STRING),
                new FieldMeta("NextNumber", FieldMeta.TYPE_SHORT), new FieldMeta("Body", FieldMeta.TYPE_BLOB), };
        RecordMeta meta = new RecordMeta(fields);
        IndexMeta[] indexes = new IndexMeta[] { new IndexMeta("GroupName", meta, new String[] { "GroupName", }),
                new IndexMeta("NextNumber", meta, new String[] { "NextNumber" }),
                new IndexMeta("Both", meta, new String[] { "GroupName", "NextNumber" }), };

        Database db = new SimpleDatabase(meta, indexes, ".", "_test");

        byte[] hello = Packer.stringToBytes("Hello");
        byte[] olleh = Packer.stringToBytes("Olleh");

        Record record = db.getBlank();

        record.reset();
        record.setString(0, "clnews.development");
        record.setInt(1, 18);
        record.setBlob(2, hello);
        db.insert(record);

        record.reset();
        record.setString(0, "clnews.announce");
        record.setInt(1, 4);
        record.setBlob(2, hello);
        db.insert(record);

        record.reset();
        record.setString(0, "clnews.support");
        record.setInt(1, 176);
        record.setBlob(2, hello);
        db.insert(record);

        record.reset();
        record.setString(0, "clnews.discuss");
        record.setInt(1, 43);
        record.setBlob(2, hello);
        db.insert(record);

        // The record still holds the fields of the last insert, "clnews.discuss" and 43, so only
        // the blob differs in the update.
        record.setBlob(2, olleh);
        db.update(record);

        for (int k = 0; k < indexes.length; k++) {
            // Index numbers follow the order of the IndexMeta array, and navigation starts at the
            // empty key.
            walk(indexes[k].getName(), db.navigate(k, ""));
        }

        db.close();
    }
}
