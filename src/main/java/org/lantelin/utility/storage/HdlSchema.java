/*
 * Reads a schema tree with the HDL Parser, checks it against the grammar in SYNTAX, and turns its
 * database blocks into record and index descriptions. A load or the Statement constructor must set
 * m_root before any lookup runs. findDB picks the named database block, getRecordMetaFor builds a
 * RecordMeta from that block's field statements, and getIndexMetaFor builds IndexMeta entries from
 * its index blocks. Each IndexMeta marks its key fields as indexed in the RecordMeta it receives,
 * so that RecordMeta should come from getRecordMetaFor for the same database. Loads and lookups
 * are synchronized on the instance, since all of them use m_root.
 */
package org.lantelin.utility.storage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import org.lantelin.hdl.HDLException;
import org.lantelin.hdl.Parser;
import org.lantelin.hdl.Statement;
import org.lantelin.hdl.SyntaxChecker;

public class HdlSchema implements Schema {
    /**
     * Root of the parsed schema tree, whose database blocks are its children; it stays null with
     * the no-argument constructor until a load runs.
     */
    private Statement m_root;
    // Maps the position in the schema's type table (string, ustring, short, int, long, blob) to a field type code.
    private static final int FIELD_TYPES[] = {FieldMeta.TYPE_STRING, FieldMeta.TYPE_USTRING, FieldMeta.TYPE_SHORT,
            FieldMeta.TYPE_INT, FieldMeta.TYPE_LONG, FieldMeta.TYPE_BLOB};
    /**
     * Grammar the tree must match: database blocks with one name, field statements with a name, a
     * type from the table and an optional int length, and index blocks whose children are one-name
     * field statements. The type table's order must match FIELD_TYPES.
     */
    private static final String SYNTAX = "begin language schema;\n" + "  begin block database;\n" + "    args 1 1 string;\n" + "    begin statement field;\n"
            + "      args 2 3 string table int;\n" + "      table id string\n" + "            id ustring\n" + "            id short\n" + "            id int\n"
            + "            id long\n" + "            id blob;\n" + "    end;\n" + "    begin block index;\n" + "      args 2 2 string id btree;\n"
            + "      begin statement field;\n" + "        args 1 1 string;\n" + "      end;\n" + "    end;\n" + "  end;\n" + "end;\n";

    public HdlSchema() {
    }

    public HdlSchema(String filePath, String fileName) throws IOException, HDLException {
        load(filePath, fileName);
    }

    public HdlSchema(BufferedReader str) throws IOException, HDLException {
        load(str);
    }

    /**
     * Adopts a tree that is already parsed, then checks it, so a tree that breaks the grammar
     * makes the constructor throw.
     */
    public HdlSchema(Statement st) throws IOException, HDLException {
        m_root = st;
        SyntaxChecker syntaxChecker = new SyntaxChecker(SYNTAX);
        syntaxChecker.checkSyntax(m_root);
    }

    public synchronized void load(String filePath, String fileName) throws IOException, HDLException {
        File f = new File(filePath, fileName);
        BufferedReader strm = new BufferedReader(new FileReader(f));
        // The finally block closes the file even when parsing or the syntax check throws.
        try {
            load(strm);
        } finally {
            strm.close();
        }
    }

    /**
     * Parses the whole reader and checks the result against SYNTAX; the reader is not closed here,
     * so the caller keeps ownership of it.
     */
    public synchronized void load(BufferedReader str) throws IOException, HDLException {
        m_root = new Parser().parse(str);

        SyntaxChecker syntaxChecker = new SyntaxChecker(SYNTAX);
        syntaxChecker.checkSyntax(m_root);
    }

    /**
     * Scans the root's children in order and returns the first database block whose first argument
     * equals name. Other statements are skipped, and if nothing matches it throws
     * UnknownKeyException.
     */
    private Statement findDB(String name) throws StorageException, IOException {
        int numDBs = m_root.numChildren();
        for (int i = 0; i < numDBs; i++) {
            Statement child = m_root.child(i);
            if (child.name().strValue().equals("database")) {
                if (child.argument(0).strValue().equals(name)) {
                    return child;
                }
            }
        }
        throw new UnknownKeyException(name);
    }

    public synchronized RecordMeta getRecordMetaFor(String name) throws StorageException, IOException {
        Statement db = findDB(name);
        int numFields = db.numChildren();
        Vector fields = new Vector(numFields);
        for (int j = 0; j < numFields; j++) {
            Statement fstate = db.child(j);
            // Only field statements count and index blocks are skipped; schema order becomes the
            // record's field order, and so its byte layout.
            if (fstate.name().strValue().equals("field")) {
                String fname = fstate.argument(0).strValue();
                // The type argument is used as a position in FIELD_TYPES, so 2 selects TYPE_SHORT.
                int type = FIELD_TYPES[fstate.argument(1).intValue()];
                // The length is -1 when the optional third argument is absent.
                int fieldLen = fstate.numArguments() > 2 ? fstate.argument(2).intValue() : -1;
                fields.addElement(new FieldMeta(fname, fieldLen, type));
            }
        }
        return new RecordMeta(FieldMeta.toArray(fields));
    }

    /**
     * Each key name is looked up in record, and a name it lacks fails with a NullPointerException
     * inside RecordMeta.
     */
    public synchronized IndexMeta[] getIndexMetaFor(String name, RecordMeta record) throws StorageException, IOException {
        Statement db = findDB(name);

        int numIndices = db.numChildren();
        Vector indices = new Vector(numIndices);
        for (int j = 0; j < numIndices; j++) {
            Statement istate = db.child(j);
            if (istate.name().strValue().equals("index")) {
                String iname = istate.argument(0).strValue();
                int numKeys = istate.numChildren();
                String keys[] = new String[numKeys];
                for (int k = 0; k < numKeys; k++) {
                    // Each child of an index block names one key in its first argument, and the
                    // keys keep schema order, which fixes their order in computed keys.
                    keys[k] = istate.child(k).argument(0).strValue();
                }
                indices.addElement(new IndexMeta(iname, record, keys));
            }
        }
        return IndexMeta.toArray(indices);
    }
}
