package org.lantelin.utility;

import java.lang.reflect.Array;
import java.util.Enumeration;

/**
 A classic multithreaded linked list. Most of the methods
 are synchronized. Use <code>synchronized</code> in your
 client code to coordinate actions that invoke multiple methods.

 @see java.util.List
 @see java.util.LinkedList
 */
public class LinkedList implements Cloneable {
    /**
     Constructs an empty linked list.
     */
    public LinkedList() {
        // The head node is linked to itself, so an empty list is a single node whose next and prev
        // are both the head. It never holds a value and is not counted in m_size.
        m_head = new Node();
        m_size = 0;
    }

    /**
     Copy constructor.
     The entire contents of <code>source</code> is copied into
     new nodes; both lists refer to the same elements.
     */
    public LinkedList(LinkedList source) {
        this();
        // Each accessor call locks the source list separately. The new nodes share the element
        // references, not copies of the elements.
        Node n = source.head();
        while (n != null) {
            append(n.value());
            n = n.next();
        }
    }

    /**
     Constructs a list with all the elements of <code>elements</code>.
     */
    public LinkedList(Enumeration elements) {
        this();
        while (elements.hasMoreElements()) {
            append(elements.nextElement());
        }
    }

    /**
     Constructs a list with all the elements of <code>elements</code>.
     */
    public LinkedList(Object[] elements) {
        this();
        for (int i = 0; i < elements.length; ++i) {
            append(elements[i]);
        }
    }

    /**
     Thrown when a call to LinkedList.Node.insertBefore()
     or LinkedList.Node.insertAfter() is made with a node
     that is already linked.
     <p/>
     To reinsert an already linked node, call LinkedList.Node.unlink()
     before reinserting the node.
     */
    public static class AlreadyLinked extends RuntimeException {
        public AlreadyLinked() {
            super("node already linked, call unlink() before reinserting");
        }
    }

    /**
     Thrown when a method is called on an unlinked node.
     @see LinkedList.Node.unlink
     */
    public static class NotLinked extends RuntimeException {
        public NotLinked() {
            super("node not linked");
        }
    }

    /**
     A node in the linked list.
     Use LinkedList.Node.next() and LinkedList.Node.prev()
     to navigate the list.
     Use LinkedList.Node.value() to access the object the
     node refers to.
     All the elements in the linked list are
     references to java.lang.Object
     instances. If the set of references in the list is
     meant to be homogeneous (all referring to objects of
     the same class), then downcasting may be appropriate.
     <p/>
     A linked list is always circularly linked through
     its <i>head node</i>, which holds no value.
     */
    public final class Node {
        public Object value() {
            // Node accessors lock the owning list, not the node, so node and list operations
            // exclude each other.
            synchronized (LinkedList.this) {
                return m_value;
            }
        }

        public void setValue(Object value) {
            synchronized (LinkedList.this) {
                m_value = value;
            }
        }

        /**
         Returns the next element in the list relative to this
         element. If this is the last element in the list,
         returns null.
         */
        public Node next() {
            synchronized (LinkedList.this) {
                // Reaching the head node means the end of the circle, reported as null. Called on
                // the head node itself, this returns the first element, or null when the list is
                // empty.
                return (m_next == m_head) ? null : m_next;
            }
        }

        /**
         Returns the previous element in the list relative to
         this element. If this is the first element in the list,
         returns null.
         */
        public Node prev() {
            synchronized (LinkedList.this) {
                // Mirror of next(): the head node ends the walk backwards.
                return (m_prev == m_head) ? null : m_prev;
            }
        }

        /**
         Detaches the node from the list. Once unlinked, the
         node can be reinserted into the same or another list.
         @throws NotLinked node is not linked to a list
         @see Node.insertBefore(Node)
         @see Node.insertAfter(Node)
         @see NotLinked
         */
        public void unlink() {
            synchronized (LinkedList.this) {
                // A node counts as unlinked only after unlink() or when built with the value
                // constructor.
                if (!isLinked()) {
                    throw new NotLinked();
                }
                // The neighbours are spliced together through m_next and m_prev before those are
                // cleared, so this order must stay.
                --m_size;
                m_next.m_prev = m_prev;
                m_prev.m_next = m_next;
                m_next = null;
                m_prev = null;
            }
        }

        /**
         Inserts this unlinked node before the node <code>n</code>.
         @throws AlreadyLinked this node is already linked to a list
         @throws NotLinked <code>n</code> is not linked in a list
         @see Node.unlink()
         @see AlreadyLinked
         @see NotLinked
         */
        public void insertBefore(Node n) {
            synchronized (LinkedList.this) {
                if (isLinked()) {
                    throw new AlreadyLinked();
                }
                if (!n.isLinked()) {
                    throw new NotLinked();
                }
                // This node's own pointers are set first, and the next two lines reach the
                // neighbours through them. Example: inserting X before B in A<->B gives A<->X<->B.
                m_next = n;
                m_prev = n.m_prev;
                m_next.m_prev = this;
                m_prev.m_next = this;
                ++m_size;
            }
        }

        /**
         Inserts this unlinked node after the node <code>n</code>.
         @throws AlreadyLinked this node is already linked to a list
         @throws NotLinked <code>n</code> is not linked in a list
         @see Node.unlink()
         @see AlreadyLinked
         @see NotLinked
         */
        public void insertAfter(Node n) {
            synchronized (LinkedList.this) {
                if (isLinked()) {
                    throw new AlreadyLinked();
                }
                if (!n.isLinked()) {
                    throw new NotLinked();
                }
                // Same splice as insertBefore, mirrored. Example: inserting X after A in A<->B
                // gives A<->X<->B.
                m_prev = n;
                m_next = n.m_next;
                m_next.m_prev = this;
                m_prev.m_next = this;
                ++m_size;
            }
        }

        /*
           Tells whether or not the node is connected into a list.

           @return true if the node is linked to a list
           @see unlink
         */
        private boolean isLinked() {
            // A node from the value constructor has both links null. The head node links to
            // itself, so it always counts as linked.
            return (m_prev != null) || (m_next != null);
        }

        /**
         * Head node constructor; the self-links form an empty circle.
         */
        Node() {
            m_next = this;
            m_prev = this;
            m_value = null;
        }

        /**
         * Value constructor; the node starts unlinked and must be inserted before it is reachable.
         */
        Node(Object value) {
            m_next = null;
            m_prev = null;
            m_value = value;
        }

        Node m_next;
        Node m_prev;
        Object m_value;
    }

    /**
     Removes all the elements from this list.
     */
    public synchronized void clear() {
        // Every node is unlinked, so a node obtained before clear() no longer counts as linked.
        while (m_size > 0) {
            m_head.m_next.unlink();
        }
    }

    /**
     Inserts a value into the linked list relative to
     <code>node</code>, which must be linked in a list.
     <p/>
     The new node is returned.
     <p/>
     You can access the value of the new node by invoking
     Node.value(). Similarly, you can modify its
     value by invoking Node.setValue(Object).
     */
    public synchronized Node insertAfter(Node node, Object value) {
        // The new node starts unlinked, so only NotLinked can be thrown here, when node is not in
        // a list.
        Node newNode = new Node(value);
        newNode.insertAfter(node);
        return newNode;
    }

    public synchronized Node insertBefore(Node node, Object value) {
        Node newNode = new Node(value);
        newNode.insertBefore(node);
        return newNode;
    }

    /**
     Appends a value object to the end of this list.
     @return the new node that contains the element
     */
    public synchronized Node append(Object value) {
        Node node = new Node(value);
        // Inserting before the head node puts the value last, because the head closes the circle.
        node.insertBefore(m_head);
        return node;
    }

    /**
     * The node must be unlinked, or AlreadyLinked is thrown.
     */
    public synchronized Node append(Node node) {
        node.insertBefore(m_head);
        return node;
    }

    /**
     Fills <code>out</code> with the elements of this list in
     order and starting at <code>offset</code> in the target
     array.
     */
    public synchronized void copyInto(Object[] out, int offset) {
        // out needs room for size() elements from offset on, or ArrayIndexOutOfBoundsException is
        // thrown after some slots are written. Example: size 3 at offset 2 needs length at least
        // 5.
        int index = offset;
        Node n = m_head.next();
        while (n != null) {
            // The field is read directly because the list lock is already held.
            out[index++] = n.m_value;
            n = n.next();
        }
    }

    /**
     Same as copyInto(out,0).
     @see LinkedList.copyInto(Object[],int)
     */
    public synchronized void copyInto(Object[] out) {
        copyInto(out, 0);
    }

    /**
     Returns the (first) node of the linked list whose
     element equals searchObj. Comparison is done using
     <code>searchObj.equals(node.value())</code>.
     */
    public synchronized Node nodeOf(Object searchObj) {
        // A null searchObj throws NullPointerException, while null elements compare without error.
        for (Node n = m_head.next(); n != null; n = n.next()) {
            if (searchObj.equals(n.m_value)) {
                return n;
            }
        }
        return null;
    }

    /**
     Returns the node at position <code>i</code> in this list.
     @throws IndexOutOfBoundsException index is out of bounds
     */
    public synchronized Node nodeAt(int i) {
        // The bounds check against m_size keeps the walk below from running past the last element.
        if (i < 0 || i >= m_size) {
            throw new IndexOutOfBoundsException(String.valueOf(i));
        }
        Node n = m_head.next();
        for (int j = 0; j < i; ++j) {
            n = n.next();
        }
        return n;
    }

    /**
     Returns the index of the first object in the list that
     is equivalent with <code>obj</code>. Or if no such element
     is found in the list, <code>-1</code> is returned.
     <P>An object <code>m</code> is equivalent to <code>obj</code>
     if<br><br><code>
         obj.equals(m)<br><br>
         </code>is <code>true</code>.
     <P>Null objects in this list are safe since the
     <code>equals()</code> method is called on <code>obj</code>
     and not the other way around.
     */
    public synchronized int indexOf(Object obj) {
        int index = 0;
        for (Node n = m_head.next(); n != null; n = n.next()) {
            // A null obj throws NullPointerException at the first element. An empty list returns
            // -1 without calling equals.
            if (obj.equals(n.m_value)) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    public synchronized int lastIndexOf(Object obj) {
        int index = 0;
        int lastIndex = -1;
        // Scans the whole list, keeping the latest match.
        for (Node n = m_head.next(); n != null; n = n.next()) {
            if (obj.equals(n.m_value)) {
                lastIndex = index;
            }
            ++index;
        }
        return lastIndex;
    }

    public synchronized boolean contains(Object obj) {
        return (indexOf(obj) >= 0);
    }

    /**
     Returns the first node of this list, or null if the list
     is empty.
     @see tail()
     */
    public synchronized Node head() {
        return m_head.next();
    }

    /**
     Returns the values in this list in order from the head node
     to the tail node.
     */
    public synchronized Object[] getValues(Class type) {
        // type must be a reference type, because a primitive class gives a primitive array and the
        // cast throws ClassCastException. An element that is not a type instance throws
        // ArrayStoreException in copyInto.
        Object[] values =
                (Object[]) Array.newInstance(type, m_size);
        copyInto(values, 0);
        return values;
    }

    /**
     Returns the values in this list in order from the head node
     to the tail node. Class Object is the element type.
     */
    public synchronized Object[] getValues() {
        Object[] values = new Object[m_size];
        copyInto(values, 0);
        return values;
    }

    public synchronized Enumeration elements() {
        // The enumeration walks a snapshot array, so later changes to the list are not seen.
        return new ObjectArrayEnumerator(
                getValues());
    }

    /**
     Returns the nodes in this list in order from the head node
     to the tail node.
     */
    public synchronized Node[] nodes() {
        // The array is sized from m_size, which must match the number of nodes reached from the
        // head.
        Node[] out = new Node[m_size];
        int index = 0;
        for (Node n = m_head.next(); n != null; n = n.next()) {
            out[index++] = n;
        }
        return out;
    }

    /**
     Returns a copy of this list made with the copy constructor;
     the copy refers to the same value-object elements.
     */
    public synchronized Object clone() {
        return new LinkedList(this);
    }

    /**
     Removes the first node of this list.
     @return the value of the removed node
     */
    public synchronized Object pop() {
        // On an empty list this node is null, so unlink() throws NullPointerException.
        Node n = m_head.next();
        n.unlink();
        return n.m_value;
    }

    /**
     Removes the last node of this list.
     @return the value of the removed node
     */
    public synchronized Object popLast() {
        // As in pop(), an empty list gives a null node and a NullPointerException.
        Node n = m_head.prev();
        n.unlink();
        return n.m_value;
    }

    /**
     Inserts a value at the front of this list. A node is
     automatically created and returned.
     */
    public synchronized Node push(Object value) {
        Node n = new Node(value);
        // Inserting after the head node places the value first.
        n.insertAfter(m_head);
        return n;
    }

    /**
     Inserts a node at the front of this list.
     @throws AlreadyLinked the node is already linked into
     some list
     @see Node.unlink()
     @see AlreadyLinked
     */
    public synchronized Node push(Node n) {
        n.insertAfter(m_head);
        return n;
    }

    public synchronized int size() {
        return m_size;
    }

    public synchronized boolean isEmpty() {
        return (m_size == 0);
    }

    /**
     Returns the last node of this list, or null if the list
     is empty.
     @see head()
     */
    public synchronized Node tail() {
        // The head's prev is the last element, or the head itself when empty, which prev() turns
        // into null.
        return m_head.prev();
    }

    public boolean equals(Object arg) {
        LinkedList list;
        try {
            list = (LinkedList) arg;
            if ( list == null ) {
                return false;
            }
            // Values are compared in order, so the same elements in a different order are not
            // equal. Null elements equal only null elements.
            Object[] us = getValues();
            Object[] them = list.getValues();
            if ( us.length != them.length ) {
                return false;
            }
            for ( int i = 0; i < us.length; ++i ) {
                if ( us[i] == null ? them[i] != null : !us[i].equals(them[i]) ) {
                    return false;
                }
            }
            return true;
        } catch ( ClassCastException ex ) {
            // the cast threw; not the right instance type
            return false;
        }
    }

    /**
     * @see #equals
     */
    public synchronized int hashCode() {
        int result = 0;
        Node n = head();
        while (n != null) {
            // XOR ignores order, so equal lists always hash alike. Example: values hashing to 6
            // and 3 give 5 in either order, and two equal values cancel to 0. A null value
            // counts as 0.
            result ^= (n.value() == null) ? 0 : n.value().hashCode();
            n = n.next();
        }
        return result;
    }

    private Node m_head;
    private int m_size;
}
