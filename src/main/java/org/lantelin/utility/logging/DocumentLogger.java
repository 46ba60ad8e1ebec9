/*
 * Shows log lines in a Swing text document and leaves every document change to the event dispatch
 * thread. log and clear only append to a queue and schedule run with SwingUtilities.invokeLater,
 * and run drains the queue into the document. The queue is used only under the logger's lock, and
 * run holds that lock for the whole drain. Messages below the minimum priority are dropped before
 * they are queued.
 */
package org.lantelin.utility.logging;

import java.util.Date;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.lantelin.utility.LinkedList;

public class DocumentLogger extends AbstractLogger implements Runnable
{
  public DocumentLogger(Document document) throws LoggingException {
    m_document = document;
    m_queue = new LinkedList();
    m_maxLength = 60 * 1024;
  }

  public synchronized void run()
  {
    try
    {
      while (!m_queue.isEmpty())
      {
        String element = (String) m_queue.pop();
        int length = m_document.getLength();

        // The cap of 61440 characters is checked before each insert, so the document can pass it
        // by one line; it is then emptied whole before the next line goes in.
        if (length >= m_maxLength)
        {
          m_document.remove(0, length);
          length = m_document.getLength();
        }

        // the clear request is recognised by identity, not by content
        if (element == CLEAR_MESSAGE)
          m_document.remove(0, length);
        else
          m_document.insertString(length, element, null);
      }
    }
    catch (BadLocationException ignoreException)
    { }
  }

  public synchronized void clear()
  {
    m_queue.append(CLEAR_MESSAGE);
    SwingUtilities.invokeLater(this);
  }

  public synchronized void log(MessagePriority priority, String message)
          throws LoggingException
  {
    if (isPriorityBelowMinimum(priority))
      return;

    StringBuffer buffer = new StringBuffer();
    buffer.append((new Date()).toString());
    buffer.append(":");
    buffer.append(priority.getName());
    buffer.append(":");
    buffer.append(message);
    buffer.append("\n");
    m_queue.append(buffer.toString());
    SwingUtilities.invokeLater(this);
  }

  public synchronized void close()
  { m_queue.clear(); }

  public synchronized void reconnect() throws LoggingException
  { }

  private LinkedList m_queue;

  private Document m_document;

  private int m_maxLength;

  private static final String CLEAR_MESSAGE = "\0DocuMentLogger::CleAr\0";
}
