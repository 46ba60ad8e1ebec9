/*
 * Names a run of numbered files from MessageFormat patterns, the first number optionally using its
 * own pattern, and keeps a cursor over them. Callers address files by number through getFile(int)
 * and selectFile, or move the cursor cyclically; shift renames each file up one slot, and
 * findOldestFile picks a slot to reuse.
 */
package org.lantelin.utility;

import java.io.File;
import java.text.MessageFormat;

/** Utility for working with sequences of indexed files. */
public class FileSequence {

    // Instance Variables
    private File[] m_files;
    /**
     * Array index of the selected file, not its number.
     */
    private int m_current;
    private int m_firstNumber;

    // Construction
    public FileSequence(
                String firstPattern,
                String pattern,
                int count)
    {
        init(firstPattern, pattern, 0, count);
    }

    public FileSequence(
                String firstPattern,
                String pattern,
                int firstNumber,
                int count)
    {
        init(firstPattern, pattern, firstNumber, count);
    }

    public FileSequence(String pattern, int count)
    {
        init(pattern, pattern, 1, count);
    }

    public FileSequence(String pattern, int firstNumber, int count)
    {
        init(pattern, pattern, firstNumber, count);
    }

    private void init(String firstPattern,
                        String pattern,
                        int firstNumber,
                        int count)
    {
        m_firstNumber = firstNumber;
        m_current = 0;
        // One slot per number from firstNumber to count inclusive; firstNumber 1 and count 3 give
        // numbers 1, 2 and 3, while the constructor passing 0 gives count+1 slots.
        m_files = new File[count - firstNumber + 1];
        for (int i = firstNumber; i <= count; ++i) {
            // The number fills the pattern's {0} argument, so "log{0}.txt" with 2 gives
            // "log2.txt".
            Object[] arguments = {new Integer(i)};
            if (i == firstNumber) {
                m_files[i - firstNumber] =
                        new File(MessageFormat.format(firstPattern,
                        arguments));
            } else {
                m_files[i - firstNumber] =
                        new File(MessageFormat.format(pattern,
                        arguments));
            }
        }
    }

    public int getNumFiles()
    {
        return m_files.length;
    }

    public File getFile(int index)
    {
        // Subtracting the first number turns a file number into an array index.
        return m_files[index - m_firstNumber];
    }

    public void selectFile(int file)
    {
        m_current = file - m_firstNumber;
    }

    public File getFile()
    {
        return m_files[m_current];
    }

    public void shift()
    {
        // Deletes the last file, then renames from the end backwards so each rename targets a name
        // just freed; with three files, the third goes, the second becomes third, the first
        // becomes second. A one-file sequence is left alone.
        int last = m_files.length - 1;
        if (last > 0) {
            m_files[last].delete();
            for (int i = last - 1; i >= 0; --i) {
                m_files[i].renameTo(m_files[i+1]);
            }
        }
    }
    
    public void moveForward()
    {
        ++m_current;
        // Wraps from the last slot back to the first.
        if(m_current == m_files.length) {
            m_current = 0;
        }
    }
    
    public void moveBack()
    {
        if(m_current == 0) {
            m_current = m_files.length - 1;
        } else {
            --m_current;
        }    
    }

    public void selectOldestFile()
    {
        selectFile(findOldestFile());
    }

    /**
     * A missing file is returned at once; otherwise the earliest last-modified time wins, ties
     * keeping the earlier slot. The result is a file number, ready for selectFile.
     */
    public int findOldestFile()
    {
        int oldestIndex = 0;
        long oldestDate = Long.MAX_VALUE;
        for (int i = 0; i < m_files.length; ++i) {
            File file = m_files[i];
            if (file.exists()) {
                long fileDate = file.lastModified();
                if (fileDate < oldestDate) {
                    oldestDate = fileDate;
                    oldestIndex = i;
                }
            } else {
                return i + m_firstNumber;
            }
        }
        return oldestIndex + m_firstNumber;
    }
}
