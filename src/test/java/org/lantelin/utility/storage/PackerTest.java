/*
 * Runs Packer's main with System.out swapped for a buffer and requires that nothing is printed;
 * finally restores the real stream even if main throws.
 */
package org.lantelin.utility.storage;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PackerTest {
    @Test
    public void selfCheckPrintsNothing() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Packer.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("", printed.toString());
    }
}
