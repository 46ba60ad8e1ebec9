package org.lantelin.utility;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/** SuperVector
 * A java.util.Vector with stack operations (push, pop, peek) and
 * helpers for converting between arrays, enumerations and vectors.
 */

public class SuperVector extends Vector implements Cloneable {
    /** Constructs an empty vector with the specified initial capacity and
    capacity increment. */

    public SuperVector(int initialCapacity, int capacityIncrement) {
        super(initialCapacity, capacityIncrement);
    }

    /** Constructs an empty vector so that its internal data array
    has size <tt>initialCapacity</tt> and its standard capacity
    increment is zero. */

    public SuperVector(int initialCapacity) {
        super(initialCapacity);
    }

    /** Constructs an empty vector. */

    public SuperVector() {
        super();
    }

    /** Constructs a new vector from an existing array. */

    public SuperVector(Object a[]) {
        // The array is copied element by element; later changes to the array do not affect the
        // vector.
        super(a.length);
        setElementsFromArray(a);
    }

    /** Constructs a new vector from an existing array and a specific capacity increment. */

    public SuperVector(Object a[], int capacityIncrement) {
        super(a.length, capacityIncrement);
        setElementsFromArray(a);
    }

    /** Constructs a vector holding the elements of the enumeration. */

    public SuperVector(Enumeration e) {
        super();
        addElementsFromEnum(e);
    }

    /** Constructs a vector with the given initial capacity holding
    the elements of the enumeration. */

    public SuperVector(Enumeration e, int initialCapacity) {
        super(initialCapacity);
        addElementsFromEnum(e);
    }

    /** Constructs a vector with the given initial capacity and capacity
    increment holding the elements of the enumeration. */

    public SuperVector(Enumeration e, int initialCapacity, int capacityIncrement) {
        super(initialCapacity, capacityIncrement);
        addElementsFromEnum(e);
    }

    /** Makes a copy of the elements of the Vector. */

    public SuperVector(Vector t) {
        super(t.size());
        // Holds the source vector's lock during the copy so its contents do not change midway.
        synchronized (t) {
            addElementsFromEnum(t.elements());
        }
    }

    /** Makes a copy of this SuperVector. */

    public Object clone() {
        return new SuperVector(this);
    }

    /**  Pushes an item onto the top of this stack. This has exactly
    the same effect as:
    <blockquote><pre>
    addElement(item)</pre></blockquote> */

    public void push(Object e) {
        addElement(e);
    }

    /** Pops an item from the top of the stack and returns it. */

    public synchronized Object pop() {
        // An empty vector makes elementAt(-1) throw ArrayIndexOutOfBoundsException.
        Object obj;
        int len = size();
        obj = elementAt(len - 1);
        removeElementAt(len - 1);
        return obj;
    }


    /** Returns the item at the top of the stack. */

    public Object peek() {
        // lastElement throws NoSuchElementException on an empty vector.
        return lastElement();
    }

    /** setElementsFromArray:
     * sets the elements to the specified values.
     * @param anArray an array of elements to set into this vector.
     */

    public synchronized void setElementsFromArray(Object anArray[]) {
        removeAllElements();
        for (int index = 0; index < anArray.length; index++) {
            addElement(anArray[index]);
        }
    }

    /** addElementsFromArray:
     * adds the elements from the specified array to the elements in this vector.
     * @param anArray an array of elements to add to this vector.
     */

    public synchronized void addElementsFromArray(Object anArray[]) {
        ensureCapacity(size() + anArray.length);
        for (int index = 0; index < anArray.length; index++) {
            addElement(anArray[index]);
        }
    }

    /** setElementsFromEnum:
     * sets the elements of this Vector from the input Enumeration object.
     * @param anEnum an enumeration with the elements to be set into this vector.
     */

    public synchronized void setElementsFromEnum(Enumeration anEnum) {
        removeAllElements();
        while (anEnum.hasMoreElements()) {
            addElement(anEnum.nextElement());
        }
    }

    /** setElementsFromVector:
     * sets the elements of this Vector from another Vector.
     * @param aVector the vector with the elements to be set into this vector.
     */

    public void setElementsFromVector(Vector aVector) {
        setElementsFromEnum(aVector.elements());
    }

    /** addElementsFromEnum:
     * adds the elements from the input Enumeration to the elements of this Vector.
     * @param anEnum an enumeration with the elements to be added to this Vector.
     */

    public synchronized void addElementsFromEnum(Enumeration anEnum) {
        while (anEnum.hasMoreElements()) {
            addElement(anEnum.nextElement());
        }
    }

    /** getValues:
     * get the elements in this SuperVector as an Object array.
     * @return an Object array of the elements in this SuperVector.
     */

    public synchronized Object[] getValues() {
        // elementCount is read under the instance lock, so the array length matches what copyInto
        // writes.
        Object o[] = new Object[elementCount];
        copyInto(o);
        return o;
    }

    /** getValues:
     * get the elements in this SuperVector as an array of the given type.
     * @return an array of the elements in this SuperVector.
     */

    public synchronized Object[] getValues(Class type) {
        // The type must be a reference type whose instances accept every element; otherwise
        // ArrayStoreException is thrown.
        Object[] obj = (Object[])Array.newInstance(type, elementCount);
        copyInto(obj);
        return obj;
    }

    /** getStrings:
     * get the elements in this SuperVector as a String array.
     * @return a String array of the elements in this SuperVector.
     */

    public synchronized String[] getStrings() {
        String s[] = new String[elementCount];
        copyInto(s);
        return s;
    }

    /** getIntegers:
     * get the elements in this SuperVector as an Integer array.
     * @return an Integer array of the elements in this SuperVector.
     */

    public synchronized Integer[] getIntegers() {
        Integer legs[] = new Integer[elementCount];
        copyInto(legs);
        return legs;
    }

    public synchronized Long[] getLongs() {
        Long longs[] = new Long[elementCount];
        copyInto(longs);
        return longs;
    }

    /** enumToArray:
     * get the elements as an Object array.
     * @param anEnum an enumeration with elements.
     * @return an Object array of the elements in the enumeration.
     */

    public static Object[] enumToArray(Enumeration anEnum) {
        // The enumeration is consumed; a second call on the same one returns an empty array.
        return new SuperVector(anEnum).getValues();
    }

    /** enumToArray:
     * get the elements as an array of the given type.
     * @param anEnum an enumeration with elements.
     * @param type the class type of the object to create.
     * @return an array of the elements in the enumeration.
     */

    public static Object[] enumToArray(Class type, Enumeration anEnum) {
        return new SuperVector(anEnum).getValues(type);
    }

    /** copyEnumToArray:
     * copy the elements in the enumeration into an array.
     * @param e an enumeration whose elements you want in the array.
     * @param anArray an array large enough to hold all elements from the enumeration.
     * @param startIndex the index at which to start adding elements to the array.
     */

    public static void copyEnumToArray(Enumeration e, Object anArray[], int startIndex) {
        // Writes from startIndex onward with no bounds check; an array that is too small throws
        // once it is full, and the elements already written stay.
        int index = startIndex;

        while (e.hasMoreElements()) {
            anArray[index++] = e.nextElement();
        }
    }

    /** copyEnumToArray:
     * copy the elements in the enumeration into an array.
     * @param e an enumeration whose elements you want in the array.
     * @param anArray an array large enough to hold all elements from the enumeration.
     */

    public static void copyEnumToArray(Enumeration e, Object anArray[]) {
        copyEnumToArray(e, anArray, 0);
    }

    /** shuffle:
     * randomize the order of the elements in the array.
     * @param anArray the array to mix up.
     * @param r a random object reference to provide entropy.
     */

    public static void shuffle(Object anArray[], Random r) {
        // Three passes of swaps with a random position. Shifting right by three drops the low
        // bits, and Math.abs can still give a negative value for Integer.MIN_VALUE, making the
        // index negative.
        for (int pass = 0; pass < 3; pass++) {
            for (int index = 0; index < anArray.length; index++) {
                // An empty array makes this modulo divide by zero, but only if the inner loop
                // runs, so an empty array is left untouched.
                int swapIndex = Math.abs(r.nextInt() >> 3) % anArray.length;
                Object obj = anArray[index];
                anArray[index] = anArray[swapIndex];
                anArray[swapIndex] = obj;
            }
        }
    }

    /** shuffle:
     * randomize the order of the elements in the array.
     * @param anArray the array to mix up.
     */

    public static void shuffle(Object anArray[]) {
        shuffle(anArray, new Random());
    }
}
