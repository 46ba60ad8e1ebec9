package org.lantelin.utility.storage;

import java.io.IOException;
import java.util.Stack;

import org.lantelin.utility.Assert;
import org.lantelin.utility.LRUCache;

/**
 * provides a binary tree implementation of the StorageIndex interface, storing the
 * tree nodes within a binary Storage file.
 */
public class BinaryTreeIndex implements StorageIndex {
    private Storage  m_storage;
    private int      m_keyLength;
    private int      m_recordLength;
    private LRUCache m_cache;

    /**
     * node format:
     * <pre>
     *
     *  key   \bbb{klen} unicode characters
     *  int   \bbb{left_child}
     *  int   \bbb{right_child}
     *  int   \bbb{value}
     *
     * </pre>
     * string buffers are unicode, defaults are -1
     *
     * between invocations, nodes refer to each other by record ids instead of keys.
     */

    /**
     * fixed location of root node (always record id 0)
     */
    private final static int ROOT_ID = 0;

    /**
     * creates a BinaryTreeIndex from a Storage and a key length.
     * key length is chars, but the Storage always counts bytes.
     *
     * @param storage  an opened Storage
     * @param klen     the maximum key length, in chars
     */
    public BinaryTreeIndex(Storage storage, int klen)
            throws IOException, StorageException {
        m_storage = storage;
        m_keyLength = klen;
        m_recordLength = calcRecordLength(klen);
        // The cache holds up to 256 nodes keyed by record id, so repeated descents reuse the same
        // Node objects rather than rereading records.
        m_cache = new LRUCache(256);
    }

    /**
     * calculates the record length in bytes, given a max key length in chars.
     */
    public static int calcRecordLength(int klen) {
        // Record layout: 4 bytes, then 2 bytes per key char, then three 4-byte ints. For example,
        // klen = 10 gives 4 + 20 + 12 = 36 bytes, with left at offset 24, right at 28 and value at
        // 32.
        return 4 + (2 * klen) + // key
                (3 * 4); // left child, right child, value
    }

//
// helper class for Node implementation.
// a node also has a pointer back to the Index that loaded it
//

    /**
     * a node within the binary tree data structure.
     * a node always represents a disk record.
     */
    private final class Node {
        /*
         * node format:
         *
         *  key   \bbb{klen} unicode characters
         *  int   \bbb{left_child} (index of record child, -1 if not present)
         *  int   \bbb{right_child} (index of record child, -1 if not present)
         *  int   \bbb{value}
         *
         * string buffers are unicode, defaults are -1
         */

        private String m_key;
        private int    m_left;
        private int    m_right;
        private int    m_value;
        private int    m_recordId;

        /*
         * ctor from existing data elements
         */
        public Node(int recordId, String key, int left, int right, int value) {
            m_key = key;
            m_left = left;
            m_right = right;
            m_value = value;
            m_recordId = recordId;
        }

        /*
         * ctor from a byte array
         */
        public Node(int recordId, byte[] bytes)
                throws IOException {
            m_recordId = recordId;
            m_key = Packer.getUString(bytes, 0);
            // These offsets must match toByteArray and calcRecordLength. Changing the key length
            // of an existing storage misreads every record.
            m_left = Packer.getInt(bytes, (2 * m_keyLength) + 4);
            m_right = Packer.getInt(bytes, (2 * m_keyLength) + 8);
            m_value = Packer.getInt(bytes, (2 * m_keyLength) + 12);
        }

        /*
         * return a byte array reflecting this node's content
         */
        public byte[] toByteArray()
                throws IOException {
            byte[] res = new byte[m_recordLength];
            Packer.putUString(m_key, m_keyLength, res, 0);
            Packer.putInt(m_left, res, (2 * m_keyLength) + 4);
            Packer.putInt(m_right, res, (2 * m_keyLength) + 8);
            Packer.putInt(m_value, res, (2 * m_keyLength) + 12);
            return res;
        }

        /**
         * standard toString method - helpful in debug
         */
        public String toString() {
            return new StringBuffer()
                    .append("Node('")
                    .append(m_key).append("'").append(",")
                    .append(m_recordId).append(",")
                    .append(m_left).append(",")
                    .append(m_right).append(",")
                    .append(m_value)
                    .append(")")
                    .toString();
        }

        /*
         * field access methods
         */

        public String key() {
            return m_key;
        }

        public int left() {
            return m_left;
        }

        public int right() {
            return m_right;
        }

        public int value() {
            return m_value;
        }

        public int recordId() {
            return m_recordId;
        }

        /*
         * writes this node (by calling its storage write method)
         */
        public void write()
                throws IOException, StorageException {
            m_storage.set(m_recordId, toByteArray());
        }

        /*
         * returns the left child node, or null if there is none
         */
        public Node goLeft()
                throws IOException, StorageException, BadRecordIdException {
            if (m_left == -1) {
                return null;
            }

            return loadNode(m_left);
        }

        /*
         * returns the right child node, or null if there is none
         */
        public Node goRight()
                throws IOException, StorageException, BadRecordIdException {
            if (m_right == -1) {
                return null;
            }

            return loadNode(m_right);
        }

        /**
         * sets the left child of this node
         */
        public void setLeftChild(Node child)
                throws IOException, StorageException {
            m_left = child.recordId();
            this.write();
        }

        public void setLeftChild(String key, int value)
                throws IOException, StorageException {
            Node child = new Node(-1, key, -1, -1, value);
            m_left = m_storage.put(child.toByteArray());
            this.write();
        }

        /**
         * sets the right child of this node
         */
        public void setRightChild(Node child)
                throws IOException, StorageException {
            m_right = child.recordId();
            this.write();
        }

        public void setRightChild(String key, int value)
                throws IOException, StorageException {
            Node child = new Node(-1, key, -1, -1, value);
            m_right = m_storage.put(child.toByteArray());
            this.write();
        }

        /**
         * sets node value
         */
        public void setValue(int value)
                throws IOException, StorageException {
            m_value = value;
            this.write();
        }

        /**
         * releases this node's record in storage and drops it from the cache
         */
        public void release()
                throws IOException, StorageException {
            m_left = -1;
            m_right = -1;
            m_storage.release(m_recordId);

            // The node is dropped from the cache so that a later loadNode for a reused record id
            // does not return this stale object.
            m_cache.remove(new Integer(m_recordId));
        }

        /**
         * this node forgets the given child and writes itself
         */
        public void forget(Node orphan)
                throws IOException, StorageException {
            // The orphan must be a direct child of this node. Any other node is treated as an
            // impossible tree state.
            if (m_left == orphan.recordId()) {
                m_left = -1;
            } else if (m_right == orphan.recordId()) {
                m_right = -1;
            } else {
                // we have a problem!
                Assert.impossible();
            }
            this.write();
        }
    } // end node inner class


    /**
     * stick the node in the lru cache
     */
    private Node cacheNode(Node node) {
        m_cache.put(new Integer(node.recordId()), node);
        return node;
    }

    /**
     * load an existing node
     * this method also caches nodes:
     * loaded nodes are stored into the lru cache
     */
    private Node loadNode(int id)
            throws IOException, StorageException {

        Integer key = new Integer(id);
        // A cache hit returns the very object other callers hold. Setters on a node therefore
        // change it for every holder and write it through to storage immediately.
        Object value = m_cache.get(key);
        if (value == null) {
            // not found in cache.
            // go get record, make it into a node, then cache it
            return cacheNode(new Node(id, m_storage.get(id)));
        } else {
            // found one in cache
            return (Node) value;
        }
    }

    /**
     * returns the root node of the index, creating it when missing
     */
    private Node getRoot()
            throws IOException, StorageException {
        // is there any record in storage for this index?
        try {
            // This relies on loadNode raising BadRecordIdException when record 0 does not exist
            // yet. That exception is the only signal that the index is new.
            return loadNode(ROOT_ID);
        } catch (BadRecordIdException e) {
            // no. Create it.
            Node root = new Node(ROOT_ID, "", -1, -1, -1);
            // Creating the root on first use only works while the storage is empty, because the
            // root must land at ROOT_ID. Any other id means the records already present are not
            // laid out as this index expects, so it fails hard instead of building a second root.
            if (m_storage.put(root.toByteArray()) != ROOT_ID) {
                throw new RuntimeException("storage returned non-zero record id");
            }
            return cacheNode(root);
        }
    }

    /**
     * returns the length in chars that the index requires for it's keys
     */
    public int getKeyLength() {
        return m_keyLength;
    }

    /**
     * closes the index and the underlying storage
     */
    public void close() {
        m_storage.close();
    }

    /**
     * propagates the beginning of a commit to the storage
     */
    public void commitTo(CommitManager cm)
            throws IOException {
        m_storage.commitTo(cm);
    }

    /**
     * propagates the commit write to the storage
     */
    public void commitWrite()
            throws IOException {
        m_storage.commitWrite();
    }

    /**
     * handles a commit failure.
     *
     */
    public void commitFailed() {
        m_storage.commitFailed();
        // After a failed commit or a recovery, stored records may no longer match the cached
        // nodes, so the whole cache is discarded and nodes are reloaded from storage.
        m_cache.clear();
    }

    /**
     * handles a successful commit.
     *
     */
    public void commitSuccessful() {
        m_storage.commitSuccessful();
    }

    /**
     * handles a log recovery.
     *
     */
    public void commitRecovered() {
        m_storage.commitRecovered();
        m_cache.clear();
    }
    /**
     * synchronizes the index with the disk.
     */
    public void sync()
            throws IOException, StorageException {
        m_storage.sync();
    }

    /**
     * aborts the index and the storage without closing the index
     * all cached node references are forgotten.
     */
    public void abort() {
        m_storage.abort();
        // Cached nodes may reflect writes that the abort discarded, so the cache is cleared as
        // well.
        m_cache.clear();
    }
    //
/////////////////////////////// QuickSearch stuff
    //


    /**
     * returns the node that has a given key in the Index or throws
     * UnknownKeyException when it doesn't find one
     */
    private Node find(String key)
            throws IOException, StorageException, UnknownKeyException {
        // Record 0 is a sentinel root whose key is the empty string, so every stored key sorts
        // after it and the real tree always hangs off its right child. A search therefore starts
        // one level below the root.
        Node curNode = getRoot().goRight();

        while (curNode != null) {
            int diff = curNode.key().compareTo(key);
            debug("find: " + key + " " + curNode + " diff=" + diff);
            if (diff == 0) {
                return curNode;
            }

            if (diff < 0) {
                curNode = curNode.goRight();
            } else {
                curNode = curNode.goLeft();
            }
        }
        throw new UnknownKeyException(key);
    }


    /**
     * returns true if a key is present in the index.
     *
     * @param key      the key to look up
     * @return         true if the key is found
     */

    public synchronized boolean exists(String key)
            throws IOException, StorageException {
        try {
            find(key);
            return true;
        } catch (UnknownKeyException e) {
            return false;
        }
    }

    /**
     * returns the value associated to a key in this Index.
     * Throws UnknownKeyException when there's no such key.
     * @param key      the key to look up
     * @return         the value associated to key
     * @exception UnknownKeyException <i>key</i> not found in index
     */
    public synchronized int get(String key)
            throws IOException, StorageException, UnknownKeyException {
        return find(key).value();
    }


    /**
     * adds a new key-value pair to the storage.
     * Throws DuplicateKeyException when the key is already there.
     * @param key      the key to look up
     * @param value    the value to associate to <i>key</i>
     * @exception DuplicateKeyException <i>key</i> already in index
     */
    public synchronized void put(String key, int value)
            throws IOException, StorageException, DuplicateKeyException {
        // Insertion starts at the sentinel root rather than below it. An empty tree then needs no
        // special case: the first key becomes the root's right child. Because the root's key is
        // "", putting the empty key always throws DuplicateKeyException.
        Node curNode = getRoot();

        // trickle down and add to leaf
        // start from top, drop down one level towards the key.
        // if a child is there, go in and retry, else add the new node as that child

        while (true) {
            // A negative diff means the node's key sorts before the new key, so the new key
            // belongs in the right subtree. find, removeNode and findNextAfter use the same rule.
            int diff = curNode.key().compareTo(key);
            debug("put scan : " + key + " " + curNode + " diff=" + diff);
            if (diff == 0) {
                throw new DuplicateKeyException(key);
            }

            if (diff < 0) {
                if (curNode.right() != -1) {
                    curNode = curNode.goRight();
                } else {
                    debug("put right: " + key + " " + curNode + " diff=" + diff);
                    // The new child is written to storage first to obtain its record id. The
                    // parent is then rewritten with that id, so each insertion costs two record
                    // writes. The new node is not cached until it is loaded.
                    curNode.setRightChild(key, value);
                    break;
                }
            } else {
                if (curNode.left() != -1) {
                    curNode = curNode.goLeft();
                } else {
                    debug("put left : " + key + " " + curNode + " diff=" + diff);
                    curNode.setLeftChild(key, value);
                    break;
                }
            }
        }
        debug("PUT COMPLETE");
    }

    /**
     * puts an existing node (with its subtree) back under parent.
     * the node already lives in storage, so here we simply set
     * the proper child pointer to the node id.
     */
    private void put(Node parent, Node curNode)
            throws IOException, StorageException, DuplicateKeyException {
        // Unlike put(String, int), this does not create a record. It only points the first free
        // child slot found on the way down at an existing node. For example, reattaching a left
        // subtree rooted at "m" under parent "k" descends right from "k" until a free slot is
        // found.
        String key = curNode.key();
        debug("put2: inserting  " + curNode + " under " + parent);

        while (true) {
            int diff = parent.key().compareTo(key);
            debug("put2 scan : " + curNode + " " + parent + " diff=" + diff);
            if (diff == 0) {
                throw new DuplicateKeyException(parent.key());
            }

            if (diff < 0) {
                if (parent.right() != -1) {
                    parent = parent.goRight();
                } else {
                    debug("put2 right: " + curNode + " " + parent + " diff=" + diff);
                    parent.setRightChild(curNode);
                    break;
                }
            } else {
                if (parent.left() != -1) {
                    parent = parent.goLeft();
                } else {
                    debug("put2 left : " + curNode + " " + parent + " diff=" + diff);
                    parent.setLeftChild(curNode);
                    break;
                }
            }
        }
    }

    /**
     * removes a single child node and updates its parent
     * used within removeNode to actually remove the target node from the tree.
     * after uncoupling each child, it calls put() to put it in its proper place
     */
    private void removeNode(Node parent, Node curNode)
            throws IOException, StorageException {
        debug("RN: parent " + parent + " child " + curNode);
        // The parent must drop its link to the removed node before the subtrees are reinserted.
        // Otherwise the descent in put(parent, node) would walk back into the node being removed.
        parent.forget(curNode);
        debug("RN: parent after forget " + parent);
        if (curNode.left() != -1) {
            // Every key in the removed node's subtrees lies on the same side of the parent that
            // the removed node did. Reinserting each whole subtree by starting the descent at the
            // parent therefore keeps the ordering intact. Only subtree roots are relinked; their
            // descendants stay in place.
            put(parent, curNode.goLeft());
        }
        if (curNode.right() != -1) {
            put(parent, curNode.goRight());
        }
        // Release comes last because it resets the left and right child ids, which the reinsertion
        // above still reads. The caller still reads the value from the in-memory node after its
        // record has been released.
        curNode.release();
    }


    /**
     * removes a node when you don't know the parent
     * return deleted node
     */
    private Node removeNode(String key)
            throws IOException, StorageException, UnknownKeyException {
        // The search tracks the parent because removal must rewrite the parent's child link. The
        // sentinel root serves as the parent of the top real node.
        Node parent = getRoot();
        Node curNode = parent.goRight();

        while (curNode != null) {
            int diff = curNode.key().compareTo(key);
            if (diff == 0) {
                removeNode(parent, curNode);
                return curNode;
            }
            // try next node
            parent = curNode;
            if (diff < 0) {
                curNode = parent.goRight();
            } else {
                curNode = parent.goLeft();
            }
        }
        throw new UnknownKeyException(key);
    }

    /**
     * Removes a key from the storage.
     * returns the old value, raises UnknownKeyException when there's none
     * @param key      the key to look up
     * @return         the old value for <i>key</i>
     * @exception UnknownKeyException <i>key</i> not found in index
     */
    public synchronized int remove(String key)
            throws IOException, StorageException, UnknownKeyException {
        Node curNode = removeNode(key);
        return curNode.value();
    }

    /**
     * Sets the value of <i>key</i> in the index.
     * Throws UnknownKeyException when the key is not present.
     *
     * @param key      the key to look up
     * @param value    the new value for <i>key</i>
     * @exception UnknownKeyException <i>key</i> not found in index
     */
    public synchronized void update(String key, int value)
            throws IOException, StorageException, UnknownKeyException {
        Node curNode = find(key);
        curNode.setValue(value);
    }

    //
/////////////////////////////// Iterator-based stuff
    //

    /**
     * stack state of a tree traversal: a node and how far it has been visited.
     */
    private static class StackFrame {

        public Node node;
        public int status; // GONE_LEFT, VISITED or GONE_RIGHT

        public StackFrame(Node node, int state) {
            this.node = node;
            this.status = state;
        }

        public final static int GONE_LEFT = 0;
        public final static int VISITED = 1;
        public final static int GONE_RIGHT = 2;
    }

    /**
     * finds the node holding key, or else the node with the next greater key.
     * at end, stack contains the path from node down to the returned node.
     */
    private static Node findNextAfter(Node node, String key, Stack stack)
            throws IOException, StorageException, UnknownKeyException {
        // The stack receives one frame per node passed. GONE_LEFT marks ancestors whose key is
        // greater than the target, GONE_RIGHT marks smaller ones, and VISITED marks an exact
        // match.
        Node curNode = node;

        while (curNode != null) {
            int diff = curNode.key().compareTo(key);
            if (diff == 0) {
                stack.push(new StackFrame(curNode, StackFrame.VISITED));
                return curNode;
            }
            if (diff < 0) {
                stack.push(new StackFrame(curNode, StackFrame.GONE_RIGHT));
                curNode = curNode.goRight();
            } else {
                stack.push(new StackFrame(curNode, StackFrame.GONE_LEFT));
                curNode = curNode.goLeft();
            }
        }
        // if not found, back off to the closest ancestor we went left from
        StackFrame curFrame;
        // With no exact match, the successor is the nearest ancestor from which the search went
        // left. GONE_RIGHT frames belong to smaller keys and are discarded. If no GONE_LEFT frame
        // remains, including the empty-tree case where node is null, every key is smaller than the
        // target.
        do {
            // if stack is empty, there is no greater key in the index
            if (stack.empty()) {
                throw new UnknownKeyException(key);
            }
            curFrame = (StackFrame) stack.pop();
        } while (curFrame.status != StackFrame.GONE_LEFT);
        // put the thing back
        curFrame.status = StackFrame.VISITED;
        stack.push(curFrame);
        return curFrame.node;
    }

    /**
     * implementor of the index navigation contract.
     */
    private class TreeWalker implements IndexNavigator {
        private String m_minKey;
        private Stack  m_stack;
        private Node   m_node;

        /*
         * invalid mode --> no stack
         */
        TreeWalker(String minKey) {
            m_minKey = minKey;
            m_stack = null;
            m_node = null;
        }

        /*
         * valid mode ctor
         */
        TreeWalker(String minKey, Stack curpath, Node curNode) {
            m_minKey = minKey;
            m_stack = curpath;
            m_node = curNode;
        }

        /*
         * interface methods
         */

        /**
         * returns the underlying StorageIndex
         */
        public StorageIndex getIndex() {
            return BinaryTreeIndex.this;
        }

        /**
         * returns the current key. Behaviour is undefined when isValid() == false
         */
        public String getKey() {
            return m_node.key();
        }

        /**
         * get current record value. Behaviour is undefined when isValid() == false
         */
        public int getRecordId() {
            return m_node.value();
        }

        /**
         * returns the minimum key for this iterator. Unaffected by validity changes
         */
        public String getMinKey() {
            return m_minKey;
        }

        /**
         * returns true if navigator is pointing to a valid key.
         */
        public boolean isValid() {
            return m_node != null;
        }

        /**
         * go left in an inverse sense, by visiting the next stack frame in line.
         * if a frame is not visitable, this keeps looking.
         * side effects: may pop variable number of frames out of stack
         */
        public void nextLeft() {
            StackFrame curFrame;

            // this loop will seek out visitable nodes until either
            // a) a visitable node is found
            // b) the stack is exhausted and the the walker is set back as invalid
            while (!m_stack.empty()) {
                // Frames marked VISITED or GONE_RIGHT belong to nodes already returned, so they
                // are popped. The first GONE_LEFT frame holds the next key in order.
                curFrame = (StackFrame) m_stack.pop();
                if (curFrame.status == StackFrame.GONE_LEFT) {
                    // eureka!
                    debug("nextLeft: visiting node: " + curFrame.node);
                    curFrame.status = StackFrame.VISITED;
                    m_stack.push(curFrame);
                    m_node = curFrame.node;
                    return;
                } else {
                    // this frame is no good. back off and keep looking
                    debug("nextLeft: discarded frame with status " + curFrame.status +
                            ": " + curFrame.node);
                    continue;
                }
            }
            // An exhausted stack means there is no greater key, and the walker becomes invalid.
            m_node = null;
        }

        /*
         * does the btree "go left" manoeuver.
         * pushes nodes on the stack while going left from curNode,
         * then visits the leftmost node reached.
         */
        public void goLeft(Node curNode)
                throws IOException, StorageException {

            while (curNode.left() != -1) {
                // as long as it can go left, throw node on stack
                // and try to go left again
                debug("goLeft: pushing node: " + curNode);
                // Each node passed on the way down is pending: it is greater than everything in
                // its left subtree, so it will be visited after that subtree.
                m_stack.push(new StackFrame(curNode, StackFrame.GONE_LEFT));
                curNode = curNode.goLeft();
            }

            // when curNode.left is -1, curNode is visited
            debug("goLeft: visiting node: " + curNode);
            m_stack.push(new StackFrame(curNode, StackFrame.VISITED));
            m_node = curNode;
        }

        /**
         * moves walker forward. May set it in invalid mode if there's no next key.
         */
        public void next()
                throws IOException, StorageException {
            // This assumes the walker is valid: the top frame is the current node's VISITED frame.
            // An invalid walker has a null stack and node.
            StackFrame curFrame = (StackFrame) m_stack.pop();
            // at this point, current curNode has just been visited
            if (m_node.right() == -1) {
                // no right sub-tree to visit. Kick nextLeft in gear.
                nextLeft();
            } else {
                // current node has a subtree on the right.
                // mark current node as GONE_RIGHT
                // then kick goLeft to seek and visit sub-tree
                curFrame.status = StackFrame.GONE_RIGHT;
                m_stack.push(curFrame);

                goLeft(curFrame.node.goRight());
            }
        }

        /**
         * closes walker, dropping its references.
         */
        public void close() {
            m_minKey = null;
            m_stack = null;
            m_node = null;
        }
    } // end inner class TreeWalker

    /**
     * navigates this index
     * returns a navigator that starts at <b>minKey</b> or
     * the next greater key when <b>minKey</b> is not present.
     *
     * @param minKey   the minimum value to seek out.
     *
     * @return         the IndexNavigator used to traverse the key range.
     */
    public synchronized IndexNavigator navigate(String minKey)
            throws IOException, StorageException {

        try {
            Stack stack = new Stack();
            // The walk starts below the sentinel root, so the root's empty key is never returned
            // by a navigator.
            Node seekNode = findNextAfter(getRoot().goRight(), minKey, stack);

            return new TreeWalker(minKey, stack, seekNode);
        } catch (UnknownKeyException e) {
            // When no key is at or after minKey, the result is an invalid walker rather than an
            // exception.
            return new TreeWalker(minKey);
        }
    }

    private static void debug(String s) {
    }

} // end BinaryTreeIndex
