/*
 * Syslog facilities with their facility numbers. getCode shifts the number left by three bits so
 * that it can be ORed with a MessagePriority index into the priority value that SyslogLogger
 * sends.
 */
package org.lantelin.utility.logging;

import org.lantelin.utility.EnumType;

public class SyslogFacility extends EnumType {
    private SyslogFacility(int ordinal, String name) {
        super(ordinal, name);
    }


    /**
     * Example: LOG_LOCAL0 is 16, so its code is 128; combined with LOG_ERROR at 3, the priority
     * value is 131.
     */
    public int getCode() {
        return getIndex() << 3;
    }


    public static final SyslogFacility LOG_KERNEL = new SyslogFacility(0, "LOG_KERNEL");

    public static final SyslogFacility LOG_USER = new SyslogFacility(1, "LOG_USER");

    public static final SyslogFacility LOG_MAIL = new SyslogFacility(2, "LOG_MAIL");

    public static final SyslogFacility LOG_DAEMON = new SyslogFacility(3, "LOG_DAEMON");

    public static final SyslogFacility LOG_AUTH = new SyslogFacility(4, "LOG_AUTH");

    public static final SyslogFacility LOG_SYSLOG = new SyslogFacility(5, "LOG_SYSLOG");

    public static final SyslogFacility LOG_LPR = new SyslogFacility(6, "LOG_LPR");

    public static final SyslogFacility LOG_NEWS = new SyslogFacility(7, "LOG_NEWS");

    /**
     * No constant here has a number from 9 to 14, so the numbers jump from 8 to 15 at LOG_CRON.
     */
    public static final SyslogFacility LOG_UUCP = new SyslogFacility(8, "LOG_UUCP");

    public static final SyslogFacility LOG_CRON = new SyslogFacility(15, "LOG_CRON");

    public static final SyslogFacility LOG_LOCAL0 = new SyslogFacility(16, "LOG_LOCAL0");

    public static final SyslogFacility LOG_LOCAL1 = new SyslogFacility(17, "LOG_LOCAL1");

    public static final SyslogFacility LOG_LOCAL2 = new SyslogFacility(18, "LOG_LOCAL2");

    public static final SyslogFacility LOG_LOCAL3 = new SyslogFacility(19, "LOG_LOCAL3");

    public static final SyslogFacility LOG_LOCAL4 = new SyslogFacility(20, "LOG_LOCAL4");

    public static final SyslogFacility LOG_LOCAL5 = new SyslogFacility(21, "LOG_LOCAL5");

    public static final SyslogFacility LOG_LOCAL6 = new SyslogFacility(22, "LOG_LOCAL6");

    public static final SyslogFacility LOG_LOCAL7 = new SyslogFacility(23, "LOG_LOCAL7");

    /**
     * ALL lists every constant in ascending number order, but from LOG_CRON on the array position
     * no longer matches the number, so the code must come from getIndex and not from the position.
     */
    public static final SyslogFacility[] ALL =
            {
                    LOG_KERNEL,
                    LOG_USER,
                    LOG_MAIL,
                    LOG_DAEMON,
                    LOG_AUTH,
                    LOG_SYSLOG,
                    LOG_LPR,
                    LOG_NEWS,
                    LOG_UUCP,
                    LOG_CRON,
                    LOG_LOCAL0,
                    LOG_LOCAL1,
                    LOG_LOCAL2,
                    LOG_LOCAL3,
                    LOG_LOCAL4,
                    LOG_LOCAL5,
                    LOG_LOCAL6,
                    LOG_LOCAL7
            };
}
