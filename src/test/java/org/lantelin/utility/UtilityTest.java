/*
 * Small, independent checks of the utility classes: grouped one-letter options in unix-style
 * parsing, a list node taken before clear, vector capacity after small appends, EnumType equality
 * with null, and logging after a stream logger is closed.
 */
package org.lantelin.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.lantelin.utility.logging.LoggingException;
import org.lantelin.utility.logging.MessagePriority;
import org.lantelin.utility.logging.StreamLogger;

public class UtilityTest {
    @Test
    public void unixStyleGroupsOneLetterOptions() throws Exception {
        // The true argument turns on unix style, so "-ab" sets both flags and "-n5" attaches 5 to
        // n without a space.
        CommandLine line = new CommandLine(true);
        line.addFlagOption("a");
        line.addFlagOption("b");
        line.addIntOption("n");
        // The two option words come before "file", and parse answers 2.
        assertEquals(2, line.parse(new String[] { "-ab", "-n5", "file" }));
        assertTrue(line.getFlag("b", false));
        assertEquals(5, line.getInt("n", 0));
    }

    @Test
    public void nodeTakenBeforeClearIsNoLongerInTheList() {
        LinkedList list = new LinkedList(new Object[] { "a", "b" });
        LinkedList.Node node = list.head();
        list.clear();
        list.append("c");
        try {
            // The node belonged to the list before clear, so unlinking it must throw NotLinked
            // instead of touching the new contents; the list keeps its single "c".
            node.unlink();
            fail();
        } catch (LinkedList.NotLinked e) {
        }
        assertEquals(1, list.size());
    }

    @Test
    public void vectorGrowsBySizeNotCapacity() {
        SuperVector vector = new SuperVector();
        // Twenty one-element appends must leave the capacity under 1000, so growth follows what is
        // added.
        for (int i = 0; i < 20; i++)
            vector.addElementsFromArray(new Object[] { "x" });
        assertTrue(vector.capacity() < 1000);
    }

    @Test
    public void enumTypeIsNotEqualToNull() {
        // equals on null must answer false; an exception would fail the test too.
        assertFalse(new EnumType(1, "one") {}.equals(null));
    }

    @Test(expected = LoggingException.class)
    public void closedStreamLoggerRefusesToLog() throws Exception {
        // After close, log must throw LoggingException, as the expected attribute requires.
        StreamLogger logger = new StreamLogger(new ByteArrayOutputStream());
        logger.close();
        logger.log(MessagePriority.LOG_ERROR, "after close");
    }
}
