package org.lantelin.utility;

import java.util.Random;

/** Sorter<br>
 * generic sort class based on Quicksort algorithm.  Sorts
 * any array of objects by calling a BinaryComparator.
 */

public class Sorter {
    /**
     * Sorting order comes wholly from this comparator; it can be changed between sorts.
     */
    private BinaryComparator m_compare;

    public Sorter(BinaryComparator c) {
        m_compare = c;
    }

    /** setComparator<br>
     * change the comparator used for comparing elements in the arrays to be sorted.
     * @param c the new comparator.
     */

    public void setComparator(BinaryComparator c) {
        m_compare = c;
    }

    /** swap<br>
     * swap two elements of an object array.
     * @param a the array to be altered.
     * @param i the index to be swapped.
     * @param j the index to swap with.
     */

    protected final void swap(Object a[], int i, int j) {
        Object tmp = a[i];
        a[i] = a[j];
        a[j] = tmp;
    }

    /** checkPivot<br>
     * checks to see if the the elements [start..mid-1] are less than or equal to
     * pivot and the elements [mid..end-1] are greater than or equal to pivot.
     * @param a the array to be sorted.
     * @param start the starting index (inclusive) of the array to be sorted.
     * @param end the ending index (exclusive) of the array to be sorted.
     * @param mid the index after the pivot.
     * @param pivot the object in the array serving as the pivot.
     * @return true if the category of array elements on either side of mid are correct.
     */

    private boolean checkPivot(Object a[], int start, int end, int mid,Object pivot) {
        for (int j = start; j < mid; j++) {
            if (m_compare.compare(a[j], pivot) > 0) {
                return false;
            }
        }
        for (int j = mid; j < end; j++) {
            if (m_compare.compare(a[j], pivot) < 0) {
                return false;
            }
        }
        return true;
    }

    /** pivot<br>
     * pivot the array.  After calling this function, all elements
     * of the array less than or equal to the pivot will preceed the pivot and
     * all elements greater than the pivot will follow the pivot.
     * @param a the array to be sorted.
     * @param start the starting index (inclusive) of the array to be sorted.
     * @param end the ending index (exclusive) of the array to be sorted.
     * @return the index of the pivot.
     */

    private int pivot(Object a[], int start, int end) {
        // The first element is the pivot; already sorted input therefore splits into sizes 0 and
        // n-1 at every level.
        Object pivot = a[start];
        int i = start + 1;
        int j = end - 1;
        //
        // a[i-1] == pivot.
        // a[j+1] == end of array.
        //
        // swap a[i] & a[j] until they collide.
        //
        while (i < end && m_compare.compare(a[i], pivot) <= 0) {
            i++;
        }
        // No lower bound is needed because a[start] is the pivot itself and compares equal, which
        // stops j at start at the latest.
        while (m_compare.compare(a[j], pivot) > 0) {
            j--;
        }
        while(i < j) {
            swap(a, i, j);
            i++;
            while (m_compare.compare(a[i], pivot) <= 0) {
                i++;
            }
            j--;
            while (m_compare.compare(a[j], pivot) > 0) {
                j--;
            }
        }
        // i == j + 1
        // swap the pivot with the last one <= it (j).
        //
        swap(a, start, j);
        //
        // return the index of the pivot.
        //
        return j;
    }

    /** isSorted<br>
     * check to see if elements beyween start and end are sorted.
     * @param a the array to be checked.
     * @param start the starting index (inclusive) of the array to be checked.
     * @param end the ending index (exclusive) of the array to be checked.
     * @return true if start .. (end - 1) elements are already sorted.
     */

    protected boolean isSorted(Object a[], int start, int end) {
        for (int i = start; i < end - 1; i++) {
            if (m_compare.compare(a[i], a[i+1]) > 0) {
                System.out.println("array[" + i + "] = " + a[i]);
                System.out.println("array[" + (i+1) + "] = " + a[(i+1)]);
                return false;
            }
        }
        return true;
    }

    /** quicksort<br>
     * recursive array quicksort function.  Optimized for arrays with
     * less than four elements.  This is called by "sort".
     * @param a the array to be sorted.
     * @param start the starting index (inclusive) of the array to be checked.
     * @param end the ending index (exclusive) of the array to be checked.
     */

    protected void quicksort(Object a[], int start, int end) {
        //
        // optimize for tiny arrays.
        //

        switch(end - start) {
        case 0:
        case 1:
            //
            // nothing to sort.
            //

            return;
        case 2:
            //
            // swap the two guys.
            //

            if (m_compare.compare(a[start], a[start+1]) > 0) {
                swap(a, start, start+1);
            }
            return;
        case 3:
            //
            // move the largest to the end,
            // then order the first two.
            //

            if (m_compare.compare(a[start], a[start+1]) > 0) {
                swap(a, start, start+1);
            }
            if (m_compare.compare(a[start+1], a[start+2]) > 0) {
                swap(a, start+1, start+2);
            }
            if (m_compare.compare(a[start], a[start+1]) > 0) {
                swap(a, start, start+1);
            }
            return;
        default:
            //
            // larger arrays, so do this the hard way...
            //

            int pivIndex = pivot(a, start, end);

            // The pivot at pivIndex is in its final place, so both recursive ranges exclude it.
            if (pivIndex > start) {
                quicksort(a, start, pivIndex);
            }
            if ((pivIndex + 1) < end) {
                quicksort(a, pivIndex + 1, end);
            }
            return;
        }
    }

    /** sort<br>
     * generic quicksort function.
     * @param a the array to sort. All elements are sorted.
     */

    public void sort(Object a[]) {
        quicksort(a, 0, a.length);
    }

    // some stuff for testing...

    public static void main(String[] args) {
        Sorter test = new Sorter(new IntegerComparator());
        long seed = System.currentTimeMillis();
        Random r = new Random(seed);

        for (int i = 0; i < 100; i++) {
            // Lengths fall in 0..499, which covers the size 0, 1, 2 and 3 shortcuts. Math.abs of
            // Integer.MIN_VALUE stays negative, so a length can be negative and the array
            // allocation then throws.
            int len = Math.abs(r.nextInt()) % 500;
            Integer items[] = new Integer[len];
            for (int j = 0; j < len; j++) {
                items[j] = new Integer(r.nextInt());
            }
            test.sort(items);

            if (!test.isSorted(items, 0, items.length)) {
                System.out.println("failed to sort array " + i + " for seed " + seed);
            }
        }
    }
}
