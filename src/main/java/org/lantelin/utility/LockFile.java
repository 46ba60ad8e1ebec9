package org.lantelin.utility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;

/**
 Simplifies creating lock files.
 */
public class LockFile {

    public LockFile(String path) {
        this(new File(path));
    }

    public LockFile(String dir, String file) {
        this(new File(dir, file));
    }

    private LockFile(File lockFile) {
        m_file = lockFile;
        m_created = false;
    }


    public synchronized void delete() {
        // Only a file this instance created is removed, and a file that already existed is left
        // alone.
        if (m_created) {
            m_file.delete();
            m_created = false;
        }
    }

    /**
     @param msg - message to write into the file
     @returns true: lock file successfully created, false: lock file already exists
     @throws IOException error writing to lock file
     */
    public synchronized boolean create(String msg) throws IOException {
        // A repeat call on the same instance succeeds without rewriting the file.
        if (m_created) {
            return true;
        }
        // Creating the file is the test, so of two callers only one gets the lock.
        if (!m_file.createNewFile()) {
            return false;
        }
        try {
            FileWriter fw = new FileWriter(m_file);
            PrintWriter w = new PrintWriter(fw);
            try {
                // The message is wrapped to 80-column lines with no indent.
                String[] msglines =
                        Misc.wrapString(msg, 80, 0, 0);
                for (int i = 0; i < msglines.length; ++i) {
                    w.println(msglines[i]);
                }
                if (w.checkError()) {
                    throw new IOException("error writing to lock file");
                }
            } finally {
                w.close();
            }
        }
        catch (IOException ex) {
            // A partly written file is removed so a failed create leaves no lock behind, and
            // m_created stays false.
            m_file.delete();
            throw ex;
        }
        m_created = true;
        return true;
    }

    public String getPath() {
        return m_file.getPath();
    }

    public boolean create(String pattern, Object[] arguments)
            throws IOException {
        return create(MessageFormat.format(pattern, arguments));
    }

    /**
     * Removes the file when the object is collected, if delete() was not called.
     */
    public void finalize() throws Throwable {
        super.finalize();
        delete();
    }

    private File m_file;
    private boolean m_created;
}
