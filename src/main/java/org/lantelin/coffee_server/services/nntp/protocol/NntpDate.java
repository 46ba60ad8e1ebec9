package org.lantelin.coffee_server.services.nntp.protocol;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.utility.logging.Logger;
import org.lantelin.utility.logging.MessagePriority;

/**
 * Converts date strings to date objects.
 * <p>
 * The date string is recognized by its length:
 * 
 * <pre>
 *         yyMMdd hhmmss            (13)
 *         yyyyMMdd hhmmss          (15)
 *         yyMMdd hhmmss zone       (17)
 *         yyyyMMdd hhmmss zone     (19)
 * </pre>
 * 
 * Where no time zone is given, the local one is used. For the two-digit year,
 * we use the current date to determine which century to use: if the two-digit
 * year is greater than the last two digits of the current year, then we use
 * the last century, otherwise the current one is used.
 * </p>
 */
public class NntpDate {
    /**
     * The date that we have represented by this object.
     */
    private Date m_date;

    /**
     * Standard constructor; this parses the string given in <code>date</code>
     * and holds on to the date it represents.
     * 
     * @param date
     *            The string representing the date.
     * @throws CoffeeServiceException
     *             Thrown when the date string cannot be parsed.
     */
    public NntpDate(String date) throws CoffeeServiceException {
        // A string that cannot be parsed throws here, so a NntpDate always holds a parsed date.
        m_date = parseDate(date);
    }

    /**
     * Get the date object.
     * 
     * @return The date object that was parsed from the string.
     */
    public Date getDate() {
        return (m_date);
    }

    /**
     * For a date string starting with a two-digit year, return the century
     * that the two-digit year belongs to. Do this by comparing the last two
     * digits of the current year with the year we have.
     * 
     * @param twoDigitYear
     *            The date string whose first two characters are the year.
     * @return The century to use with those two digits.
     */
    private static String centuryFor(String twoDigitYear) {
        int year;
        int century;

        // Only the first two characters are read, so the full date string can be passed in.
        year = Integer.parseInt(twoDigitYear.substring(0, 2));
        // For example, in 2024 the century is 20: "24..." becomes 2024 and "25..." becomes 1925.
        century = Calendar.getInstance().get(Calendar.YEAR) / 100;
        if (year <= Calendar.getInstance().get(Calendar.YEAR) % 100) {
            return (String.valueOf(century));
        } else {
            return (String.valueOf(century - 1));
        }
    }

    /**
     * Try to figure out what the date format is for a date string, and then
     * convert the date to the full format with a four-digit year and a time
     * zone. Returns null if the format is not recognized.
     */
    private static String fixDate(String t, TimeZone tz) {
        String timeZone;

        // Just look at the date string length and deal with it.

        timeZone = tz.getID();
        // Formats are told apart only by length; the characters are checked later, when parseDate
        // parses them.
        switch (t.length()) {
        case 13: // yyMMdd hhmmss
        {
            // The century is put in front and the local zone added, so every case produces
            // "yyyyMMdd hhmmss zone".
            return (centuryFor(t) + t + " " + timeZone);
        }

        case 15: // yyyyMMdd hhmmss
        {
            return (t + " " + timeZone);
        }

        case 17: // yyMMdd hhmmss zone
        {
            return (centuryFor(t) + t);
        }

        case 19: // yyyyMMdd hhmmss zone
        {
            return (t);
        }

        default: {
            Logger.s().logSilently(MessagePriority.LOG_WARNING,
                    "invalid date recieved from client ({0})", new Object[] {
                            t });
            // Returning null makes the substring in parseDate throw, and so the caller gets a
            // CoffeeServiceException.
            return (null);
        }
        }
    }

    /**
     * Examine the given date string and try to parse it out into bits
     * according to the logic in this class.
     * 
     * @param t
     *            The date to parse.
     * @return The date object.
     * @throws CoffeeServiceException
     *             Thrown when the date string cannot be parsed.
     */
    public static Date parseDate(String t) throws CoffeeServiceException {
        Calendar cal;
        int year;
        int month;
        int day;
        int hour;
        int minute;
        int second;
        String timeZone;

        // The calendar starts in the default zone, and that zone is used for input that gives
        // none.
        cal = Calendar.getInstance();

        try {
            // Only the ends are trimmed, so spaces inside the string still change its length and
            // therefore the format chosen.
            t = t.trim();
            t = fixDate(t, cal.getTimeZone());

            // Snip off the chunks of the string.

            year = Integer.parseInt(t.substring(0, 4));
            month = Integer.parseInt(t.substring(4, 6));
            day = Integer.parseInt(t.substring(6, 8));
            hour = Integer.parseInt(t.substring(9, 11));
            minute = Integer.parseInt(t.substring(11, 13));
            second = Integer.parseInt(t.substring(13, 15));
            // The zone is everything after the space at position 15; an unknown zone ID gives GMT
            // instead of an error.
            timeZone = t.substring(16);

            // Tell the calendar object about this new date and time.

            cal.set(year, month - 1, day, hour, minute, second);

            // Tell the calendar object what time zone it should be using.

            cal.setTimeZone(TimeZone.getTimeZone(timeZone));
        } catch (Exception exp) {
            // After fixDate has failed, t is null here, so the message reads "invalid date: null".
            throw new CoffeeServiceException("invalid date: " + t);
        }

        return (cal.getTime());
    }
}
