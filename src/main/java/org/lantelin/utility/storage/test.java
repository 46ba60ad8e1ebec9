/*
 * Command-line exercise of the tree indexes. main builds a fresh BTreeIndex with 4-character keys,
 * inserts 1000 keys, looks each one up, walks the index checking record ids come back in order,
 * deletes every key in reverse, and checks a walk then finds nothing, printing milliseconds for
 * each phase. main2 runs a smaller insert, lookup, listing and delete pass over a BinaryTreeIndex
 * with five random values. Both delete "_index.dat" first so each run starts empty.
 */
package org.lantelin.utility.storage;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class test {

    /**
     * Compares record ids seen while walking against values in order, failing on the first
     * mismatch or when the total differs from length; the navigator is closed even when a check
     * throws.
     */
    public static void verify(int[] values, IndexNavigator nav, int length) throws IOException {
        try {
            int count = 0;
            while (nav.isValid()) {
                if (nav.getRecordId() != values[count]) {
                    throw new RuntimeException("mismatch at index " + count + ": expect " + values[count] + " found "
                            + nav.getRecordId());
                }
                nav.next();
                ++count;
            }
            if (count != length) {
                throw new RuntimeException("expected " + length + " values but found " + count);
            }
        }
        finally {
            nav.close();
        }
    }

    public static void main(String[] argv) throws Exception {
        File dat = new File("_index.dat");
        dat.delete();
        BTreeIndex index = new BTreeIndex(new FileStorage(dat.getPath(), BTreeIndex.calcRecordLength(4, 10)), 4, 10);

        try {
            int[] values = new int[1000];
            for (int k = 0; k < values.length; k++) {
                // k = 0 gives 4096, key "1000"; k = 999 gives 5095, key "13e7". Every key has
                // exactly four hex digits, so key order matches numeric order, which verify relies
                // on.
                values[k] = ((1 << 12) + k);
            }

            System.out.println("inserting " + values.length + " values.");
            long start = System.currentTimeMillis();
            for (int k = 0; k < values.length; k++) {
                index.put(Integer.toHexString(values[k]), values[k]);
            }
            System.out.println("time=" + (System.currentTimeMillis() - start));

            System.out.println("seeking " + values.length + " values.");
            start = System.currentTimeMillis();
            for (int k = 0; k < values.length; k++) {
                final String s = Integer.toHexString(values[k]);
                if (index.get(s) != values[k]) {
                    System.out.println("mismatch: " + values[k] + " != " + index.get(s));
                }
            }
            System.out.println("time=" + (System.currentTimeMillis() - start));

            System.out.println("verifying " + values.length + " values.");
            start = System.currentTimeMillis();
            verify(values, index.navigate(""), values.length);
            System.out.println("time=" + (System.currentTimeMillis() - start));

            System.out.println("deleting " + values.length + " values.");
            start = System.currentTimeMillis();
            // Removes every key, last inserted first; any key still present shows up in the
            // empty-walk check below.
            for (int k = values.length - 1; k >= 0; --k) {
                final String key = Integer.toHexString(values[k]);
                index.remove(key);
            }
            System.out.println("time=" + (System.currentTimeMillis() - start));

            // Length 0 makes verify pass only if the walk finds no records at all.
            verify(values, index.navigate(""), 0);
        }
        finally {
            index.close();
        }
    }

    public static void main2(String[] argv) throws Exception {
        File dat = new File("_index.dat");
        dat.delete();
        BinaryTreeIndex index = new BinaryTreeIndex(new FileStorage(dat.getPath(), BinaryTreeIndex.calcRecordLength(4)), 4);

        Random random = new Random(1000);
        int[] values = new int[5];
        for (int k = 0; k < values.length; k++) {
            values[k] = random.nextInt();
            // Keeps the low 12 bits and sets bit 12, giving 0x1000 to 0x1fff, so each hex key is
            // four characters; low bits 0x0a3, for example, become "10a3".
            values[k] = (values[k] & 0xFFF) | (1 << 12);
        }

        for (int k = 0; k < values.length; k++) {
            System.out.println("loop " + k);
            index.put(Integer.toHexString(values[k]), values[k]);
        }

        for (int k = 0; k < values.length; k++) {
            String s = Integer.toHexString(values[k]);
            if (index.get(s) != values[k]) {
                System.out.println("mismatch: " + values[k] + " != " + index.get(s));
            }
        }

        IndexNavigator nav = index.navigate("");
        while (nav.isValid()) {
            System.out.println("key '" + nav.getKey() + "' value " + nav.getRecordId());
            nav.next();
        }
        nav.close();

        for (int k = 0; k < values.length; k++) {
            String s = Integer.toHexString(values[k]);
            index.remove(s);
            try {
                // After removal, get must throw UnknownKeyException; reaching the print means the
                // key survived.
                index.get(s);
                System.out.println("key " + s + " not removed!");
            }
            catch (UnknownKeyException ex) {}
        }
        index.close();
    }
}
