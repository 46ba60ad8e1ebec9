/*
 * Sets up and tears down the news service for the server framework. configure reads a
 * two-statement configuration, loads a schema, builds a file-backed repository factory and then
 * the command table, and seeds roles, users and a first newsgroup when the role store is empty.
 * The factory, the shared poster and the command-dispatching service are held in fields that
 * configure fills, so newServiceInstance and shutdown depend on configure having completed.
 * updateConfiguration writes the two stored names back into the framework's configuration object
 * in the same shape that configure checks.
 */
package org.lantelin.apps.clnews;

import java.io.IOException;

import org.lantelin.apps.clnews.repository.FileNewsRepositoryFactory;
import org.lantelin.apps.clnews.repository.FileRoleRepository;
import org.lantelin.coffee_server.config.ServiceConfigInfo;
import org.lantelin.coffee_server.framework.BasicCoffeeServiceManager;
import org.lantelin.coffee_server.framework.CoffeeService;
import org.lantelin.coffee_server.framework.CoffeeServiceConfigBean;
import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_ARTICLE;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_AUTHINFO;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_CHANGE_USER_PASSWORD;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_DEFINE_GROUP;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_DEFINE_ROLE;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_DEFINE_USER;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_DELETE_GROUP;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_DELETE_ROLE;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_DELETE_USER;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_GET_LOGGING;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_GET_LOG_LEVEL;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_GET_MAX_CONNECT;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_GET_MAX_MESSAGE_DAYS;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_GET_MAX_MESSAGE_SIZE;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_GET_PORTS;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_GET_UNIX_IDENTITY;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_LIST_GROUP;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_LIST_ROLE;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_LIST_ROLES;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_LIST_USER;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_LIST_USERS;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_SAVE_CONFIG;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_SET_LOGGING;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_SET_LOG_LEVEL;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_SET_MAX_CONNECT;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_SET_MAX_MESSAGE_DAYS;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_SET_MAX_MESSAGE_SIZE;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_SET_PORTS;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_SET_UNIX_IDENTITY;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_BCC_SHUTDOWN;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_DATE;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_GROUP;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_HELP;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_IHAVE;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_LAST;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_LIST;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_LISTGROUP;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_MODE_READER;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_NEWGROUPS;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_NEWNEWS;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_NEXT;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_PAT;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_POST;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_QUIT;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_XHDR;
import org.lantelin.coffee_server.services.nntp.protocol.NntpService_XOVER;
import org.lantelin.coffee_server.services.nntp.pub.NewsGroupRepository;
import org.lantelin.coffee_server.services.nntp.pub.UserRepository;
import org.lantelin.hdl.HDLException;
import org.lantelin.hdl.Parser;
import org.lantelin.hdl.Statement;
import org.lantelin.hdl.SyntaxChecker;
import org.lantelin.hdl.Token;
import org.lantelin.utility.Misc;
import org.lantelin.utility.logging.Logger;
import org.lantelin.utility.logging.MessagePriority;

public class NntpServiceManager extends BasicCoffeeServiceManager
{
    /**
     * Built in configure; it supplies the role, user and newsgroup repositories and is handed to
     * the service, so commands and seeding work on the same stores.
     */
    private FileNewsRepositoryFactory m_NewsFactory;
    /**
     * Holds the name exactly as read from the configuration, so updateConfiguration can write it
     * back unchanged; the path actually opened prefixes it with m_installRoot.
     */
    private String m_dbDirectory;
    private String m_dbSchemaFile;
    /**
     * Parsed schema tree passed to the repository factory.
     */
    private Statement m_dbSchema;
    /**
     * Joined to the configured names by plain string concatenation, so any path separator must
     * come from one side or the other.
     */
    private String m_installRoot;
    /**
     * The single service handed out by newServiceInstance; null until configure has run
     * createServiceInstance.
     */
    private NntpService m_service;
    /**
     * Kept in a field because the same object serves both POST and IHAVE and has to be stopped in
     * shutdown.
     */
    private NntpService_POST m_poster;

    /**
     * Logs the notice, stops the poster, then shuts down the factory; an interrupt while stopping
     * the poster is swallowed, so the factory shutdown still runs.
     */
    public void shutdown()
        throws CoffeeServiceException
    {
        Logger.s().logSilently(MessagePriority.LOG_NOTICE, SHUTDOWN_MESSAGE);

        try { m_poster.shutdown(); } catch (InterruptedException I) { }
        m_NewsFactory.shutdown();
    }

    /**
     * Must run after m_NewsFactory is assigned, since the new service is given the factory. Keys
     * are lower-case command words, and several keys map to the same handler class (listgroup and
     * xlistgroup, mode and xmode, over and xover), each key getting its own instance.
     */
    private void createServiceInstance()
    {
        m_poster = new NntpService_POST();
        m_service = new NntpService();
        m_service.setNewsFactory(m_NewsFactory);
        // ARTICLE, HEAD, BODY and STAT share one class; the mode picks the variant.
        m_service.addCommand("article", new NntpService_ARTICLE(NntpService_ARTICLE.MODE_ARTICLE));
        m_service.addCommand("authinfo", new NntpService_AUTHINFO());
        m_service.addCommand("body", new NntpService_ARTICLE(NntpService_ARTICLE.MODE_BODY));
        m_service.addCommand("date", new NntpService_DATE());
        m_service.addCommand("group", new NntpService_GROUP());
        m_service.addCommand("head", new NntpService_ARTICLE(NntpService_ARTICLE.MODE_HEADER));
        m_service.addCommand("help", new NntpService_HELP());
        // Receives the same poster object that is registered under post below, so both commands go
        // through one object.
        m_service.addCommand("ihave", new NntpService_IHAVE(m_poster));
        m_service.addCommand("last", new NntpService_LAST());
        m_service.addCommand("list", new NntpService_LIST());
        m_service.addCommand("listgroup", new NntpService_LISTGROUP());
        m_service.addCommand("mode", new NntpService_MODE_READER());
        m_service.addCommand("newgroups", new NntpService_NEWGROUPS());
        m_service.addCommand("newnews", new NntpService_NEWNEWS());
        m_service.addCommand("next", new NntpService_NEXT());
        m_service.addCommand("over", new NntpService_XOVER());
        m_service.addCommand("pat", new NntpService_PAT());
        m_service.addCommand("post", m_poster);
        m_service.addCommand("quit", new NntpService_QUIT());
        m_service.addCommand("stat", new NntpService_ARTICLE(NntpService_ARTICLE.MODE_STAT));
        m_service.addCommand("xhdr", new NntpService_XHDR());
        m_service.addCommand("xlistgroup", new NntpService_LISTGROUP());
        m_service.addCommand("xmode", new NntpService_MODE_READER());
        m_service.addCommand("xover", new NntpService_XOVER());

        // Administrative commands with a bcc_ prefix covering groups, roles, users and server
        // settings, registered in the same table as the standard commands.
        m_service.addCommand("bcc_define_group", new NntpService_BCC_DEFINE_GROUP());
        m_service.addCommand("bcc_delete_group", new NntpService_BCC_DELETE_GROUP());
        m_service.addCommand("bcc_list_group", new NntpService_BCC_LIST_GROUP());
        m_service.addCommand("bcc_define_role", new NntpService_BCC_DEFINE_ROLE());
        m_service.addCommand("bcc_delete_role", new NntpService_BCC_DELETE_ROLE());
        m_service.addCommand("bcc_list_role", new NntpService_BCC_LIST_ROLE());
        m_service.addCommand("bcc_list_roles", new NntpService_BCC_LIST_ROLES());
        m_service.addCommand("bcc_define_user", new NntpService_BCC_DEFINE_USER());
        m_service.addCommand("bcc_delete_user", new NntpService_BCC_DELETE_USER());
        m_service.addCommand("bcc_list_user", new NntpService_BCC_LIST_USER());
        m_service.addCommand("bcc_list_users", new NntpService_BCC_LIST_USERS());
        m_service.addCommand("bcc_set_max_connect", new NntpService_BCC_SET_MAX_CONNECT());
        m_service.addCommand("bcc_set_max_message_size", new NntpService_BCC_SET_MAX_MESSAGE_SIZE());
        m_service.addCommand("bcc_set_max_message_days", new NntpService_BCC_SET_MAX_MESSAGE_DAYS());
        m_service.addCommand("bcc_set_ports", new NntpService_BCC_SET_PORTS());
        m_service.addCommand("bcc_set_logging", new NntpService_BCC_SET_LOGGING());
        m_service.addCommand("bcc_set_log_level", new NntpService_BCC_SET_LOG_LEVEL());
        m_service.addCommand("bcc_set_unix_identity", new NntpService_BCC_SET_UNIX_IDENTITY());
        m_service.addCommand("bcc_get_max_connect", new NntpService_BCC_GET_MAX_CONNECT());
        m_service.addCommand("bcc_get_max_message_size", new NntpService_BCC_GET_MAX_MESSAGE_SIZE());
        m_service.addCommand("bcc_get_max_message_days", new NntpService_BCC_GET_MAX_MESSAGE_DAYS());
        m_service.addCommand("bcc_get_ports", new NntpService_BCC_GET_PORTS());
        m_service.addCommand("bcc_get_logging", new NntpService_BCC_GET_LOGGING());
        m_service.addCommand("bcc_get_log_level", new NntpService_BCC_GET_LOG_LEVEL());
        m_service.addCommand("bcc_get_unix_identity", new NntpService_BCC_GET_UNIX_IDENTITY());
        m_service.addCommand("bcc_change_user_password", new NntpService_BCC_CHANGE_USER_PASSWORD());
        m_service.addCommand("bcc_shutdown", new NntpService_BCC_SHUTDOWN());
        m_service.addCommand("bcc_save_config", new NntpService_BCC_SAVE_CONFIG());
    }

    /**
     * Returns the one service built in configure rather than a new object per call, and null if
     * configure has not run.
     */
    public CoffeeService newServiceInstance()
    {
        return m_service;
    }

    /**
     * Returns null; no config bean is supplied.
     */
    public CoffeeServiceConfigBean newConfigBeanInstance()
    {
        return null;
    }

    /**
     * Parses the given schema path with the HDL parser into a statement tree; HDL and I/O errors
     * propagate to configure, which wraps them.
     */
    private Statement loadSchema(String schemaFile)
        throws HDLException, IOException
    {
        Parser parser = new Parser();
        return parser.parse(schemaFile);
    }

    /**
     * Grammar enforced by checkSyntax: a configuration block holding database_dirname and
     * schema_filename, each declared as args 1 1 string, which is what configure relies on when it
     * reads argument(0) of each without further checks.
     */
    private final static String HDL_SYNTAX =
    "begin language configuration;\n"+
    "  begin statement database_dirname;\n"+
    "    args 1 1 string;\n"+
    "  end;\n"+
    "  begin statement schema_filename;\n"+
    "    args 1 1 string;\n"+
    "  end;\n"+
    "end;\n";

    /**
     * Steps run in a fixed order: log the banner, pass the config to the base class, validate it
     * against HDL_SYNTAX, load the schema, build the factory, and build the command table. Any HDL
     * or I/O failure along that path is rethrown as CoffeeServiceException before seeding starts.
     */
    public void configure(ServiceConfigInfo config)
        throws CoffeeServiceException
    {
        for (int i = 0; i < STARTUP_MESSAGE.length; i++)
            Logger.s().logSilently(MessagePriority.LOG_NOTICE, STARTUP_MESSAGE[i]);

        super.configure(config);
        Statement configuration = config.getConfiguration();
        try
          {
            m_installRoot = Misc.getInstallRoot();
            SyntaxChecker check = new SyntaxChecker(HDL_SYNTAX);
            // Rejects a malformed configuration before any field is read from it.
            check.checkSyntax(configuration);

            m_dbDirectory = configuration.child(TOK_DATABASE_DIR).argument(0).strValue();
            m_dbSchemaFile = configuration.child(TOK_SCHEMA_FILE).argument(0).strValue();
            // Example: an install root of /opt/news/ plus a schema_filename of db/schema.hdl gives
            // /opt/news/db/schema.hdl; no separator is inserted between them.
            m_dbSchema = loadSchema(m_installRoot + m_dbSchemaFile);

            m_NewsFactory = new FileNewsRepositoryFactory(config, m_installRoot + m_dbDirectory, m_dbSchema);
            // Comes after the factory is assigned because createServiceInstance hands it to the
            // service.
            createServiceInstance();
          }
        catch (HDLException E)
          {
            throw new CoffeeServiceException(E);
          }
        catch (java.io.IOException E)
          {
            throw new CoffeeServiceException(E);
          }

        FileRoleRepository roles = (FileRoleRepository)m_NewsFactory.getRoleRepository();
        // Seeding happens only when no role exists at all; users and the first group are created
        // inside this block too, so a store that already has roles leaves users and groups
        // untouched here.
        if (roles.getRoleNames().length == 0)
          {
            String [] allowed_commands;
            String [] allowed_operations;

            // Roles for newsgroups that start with "public"
            allowed_commands = new String[1];
            // Entry i of allowed_commands (a pattern such as public.*) pairs with entry i of
            // allowed_operations; these one-entry arrays are refilled between defineRole calls.
            allowed_operations = new String[1];

            allowed_commands[0] = "public.*";
            allowed_operations[0] = "R";
            roles.defineRole("ReadPublic", "X", new String[0], allowed_commands, allowed_operations);
            allowed_operations[0] = "C";
            // default and PostPublic are defined with the same pattern and operation C.
            roles.defineRole("default", "X", new String[0], allowed_commands, allowed_operations);
            roles.defineRole("PostPublic", "X", new String[0], allowed_commands, allowed_operations);

            // Roles for newsgroups that start with "private"
            allowed_commands[0] = "private.*";
            allowed_operations[0] = "R";
            roles.defineRole("ReadPrivate", "X", new String[0], allowed_commands, allowed_operations);
            allowed_operations[0] = "C";
            roles.defineRole("PostPrivate", "X", new String[0], allowed_commands, allowed_operations);

            // Roles for all newsgroups
            allowed_commands[0] = "*";
            allowed_operations[0] = "R";
            roles.defineRole("ReadAll", "X", new String[0], allowed_commands, allowed_operations);
            allowed_operations[0] = "C";
            roles.defineRole("PostAll", "X", new String[0], allowed_commands, allowed_operations);

            // Administrators
            allowed_commands[0] = "*";
            allowed_operations[0] = "A";
            String [] admin_args = new String[1];
            admin_args[0] = "*";

            // Only admin passes R as the second argument and a non-empty argument list, holding *;
            // every other seeded role passes X and an empty list.
            roles.defineRole("admin", "R", admin_args, allowed_commands, allowed_operations);

            // Role that denies all newsgroups
            allowed_commands[0] = "*";
            allowed_operations[0] = "X";
            // On a fresh store None is defined here, so the check after this block finds it and
            // skips.
            roles.defineRole("None", "X", new String[0], allowed_commands, allowed_operations);

            // Roles that deny newsgroups starting with "private" and allow the rest

            allowed_operations = new String[2];
            allowed_commands = new String[2];

            allowed_commands[0] = "private.*";
            allowed_operations[0] = "X";
            allowed_commands[1] = "*";
            allowed_operations[1] = "R";

            roles.defineRole("ReadNonPrivate", "X", new String[0], allowed_commands, allowed_operations);
            // Only the catch-all entry changes to C; the private.* entry keeps X.
            allowed_operations[1] = "C";
            roles.defineRole("PostNonPrivate", "X", new String[0], allowed_commands, allowed_operations);

            // Create default users: user default and admin (with password admin)
            UserRepository users = m_NewsFactory.getUserRepository();
            // Users are seeded only if the user store is also empty.
            if (users.getUserNames().length == 0)
              {
                String [] roles_array = new String[1];
                roles_array[0] = "default";
                // The default user gets empty second and third arguments and the single role
                // default.
                users.defineUser("default", "", "", roles_array);
                roles_array[0] = "admin";
                // The admin user gets the admin role defined above; the same name and second value
                // are used for the lookup at 280.
                users.defineUser("admin", "admin", "", roles_array);
              }

            NewsGroupRepository groups = m_NewsFactory.getNewsGroupRepository();
            if (groups.getNewsGroups().length == 0)
              {
                // Creates public.discuss on behalf of the admin user, a name that matches the
                // public.* patterns of the seeded roles.
                groups.createNewsGroup(users.getUser("admin", "admin"), "public.discuss", "", "");
              }
          }
        
        // Runs on every configure, so a role store that already held roles but no None role still
        // gets one; the entry pairs * with X and an empty argument list.
        if (roles.getRoleDefinition("None") == null)
          {
            String [] allowed_commands = { "*" };
            String [] allowed_operations;
            String [] arguments;

            arguments = new String[0];
            allowed_operations = new String[1];
            allowed_operations[0] = "X";
            roles.defineRole("None", "X", arguments, allowed_commands, allowed_operations);
          }
    }

    /**
     * Rebuilds the configuration tree from m_dbDirectory and m_dbSchemaFile and stores it on the
     * ServiceConfigInfo from getConfiguration. The result holds the two statements HDL_SYNTAX
     * requires, so a later configure can read it back.
     */
    public void updateConfiguration()
        throws CoffeeServiceException
    {
        Statement config = new Statement(TOK_CONFIG, true);
        Statement database = new Statement(TOK_DATABASE_DIR, false);
        database.addArgument(Token.strToken(m_dbDirectory, "", 0));
        config.addChild(database);

        Statement schema = new Statement(TOK_SCHEMA_FILE, false);
        schema.addArgument(Token.strToken(m_dbSchemaFile));
        config.addChild(schema);

        ServiceConfigInfo info = getConfiguration();
        info.setConfiguration(config);
    }

    /**
     * TOK_CONFIG, TOK_DATABASE_DIR and TOK_SCHEMA_FILE carry the statement names used in
     * HDL_SYNTAX; configure uses them to find children, and updateConfiguration uses them to build
     * those children.
     */
    private static Token TOK_CONFIG = Token.idToken("configuration", "", 0);
    private static Token TOK_DATABASE_DIR = Token.idToken("database_dirname", "", 0);
    private static Token TOK_MAX_MSG_SIZE = Token.idToken("max_message_size", "", 0);
    private static Token TOK_SCHEMA_FILE = Token.idToken("schema_filename", "", 0);

    /**
     * Each line is logged separately at notice priority when configure starts.
     */
    private static String [] STARTUP_MESSAGE =
      {
        "CoffeeLink Open News Server 1.3 (build 0)",
        "Copyright (C) 1998,1999,2000,2001 Example Software Corporation, All rights reserved"
      };

    /**
     * Logged by shutdown before anything is stopped.
     */
    private static String SHUTDOWN_MESSAGE = "CoffeeLink Open News Server shutting down";
}
