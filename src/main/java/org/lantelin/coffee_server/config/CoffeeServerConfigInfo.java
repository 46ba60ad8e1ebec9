package org.lantelin.coffee_server.config;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Vector;

import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.hdl.HDLException;
import org.lantelin.hdl.Parser;
import org.lantelin.hdl.Statement;
import org.lantelin.hdl.SyntaxChecker;
import org.lantelin.hdl.Token;
import org.lantelin.utility.SuperVector;
import org.lantelin.utility.logging.FileLogger;
import org.lantelin.utility.logging.Logger;
import org.lantelin.utility.logging.LoggerInterface;
import org.lantelin.utility.logging.LoggingException;
import org.lantelin.utility.logging.MessagePriority;
import org.lantelin.utility.logging.SyslogFacility;
import org.lantelin.utility.logging.SyslogLogger;

import unnamed.BccUnix;

/**
 * A class to contain the configuration information for a coffee
 * server.
 *
 */

public class CoffeeServerConfigInfo
{
    private int                         m_numThreads = 0;
    private String                      m_userName;
    private String                      m_groupName;
    private String                      m_serverName;
    private SuperVector                 m_libraries;
    private ServiceConfigInfo[]         m_services;
    private String                      m_filename = null;
    private boolean                     m_logToFile;
    private int                         m_logLevel;
    private String                      m_logParam;
    private boolean                     m_isGuiBased;
    private java.awt.Frame              m_ParentFrame;

    /**
     * Create an empty configuration object
     */
    public CoffeeServerConfigInfo()
    {
        m_libraries = new SuperVector();
        m_services = new ServiceConfigInfo[0];
        m_logLevel = DEFAULT_LOG_LEVEL;
        m_isGuiBased = false;
    }

    /**
     * Sets flag indicating whether this configuration
     * is attached to the server GUI
     *
     * @param b whether configuration is GUI based
     */
    public void setGuiBased(final boolean b) { m_isGuiBased = b; }

    /**
     * @return true if this coffee server is GUI based.  a GUI based
     * configuration is connected to a user interface
     */
    public boolean isGuiBased() { return m_isGuiBased; }

    public java.awt.Frame getParentFrame() { return m_ParentFrame; }
    public void setParentFrame(final java.awt.Frame parent) { m_ParentFrame = parent; }

    /**
     * @return whether to log to file or to syslog
     */
    public boolean getLogToFile() { return m_logToFile; }

    /**
     * @return if logging to a file, this is the
     * filename.  if logging to syslog, this is the parameter
     * passed to the syslog logger.
     * a "-" indicates the default logger.
     */
    public String getLogParam() { return m_logParam; }

    /**
     * Get the verbosity level of the server
     *
     * @return the logging level to use
     */
    public String getLogLevel()
    { return LOG_LEVEL_TOKENS[m_logLevel].strValue(); }

    /**
     * Set the verbosity level of the server
     *
     * @param strParam the new log level
     * @throws CoffeeServiceException if <code>strParam</code> is
     * an invalid log level identifier
     */
    public void setLogLevel(final String strParam)
        throws CoffeeServiceException
    {
        // The position in LOG_LEVEL_TOKENS becomes the stored level, and it indexes LOG_PRIORITIES
        // in parallel, so the two arrays must stay in the same order.
        for (int i = 0; i < LOG_LEVEL_TOKENS.length; i++)
            if (LOG_LEVEL_TOKENS[i].strValue().equals(strParam))
            {
                m_logLevel = i;
                // The new level takes effect on the current global logger at once, not only when
                // the configuration is saved.
                Logger.s().setMinPriority(LOG_PRIORITIES[m_logLevel]);
                return;
            }

        // A null or unknown name leaves the current level unchanged.
        throw new CoffeeServiceException("invalid log level: " + strParam);
    }

    /**
     * @param strParam the parameter to validate as a proper logging level
     * @return true if <code>strParam</code> is a supported logging level
     */
    public boolean isValidLogLevel(final String strParam)
    {
        // A null value is rejected here, whereas setLogLevel fails on null with an exception.
        if (strParam == null) return false;
        for (int i = 0; i < LOG_LEVEL_TOKENS.length; i++)
                if (LOG_LEVEL_TOKENS[i].strValue().equals(strParam)) return true;
        return false;
    }

    /*
     * Set the log file and logging type
     */
    public void setLogging(boolean blnLogToFile, final String strLogParam)
        throws CoffeeServiceException
    {
        // WARNING: if an exception is thrown while in the middle of
        // this series of actions, we will not be at any totally consistent
        // state.

        final LoggerInterface li = Logger.s();
        // The previous logger is closed only after the new one is installed and the fields are
        // updated, so an error in creating the new logger leaves the old one usable.
        try {
            // With file logging, a parameter of "-" restores the default logger instead of opening
            // a file named "-"; a null parameter throws a NullPointerException here.
            if (blnLogToFile)
                if (strLogParam.equals("-"))
                    Logger.restoreDefaultLogger();
                else
                    Logger.initSingleton(new FileLogger(strLogParam, 4));
            else
                Logger.initSingleton(new SyslogLogger(SyslogFacility.LOG_NEWS, strLogParam));

            m_logToFile = blnLogToFile;
            m_logParam = strLogParam;
            li.close();
        }
        catch (LoggingException e)
        {
            // The previous logger is reinstalled so that logging continues when the new logger
            // cannot be created.
            Logger.initSingleton(li);
            throw new CoffeeServiceException(e);
        }
        // A newly created logger does not carry the old minimum priority, so the current level is
        // applied again.
        Logger.s().setMinPriority(LOG_PRIORITIES[m_logLevel]);
    }

    /**
     * The name of the file where this class was stored, if
     * it was stored in a file.  Otherwise, the value is <code>null</code>.
     */
    public String getFilename() { return m_filename; }

    /**
     * @return the number of threads to use
     * @see #setNumThreads(int)
     */
    public int getNumThreads()
    {
        return m_numThreads;
    }

    /**
     * Set the number of worker threads to manage connections.
     * @param numThreads the new number of threads to use
     * @see #getNumThreads()
     */
    public void setNumThreads(int numThreads) { m_numThreads = numThreads; }

    /**
     * @return an array of the current service configurations
     */
    public ServiceConfigInfo[] getServices()
    {
        // A copy is returned so that callers cannot replace entries in the internal array.
        final ServiceConfigInfo[] rgSCI = new ServiceConfigInfo[m_services.length];
        System.arraycopy(m_services, 0, rgSCI, 0, rgSCI.length);
        return rgSCI;
    }

    /**
     * Reset the array of services
     * @param rgNewServices new service configuration array
     * @see #setServices(Vector)
     */
    public void setServices(final ServiceConfigInfo[] rgNewServices)
    {
        // The array is copied, so later changes to the caller's array do not affect this
        // configuration; a null argument throws a NullPointerException.
        m_services = new ServiceConfigInfo[rgNewServices.length];
        System.arraycopy(rgNewServices, 0, m_services, 0, m_services.length);
    }

    /**
     * Reset the array of services
     * @param vectNewServices new service configuration list
     * @see #setServices(ServiceConfigInfo[])
     */
    public void setServices(final Vector vectNewServices)
    {
        m_services = new ServiceConfigInfo[vectNewServices.size()];
        vectNewServices.copyInto(m_services);
    }

    /**
     * Load the shared libraries to be loaded by this server.
     * Libraries that fail to load are logged and skipped.
     */
    public void loadLibraries()
        throws ConfigurationException
    {
        // Each entry is tried first as a file path and otherwise as a library name resolved on the
        // library path; a failure is logged and the remaining libraries are still loaded.
        final String[] rgLibraries = m_libraries.getStrings();
        for (int i = 0; i < rgLibraries.length; i++)
            try {
                if (new File(rgLibraries[i]).exists())
                    System.load(rgLibraries[i]);
                else
                    System.loadLibrary(rgLibraries[i]);
            }
            catch (Throwable t)
            { Logger.s().logSilently(MessagePriority.LOG_NOTICE, "load library {0}: {1}", new Object[] { rgLibraries[i], t.toString() }); }
    }

    /**
     * Does nothing unless a group is set; the group is changed before the user, and each step that
     * fails is logged instead of stopping the other.
     */
    public void changeIdentity()
        throws ConfigurationException
    {
        // Identity is changed only when a group name is set; a user name set without a group is
        // ignored.
        if (m_groupName == null) return;

        if (!BccUnix.loadLibrary())
        {
            Logger.s().logSilently(MessagePriority.LOG_NOTICE, "failed to load Unix library bccj");
            return;
        }

        try {
            BccUnix.setGroupID(m_groupName);
            Logger.s().logSilently(MessagePriority.LOG_NOTICE, "group id set to {0}", new Object[] { m_groupName });
        }
        catch (Throwable t)
        { Logger.s().logSilently(MessagePriority.LOG_NOTICE, "set group failed: {0}: {1}", new Object[] { m_groupName, t.toString() }); }

        try {
            BccUnix.setUserID(m_userName);
            Logger.s().logSilently(MessagePriority.LOG_NOTICE, "user id set to {0}", new Object[] { m_userName });
        }
        catch (Throwable t)
        { Logger.s().logSilently(MessagePriority.LOG_NOTICE, "set user failed: {0}: {1}", new Object[] { m_userName, t.getMessage() }); }
    }

    public void setUserName(final String strUserName)
    {
        // An empty string is stored as null, so "unset" has a single representation that the null
        // checks elsewhere rely on.
        if ((strUserName == null) || (strUserName.length() == 0))
            m_userName = null;
        else
            m_userName = strUserName;
    }

    public String getUserName()
    { return m_userName; }

    public void setGroupName(final String strGroupName)
    {
        if ((strGroupName == null) || (strGroupName.length() == 0))
            m_groupName = null;
        else
            m_groupName = strGroupName;
    }

    public String getGroupName()
    { return m_groupName; }

    public String getServerName()
    { return m_serverName; }

    /**
     * This grammar checks each file before it is read. Any top-level statement not listed before
     * the "service" block is read as a service, and a block's "configuration" content is left
     * unchecked for the service to interpret.
     */
    public final static String HDL_SYNTAX = "begin language server;\n" +
"  begin statement server_name;\n" +
"    args 1 1 string;\n" +
"  end;\n" +
"  begin statement num_threads;\n" +
"    args 1 1 int;\n" +
"  end;\n" +
"  begin statement log;\n" +
"    args 2 2 table string;\n" +
"    table id file id syslog;\n" +
"  end;\n" +
"  begin statement log_level;\n" +
"    args 1 1 table;\n" +
"    table id verbose id normal id quiet;\n" +
"  end;\n" +
"  begin statement load_library;\n" +
"    args 1 1 string;\n" +
"  end;\n" +
"  begin statement unix_id;\n" +
"    args 2 2 string string;\n" +
"  end;\n" +
"  begin block service;\n" +
"    args 1 1 string;\n" +
"    begin statement class;\n" +
"      args 1 1 string;\n" +
"    end;\n" +
"    begin statement address;\n" +
"      args 1 1 string;\n" +
"    end;\n" +
"    begin statement port;\n" +
"      args 1 1 int;\n" +
"    end;\n" +
"    begin statement alternate_port;\n" +
"      args 1 1 int;\n" +
"    end;\n" +
"    begin statement socket_timeout;\n" +
"      args 1 1 int;\n" +
"    end;\n" +
"    begin statement thread_model;\n" +
"      args 1 1 int;\n" +
"    end;\n" +
"    begin statement property;\n" +
"      args 2 2 anyid table;\n" +
"      table string int;\n" +
"    end;\n" +
"    unchecked configuration;\n" +
"  end;\n" +
"end;\n";

    public static CoffeeServerConfigInfo readFromHDL(final Statement s)
        throws IOException, BadClassNameException, HDLException, CoffeeServiceException
    {
        // The syntax check runs first, so the argument accessors below can assume the counts and
        // types declared in HDL_SYNTAX.
        new SyntaxChecker(HDL_SYNTAX).checkSyntax(s);
        final CoffeeServerConfigInfo result = new CoffeeServerConfigInfo();
        final int numChildren = s.numChildren();
        final Vector vectServices = new SuperVector(numChildren);

        for (int i = 0; i < numChildren; i++)
        {
            final Statement child = s.child(i);
            final Token tokName = child.name();
            if (tokName.equals(TOK_THREADS))
                result.m_numThreads = child.argument(0).intValue();
            else if (tokName.equals(TOK_SERVER_NAME))
                result.m_serverName = child.argument(0).strValue();
            else if (tokName.equals(TOK_LOG))
                result.setLogging(child.argument(0).equals(TOK_FILE), child.argument(1).strValue());
            else if (tokName.equals(TOK_LOG_LEVEL))
                result.setLogLevel(child.argument(0).strValue());
            else if (tokName.equals(TOK_LOAD_LIBRARY))
                result.m_libraries.addElement(child.argument(0).strValue());
            else if (tokName.equals(TOK_UNIX_ID))
            {
                // The parsed values are stored directly, so empty strings are kept here instead of
                // being turned into null as the setters would do.
                result.m_userName = child.argument(0).strValue();
                result.m_groupName = child.argument(1).strValue();
            }
            else
                vectServices.addElement(ServiceConfigInfo.readFromHDL(result, child));
        }
        result.m_services = ServiceConfigInfo.toArray(vectServices);
        return result;
    }

    public static CoffeeServerConfigInfo readFromFile(final String strFilename)
        throws IOException, BadClassNameException, HDLException, LoggingException, CoffeeServiceException
    {
        final Statement s = new Parser().parse(strFilename);
        final CoffeeServerConfigInfo result = readFromHDL(s);
        // The filename is recorded only after a successful read, so writeToFile() without
        // arguments saves back to the same file.
        result.m_filename = strFilename;
        return result;
    }

    /**
     * Write the configuration to a file
     *
     * @see #getFilename()
     */
     public void writeToFile()
         throws IOException
     { writeToFile(m_filename); }

    /**
     * Write the configuration to a file
     *
     * @param strNewFilename the new filename
     * @see #getFilename()
     */
     public void writeToFile(final String strNewFilename)
         throws IOException
    {
        final Statement s = writeToHDL();
        final PrintWriter pw = new PrintWriter(new FileWriter(strNewFilename));
        try {
            s.write(pw, "", "   ");
            // PrintWriter keeps write errors to itself until asked.
            if (pw.checkError())
                throw new IOException("cannot write " + strNewFilename);
        }
        finally { pw.close(); }
    }

    /**
     * Read the configuration information from a stream.  The contents
     * on <code>stream</code> are closed.
     *
     * @see #writeToHDL()
     */
     public static CoffeeServerConfigInfo readFromStream(final InputStream stream)
         throws IOException, BadClassNameException, HDLException, LoggingException, CoffeeServiceException
    {
            BufferedReader br = new BufferedReader(new InputStreamReader(stream));
            // The reader is closed in every case, which also closes the caller's stream.
            try { return readFromHDL(new Parser().parse(br)); }
            finally { br.close(); }
    }

    public Statement writeToHDL()
        throws IOException
    {
        // server
        final Statement s = new Statement(TOK_SERVER, true);

        // log statement, left out if logging was never set
        if (m_logParam != null)
        {
            final Statement statLog = new Statement(TOK_LOG, false);
            statLog.addArgument(m_logToFile ? TOK_FILE : TOK_SYSLOG);
            statLog.addArgument(Token.strToken(m_logParam));
            s.addChild(statLog);
        }

        // log_level statement
        final Statement statLogLevel = new Statement(TOK_LOG_LEVEL, false);
        statLogLevel.addArgument(LOG_LEVEL_TOKENS[m_logLevel]);
        s.addChild(statLogLevel);

        // num_threads statement
        final Statement statThreads = new Statement(TOK_THREADS, false);
        statThreads.addArgument(Token.intToken(m_numThreads, "", 0));
        s.addChild(statThreads);

        // don't write out the server name if it is unset
        if (m_serverName != null)
        {
            final Statement statServerName = new Statement(TOK_SERVER_NAME, false);
            statServerName.addArgument(Token.strToken(m_serverName, "", 0));
            s.addChild(statServerName);
        }

        // load_library statement(s)
        final String[] rgLibs = m_libraries.getStrings();
        for (int i = 0; i < rgLibs.length; i++)
        {
            final Statement statLib = new Statement(TOK_LOAD_LIBRARY, false);
            statLib.addArgument(Token.strToken(rgLibs[i], "", 0));
            s.addChild(statLib);
        }

        // unix_id statement
        if (m_groupName != null)
        {
            final Statement statUnix = new Statement(TOK_UNIX_ID, false);
            statUnix.addArgument(Token.strToken(m_userName, "", 0));
            statUnix.addArgument(Token.strToken(m_groupName, "", 0));
            s.addChild(statUnix);
        }

        // services
        for (int i = 0; i < m_services.length; i++)
            s.addChild(m_services[i].writeToHDL());
        return s;
    }

    // token constants

    private static Token TOK_SERVER;
    private static Token TOK_SERVER_NAME;
    private static Token TOK_THREADS;
    private static Token TOK_LOG;
    private static Token TOK_FILE;
    private static Token TOK_SYSLOG;
    private static Token TOK_LOAD_LIBRARY;
    private static Token TOK_UNIX_ID;
    private static Token TOK_LOG_LEVEL;
    private static Token TOK_LOG_VERBOSE;
    private static Token TOK_LOG_NORMAL;
    private static Token TOK_LOG_QUIET;
    private static Token[] LOG_LEVEL_TOKENS;
    private static final MessagePriority[] LOG_PRIORITIES;
    /**
     * Index into LOG_LEVEL_TOKENS, where 0 is "verbose", so a new configuration logs down to debug
     * priority.
     */
    private static final int DEFAULT_LOG_LEVEL;

    static
    {
        TOK_SERVER = Token.idToken("server");
        TOK_SERVER_NAME = Token.idToken("server_name");
        TOK_THREADS = Token.idToken("num_threads");
        TOK_LOG = Token.idToken("log");
        TOK_FILE = Token.idToken("file");
        TOK_SYSLOG = Token.idToken("syslog");
        TOK_LOAD_LIBRARY = Token.idToken("load_library");
        TOK_UNIX_ID = Token.idToken("unix_id");
        TOK_LOG_LEVEL = Token.idToken("log_level");
        TOK_LOG_VERBOSE = Token.idToken("verbose");
        TOK_LOG_NORMAL = Token.idToken("normal");
        TOK_LOG_QUIET = Token.idToken("quiet");
        LOG_LEVEL_TOKENS = new Token[] { TOK_LOG_VERBOSE, TOK_LOG_NORMAL, TOK_LOG_QUIET };
        // These follow LOG_LEVEL_TOKENS entry by entry: verbose maps to debug, normal to notice,
        // and quiet to warning.
        LOG_PRIORITIES = new MessagePriority[] { MessagePriority.LOG_DEBUG, MessagePriority.LOG_NOTICE, MessagePriority.LOG_WARNING };
        DEFAULT_LOG_LEVEL = 0;
    }
}
