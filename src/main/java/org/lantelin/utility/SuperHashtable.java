package org.lantelin.utility;

import java.util.Enumeration;
import java.util.Hashtable;

public class SuperHashtable extends Hashtable implements Cloneable {
    /** Constructs an empty <tt>SuperHashtable</tt> with the specified
    initial capacity and load factor.
    @param      initialCapacity the initial capacity of the hashtable.
    @exception IllegalArgumentException if the initial capacity is less
             than zero, or if the load factor is non-positive.
    */

    public SuperHashtable(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    /** Constructs an empty <tt>SuperHashtable</tt> with the specified
    initial capacity and the default load factor (0.75).
    @param      initialCapacity the initial capacity of the hashtable.
    @exception IllegalArgumentException if the initial capacity is less
             than zero.
    */

    public SuperHashtable(int initialCapacity) {
        super(initialCapacity);
    }

    /** Constructs an empty <tt>SuperHashtable</tt>..
    */

    public SuperHashtable() {
        super();
    }

    /** Constructs a <tt>SuperHashtable</tt> holding the entries of another Hashtable.
    @param t the Hashtable whose values to set into this SuperHashable.
    */

    public SuperHashtable(Hashtable t) {
        // Copies the entries while holding the source's lock so no other thread that synchronizes
        // on it can change it mid-copy.
        super(t.size());
        synchronized (t) {
            for (Enumeration e = t.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                put(key, t.get(key));
            }
        }
    }

    /** clone:
     * clones this SuperHashtable.
     * @return a clone of this hash table.
     */

    public Object clone() {
        // The clone is a new table with the same key and value references; the keys and values
        // themselves are not copied.
        return new SuperHashtable(this);
    }

    /** copyInto:
     * copy the values of this SuperHashtable into the specified array.
     * @param anArray the array to receive the values of this SuperHashtable.
     */

    public synchronized void copyInto( Object anArray[] ) {
        // The array must hold at least size() elements, or an ArrayIndexOutOfBoundsException is
        // thrown partway through.
        SuperVector.copyEnumToArray(elements(), anArray, 0);
    }

    /** copyKeysInto:
     * copy the keys of this SuperHashtable into the specified array.
     * @param anArray the array to receive the keys of this SuperHashtable.
     */

    public synchronized void copyKeysInto( Object anArray[] ) {
        SuperVector.copyEnumToArray(keys(), anArray, 0);
    }

    /** getValues:
     * get the values in this hashtable as an Object array.
     * @return an Object array of the values in this hashtable.
     */

    public synchronized Object[] getValues() {
        return SuperVector.enumToArray(elements());
    }

    /**
     * Every value must be a Long, or storing into the Long array throws ArrayStoreException.
     */
    public synchronized Long[] getLongs() {
        Long longs[] = new Long[ size() ];
        SuperVector.copyEnumToArray( elements(), longs, 0 );
        return longs;
    }

    /**
     * Each value must be an instance of c, or copying into the typed array throws
     * ArrayStoreException.
     */
    public synchronized Object[] getValues(Class c) {
        return SuperVector.enumToArray(c, elements());
    }

    /** getKeys:
     * get the keys in this hashtable as an Object array.
     * @return an Object array of the keys in this hashtable.
     */

    public synchronized Object[] getKeys() {
        return SuperVector.enumToArray(keys());
    }

    /** getKeys:
     * get the keys in this hashtable as an array of the given type.
     * @return an array of the keys in this hashtable.
     */

    public synchronized Object[] getKeys(Class c) {
        return SuperVector.enumToArray(c, keys());
    }

    /** getKeyStrings:
     * get the keys in this hashtable as an String array.
     * @return an String array of the keys in this hashtable.
     */

    public synchronized String[] getKeyStrings() {
        // Every key must be a String, or ArrayStoreException is thrown.
        String[] arr = new String[size()];
        SuperVector.copyEnumToArray(keys(), arr, 0);
        return arr;
    }
}
