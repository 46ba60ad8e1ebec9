/*
 * Builds every combination (order-preserving subset) of an array's elements, collecting each one
 * as an Object array in a Vector, and adds printing helpers and a small driver. The recursive
 * four-argument combinations does the work: sizes one and two are filled directly by loops, and
 * larger sizes fix a first element and prepend it to each smaller combination drawn from the
 * elements after it. indexCombinations runs this over boxed indices and unboxes each result into
 * an int array.
 */
package org.lantelin.utility;

import java.util.Vector;

/** Static functions for deriving combinations from sets of objects. */
public class Combining {

    // takes a number of objects, returns combinations, indexed by integers
    public static Vector indexCombinations(int numberOfItems)
    {
        // Boxes 0 to numberOfItems-1 so the Object-based generator can be reused; for 3 items the
        // results are {0},{1},{2},{0,1},{0,2},{1,2},{0,1,2}.
        Integer[] indices = new Integer[numberOfItems];
        for (int i = 0; i < numberOfItems; i++) {
            indices[i] = new Integer(i);
        }
        Vector vResult = new Vector();
        combinations(indices, vResult);
        Vector result = new Vector();
        for (int i = 0; i < vResult.size(); i++) {
            Object objectArray[] = (Object[])vResult.elementAt(i);
            int[] indexArray = new int[objectArray.length];
            for (int j = 0; j < objectArray.length; j++) {
                indexArray[j] = ((Integer)objectArray[j]).intValue();
            }
            result.addElement(indexArray);
        }
        return result;
    }

    /**
     * Appends combinations of each size from 1 up to the array length, smallest sizes first, so n
     * items give 2^n - 1 arrays.
     */
    public static void combinations(Object[] objects, Vector result)
    {
      for (int numberOfItems = 1; numberOfItems <= objects.length;
                numberOfItems++) {
        combinations(objects, 0, numberOfItems, result);
      }
    }
    
    /**
     * Here index is the combination size; generation always starts at element 0.
     */
    public static void combinations(Object[] objects, int index, Vector result)
    {
      combinations(objects, 0, index, result);
    }

    /**
     * Elements are taken in array order from startIndex onward, so each combination lists its
     * items in their original order and no set is produced twice.
     */
    public static void combinations(Object[] listOfItems, int startIndex,
             int numberOfItems, Vector result)
    {
        if (numberOfItems == 1)  {
            for (int i = startIndex; i < listOfItems.length; i++) {
                 Object combination[] = new Object[1];
                 combination[0] = listOfItems[i];
              result.addElement(combination);
            }
        } else if (numberOfItems == 2) {
          for (int i = startIndex; i < listOfItems.length-1; i++) {
            for (int j = i+1; j < listOfItems.length; j++) {
                 Object combination[] = new Object[2];
                 combination[0] = listOfItems[i];
                 combination[1] = listOfItems[j];
              result.addElement(combination);
            }
          }
        } else {
          // The last start position leaves numberOfItems-1 elements after it; with 4 items taken 3
          // at a time, i runs 0 and 1, giving {0,1,2},{0,1,3},{0,2,3} from i=0 and {1,2,3} from
          // i=1.
          for (int i = startIndex; i < listOfItems.length-numberOfItems+1; i++) {
            Vector tempResult = new Vector();
            combinations(listOfItems, i + 1, numberOfItems - 1, tempResult);
            for (int j = 0; j < tempResult.size(); j++) {
                 Object combination[] = new Object[numberOfItems];
                 combination[0] = listOfItems[i];
                 Object objectArray[] = (Object[])tempResult.elementAt(j);
                 // The sub-combination fills positions 1 onward, after the fixed first element.
                 System.arraycopy(objectArray, 0, combination, 1, 
                     objectArray.length);
                 result.addElement(combination);
            }
          }
        }
    }

    public static void print(Object[] array)
    {
        for (int i = 0; i < array.length; i++) {
            System.out.print(" " + array[i].toString());
        }
    }

    /**
     * The two counts are used only in the heading line.
     */
    public static void print(int itemsPerCombination, int numberOfItems, 
         Vector result)
    {
          System.out.println("Combinations of " + numberOfItems + 
             " items " + itemsPerCombination + " at a time.");
          for (int i = 0; i < result.size(); i++) {
            System.out.print("Combination: " + (i + 1) + ": ");
            print((Object[])result.elementAt(i));
            System.out.println();
          }
    }

    public static void print(int numberOfItems, Vector result)
    {
          System.out.println("All combinations of " + numberOfItems + " items.");
          for (int i = 0; i < result.size(); i++) {
            System.out.print("Combination: " + (i + 1) + ": ");
            print((Object[])result.elementAt(i));
            System.out.println();
          }
    }


    // very simple test code
    public static void main(String[] array)
    {
        // Treats the command-line arguments as the items, printing each size separately and then
        // all sizes together.
        for (int itemsPerCombination = 1; 
             itemsPerCombination <= array.length; 
             itemsPerCombination++) {
            Vector result = new Vector();
            combinations(array, itemsPerCombination, result);
            print(itemsPerCombination, array.length, result);
        }
        Vector result = new Vector();
        combinations(array, result);
        print(array.length, result);
    }

}
