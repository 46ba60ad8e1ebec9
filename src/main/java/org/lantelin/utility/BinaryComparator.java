package org.lantelin.utility;

/** Simple binary comparison function.  Useful for providing comparison
    in complex sort comparison operations that also require some 
    input.  For example, to compare two Models while displaying a 
    selected subset of their children, you would provide a 
    <code>BinaryComparator</code> that sorts based on the selected
    children. 

    Compare returns values less than 0, 0, or greater than 0. */
public interface BinaryComparator {
    /**
     * Sign alone carries meaning; callers should not rely on the magnitude.
     */
    int compare(Object a, Object b);
}
