package org.lantelin.utility.storage;

import java.io.IOException;
import java.util.Stack;

import org.lantelin.utility.Assert;
import org.lantelin.utility.LRUCache;

/**
 * A clever scheme that lets you keep a compact tree of recordIds indexed by
 * strings. Strings are sorted according to their ascii value; if you need
 * more complicated sorting rules, you must encode the string so that their
 * lexicographic order corresponds to the intended order of the uncoded
 * strings.
 */
public class BTreeIndex implements StorageIndex
{
    /*
     * invoke with the maximum key length, and an underlying storage instance,
     * with a record length large enough for the number of keys/links.  The
     * record length is derived from the key length and the number of keys
     * per node by the calcRecordLength() method.  To reuse an existing index,
     * just invoke with your saved component storage instance.
     */
    public BTreeIndex(Storage storage,
		      int maxKeyLength,
		      int keysPerNode) throws IOException, StorageException
    {
	m_storage = storage;
	m_keyLength = maxKeyLength;
	m_cache = new LRUCache(128);
	m_keysPerNode = keysPerNode;

	// Example: keys of up to 10 characters and 4 keys per node give (4 + 20 + 4) * 4 + 4 = 116
	// bytes per record.
	m_recordLength = calcRecordLength(maxKeyLength, keysPerNode);

	// An existing storage must have been created with exactly this record length; node encoding
	// assumes the fixed layout computed above.
	if (m_storage.getRecordLength() != m_recordLength)
	{
	    throw new InvalidRecordLengthException();
	}
    }

    public static int calcRecordLength(int maxKeyLength, int keysPerNode)
    {
	// bytes per node: 4 (leaf flag and children count).
	// bytes per entry:
	//   4 (to hold link), 
	//   4 (to hold key length)
	//   2*maxKeyLength (for key itself)

	return ((4 + 2 * maxKeyLength + 4) * keysPerNode) + 4;
    }

    private static void debug(String msg)
    {
	System.out.println("BTI: " + msg);
    }

    // misc housekeeping
    private Node rememberNode(Node node)
    {
	m_cache.put(new Integer(node.recordId()), node);
	return node;
    }

    private void forgetNode(Node node)
    {
	m_cache.remove(new Integer(node.recordId()));
    }

    private Node getNode(int recordId) throws IOException, StorageException
    {
	Integer key = new Integer(recordId);
	Object node = m_cache.get(key);
	// A cache hit returns the same Node object, so changes made to it through one Match are seen
	// by every other Match on that record until update() writes them out.
	return (node == null) 
	    ? rememberNode(new Node(recordId, m_storage.get(recordId)))
	    : (Node) node;
    }

    private Node getRoot() throws IOException, StorageException
    {
	try
	{
	    return getNode(ROOT_ID);
	}
	catch (BadRecordIdException e)
	{
	    // no root record yet: start with an empty leaf
	    Node root = new Node();
	    root.setIsLeaf(true);
	    root.append();
	    return root;
	}
    }

    public synchronized int getKeyLength()
    {
	return m_keyLength;
    }

    public synchronized void close()
    {
	m_storage.close();
    }

    public synchronized void sync() throws IOException, StorageException
    {
	m_storage.sync();
    }

    public void abort()
    {
	m_storage.abort();
	// Cached nodes may hold changes that the abort just threw away, so the cache is emptied to
	// force rereads from storage.
	m_cache.clear();
    }

    public void commitTo(CommitManager commitManager) throws IOException
    {
	    m_storage.commitTo(commitManager);
    }

    public void commitWrite() throws IOException
    {
	    m_storage.commitWrite();
    }

    public void commitFailed()
    {
	    m_storage.commitFailed();
	    m_cache.clear();
    }

    public void commitSuccessful()
    {
	    m_storage.commitSuccessful();
    }

    public void commitRecovered()
    {
	    m_storage.commitRecovered();
	    m_cache.clear();
    }
    
    /**
     * find the leaf match for the specified key.  fills in the given stack
     * with all ancestor matches along the way.
     */
    private Match find(String key, Stack matches, boolean exact) 
	throws IOException, StorageException, UnknownKeyException
    {
	Node node = getRoot();

	int nodeIndex;
	while (!node.isLeaf())
	{
	    // Descends into the first child whose key is >= the search key; every parent key equals
	    // the last key of its child.
	    nodeIndex = node.findContainingChild(key);
	    matches.push(new Match(node, nodeIndex));
	    node = node.getChild(nodeIndex);
	}

	nodeIndex = node.findMatchingChild(key, exact);
	Match match = new Match(node, nodeIndex);
	matches.push(match);

	// The leaf match is pushed even when nothing is found, so callers always have the full path
	// down to the leaf.
	return (nodeIndex == NOT_FOUND) ? null : match;
    }

    /**
     * return true iff this key exists in the index. If this returns true, then you 
     * can safely call get() to retrieve this key's link value.
     */
    public synchronized boolean exists(String key)
	throws IOException, StorageException
    {
	return find(key, new Stack(), true) != null;
    }

    /**
     * retrieve the value for this key.  throw an "UnknownKeyException" if
     * the key doesn't exist in the index.
     */
    public synchronized int get(String key)
	throws IOException, StorageException, UnknownKeyException
    {
	Match match = find(key, new Stack(), true);
	if (match == null)
	{
	    throw new UnknownKeyException(key);
	}

	return match.link();
    }

    /*
     * stupid convertor for stack-going-in, array-going-out crap.
     */
    private Match[] stackToArray(Stack stack)
    {
	// Popping reverses the stack, so index 0 is the leaf match and higher indices move toward the
	// root.
	Match[] array = new Match[stack.size()];
	for (int i = 0; i < array.length; i++)
	{
	    array[i] = (Match) stack.pop();
	}

	return array;
    }

    private void splitRoot(Node root) throws IOException, StorageException
    {
	Node newRight = root.split();
	// The old root is re-appended under a new record id, which frees ROOT_ID for the new root
	// built just below.
	root.append();
	newRight.append();

	Node newRoot = new Node(ROOT_ID);
	// Each key of the new root is the last key of its child, keeping the parent-key invariant.
	newRoot.addChild(root.lastKey(), root.recordId());
	newRoot.addChild(newRight.lastKey(), newRight.recordId());
	rememberNode(newRoot);
	newRoot.update();
    }

    private void split(Node node,
		       Match[] ancestors,
		       int level) throws IOException, StorageException
    {
	if (node.isRoot())
	{
	    splitRoot(node);
	}
	else
	{
	    Match parentMatch = ancestors[level];
	    int nodeIndex = parentMatch.index();
	    Node parent = parentMatch.node();
	    Node newRight = node.split();
	    newRight.append();
	    node.update();
	    // The parent's existing slot now points to the upper half; the lower half is inserted
	    // under its new last key, so both halves stay in key order.
	    parent.setLink(nodeIndex, newRight.recordId());
	    parent.insertChild(node.lastKey(), node.recordId());
	    if (parent.isOverflow())
	    {
		// An overflowing parent is split one level higher, and this may reach the root.
		split(parent, ancestors, level + 1);
	    }
	    else
	    {
		parent.update();
	    }
	}
    }

    private void updateParentKeys(String key, Match[] ancestors, int level)
	throws IOException, StorageException
    {
	// if index is not the last one at this node, then no changes are necessary.
	for (int i = level; i < ancestors.length; i++)
	{
	    ancestors[i].setKey(key);
	    ancestors[i].node().update();
	    if (!ancestors[i].isLastIndex())
	    {
		break;
	    }
	}
    }

    // don't bother with the ancestors matches -- if the key-children inserts
    // into this parent node, then so does the slot for the merge children.
    private void merge(Node parent, 
		       Node leftNode, int leftIndex,
		       Node rightNode, int rightIndex) 
	throws IOException, StorageException
    {
	// The left argument is not always the lower-keyed node, so the nodes are compared first;
	// merge() moves keys from the lower node into the higher one.
	if (leftNode.greaterThan(rightNode))
	{
	    rightNode.merge(leftNode);
	    // Only the lower node's last key changes; the higher node keeps its last key, so its
	    // parent slot stays valid.
	    parent.setKey(rightIndex, rightNode.lastKey());
	}
	else
	{
	    leftNode.merge(rightNode);
	    parent.setKey(leftIndex, leftNode.lastKey());
	}

	rightNode.update();
	leftNode.update();
	parent.update();
    }

    /*
     * an absorb will involve removing a key from the parent.
     */
    private void absorb(Node parent,
			Node leftNode, int leftIndex,
			Node rightNode, int rightIndex,
			Match[] ancestors, int level) 
	throws IOException, StorageException
    {
	// The node with the greater first key absorbs the other by prepending its keys; the emptied
	// node is released and its parent slot removed, which can cascade toward the root.
	if (leftNode.greaterThan(rightNode))
	{
	    leftNode.absorb(rightNode);
	    rightNode.release();
	    leftNode.update();
	    // we lose the right node.  remove its slot key from the parent.
	    remove(new Match(parent, rightIndex), ancestors, level+1);
	}
	else
	{
	    rightNode.absorb(leftNode);
	    leftNode.release();
	    rightNode.update();
	    remove(new Match(parent, leftIndex), ancestors, level+1);
	}
    }

    /**
     * stores the value for this key in the index.  throws a 
     * DuplicateKeyException if the key is already present in the index; use
     * "update" if you want to change the value of an existing key.
     */
    public synchronized void put(String key, int value) throws IOException, StorageException, DuplicateKeyException
    {
	Stack stack = new Stack();
	// A failed exact lookup still fills the stack with the descent path, which is reused below as
	// the insertion path.
	if (find(key, stack, true) != null)
	{
	    throw new DuplicateKeyException(key);
	}

	Match[] ancestors = stackToArray(stack);

	// ancestors[0] is the match in the leaf node that will get the key
	Node node = ancestors[0].node();
        // if this is the lastIndex, then we need to adjust ancestors keys
	int keyIndex = node.insertChild(key, value);
	// A key appended at the end of the leaf becomes the branch's new maximum, so the ancestors'
	// copies of the last key must be raised to match.
	if (node.isLastIndex(keyIndex))
	{
	    updateParentKeys(key, ancestors, 1);
	}

	if (node.isOverflow())
	{
	    // spit out a balanced subtree for the root
	    if (ancestors.length == 1)
	    {
		split(node, ancestors, 1);
		return;
	    }

	    // try a merge on sibling
	    Match parentMatch = ancestors[1];
	    Node parent = parentMatch.node();
	    int nodeIndex = parentMatch.index();
	    int siblingIndex = parent.getSibling(nodeIndex);
	    Node sibling = parent.getChild(siblingIndex);
	    // A sibling that can share the load is rebalanced first; otherwise the node is split.
	    if (sibling.canMerge(node))
	    {
		merge(parent, sibling, siblingIndex, node, nodeIndex);
	    }
	    else
	    {
		split(node, ancestors, 1);
	    }
	}
	else
	{
	    // done deal for a simple insert.
	    node.update();
	}
    }

    // get single child from root, replace root with it, and update root.
    private void removeSingleChildRoot(Node root) throws IOException, StorageException
    {
	// The root's only child is moved to ROOT_ID: the root record is released and the child is
	// re-appended, which relies on the freed id 0 being handed out again.
	int oldRecordId = root.link(0);
	root.release();
	Node replacement = getNode(oldRecordId);
	replacement.release();
	replacement.append();
    }

    /*
     * removes the slot (key/index) pair and shifts trailing entries left.  if this
     * results in an underflow, tries to merge or absorb.
     */
    private void remove(Match match,
			Match[] ancestors,
			int level) 
	throws IOException, StorageException, UnknownKeyException
    {
        Node node = match.node();
	match.key();
	// Must be read before the slot is removed, because removal shifts which index counts as last.
	boolean affectsParent = match.isLastIndex();
	if (!node.isRoot())
	{
	    Match ancestor = ancestors[level];
	    ancestor.node().getChild(ancestor.index());
	}
        
	node.removeChild(match.index());

	if (affectsParent && !node.isRoot())
	{
	    // new top key for this branch.
	    updateParentKeys(node.lastKey(), ancestors, level);
	}

	// underflow -> merge with siblings
	if (node.isUnderflow())
        {
	    // if root has only a single child, then promote child to new root.
	    // if root has 2+ children, or if child is a leaf, then leave as-is
	    if (node.isRoot())
	    {
		// A root leaf, or a root with two or more children, is allowed to sit below half full.
		if (node.numKeys() == 1 && !node.isLeaf())
		{
		    removeSingleChildRoot(node);
		}
		else
		{
		    node.update();
		}
	    }
	    else
	    {
		Match parentMatch = ancestors[level];
		Node parent = parentMatch.node();
		int nodeIndex = parentMatch.index();

		// try a merge
		int siblingIndex = parent.getSibling(nodeIndex);

		Node sibling = parent.getChild(siblingIndex);

		if (sibling.canMerge(node))
		{
		    merge(parent, sibling, siblingIndex, node, nodeIndex);
		}
		else
		{
		    // absorb individual children, which removes a slot from the parent
		    absorb(parent, sibling, siblingIndex, node, nodeIndex, ancestors, level);
		}
	    }
	}
	else
	{
	    // no harm, no foul (just write updated values!)
	    node.update();
	}
    }

    /**
     * attempt to remove this key from the index.  may throw an "UnknownKeyException"
     * if the key is not present in the index.
     */
    public synchronized int remove(String key) 
	throws IOException, StorageException, UnknownKeyException
    {
	Stack stack = new Stack();
	Match match = find(key, stack, true);
	if (match == null)
	{
	    throw new UnknownKeyException(key);
	}

	int oldValue = match.link();

	// The leaf match is dropped because the match is passed separately; level 0 of the array is
	// then the leaf's parent.
	stack.pop();
	remove(match, stackToArray(stack), 0);

	return oldValue;
    }

    /**
     * update(key, value) is exactly equivalent to remove(key); put(key, value);,
     * but it's more efficient.
     */
    public synchronized void update(String key, int newValue) 
	throws IOException, StorageException, UnknownKeyException
    {
	Stack stack = new Stack();
	Match match = find(key, stack, true);
	if (match == null)
	{
	    throw new UnknownKeyException(key);
	}

	// key proper doesn't change.
	Node node = match.node();
	// Only the link changes; the key and the tree shape stay the same, so no rebalancing is
	// needed.
	node.setLink(match.index(), newValue);
	node.update();
    }

    public synchronized IndexNavigator navigate(String minKey) 
	throws IOException, StorageException
    {
	Stack stack = new Stack();
	// A non-exact lookup positions the walker on the first key >= minKey within the leaf reached.
	Match match = find(minKey, stack, false);
	if (match == null)
	{
	    return new TreeWalker(minKey);
	}
	else
	{
	    return new TreeWalker(minKey, stack, match);
	}
    }

    // walks the leaf entries in key order, starting at the first key >= minKey.
    private class TreeWalker implements IndexNavigator
    {
	//
	// as each match points to a specific child inside each ancestor,
	// there's no need for an explicit 'left to visit' list, as you can 
	// always determine where to go next.  at the same time, note that 
	// you need the ancestor match to traverse up the tree.
	//
	// we represent the invalid state with a null current match value.

	TreeWalker(String minKey, Stack ancestors, Match current)
	{
	    m_minKey = minKey;
	    m_stack = ancestors;
	    m_current = current;

	    // unwind once to get the current node and first key index
	    m_stack.pop();
	}

	TreeWalker(String minKey)
	{
	    // treat this as starting with an invalid cell
	    m_minKey = minKey;
	    m_stack = null;
	    m_current = null;
	}

	public StorageIndex getIndex()
	{
	    return BTreeIndex.this;
	}

	public String getKey() throws IOException, StorageException
	{
	    synchronized (BTreeIndex.this)
	    {
		return m_current.key();
	    }
	}

	public int getRecordId() throws IOException, StorageException
	{
	    synchronized (BTreeIndex.this)
	    {
		return m_current.link();
	    }
	}

	public String getMinKey()
	{
	    synchronized (BTreeIndex.this)
	    {
		return m_minKey;
	    }
	}

	public boolean isValid()
	{
	    synchronized (BTreeIndex.this)
	    {
		return m_current != null;
	    }
	}

	public void next() throws IOException, StorageException
	{
	    synchronized (BTreeIndex.this)
	    {
		if (!m_current.isLastIndex())
		{
		    m_current.next();
		}
		else
		{
		    if (m_stack.empty())
		    {
			m_current = null;
			m_stack = null;
			return;
		    }

		    Match match = (Match) m_stack.pop();
		    // Climbs past ancestors whose slot is already the last one; if the stack empties, the
		    // walk has passed the greatest key.
		    while (match.isLastIndex())
		    {
			if (m_stack.empty())
			{
			    m_current = null;
			    m_stack = null;
			    return;
			}

			match = (Match) m_stack.pop();
		    }

		    match.next();
		    m_stack.push(match);

		    Node node = getNode(match.link());
		    // Descends along slot 0 down to the leftmost leaf of the next subtree, recording each
		    // branch match for later climbing.
		    while (!node.isLeaf())
		    {
			m_stack.push(new Match(node, 0));
			node = getNode(node.link(0));
		    }

		    m_current = new Match(node, 0);
		}
	    }
	}

	public void close()
	{
	    synchronized (BTreeIndex.this)
	    {
		m_minKey = null;
		m_stack = null;
		m_current = null;
	    }
	}

	private String m_minKey;

	// stack holds a Match for each ancestor containing our enumeration.
	// the top of the stack is the (ancestor) match whose child has the
	// next value.
	private Stack m_stack;

	// the current matching **leaf**.
	private Match m_current;
    }

    /*
     * a match points to a specific numeric slot within a particular node
     */
    private final class Match
    {
	public Match(Node node, int index)
	{
	    m_parent = node.recordId();
	    m_index = index;
	}

	public int index() 
	{ 
	    return m_index; 
	}

	public String key() throws IOException, StorageException
	{
	    return node().key(m_index);
	}

	public int link() throws IOException, StorageException
	{
	    return node().link(m_index);
	}

	public int recordId() throws IOException, StorageException
	{
	    return node().recordId();
	}

	public boolean isLastIndex() throws IOException, StorageException
	{
	    return node().isLastIndex(m_index);
	}

	public String toString()
	{
	    try
	    {
		return node().toString() + " AT INDEX " + m_index;
	    }
	    catch (IOException e)
	    {
		e.printStackTrace();
		return e.getMessage();
	    }
	}

	public Node node() throws IOException, StorageException
	{
	    return getNode(m_parent);
	}

        public void setLink(int child) throws IOException, StorageException
	{
	    node().setLink(m_index, child);
	}

        public void setKey(String key) throws IOException, StorageException
	{
	    node().setKey(m_index, key);
	}

	public void next()
	{
	    m_index++;
	}

	private int m_parent;
	private int m_index;
    }

    private final class Node
    {
	public Node(int recordId, byte[] rawNode) throws IOException
	{
	    int offset = 0;

	    m_recordId = recordId;
	    // One extra slot lets a node hold keysPerNode + 1 entries for a moment, which is the
	    // overflow state that triggers a split.
	    m_keys = new String[m_keysPerNode + 1];
	    m_links = new int[m_keysPerNode + 1];

	    m_isLeaf = (Packer.getShort(rawNode, offset) == 1);
	    offset += 2;

	    m_numKeys = Packer.getShort(rawNode, offset);
	    offset += 2;

	    for (int i = 0; i < m_numKeys; i++)
	    {
		m_keys[i] = Packer.getUString(rawNode, offset);
		// Each key takes a fixed 4 + 2 * maxKeyLength bytes whatever its real length, so entries
		// start at predictable offsets.
		offset += 4 + 2*m_keyLength;

		m_links[i] = Packer.getInt(rawNode, offset);
		offset += 4;
	    }
	}

	public Node()
	{
	    this(-1);
	}

	public Node(int recordId)
	{
	    m_recordId = recordId;
	    m_keys = new String[m_keysPerNode + 1];
	    m_links = new int[m_keysPerNode + 1];
	    m_isLeaf = false;
	    m_numKeys = 0;
	}

	public byte[] toByteArray() throws IOException
	{
	    int offset = 0;

	    byte[] rawNode = new byte[m_recordLength];

	    Packer.putShort((short) (m_isLeaf ? 1 : 0), rawNode, offset);
	    offset += 2;

	    Packer.putShort((short) m_numKeys, rawNode, offset);
	    offset += 2;

	    for (int i = 0; i < m_numKeys; i++)
	    {
		Packer.putUString(m_keys[i], m_keyLength, rawNode, offset);
		offset += 4 + 2*m_keyLength;

		Packer.putInt(m_links[i], rawNode, offset);
		offset += 4;
	    }

	    return rawNode;
	}

	public void checkSanity()
	{
	    // verify strict ordering of keys within node
	    for (int i = 1; i < m_numKeys; i++)
	    {
		if (m_keys[i-1].compareTo(m_keys[i]) >= 0)
		{
		    Assert.impossible(this + " key ordering invariant violation: "
			       + m_keys[i-1] + " GT " + m_keys[i]);
		}
	    }

	    // invariant: key count between m_keysPerNode/2 and m_keysPerNode
	    if (!isRoot())
	    {
		if (m_numKeys > m_keysPerNode)
		{
		    Assert.impossible("overflow: " + this);
		}

		if (m_numKeys < m_keysPerNode / 2)
		{
		    Assert.impossible("underflow: " + this);
		}
	    }

	    if (!isLeaf())
	    {
		try
		{
		    // invariant: parent key == last child key
		    for (int i = 0; i < m_numKeys; i++)
		    {
			Node child = getChild(i);
			if (!m_keys[i].equals(child.lastKey()))
			{
			    Assert.impossible("invalid key in parent " + this
				       + " for child " + i + ": " + child);
			}
		    }
		}
		catch (IOException e)
		{
		    e.printStackTrace();
		    Assert.impossible(e);
		}
	    }
	} 

	public boolean greaterThan(Node other)
	{
	    return m_keys[0].compareTo(other.m_keys[0]) > 0;
	}

	// select a sibling for a deficient child containing @ nodeIndex
	public int getSibling(int nodeIndex) throws IOException, StorageException
	{
	    if (nodeIndex == 0)
	    {
		return nodeIndex + 1;
	    }

	    if (nodeIndex == (m_numKeys - 1))
	    {
		return nodeIndex - 1;
	    }
	    else
	    {
		// prefer merge with left, then right, then absorb into left
		Node current = getChild(nodeIndex);
		int left = nodeIndex - 1;
		Node sibling = getChild(left);
		if (sibling.canMerge(current))
		{
		    return left;
		}

		int right = nodeIndex + 1;

		return getChild(right).canMerge(current) ? right
		    : sibling.canAbsorb(current) ? left
		    : right;
	    }
	}

	public boolean isRoot()
	{
	    return m_recordId == ROOT_ID;
	}

	public String toString()
	{
	    String result = "Node(" + m_recordId + " " 
		+ (m_isLeaf ? "leaf" : "branch") + " with " + m_numKeys + " keys";
	    for (int i = 0; i < m_numKeys; i++)
	    {
		result += "|" + m_keys[i] + "," + m_links[i];
	    }

	    return result + ")";
	}

	public void setIsLeaf(boolean value) { m_isLeaf = value; }

	public void setLink(int index, int value)
	{
	    m_links[index] = value;
	}

	public String key(int index) { return m_keys[index]; }
	public void setKey(int index, String value)
	{
	    m_keys[index] = value;
	}

	public int link(int index) { return m_links[index]; }
	public String lastKey() { return m_keys[m_numKeys - 1]; }
	public int lastLink() { return m_links[m_numKeys - 1]; }
	public boolean isLeaf() { return m_isLeaf; }
	public int numKeys() { return m_numKeys; }
	public int recordId() { return m_recordId; }

	public boolean isOverflow() { return m_numKeys == m_keys.length; }
	/**
	 * The limits use keysPerNode + 1 slots: with 4 keys per node, 5 keys means overflow and fewer
	 * than 2 means underflow.
	 */
	public boolean isUnderflow() { return m_numKeys < (m_keys.length / 2); }
	public boolean canAbsorb(Node other)
	{
	    // Absorbing must leave the node below the overflow size.
	    return (m_numKeys + other.m_numKeys) < m_keys.length;
	}

	public boolean canMerge(Node other)
	{
	    int totalKeys = m_numKeys + other.m_numKeys;

	    // keep balanced as closely as possible
	    return (totalKeys >= m_keys.length)
		&& (totalKeys <= (2 * m_keysPerNode));
	}

	public void release() throws IOException, StorageException
	{
	    forgetNode(this);
	    m_storage.release(m_recordId);
	    // -1 marks a node that has no record, which append() checks before dropping the old cache
	    // entry.
	    m_recordId = -1;
	}

	public void update() throws IOException, StorageException
	{
	    m_storage.set(m_recordId, toByteArray());
	}

	public void append() throws IOException, StorageException
	{
	    if (m_recordId != -1) forgetNode(this);
	    m_recordId = m_storage.put(toByteArray());
	    rememberNode(this);
	}

	// always adds after the last entry in node
	public void addChild(String lastKey, int recordId)
	{
	    m_links[m_numKeys] = recordId;
	    m_keys[m_numKeys] = lastKey;
	    m_numKeys++;
	}

	// navigation through tree of nodes
	public Node getChild(int i) throws IOException, StorageException, BadRecordIdException
	{
	    return (m_links[i] == -1) ? null : getNode(m_links[i]);
	}

	// bump keys+links starting at @lowIndex to the right by n slots;
	// last entry vanishes.
	private void shiftRight(int lowIndex, int n)
	{
	    int copy = m_numKeys - lowIndex;
	    // Moves entries from the end downward so that overlapping slots are not overwritten before
	    // they are read.
	    int dest = m_numKeys + n - 1;
	    int src = lowIndex + copy - 1;

	    for (int i = 0; i < copy; i++)
	    {
		m_keys[dest] = m_keys[src];
		m_links[dest] = m_links[src];
		dest--;
		src--;
	    }
	}

	// absorb all children of @sibling into this Node.
	public void absorb(Node sibling)
	{
	    shiftRight(0, sibling.m_numKeys);
	    System.arraycopy(sibling.m_keys, 0, m_keys, 0, sibling.m_numKeys);
	    System.arraycopy(sibling.m_links, 0, m_links, 0, sibling.m_numKeys);
	    m_numKeys += sibling.m_numKeys;
	}

	// merge two nodes evenly
	public void merge(Node other)
	{
	    int total = m_numKeys + other.m_numKeys;
	    // The lower node takes the odd key: 7 keys in total give 4 on the lower side and 3 on the
	    // upper.
	    int leftKeys = (total / 2) + (total % 2);
	    int rightKeys = total - leftKeys;

	    if (leftKeys > m_numKeys)
	    {
		// need to copy LEFT keys into this Node
		int n = leftKeys - m_numKeys;
		System.arraycopy(other.m_keys, 0, m_keys, m_numKeys, n);
		System.arraycopy(other.m_links, 0, m_links, m_numKeys, n);

		// shift left other.m_keys down to fill gaps
		System.arraycopy(other.m_keys, n, other.m_keys, 0, rightKeys);
		System.arraycopy(other.m_links, n, other.m_links, 0, rightKeys);
	    }
	    else if (leftKeys < m_numKeys)
	    {
		// need to shift RIGHT other.m_keys to the right, and add this Node's headers
		int n = m_numKeys - leftKeys;
		other.shiftRight(0, n);
		System.arraycopy(m_keys, leftKeys, other.m_keys, 0, n);
		System.arraycopy(m_links, leftKeys, other.m_links, 0, n);
	    }
	    else
	    {
		// An equal split would mean there is nothing to move.
		throw new RuntimeException();
	    }

	    m_numKeys = leftKeys;
	    other.m_numKeys = rightKeys;
	}

	// shift left children [nodeIndex+1, m_numKeys) over the slot at nodeIndex
	public void removeChild(int nodeIndex)
	{
	    int copy = m_numKeys - 1 - nodeIndex;
	    System.arraycopy(m_keys, nodeIndex + 1, m_keys, nodeIndex, copy);
	    System.arraycopy(m_links, nodeIndex + 1, m_links, nodeIndex, copy);
	    m_numKeys--;
	}

	// true iff index is the last slot
	public boolean isLastIndex(int index)
	{
	    return index == (m_numKeys - 1);
	}

	public int insertChild(String key, int recordId) throws IOException, StorageException
	{
	    int slot = 0;

	    // twiddle if this is >= all entries
	    if (m_numKeys > 0)
	    {
		slot = findFirstGreaterOrEqual(key, 0, m_numKeys - 1);
		int c = m_keys[slot].compareTo(key);
		if (c == 0)
		{
		    throw new DuplicateKeyException(key);
		}
		else if (c < 0)
		{
		    // insert @ successor of first greater
		    slot += 1;
		}
	    }

	    // insert key into slot
	    shiftRight(slot, 1);
	    m_keys[slot] = key;
	    m_links[slot] = recordId;
	    m_numKeys += 1;

	    return slot;
	}

	// binary search for the slot holding exactly this key
	private int findExactMatch(String key, int low, int high)
	{
	    int index = (low + high) / 2;

	    if (index == low)
	    {
		if (low == high)
		{
		    return m_keys[low].equals(key) ? low : NOT_FOUND;
		}

		if (m_keys[low].equals(key)) return low;
		if (m_keys[high].equals(key)) return high;
		return NOT_FOUND;
	    }
		    
	    int c = key.compareTo(m_keys[index]);
	    return (c == 0) ? index
		: (c < 0) 
		? findExactMatch(key, low, index - 1)
		: findExactMatch(key, index + 1, high);
	}

	// binary search for the first slot whose key is >= key
	private int findFirstGreaterOrEqual(String key, int low, int high)
	{
	    int index = (low + high) / 2;

	    if (index == low)
	    {
		// When the range holds one or two slots, high is returned even if its key is smaller than
		// the search key, so callers compare again.
		return m_keys[low].compareTo(key) >= 0 ? low : high;
	    }
		    
	    int c = key.compareTo(m_keys[index]);
	    return (c == 0) ? index
		: (c < 0) 
		? findFirstGreaterOrEqual(key, low, index)
		: findFirstGreaterOrEqual(key, index + 1, high);
	}

	// return a NOT_FOUND if we cannot find it w/ exact value
	public int findMatchingChild(String key, boolean exactMatch)
	{
	    if (m_numKeys == 0)
	    {
		return NOT_FOUND;
	    }

	    if (exactMatch)
	    {
		return findExactMatch(key, 0, m_numKeys - 1);
	    }
	    else
	    {
		int slot = findFirstGreaterOrEqual(key, 0, m_numKeys - 1);
		return (m_keys[slot].compareTo(key) >= 0) ? slot : NOT_FOUND;
	    }
	}

	// return index of first child containing/greater than specified key
	public int findContainingChild(String key)
	{
	    return findFirstGreaterOrEqual(key, 0, m_numKeys - 1);
	}

	// copy top half to new node
	public Node split()
	{
	    // The lower node keeps the odd key: 5 keys split into 3 and 2.
	    int half = (m_numKeys / 2) + (m_numKeys % 2);
	    Node right = new Node();
	    right.m_isLeaf = m_isLeaf;
	    right.m_numKeys = m_numKeys - half;
	    for (int i = half; i < m_numKeys; i++)
	    {
		right.m_links[i - half] = m_links[i];
		right.m_keys[i - half] = m_keys[i];
	    }

	    m_numKeys = half;
	    
	    return right;
	}

	private boolean m_isLeaf;

	private String[] m_keys;
	private int[] m_links;

	private int m_numKeys;
	private int m_recordId;
    }

    // a depth-first traversal is in increasing sort order
    private void checkTreeSanity(Node node)
    {
	node.checkSanity();

	if (!node.isLeaf())
	{
	    try
	    {
		for (int i = 0; i < node.m_numKeys; i++)
		{
		    checkTreeSanity(node.getChild(i));
		}
	    }
	    catch (IOException e)
	    {
		e.printStackTrace();
		Assert.impossible(e);
	    }
	}
    }

    // store a mapping between the two
    private Storage m_storage;

    // maximum key length in characters
    private int m_keyLength;
    private int m_keysPerNode;
    private int m_recordLength;

    // track all active nodes for quick random access
    private LRUCache m_cache;

    // record id of the root node
    private final static int ROOT_ID = 0;

    // returned when no matching slot exists
    private final static int NOT_FOUND = -2;

    private final static boolean TRACE_FLOW = false;
    private final static boolean CHECK_SANITY = false;
}
