/*
 * Eight message priorities in which a lower index means a more urgent message, from LOG_EMERGENCY
 * at 0 to LOG_DEBUG at 7; ALL lists them in that order.
 */
package org.lantelin.utility.logging;

import org.lantelin.utility.EnumType;

public class MessagePriority extends EnumType {
	
  private MessagePriority(int ordinal, String name)
  { super(ordinal, name); }


  /**
   * True when this priority is less urgent than the argument: LOG_DEBUG.lessThan(LOG_ERROR)
   * compares 3 < 7 and is true.
   */
  public boolean lessThan(MessagePriority priority)
  { return priority.getIndex() < getIndex(); }

  /**
   * SyslogLogger ORs the index into the datagram's priority value as its severity.
   */
  public static final MessagePriority LOG_EMERGENCY = new MessagePriority(0, "emergency");

  public static final MessagePriority LOG_ALERT = new MessagePriority(1, "alert");

  public static final MessagePriority LOG_CRITICAL = new MessagePriority(2, "critical");

  public static final MessagePriority LOG_ERROR = new MessagePriority(3, "error");

  public static final MessagePriority LOG_WARNING = new MessagePriority(4, "warning");

  public static final MessagePriority LOG_NOTICE = new MessagePriority(5, "notice");

  public static final MessagePriority LOG_INFO = new MessagePriority(6, "info");

  public static final MessagePriority LOG_DEBUG = new MessagePriority(7, "debug");


  public static final MessagePriority[] ALL =
          {
                  LOG_EMERGENCY,
                  LOG_ALERT,
                  LOG_CRITICAL,
                  LOG_ERROR,
                  LOG_WARNING,
                  LOG_NOTICE,
                  LOG_INFO,
                  LOG_DEBUG
          };
}
