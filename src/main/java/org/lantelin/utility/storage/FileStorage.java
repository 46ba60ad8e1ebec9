/*
 * Stores fixed-length byte records in one file, addressed by integer slot ids. A 16-byte header
 * holds a magic number, a version, the physical slot length and the id at the head of a free list;
 * each slot after it is one status byte followed by the record bytes. Released slots are marked
 * AVAILABLE and linked through a four-byte next id stored just after the status byte, and put
 * reuses them before appending new slots at the end. The in-memory free head and append count
 * mirror the file and are re-read from the header after an abort or a failed or recovered commit.
 */
package org.lantelin.utility.storage;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.lantelin.utility.SuperHashtable;

/**
* This class implements a storage mechanism that uses actual files.  This
* is used as a mechanism to access files.  There is also a free-list
* mechanism that is used to store free memory.
*/

public class FileStorage
implements Storage
{

// CONSTRUCT: FileStorage
//

private BufferedRandomAccessFile m_file;
private int m_logicalLength;    // data RECORD LENGTH
/**
 * At least FREE_REC_LEN, so a free slot always has room for its status byte and its four-byte next
 * id; for example, recLen 3 gives 4, which is raised to 5.
 */
private int m_physicalLength;   // data LENGTH + 1 Status Byte
/**
 * Id of the next slot to append. It is not stored in the header but derived from the file length
 * in readHeader.
 */
private int m_nextAppend;
/**
 * Head id of the free list, or NONE_FREE; every change to it is also written to HDR_FREE_PTR in
 * the file.
 */
private int m_nextFree;
private byte [] m_header;

// STATUS BYTE
//

private static final byte AVAILABLE = 0;
private static final byte RESERVED = -18;

// HEADER MEMORY LAYOUT
//

private static final int HEADER_START  = 0;
/**
 * Four ints, at the HDR_ offsets below.
 */
private static final int HEADER_LENGTH = 4 * 4;
private static final int HDR_MAGIC    = 0;
private static final int HDR_VERSION  = 4;
private static final int HDR_REC_LEN  = 8;
private static final int HDR_FREE_PTR = 12;

// HEADER VALUES
//

private static final int MAGIC = 0xDA1ABA5E;
private static final short VERSION = 1;

// FREE LIST MEMORY LAYOUT
//

private static final int POS_FREE_LIST = 0;

// FREE RECORD MEMORY LAYOUT
//

private static final int FREE_REC_LEN = 5;

// LIST INDICATORS
//

private static final int NONE_FREE = -1;

// CONSTRUCTOR
//

public FileStorage(String file)
throws IOException
{
    // Opens only existing files and adopts the slot length stored in their header, because
    // m_physicalLength is still 0 when readHeader compares it.
    if ( ! new File(file).exists() )
        throw new FileNotFoundException(file);
    m_header = new byte[HEADER_LENGTH];
    m_file = new BufferedRandomAccessFile(file);
    try { readHeader(false); }
    catch ( IOException ex ) { m_file.close(); throw ex; }
}

public FileStorage(String file, int recLen)
throws IOException
{
    this(file, recLen, true);
}

/**
 * With create true, an existing file must have the same slot length; with create false, its stored
 * length is taken instead. An empty file gets a fresh header either way.
 */
public FileStorage(String file, int recLen, boolean create)
throws IOException
{
    m_logicalLength = recLen;
    m_physicalLength = recLen + 1;
    if ( m_physicalLength < FREE_REC_LEN )
        m_physicalLength = FREE_REC_LEN;
    m_file = new BufferedRandomAccessFile(file);
    try { init(create); }
    catch ( IOException ex ) { m_file.close(); throw ex; }
}

private void init(boolean create)
throws IOException
{
    m_header = new byte[HEADER_LENGTH];
    long size = m_file.length();
    // An empty file is initialized, while a non-empty file shorter than a header is rejected
    // rather than read.
    if ( size == 0 )
    {
        Packer.putInt(MAGIC, m_header, HDR_MAGIC);
        Packer.putInt(VERSION, m_header, HDR_VERSION);
        Packer.putInt(m_physicalLength, m_header, HDR_REC_LEN);
        Packer.putInt(NONE_FREE, m_header, HDR_FREE_PTR);
        m_file.seek(HEADER_START);
        m_file.write(m_header, 0, m_header.length);
        m_nextFree = NONE_FREE;
        m_nextAppend = 0;
    }
    else if ( size < HEADER_LENGTH )
        throw new IOException("invalid file size");
    else
        readHeader(create);
}

private void readHeader(boolean create)
throws IOException
{
    long size = m_file.length();
    m_file.seek(HEADER_START);
    m_file.read(m_header, 0, m_header.length);
    if ( Packer.getInt(m_header, HDR_MAGIC) != MAGIC )
        throw new IOException("invalid file type");
    if ( Packer.getInt(m_header, HDR_VERSION) != VERSION )
        throw new IOException("unsupported file version");
    if ( Packer.getInt(m_header, HDR_REC_LEN) != m_physicalLength )
    {
        if ( create )
            throw new InvalidRecordLengthException();
        else
        {
            // The logical length is derived as one less than the stored slot length.
            m_physicalLength = Packer.getInt(m_header, HDR_REC_LEN);
            m_logicalLength = m_physicalLength - 1;
        }
    }
    m_nextFree = Packer.getInt(m_header, HDR_FREE_PTR);
    // Slot count from file size: 20 slots of 5 bytes give (116 - 16) / 5 = 20, so the next append
    // id is 20. A partial trailing slot is dropped by the integer division.
    m_nextAppend = (int)(size - HEADER_LENGTH) / m_physicalLength;
}

// MARK
//

private void selectMark(int id)
throws IOException
{
    // Points at the status byte of slot id; selectRecord points one byte later, at the record
    // data.
    m_file.seek(HEADER_START + HEADER_LENGTH + id * m_physicalLength);
}

private void selectRecord(int id)
throws IOException
{
    m_file.seek(HEADER_START + HEADER_LENGTH + id * m_physicalLength + 1);
}

// FREE LIST
//

private void addToFreeList(int id)
throws IOException
{
    byte [] myBuf = new byte[FREE_REC_LEN];
    // When slot 0 heads the list, the new slot is linked in right after slot 0 instead of at the
    // head: slot 0's status and next id are copied into id, then slot 0's next id becomes id. The
    // head stays 0, so the header is not rewritten. Releasing 0, then 2, then 4 gives the list 0,
    // 4, 2.
    if ( m_nextFree == POS_FREE_LIST )
    {   // READ
        selectMark(POS_FREE_LIST);
        m_file.read(myBuf, 0, myBuf.length);
        // WRITE
        selectMark(id);
        m_file.write(myBuf, 0, myBuf.length);
        // WRITE (back)
        Packer.putInt(id, myBuf, 1);
        selectMark(POS_FREE_LIST);
        m_file.write(myBuf, 0, myBuf.length);
    }
    else
    {   // WRITE
        // Otherwise the slot is pushed at the head: it points to the old head, and the header
        // records it as the new head.
        Packer.putByte(AVAILABLE, myBuf, 0);
        Packer.putInt(m_nextFree, myBuf, 1);
        selectMark(id);
        m_file.write(myBuf, 0, myBuf.length);
        // UPDATE HEADER
        m_nextFree = id;
        Packer.putInt(m_nextFree, m_header, HDR_FREE_PTR);
        m_file.seek(HEADER_START);
        m_file.write(m_header, 0, m_header.length);
    }
}

private int getFromFreeList()
throws IOException
{
    if ( m_nextFree == NONE_FREE )
        return extend();
    int myNew = m_nextFree;
    byte [] myBuf = new byte[FREE_REC_LEN];
    selectMark(myNew);
    m_file.read(myBuf, 0, myBuf.length);
    // Pops the head: the next id stored in that slot becomes the new head, the slot is marked
    // RESERVED, and the header is rewritten to match.
    m_nextFree = Packer.getInt(myBuf, 1);
    // WRITE
    Packer.putByte(RESERVED, myBuf, 0);
    selectMark(myNew);
    m_file.write(myBuf, 0, myBuf.length);
    // UPDATE HEADER
    Packer.putInt(m_nextFree, m_header, HDR_FREE_PTR);
    m_file.seek(HEADER_START);
    m_file.write(m_header, 0, m_header.length);
    return myNew;
}

// Storage: RECORD LENGTH
//

public synchronized int getRecordLength()
    { return m_logicalLength; }

// Storage: CLOSE
//

public synchronized void close()
{
    // Close errors are ignored; the fields are then nulled, so any later call on this instance
    // fails with NullPointerException.
    try { m_file.close(); } catch ( IOException ex ) {}
    m_file = null;
    m_header = null;
}

// Storage: FORCE
//

public synchronized void sync()
throws IOException, StorageException
{
    m_file.flush();
}

// Storage: ABORT
//

public synchronized void abort()
{
    m_file.abort();
    // Re-reading the header resets the free head and append count to what the file now holds, and
    // create is true so a changed slot length counts as an error. Checked exceptions become
    // RuntimeException because this method and the commit callbacks declare none.
    try { readHeader(true); } catch ( IOException ex ) { ex.printStackTrace(); throw new RuntimeException(ex.getMessage()); }
}

// Storage: COMMITABLE INTERFACE
//

public synchronized void commitTo(CommitManager cm)
throws IOException
{
    m_file.commitTo(cm);
}

public synchronized void commitWrite()
throws IOException
{
    m_file.commitWrite();
}

public synchronized void commitFailed()
{
    m_file.commitFailed();
    try { readHeader(true); } catch ( IOException ex ) { ex.printStackTrace(); throw new RuntimeException(ex.getMessage()); }
}

public synchronized void commitSuccessful()
{
    m_file.commitSuccessful();
}

public synchronized void commitRecovered()
{
    m_file.commitRecovered();
    try { readHeader(true); } catch ( IOException ex ) { ex.printStackTrace(); throw new RuntimeException(ex.getMessage()); }
}

// STORAGE: PUT
//

private int extend()
throws IOException
{
    // The appended slot is written as RESERVED with zeroed data, so validateRecordId accepts it at
    // once and set can fill it. The file grows by exactly one slot, which is how readHeader will
    // count it.
    byte [] myBlank = new byte[m_physicalLength];
    myBlank[0] = RESERVED;
    selectMark(m_nextAppend);
    m_file.write(myBlank, 0, myBlank.length);
    return m_nextAppend++;
}

// INTERFACE: Storage
//

public synchronized int reserve()
throws IOException, StorageException, OutOfSpaceException
{
    return getFromFreeList();
}

private void validateRecordLength(byte [] rec)
throws InvalidRecordLengthException
{
    if ( rec.length != m_logicalLength )
        throw new InvalidRecordLengthException();
}

private void validateRecordId(int id)
throws IOException, BadRecordIdException
{
    byte [] myBuf = new byte[1];
    selectMark(id);
    // A short read means id lies past the end of the file. An AVAILABLE slot is rejected too, so
    // only slots in use can be read, set or released.
    if ( m_file.read(myBuf, 0, myBuf.length) != myBuf.length || myBuf[0] != RESERVED )
        throw new BadRecordIdException();
}

public synchronized void release(int id)
throws IOException, StorageException, BadRecordIdException
{
    validateRecordId(id);
    addToFreeList(id);
}

public synchronized int put(byte [] rec)
throws IOException, StorageException, OutOfSpaceException
{
    // The length is checked before a slot is reserved, so a bad record takes no slot.
    validateRecordLength(rec);
    // set checks the length again and confirms the slot is RESERVED before writing.
    int id = reserve();
    set(id, rec);
    return id;
}

public synchronized void set(int id, byte [] rec)
throws IOException, StorageException, BadRecordIdException
{
    validateRecordLength(rec);
    validateRecordId(id);
    selectRecord(id);
    m_file.write(rec, 0, rec.length);
}

// STORAGE: GET
//

public synchronized byte [] get(int id)
throws IOException, StorageException, BadRecordIdException
{
    validateRecordId(id);
    byte [] rec = new byte[m_logicalLength];
    selectRecord(id);
    // Fewer bytes than the logical length means the slot is cut short at end of file.
    int v = m_file.read(rec, 0, rec.length);
    if ( v != rec.length )
    {
        System.out.println("eof expected " + rec.length + " bytes but only read " + v);
        throw new EOFException();
    }
    return rec;
}

public synchronized void get(int id, byte [] rec)
throws IOException, StorageException, BadRecordIdException
{
    validateRecordLength(rec);
    validateRecordId(id);
    selectRecord(id);
    if ( m_file.read(rec, 0, rec.length) != rec.length )
        throw new EOFException();
}

// TANDEM: GET - PUT
//

public synchronized byte [] remove(int id)
throws IOException, StorageException, BadRecordIdException
{
    // The data is read before the slot is released, since releasing overwrites the start of the
    // slot with free-list bytes.
    byte [] rec = get(id);
    release(id);
    return rec;
}

public synchronized void remove(int id, byte [] rec)
throws IOException, StorageException, BadRecordIdException
{
    get(id, rec);
    release(id);
}

// ITERATE
//

public synchronized int nextRecord(int nextId)
throws IOException, StorageException
{
    // An id of -1 starts the scan at slot 0; any other id must be in use, and the scan starts just
    // after it. The scan returns the first RESERVED slot, or -1 when a read reaches end of file;
    // with slot 0 AVAILABLE and slot 1 RESERVED, nextRecord(-1) returns 1.
    if ( nextId == -1 )
        nextId = 0;
    else
    {
        validateRecordId(nextId);
        ++nextId;
    }
    byte [] mark = new byte[1];
    for ( ;; ++nextId )
    {
        selectMark(nextId);
        if ( m_file.read(mark, 0, mark.length) != 1 )
            return -1;
        if ( mark[0] == RESERVED )
            return nextId;
    }
}

// TEST CASE: RAW
//

private static void simple()
throws Exception
{
    PrintStream out = System.out;
    InputStreamReader isr = new InputStreamReader(System.in);
    BufferedReader in = new BufferedReader(isr);

    // WRITE RECORDS

    int recNo = 0x100;
    // Record length 3 gives 5-byte slots; an existing _test.dat with another slot length makes
    // this constructor throw.
    Storage s = new FileStorage("_test.dat", 3);
    out.println("writing records");
    for ( int i = 0; i < 20; ++i )
    {
        byte [] a = Packer.stringToBytes(Integer.toHexString(recNo++));
        byte [] b;
        int id = s.put(a);
        b = s.get(id);
        if ( b.length != a.length )
            System.out.println("echo length " + b.length + " expecting " + a.length);
        for ( int j = 0; j < b.length; ++j )
            if ( b[j] != a[j] )
                System.out.println("error at index " + j + ": " + b[j] + " != " + a[j]);
    }
    s.sync();
    out.println("Press ENTER to continue...");
    in.readLine();

    // RELEASE SOME

    out.println("releasing records");
    // Releases the even ids 0 to 18. Since 0 goes first and becomes the head, the later ones are
    // linked in behind it.
    for ( int i = 0; i < 20; i += 2 )
    {
        s.release(i);
    }
    s.sync();
    out.println("Press ENTER to continue...");
    in.readLine();

    // WRITE MORE RECORDS

    out.println("writing records");
    // These puts take the ten freed slots first and then append the rest.
    for ( int i = 0; i < 20; ++i )
    {
        byte [] a = Packer.stringToBytes(Integer.toHexString(recNo++));
        s.put(a);
    }

    // CLOSE
    
    s.close();
}

private void verify()
throws IOException
{
    Hashtable records = new SuperHashtable();
    byte [] rec = new byte[m_physicalLength];
    // Scans every whole slot, collecting the AVAILABLE ids and reporting unknown status bytes.
    for ( int id = 0; id < (m_file.length() - HEADER_LENGTH) / m_physicalLength; ++id )
    {
        selectMark(id);
        if ( m_file.read(rec, 0, rec.length) != rec.length )
            System.out.println("Record id: " + id + ": cannot be read");
        else
        {
            if ( rec[0] == AVAILABLE )
                records.put(new Integer(id), Boolean.TRUE);
            else if ( rec[0] != RESERVED )
                System.out.println("Record id: " + id + ": bad status code: " + rec[0]);
        }
    }
    // Walks the free list from the head, removing each visited id; any AVAILABLE slot left over
    // cannot be reached from the head.
    for ( int id = m_nextFree; id != FileStorage.NONE_FREE; )
    {
        selectMark(id);
        if ( m_file.read(rec, 0, rec.length) != rec.length )
        {
            System.out.println("Record id: " + id + ": cannot be read");
            break;
        }
        else
        {
            if ( rec[0] != AVAILABLE )
            {
                System.out.println("Record id: " + id + ": expected AVAILABLE but found: " + rec[0]);
                break;
            }
            records.remove(new Integer(id));
        }
        id = Packer.getInt(rec, 1);
    }
    if ( records.size() != 0 )
    {
        System.out.println("THE FOLLOWING RECORDS WERE MISSING FROM FREE LIST:");
        Enumeration en = records.keys();
        while ( en.hasMoreElements() )
        {
            int id = ((Integer)(en.nextElement())).intValue();
            System.out.println("  " + id);
        }
    }
}

private static void verifyFile(String file)
throws Exception
{
    FileStorage f = new FileStorage(file);
    f.verify();
}

/**
 * simple runs the write and release test; verify followed by a file name checks that file's free
 * list.
 */
public static void main(String [] args)
throws Exception
{
    if ( args.length > 0 && args[0].equals("simple") )
        simple();
    else if ( args.length > 1 && args[0].equals("verify") )
        verifyFile(args[1]);
    else
        System.out.println("usage: <class> simple|verify filename");
}

}
