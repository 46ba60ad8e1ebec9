/*
 * Checks that a time half an hour after midnight round-trips through the fourteen-digit form,
 * prints hour 00 in the NNTP form, and sorts before 23:30 of the same day when compared as text.
 */
package org.lantelin.coffee_server.services.nntp.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class DateUtilsTest {
    @Test
    public void midnightIsHourZeroAndSortsFirst() throws Exception {
        Date midnight = DateUtils.stringToDate("20261212003000");
        assertEquals("20261212003000", DateUtils.dateToString(midnight));
        assertTrue(DateUtils.dateToNntpString(midnight).contains(" 00:30:00 "));
        // This text order holds only if the hour is written 00; an hour written as 12 would sort
        // after 23.
        assertTrue(DateUtils.dateToString(midnight).compareTo("20261212233000") < 0);
    }
}
