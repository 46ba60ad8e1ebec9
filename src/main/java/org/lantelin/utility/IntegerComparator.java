/*
 * Orders Integer objects numerically, returning -1, 0 or 1; other types fail the cast.
 */
package org.lantelin.utility;

/** Basic integer comparison class.
*/
public class IntegerComparator implements BinaryComparator {

    public int compare(Object a, Object b)
    {
        int ia = ((Integer)a).intValue();
        int ib = ((Integer)b).intValue();
        if(ia == ib) {
            return 0;
        }
        return (ia>ib)?1:-1;
    }
}
