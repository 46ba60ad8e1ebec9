/*
 * Stores byte arrays of any length on top of a fixed-record Storage by splitting each into a chain
 * of nodes. Each underlying record holds a 4-byte length, a 4-byte id of the next node (-1 ends
 * the chain), then the payload, so a node carries the record length minus 8 bytes. put reserves
 * the needed records, sorts them by id, links them in that order and writes the pieces; the
 * returned id is the first node's, and get, remove and release follow the links from it. Lifecycle
 * and commit calls pass through to the wrapped store.
 */
package org.lantelin.utility.storage;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.lantelin.utility.BinaryComparator;
import org.lantelin.utility.Misc;
import org.lantelin.utility.NotImplementedException;
import org.lantelin.utility.Sorter;
import org.lantelin.utility.SuperHashtable;
import org.lantelin.utility.SuperVector;

public class VariableStorage implements Storage {
	private Storage		m_store;
	/**
	 * Payload bytes per node, fixed when the store is wrapped.
	 */
	private int			m_length;
	/**
	 * Orders freshly reserved nodes by record id so a chain runs in ascending id order.
	 */
	private Sorter		m_sorter;

	///////////////////////////////////////////////////////////////////////////
	// constructors
	///////////////////////////////////////////////////////////////////////////

	public VariableStorage(Storage store) {
		m_store = store;
		// For a 1024-byte record this leaves 1016 payload bytes per node.
		m_length = m_store.getRecordLength() - 8;
		m_sorter = new Sorter(new SortNodes());
	}

	public VariableStorage(String filename) throws IOException, StorageException {
		this(new FileStorage(filename));
	}

	public VariableStorage(String filename, int length) throws IOException, StorageException {
		this(new FileStorage(filename, length, false));
	}

	///////////////////////////////////////////////////////////////////////////
	// local types
	///////////////////////////////////////////////////////////////////////////

	private class Node {
		/*
		 * stored as length: 4 bytes, next: 4 bytes, data: nnnn bytes --------------------------- total : nnnn+8 bytes
		 */

		public int		record_id;
		/**
		 * Count of valid bytes in data; only this many are written or read back.
		 */
		public int		length;
		public int		next		= -1;
		public byte[]	data;

		public Node() {
			this(-1, 0);
		}

		public Node(int record_id, int length) {
			// A new node gets a full-size buffer, while read replaces it with one trimmed to the
			// stored length.
			data = new byte[m_length];
			this.length = length;
			this.record_id = record_id;
		}

		public String toString() {
			return "Node(" + record_id + "," + next + "," + length + "," + Misc.prettyBytes(data, length, 50) + ")";
		}
	}

	private class SortNodes implements BinaryComparator {
		public int compare(Object one, Object two) {
			Node n1 = (Node) one;
			Node n2 = (Node) two;
			return n1.record_id - n2.record_id;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// node primitives
	///////////////////////////////////////////////////////////////////////////

	private Node read(int record_id) throws IOException, StorageException {
		// Parses the header and copies only the stored length of payload, so the bytes past it in
		// the record are dropped.
		Node n = new Node();
		byte[] data = m_store.get(record_id);
		n.record_id = record_id;
		n.length = Packer.getInt(data, 0);
		n.next = Packer.getInt(data, 4);
		n.data = new byte[n.length];
		System.arraycopy(data, 8, n.data, 0, n.length);
		return n;
	}

	private void write(Node n) throws IOException, StorageException {
		// The buffer is the full record size; bytes after n.length stay zero.
		byte[] data = new byte[m_store.getRecordLength()];
		Packer.putInt(n.length, data, 0);
		Packer.putInt(n.next, data, 4);
		System.arraycopy(n.data, 0, data, 8, n.length);
		m_store.set(n.record_id, data);
	}

	///////////////////////////////////////////////////////////////////////////
	// interface methods
	///////////////////////////////////////////////////////////////////////////

	public synchronized int getRecordLength() {
		return VARIABLE;
	}

	public synchronized void close() {
		m_store.close();
		m_store = null;
	}

	public synchronized void sync() throws IOException, StorageException {
		m_store.sync();
	}

	public synchronized void abort() {
		m_store.abort();
	}

	public synchronized void commitTo(CommitManager manager) throws IOException {
		m_store.commitTo(manager);
	}

	public synchronized void commitWrite() throws IOException {
		m_store.commitWrite();
	}

	public synchronized void commitFailed() {
		m_store.commitFailed();
	}

	public synchronized void commitSuccessful() {
		m_store.commitSuccessful();
	}

	public synchronized int nextRecord(int previous) throws IOException, StorageException {
		throw new StorageException("not implemented");
	}

	public synchronized void commitRecovered() {
		m_store.commitRecovered();
	}

	public synchronized int reserve() throws IOException, StorageException, OutOfSpaceException {
		// An empty blob still gets one node, so a reserved id is a valid chain of length 0.
		return put(new byte[0]);
	}

	public synchronized void release(int record_id) throws IOException, StorageException, BadRecordIdException {
		Node n = null;
		// Each node is read before its record is released so its next link is still known; the
		// loop stops at the -1 end marker.
		while (record_id != -1) {
			n = read(record_id);
			m_store.release(record_id);
			record_id = n.next;
		}
	}

	private Node[] reserveNodes(int length) throws IOException, StorageException {
		// With length 0 the arithmetic below would give zero nodes, so one empty node is made to
		// give the blob an id.
		if (length == 0) {
			// special case length == 0
			return new Node[] { new Node(m_store.reserve(), length), };
		}

		// With 1016-byte nodes and length 2500: remainder 468, size 2 + 1 = 3, node lengths 1016,
		// 1016 and 468.
		int remainder = length % m_length;
		int size = length / m_length + (remainder > 0 ? 1 : 0);
		Node[] nodes = new Node[size];

		final int last = size - 1;
		for (int k = 0; k <= last; k++) {
			nodes[k] = new Node(m_store.reserve(), m_length);
		}

		// Sorting before linking makes each chain follow ascending record ids whatever order
		// reserve handed them out in.
		m_sorter.sort(nodes);

		for (int k = 0; k < last; k++) {
			nodes[k].next = nodes[k + 1].record_id;
		}
		nodes[last].next = -1;

		// When length divides evenly, the last node stays full, e.g. 2032 bytes gives two
		// 1016-byte nodes.
		if (remainder > 0) {
			nodes[last].length = remainder;
		}

		return nodes;
	}

	public synchronized int put(byte[] data) throws IOException, StorageException, OutOfSpaceException {
		Node[] nodes = reserveNodes(data.length);

		int offset = 0;
		for (int k = 0; k < nodes.length; k++) {
			Node n = nodes[k];
			// offset advances by each node's length, so the pieces concatenate back to data in
			// chain order.
			System.arraycopy(data, offset, n.data, 0, n.length);
			write(n);
			offset += n.length;
		}

		return nodes[0].record_id;
	}

	public synchronized void set(int record_id, byte[] data) throws IOException, StorageException, BadRecordIdException {
		throw new NotImplementedException();
	}

	public synchronized byte[] get(int record_id) throws IOException, StorageException, BadRecordIdException {
		Node n = read(record_id);
		// A single-node blob returns its trimmed buffer with no concatenation.
		if (n.next == -1) {
			return n.data;
		}

		Accumulator a = new Accumulator();
		a.add(n.data);
		while (n.next != -1) {
			n = read(n.next);
			a.add(n.data);
		}
		return a.sum();
	}

	public synchronized void get(int record_id, byte[] data) throws IOException, StorageException, BadRecordIdException {
		byte[] full = get(record_id);
		// Copies the smaller of the two lengths; a short buffer gets the blob's leading bytes and
		// the rest of a long one is left untouched.
		if (full.length > data.length) {
			System.arraycopy(full, 0, data, 0, data.length);
		}
		else {
			System.arraycopy(full, 0, data, 0, full.length);
		}
	}

	public synchronized byte[] remove(int record_id) throws IOException, StorageException, BadRecordIdException {
		// Each record is released right after it is read; for later nodes the id is saved first
		// because n is overwritten by the read.
		Node n = read(record_id);
		m_store.release(record_id);

		if (n.next == -1) {
			return n.data;
		}

		Accumulator a = new Accumulator();
		a.add(n.data);
		while (n.next != -1) {
			int next = n.next;
			n = read(next);
			a.add(n.data);
			m_store.release(next);
		}
		return a.sum();
	}

	public synchronized void remove(int record_id, byte[] data) throws IOException, StorageException, BadRecordIdException {
		byte[] full = remove(record_id);
		System.arraycopy(full, 0, data, 0, Math.min(data.length, full.length));
	}

	///////////////////////////////////////////////////////////////////////////
	// debug methods
	///////////////////////////////////////////////////////////////////////////

	private void verify() throws IOException {
		// Debug walk: for every live record, links maps a node's next id back to its own id, and
		// nodes ending a chain are the roots. Each root is then followed backwards through links
		// and printed first to last.
		Vector roots = new SuperVector();
		Hashtable links = new SuperHashtable();

		int record_id = m_store.nextRecord(-1);
		while (record_id != -1) {
			Integer id = new Integer(record_id);
			Node n = read(record_id);
			if (n.next != -1) {
				links.put(new Integer(n.next), id);
			}
			else {
				roots.addElement(id);
			}
			record_id = m_store.nextRecord(record_id);
		}

		Enumeration eroots = roots.elements();
		while (eroots.hasMoreElements()) {
			Integer last = (Integer) eroots.nextElement();

			Vector nodes = new SuperVector();
			while (last != null) {
				nodes.addElement(last);
				last = (Integer) links.get(last);
			}
			Integer first = (Integer) nodes.elementAt(nodes.size() - 1);

			System.out.print("Blob nodes:");
			for (int k = nodes.size() - 1; k >= 0; k--) {
				Integer id = (Integer) nodes.elementAt(k);
				System.out.print(" ");
				System.out.print(id.intValue());
			}
			System.out.println();
		}
	}

	public static void main(String[] argv) throws IOException {
		// Opens the file named by the first argument with the default FileStorage record length
		// and prints every chain it finds.
		VariableStorage store = new VariableStorage(argv[0]);
		store.verify();
	}
}
