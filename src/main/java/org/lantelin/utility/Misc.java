/*
 * Static string helpers: searching a string array, splitting and joining on a delimiter, escaping
 * and quoting, word-wrapping text into lines, printing bytes as a bounded quoted string, and
 * reading an install root from system properties. wrapString and wrapStrings turn their input into
 * one char array and hand it to wrapChars, which uses findWrapPoint to choose each break and
 * makeString to build each indented line. getInstallRoot alone keeps state, the static
 * s_install_root, and is synchronized so the value is read and cached once.
 */
package org.lantelin.utility;

import java.io.File;

/**
 Miscelaneous utility functions.
 */
public abstract class Misc {

    /**
     * Null until getInstallRoot first runs; afterwards it holds the cached result, which may be
     * the empty string.
     */
    private static String s_install_root = null;

    // Property names from which the install.root property may be set
    public final static String[] INSTALL_ROOT_PROPERTIES = {"install.root", "lax.root.install.dir"};

    public Misc() {
    }

    /**
     * Compares with strings[i].equals(str), so a null str simply never matches, while a null array
     * element throws NullPointerException.
     */
    public static boolean stringInArray(String str, String[] strings) {
        int n = strings.length;
        for (int i = 0; i < n; ++i) {
            if (strings[i].equals(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches as stringInArray does, returning the first matching index, or defaultIndex when
     * nothing matches.
     */
    public static int findStringInArray(String str, String[] strings, int defaultIndex) {
        int n = strings.length;
        for (int i = 0; i < n; ++i) {
            if (strings[i].equals(str)) {
                return i;
            }
        }
        return defaultIndex;
    }

    /**
     * Each delimiter ends a part, so adjacent delimiters give empty parts but a trailing one adds
     * none: "a,,b," split on ',' gives "a", "" and "b", and an empty src gives no parts.
     */
    public static String[] splitString(final String src, char delim) {
        SuperVector parts = new SuperVector(src.length());
        char[] c = src.toCharArray();
        int start = 0;
        int n = c.length;
        int i = 0;
        while (i < n) {
            if (c[i] == delim) {
                String s = new String(c, start, i - start);
                parts.addElement(s);
                start = i + 1;
            }
            ++i;
        }
        // Adds the text after the last delimiter; skipped when src ends with the delimiter or is
        // empty.
        if (start < n) {
            String s = new String(c, start, n - start);
            parts.addElement(s);
        }
        return parts.getStrings();
    }

    public static String joinStrings(String[] strings, char delim) {
        int length;
        int i;
        if (strings.length == 0) {
            return "";
        }
        char[] c;
        // The buffer is sized exactly: {"ab", "c"} needs one delimiter plus three characters,
        // giving the four characters of "ab,c".
        length = strings.length - 1; // initial number of delims
        for (i = 0; i < strings.length; ++i) {
            length += strings[i].length();
        }
        c = new char[length];
        length = 0;
        for (i = 0; i < strings.length; ++i) {
            if (i > 0) {
                c[length++] = delim;
            }
            char[] sc = strings[i].toCharArray();
            System.arraycopy(sc, 0, c, length, sc.length);
            length += sc.length;
        }
        return new String(c);
    }

    public static String joinStrings(String left, String right, char delim) {
        return joinStrings(new String[]{left, right}, delim);
    }


    /**
     Returns the root of the product installation directory or
     the empty string if none of the INSTALL_ROOT_PROPERTIES is set.
     */
    public static synchronized String getInstallRoot() {
        // Takes the first property, in INSTALL_ROOT_PROPERTIES order, with a non-empty value and
        // makes it end with the file separator. If none is set, the empty string stays cached, so
        // properties set later are never read.
        if (null == s_install_root) {
            for (int i = 0; i < INSTALL_ROOT_PROPERTIES.length; i++) {
                s_install_root = System.getProperty(INSTALL_ROOT_PROPERTIES[i], "");
                if (s_install_root.length() > 0) {
                    if (!s_install_root.endsWith(File.separator))
                        s_install_root = s_install_root + File.separator;
                    break;
                }
            }
        }
        return s_install_root;
    }

    /**
     * Replaces every occurrence of c with escapeSeq; the doubled capacity is only a starting size,
     * and the buffer grows for longer sequences.
     */
    public static String escapeCharInString(String src, char c, String escapeSeq) {
        StringBuffer buf = new StringBuffer(2 * src.length());
        char inChars[] = src.toCharArray();
        for (int i = 0; i < inChars.length; ++i) {
            if (inChars[i] == c) {
                buf.append(escapeSeq);
            } else {
                buf.append(inChars[i]);
            }
        }
        return buf.toString();
    }

    /**
     * Wraps src in quoteChar, doubling each backslash and putting a backslash before each
     * quoteChar, so with '"' the text a"b becomes "a\"b" including the outer quotes.
     */
    public static String quoteString(String src, char quoteChar) {
        StringBuffer buf = new StringBuffer(2 * src.length() + 2);
        buf.append(quoteChar);
        char inChars[] = src.toCharArray();
        for (int i = 0; i < inChars.length; ++i) {
            char c = inChars[i];
            if (c == '\\') {
                buf.append("\\\\");
            } else if (c == quoteChar) {
                buf.append('\\');
                buf.append(quoteChar);
            } else {
                buf.append(c);
            }
        }
        buf.append(quoteChar);
        return buf.toString();
    }

    /**
     * Concatenates with no separator, so words stay apart only if the strings carry their own
     * spaces.
     */
    private static char[] mergeStringsIntoChars(String[] strings) {
        int length = 0;
        for (int i = 0; i < strings.length; ++i) {
            length += strings[i].length();
        }
        char[] tmp = new char[length];
        int pos = 0;
        for (int i = 0; i < strings.length; ++i) {
            strings[i].getChars(0, strings[i].length(), tmp, pos);
            pos += strings[i].length();
        }
        return tmp;
    }

    /**
     * Builds one output line: indent spaces followed by len characters starting at pos.
     */
    private static String makeString(char[] c, int pos, int len, int indent) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < indent; ++i) buf.append(' ');
        buf.append(c, pos, len);
        return buf.toString();
    }

    /**
     * Scans back from limit down to pos + 1 for a space and returns its index, or limit itself as
     * a hard break when there is none; chars[limit] must exist.
     */
    private static int findWrapPoint(char[] chars, int pos, int limit) {
        for (int i = limit; i > pos; --i) {
            if (chars[i] == ' ') {
                return i;
            }
        }
        return limit;
    }

    /**
     * Limit must be positive, since it divides chars.length. wrapLimit is the absolute index of
     * the first character past the room on the current line, that room being limit minus the
     * line's indent; firstLineIndent applies to the first line only.
     */
    public static String[] wrapChars(char[] chars, int limit, int firstLineIndent, int indent) {
        SuperVector strings = new SuperVector(chars.length / limit + 1);
        int lead = 0;
        int myIndent = firstLineIndent;
        int wrapLimit = limit - myIndent;
        for (int i = 0; i < chars.length; ++i) {
            // A newline ends the line without being copied, so "a\n\nb" yields "a", an empty
            // indented line and "b"; it is tested before the wrap check, so a newline at wrapLimit
            // breaks there.
            if (chars[i] == '\n') {
                strings.addElement(makeString(chars, lead, i - lead, myIndent));
                lead = i + 1;
                myIndent = indent;
                wrapLimit = lead + limit - myIndent;
                continue;
            }
            if (i == wrapLimit) {
                // Example: "aaa bbb" with limit 5 and no indent overflows at index 5; the space at
                // index 3 is found, so "aaa " is emitted with its trailing space and the next line
                // starts at index 4, giving "bbb".
                int last = findWrapPoint(chars, lead, i);
                strings.addElement(makeString(chars, lead, last - lead + 1, myIndent));
                // Skips the spaces after the break, then steps back one because the loop's ++i
                // moves onto the first character of the next line.
                i = last + 1;
                while (i < chars.length && chars[i] == ' ') ++i;
                i -= 1;
                lead = i + 1;
                myIndent = indent;
                wrapLimit = lead + limit - myIndent;
            }
        }
        // Emits the unfinished last line; text ending in a newline adds no empty line after it.
        if (lead < chars.length) {
            strings.addElement(makeString(chars, lead, chars.length - lead, myIndent));
        }
        return strings.getStrings();
    }

    public static String[] wrapStrings(String[] strings, int limit, int firstLineIndent, int indent) {
        return wrapChars(mergeStringsIntoChars(strings), limit, firstLineIndent, indent);
    }

    public static String[] wrapString(String str, int limit, int firstLineIndent, int indent) {
        return wrapChars(str.toCharArray(), limit, firstLineIndent, indent);
    }

    /**
     * Pretty prints the first bytes of a byte array as a quoted string, printing at most
     * maxWidth characters including the quotes.
     *
     * @param bytes    - input byte array
     * @param length   - length of the array
     * @param maxWidth - maximum length of output string including surrounging quotes
     */
    public static String prettyBytes(byte[] bytes, int length, int maxWidth) {
        // Example: the five bytes of hello with maxWidth 6 get room for 4, are cut to 3 below to
        // leave space for the '>', and come out as "hel>" with its quotes, six characters.
        int numBytesToPrint = Math.min(maxWidth - 2, length);
        int bufLen = numBytesToPrint + 2;
        char[] chars = new char[bufLen];
        // If bytes will be dropped at the end of the buffer, make room for the angle bracket that will be
        // added to indicate that the string has been truncated.
        if (length > numBytesToPrint) {
            numBytesToPrint--;
        }

        // Copy the byte array into a character array, but print any non-printable characters and quotes as periods.
        int bufIndex = 0;
        chars[bufIndex++] = '"';
        for (int byteIndex = 0; byteIndex < numBytesToPrint; ++byteIndex) {
            byte ch = bytes[byteIndex];
            // Java bytes are signed, so bytes from 0x80 up compare below ' ' and also print as
            // periods.
            if ((ch < ' ' || ch == '"')) {
                chars[bufIndex++] = '.';
            } else {
                chars[bufIndex++] = (char) ch;
            }
        }
        // numBytesToPrint is below length only when bytes were dropped, which is exactly when the
        // '>' slot was reserved above.
        if (length > numBytesToPrint) {
            chars[bufIndex++] = '>';
        }
        chars[bufIndex++] = '"';
        return new String(chars);
    }
}
