/*
 * Holds one service's settings and converts them to and from HDL statements: readFromHDL builds an
 * instance from a service statement, and writeToHDL turns the fields back into one. Setting the
 * class name at once loads and instantiates the named class as a CoffeeServiceManager. That
 * manager supplies an optional config bean, which getBean creates on first use and caches until
 * the class name changes. isValid reports the first problem it finds among the name, the port
 * range and the manager.
 */
package org.lantelin.coffee_server.config;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.lantelin.coffee_server.framework.CoffeeServiceConfigBean;
import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.framework.CoffeeServiceManager;
import org.lantelin.hdl.HDLException;
import org.lantelin.hdl.Statement;
import org.lantelin.hdl.Token;
import org.lantelin.utility.Assert;

/**
 * Mutable configuration information for a service.
 *
 * <dl>
 * <dt><b>Description</b>
 * <dd>ServiceConfigInfo is a holder class for service configuration
 * information.  It is a mutable class, so clients must provide for
 * thread synchronization as needed.
 * </dl>
 *
 * <dl>
 * <dt><b>See Also</b>
 * <dd>CoffeeServerConfigInfo, CoffeeServiceConfigBean, CoffeeService,
 * CoffeeServiceManager
 * </dl>
 */

public class ServiceConfigInfo
{

	// ============================================================ Variables

    private String m_name;
    /**
     * Primary port; isValid accepts 0 through MAX_PORT inclusive.
     */
    private int m_port;
    /**
     * 0 means no alternate port is set, and getAlternatePort then returns m_port.
     */
    private int m_alternatePort;
    /**
     * Holds one of the thread model constants below, stored as given by the setter and the reader.
     */
    private int m_threadModel;
    /**
     * Empty until a class is set, and null after a failed setClassName.
     */
    private String m_className;
    private String m_address;
    /**
     * The whole configuration child statement as read, which writeToHDL adds back unchanged.
     */
    private Statement m_configuration;
    /**
     * Kept in the units the file uses; getSocketTimeout scales it by 1000.
     */
    private int m_socketTimeout;
    /**
     * Maps a property name to the Token read as its value.
     */
    private Hashtable m_properties;

    private CoffeeServerConfigInfo m_serverConfig;
    /**
     * Instance of the class named by m_className, or null when no class is loaded; isValid treats
     * null as an invalid class name.
     */
    private CoffeeServiceManager m_manager;
    /**
     * Cached result of getBean, cleared whenever the class name is set.
     */
    private CoffeeServiceConfigBean m_bean;

    // ============================================================ Constants

    final public static int SINGLE_THREADED = 0;
    /**
     * Thread model values; they match the indexes of the thread-model radio buttons in
     * ServicesConfigPanel, which are added in the same order.
     */
    final public static int MULTI_THREADED = 1;
    final public static int THREAD_POOLED = 2;

    /**
     * Highest TCP port number; isValid rejects ports above it and below 0.
     */
    final private static int MAX_PORT = 65535;

    // ============================================================ Constructor

    ServiceConfigInfo()
    {
        super();
        // All three constructors go through initialize, which gives empty strings, zero ports and
        // timeout, a new properties table and no manager; only the server link and the name differ
        // between them.
        initialize(null);
    }

    ServiceConfigInfo(CoffeeServerConfigInfo serverConfig)
    {
        super();
        initialize(serverConfig);
    }

    ServiceConfigInfo(String name)
    {
        super();
        initialize(null);
        m_name = name;
    }

    // ============================================================

    private void initialize(CoffeeServerConfigInfo serverConfig)
    {
        m_name = "";
        m_className = "";
        m_address = "";
        m_port = 0;
        m_alternatePort = 0;
        m_socketTimeout = 0;
        m_threadModel = SINGLE_THREADED;
        m_manager = null;
        m_bean = null;
        m_properties = new Hashtable();

        m_serverConfig = serverConfig;
    }

    // ============================================================ Accessors

    public CoffeeServerConfigInfo getServerConfig()
    {
        return(m_serverConfig);
    }

    // ============================================================

    public String getName()
    {
    	return(m_name);
    }

    // ============================================================

    public void setName(String name)
    {
    	m_name = name;
    }

    // ============================================================

    public String getAddress()
    {
        return(m_address);
    }

    public void setAddress(String address)
    {
        m_address = address;
    }

    // ============================================================

    public int getAlternatePort()
    {
        // 0 falls back to the primary port: with port 80 and no alternate this returns 80, and
        // writeToHDL then writes alternate_port 80.
        return(m_alternatePort == 0 ? m_port : m_alternatePort);
    }

    // ============================================================

    public void setAlternatePort(int port)
    {
        m_alternatePort = port;
    }

    // ============================================================

    public int getPort()
    {
    	return(m_port);
    }

    // ============================================================

    public void setPort(int port)
    {
    	m_port = port;
    }

    // ============================================================

    public String getClassName()
    {
    	return(m_className);
    }

    // ============================================================

    public String toString()
    {
        // A service named Echo with class x.Echo shows as "Echo (x.Echo)".
        StringBuffer sb = new StringBuffer();
        sb.append(m_name);
        sb.append(" (");
        sb.append(m_className);
        sb.append(")");
        return(sb.toString());
    }

    // ============================================================

    public boolean isValid(StringBuffer msg)
    {
        // The checks run in this order and only the first failure is appended to msg, so a service
        // with no name and a bad port reports only "name not set".
        if ((m_name == null) || (m_name.length() == 0)) {
            msg.append("name not set");
            return(false);
        } else if ((m_port < 0) || (m_port > MAX_PORT)) {
            msg.append("invalid port");
            return(false);
        } else if (m_manager == null) {
            msg.append("invalid class name");
            return(false);
        } else {
            return(true);
        }
    }

    // ============================================================

    private CoffeeServiceManager findClass(String className)
    throws BadClassNameException
    {
        // Null or empty names fail before any class loading is tried.
        if ((className == null) || (className.length() == 0)) {
            throw new BadClassNameException("no class name specified");
        }
        try {
            // Loads the class by name and creates it with its no-argument constructor, and the
            // cast rejects classes that are not a CoffeeServiceManager. Each caught reflection
            // failure becomes a BadClassNameException with its own message.
            return((CoffeeServiceManager) Class.forName(className).newInstance());
        } catch (ClassCastException ex) {
        	throw new BadClassNameException(className + " is not a CoffeeServiceManager");
        } catch (ClassNotFoundException ex) {
            throw new BadClassNameException("cannot load " + className);
        } catch (InstantiationException ex) {
            throw new BadClassNameException("cannot instantiate " + className);
        } catch (IllegalAccessException ex) {
            throw new BadClassNameException("no public constructor for " + className);
        } catch (NoSuchMethodError ex) {
            throw new BadClassNameException("no default constructor for " + className);
        }
    }

    // ============================================================

    public void setClassName(String className)
    throws BadClassNameException
    {
        try {
            m_manager = findClass(className);
            // A new class may provide a different bean, so the cached one is dropped.
            m_bean = null;
            m_className = className;
        } catch (BadClassNameException ex) {
            // On failure all three fields are cleared before rethrowing, so the instance never
            // keeps a manager that does not match its class name.
            m_manager = null;
            m_bean = null;
            m_className = null;
            throw ex;
        }
    }

    // ============================================================

    public CoffeeServiceManager getManager()
    {
        return(m_manager);
    }

    // ============================================================

    public boolean hasBean()
    {
        // Without a manager there is no bean to offer.
        if (m_manager == null) {
            return(false);
        } else {
            return(m_manager.hasConfigBean());
        }
    }

    // ============================================================

    public CoffeeServiceConfigBean getBean()
    throws CoffeeServiceException
    {
        if (m_bean != null) {
            return(m_bean);
        } else if (m_manager == null) {
            return(null);
        } else {
            // A bean without a Component is rejected before it is cached. A null bean leaves
            // m_bean null, so the next call asks the manager again.
            CoffeeServiceConfigBean bean = m_manager.newConfigBeanInstance();
            if ((bean != null) && (bean.getComponent() == null)) {
                throw new CoffeeServiceException("bean has no Component");
            }
            m_bean = bean;
            return(m_bean);
        }
    }

    // ============================================================

    public Statement getConfiguration()
    {
        return(m_configuration);
    }

    // ============================================================

    public void setConfiguration(Statement config)
    {
        m_configuration = config;
    }

    // ============================================================

    public int getThreadModel()
    {
        return(m_threadModel);
    }

    // ============================================================

    public void setThreadModel(int model)
    {
        m_threadModel = model;
    }

    // ============================================================

    public void copyFrom(ServiceConfigInfo info)
    {
        // Shallow copy: the properties table, configuration statement, manager and bean are shared
        // with the source. The server configuration is not copied.
        if (info != this) {
            this.m_name = info.m_name;
            this.m_port = info.m_port;
            this.m_alternatePort = info.m_alternatePort;
            this.m_address = info.m_address;
            this.m_socketTimeout = info.m_socketTimeout;
            this.m_className = info.m_className;
            this.m_manager = info.m_manager;
            this.m_bean = info.m_bean;
            this.m_configuration = info.m_configuration;
            this.m_threadModel = info.m_threadModel;
            this.m_properties = info.m_properties;
        }
    }

    // ============================================================

    public Token getProperty(String name)
    {
        // Returns null for a name that was never set.
        return((Token) m_properties.get(name));
    }

    // ============================================================

    public void setProperty(String name, Token value)
    {
        // A second value for the same name replaces the first.
        m_properties.put(name, value);
    }

    // ============================================================
    // HDL Reader

    private static final Token TOK_SERVICE = Token.idToken("service");
    /**
     * Child statement names that readFromHDL recognizes and writeToHDL emits.
     */
    private static final Token TOK_PORT = Token.idToken("port");
    private static final Token TOK_ALT_PORT = Token.idToken("alternate_port");
    private static final Token TOK_CLASS = Token.idToken("class");
    private static final Token TOK_ADDRESS = Token.idToken("address");
    private static final Token TOK_CONFIG = Token.idToken("configuration");
    private static final Token TOK_MODEL = Token.idToken("thread_model");
    private static final Token TOK_TIMEOUT = Token.idToken("socket_timeout");
    private static final Token TOK_PROPERTY = Token.idToken("property");

    public static ServiceConfigInfo readFromHDL(CoffeeServerConfigInfo config, Statement statement)
    throws IOException, BadClassNameException, HDLException
    {
        // The statement's first argument is the service name. Each child is matched against the
        // tokens above, and a later child of the same kind overwrites an earlier one.
        ServiceConfigInfo service = new ServiceConfigInfo(config);
        service.m_name = statement.argument(0).strValue();
        for (int i = 0, n = statement.numChildren(); i < n; i++) {
            Statement     s = statement.child(i);
            Token tok = s.name();
            if (tok.equals(TOK_PORT)) {
                service.m_port = s.argument(0).intValue();
            } else if (tok.equals(TOK_ALT_PORT)) {
                service.m_alternatePort = s.argument(0).intValue();
            } else if (tok.equals(TOK_ADDRESS)) {
                service.m_address = s.argument(0).strValue();
            } else if (tok.equals(TOK_MODEL)) {
                service.m_threadModel = s.argument(0).intValue();
            } else if (tok.equals(TOK_CONFIG)) {
                service.m_configuration = s;
            } else if (tok.equals(TOK_TIMEOUT)) {
                service.m_socketTimeout = s.argument(0).intValue();
            } else if (tok.equals(TOK_CLASS)) {
                // The class is loaded while reading, so an unloadable class name fails the whole
                // read with BadClassNameException.
                service.setClassName(s.argument(0).strValue());                
            } else if (tok.equals(TOK_PROPERTY)) {
                // Argument 0 is the property name and argument 1 is the value token, stored as it
                // is.
                service.m_properties.put(s.argument(0).strValue(), s.argument(1));
            } else {
                // Any child name not listed above reaches Assert.impossible.
                Assert.impossible();
            }
        }
        return(service);
    }

    // ============================================================
    // HDL Writer

    public Statement writeToHDL()
    throws IOException
    {
        Statement serviceStatement;
        Statement s;
    
        serviceStatement = new Statement(TOK_SERVICE, true);
        serviceStatement.addArgument(Token.strToken(m_name));
    				
        s = new Statement(TOK_PORT, false);
      	s.addArgument(Token.intToken(m_port));
        serviceStatement.addChild(s);

        s = new Statement(TOK_ALT_PORT, false);
        // Writes the resolved alternate port, so an unset alternate is saved as the primary port
        // and reads back as an explicit value.
        s.addArgument(Token.intToken(getAlternatePort()));
        serviceStatement.addChild(s);

      	// An empty address is left out, and reading the statement back keeps the empty default.
      	if (m_address.length() > 0) {
            s = new Statement(TOK_ADDRESS, false);
            s.addArgument(Token.strToken(m_address));
            serviceStatement.addChild(s);
      	}
      	
        s = new Statement(TOK_MODEL, false);
      	s.addArgument(Token.intToken(m_threadModel));
        serviceStatement.addChild(s);
      	
        s = new Statement(TOK_TIMEOUT, false);
      	s.addArgument(Token.intToken(m_socketTimeout));
        serviceStatement.addChild(s);
      	
        s = new Statement(TOK_CLASS, false);
      	s.addArgument(Token.strToken(m_className));
        serviceStatement.addChild(s);

        // Property order follows the Hashtable's enumeration, which need not match the order the
        // properties were read or set in; names are written as identifier tokens.
        Enumeration names = m_properties.keys();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            s = new Statement(TOK_PROPERTY, false);
            s.addArgument(Token.idToken(name));
            s.addArgument((Token) m_properties.get(name));
            serviceStatement.addChild(s);
        }
    
        if (m_configuration != null) {
            // The stored configuration statement goes back last, as the same object that was read.
            serviceStatement.addChild(m_configuration);
        }
        
        return(serviceStatement);
    }

    // ============================================================

    public int getSocketTimeout()
    {
        // Scales the stored value by 1000, so socket_timeout 30 in the file gives 30000.
        return(m_socketTimeout * 1000);
    }

    // ============================================================

    public static ServiceConfigInfo[] toArray(Vector vector)
    {
        // Vector methods lock the vector itself, so holding that lock keeps size and copyInto
        // consistent against other code synchronizing on it.
        synchronized (vector) {
            ServiceConfigInfo array[] = new ServiceConfigInfo[vector.size()];
            vector.copyInto(array);
            return(array);
        }
    }

}
