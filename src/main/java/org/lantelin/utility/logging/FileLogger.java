/*
 * Writes log lines through StreamLogger to a rotating series of files named by a FileSequence, or
 * to standard output when the path is "-". After MAX_LINES_PER_FILE lines, log calls reconnect,
 * which closes the current file, shifts the sequence and opens the file it then names. When more
 * than one file is kept and the path has no number field, adjustPattern adds a MessageFormat
 * integer field to the name.
 */
package org.lantelin.utility.logging;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.lantelin.utility.FileSequence;

public class FileLogger extends StreamLogger
{
  public FileLogger(String file) throws LoggingException
  { this(file, 1); }


  public FileLogger(String file, int minFiles) throws LoggingException
  {
    super((OutputStream)null);
    m_isToConsole = file.equals("-");

    String pattern = adjustPattern(file, minFiles);
    m_fileSequence = new FileSequence(file, pattern, minFiles);
    m_numLines = 0;
    reconnect();
  }


  public boolean isToConsole()
  { return m_isToConsole; }


  private String adjustPattern(String path, int minFiles)
  {
    if (minFiles == 1)
      return path;

    if (path.indexOf(NUMBER_PATTERN) >= 0)
      return path;

    int i = path.lastIndexOf(".");
    int j = path.lastIndexOf(File.separator);

    // A dot counts only when it comes after the last separator: report.log becomes
    // report_{0,number,integer}.log, and dir.d/out becomes dir.d/out.{0,number,integer}.
    if ((i >= 0) && (i >= j))
    {
      StringBuffer buffer = new StringBuffer();
      buffer.append(path.substring(0, i));
      buffer.append("_");
      buffer.append(NUMBER_PATTERN);
      buffer.append(path.substring(i));
      return buffer.toString();
    }

    return path + "." + NUMBER_PATTERN;
  }


  public synchronized void log(MessagePriority priority, String message)
          throws LoggingException
  {
    super.log(priority, message);

    // The count is compared before it is incremented, so the 2501st line is written first and then
    // triggers reconnect, which resets the count.
    if (m_numLines++ >= MAX_LINES_PER_FILE)
      reconnect();
  }

  public synchronized void close()
  {
    // Closing the writer would also close System.out, so a console logger keeps its writer open.
    if (!m_isToConsole)
      super.close();
  }

  public synchronized void reconnect() throws LoggingException
  {
    // PrintWriter is attached to System.out or similar
    if (m_isToConsole && getStream() != null)
    {
      m_numLines = 0;
      return;
    }

    // The constructor's call arrives with no stream, so a console logger also passes here once and
    // gets System.out.
    try
    {
      close();

      m_fileSequence.shift();
      String fileName = m_fileSequence.getFile().getPath();
      if (fileName.equals ("-"))
      {
          setStream (new PrintWriter (new OutputStreamWriter (System.out)));
      }
      else
      {
          setStream(new PrintWriter(new BufferedWriter(new FileWriter(fileName))));
      }
      m_numLines = 0;
    }
    catch (IOException exception)
    {
      throw new LoggingException("file open failed: " + exception.getMessage());
    }
  }


  private int m_numLines;

  private FileSequence m_fileSequence;

  private boolean m_isToConsole;

  private static final String NUMBER_PATTERN = "{0,number,integer}";

  private static final int MAX_LINES_PER_FILE = 2500;
}
