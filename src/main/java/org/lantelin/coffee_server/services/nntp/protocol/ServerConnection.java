package org.lantelin.coffee_server.services.nntp.protocol;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;

import org.lantelin.coffee_server.services.nntp.pub.DateUtils;
import org.lantelin.coffee_server.services.nntp.pub.NntpReader;
import org.lantelin.coffee_server.services.nntp.pub.NntpWriter;
import org.lantelin.utility.Misc;
import org.lantelin.utility.SuperVector;

/**
 * Provides the commands for a news server, including its administrative
 * commands. This class reconnects if any failures occur.
 *
 */

public class ServerConnection {
	private String m_host, m_username, m_password, m_group; // initialize to null
	private int m_port; // initialize to zero
	private Socket m_socket; // initialize to null
	private NntpReader m_reader; // initialize to null
	private NntpWriter m_writer; // initialize to null

	// Response codes

	// provides read-posting capability, user is in posting mode
	// provides read-only capability, user is in read-only mode
	// wants mode_reader on any command
	static final int CODE_AUTH_CAN_POST = 200, CODE_AUTH_CAN_READ = 201, CODE_AUTH_ACCEPTED = 281,
			CODE_AUTH_SEND_PASSWORD = 381, CODE_AUTH_REQUIRED = 480, CODE_AUTH_REJECTED = 502, CODE_PERM_DENIED = 502,
			CODE_AUTH_SYNTAX = 482;

	// Closes the current connection, if any, and forgets its streams.

	public void reset() throws IOException {
		// The socket is cleared before close() so a failure inside close() leaves the object
		// already marked disconnected, and the next command reconnects instead of reusing a dead
		// socket.
		if (m_socket != null) {
			Socket socket = m_socket;

			m_socket = null; // Prevent recursion
			m_reader = null;
			m_writer = null;
			socket.close();
		}
	}

	public String getUserName() {
		return m_username;
	}

	public void setHost(String host, int port) {
		m_host = host;
		m_port = port;
	}

	public void setIdentity(String username, String password) {
		m_username = username;
		m_password = password;
	}

	/**
	 * Any open connection is dropped first, then the greeting is checked, login runs, and a
	 * previously selected group is reselected so commands that rely on the current group keep
	 * working after a reconnect.
	 */
	public void connect() throws IOException {
		reset();
		m_socket = new Socket(m_host, m_port);
		try {
			m_reader = new NntpReader(m_socket.getInputStream());
			m_writer = new NntpWriter(m_socket.getOutputStream());
			// Handle the initial response from the server.
			m_reader.confirmResponse(CODES_MODE_READER);
			login();
			if (m_group != null) {
				sendCommandImpl("GROUP " + m_group, GROUP_FOUND, null);
			}
		} catch (IOException e) {
			reset();
			throw e;
		}
	}

	public static class AddressInfo {
		public AddressInfo(String address, int primary, int alternate) {
			m_address = address;
			m_port = primary;
			m_altPort = alternate;
		}

		public boolean hasAddress() {
			return m_address.length() > 0;
		}

		public String getAddress() {
			return m_address;
		}

		public int getPrimaryPort() {
			return m_port;
		}

		public int getAlternatePort() {
			return m_altPort;
		}

		private String m_address;
		private int m_port, m_altPort;
	}

	/**
	 * MODE READER is sent before AUTHINFO. A 281 reply to AUTHINFO USER means no password is
	 * needed, so the password is sent only on 381.
	 */
	private void login() throws IOException {
		// Sent without the retry, which would call connect and so login again.
		sendCommandImpl("MODE READER", CODES_MODE_READER, null);

		if (m_username != null) {
			m_writer.writeEscapedText("AUTHINFO USER " + m_username);
			m_writer.flush();
			if (m_reader.confirmResponse(AUTHINFO_USER_CODES) == CODE_AUTH_SEND_PASSWORD) {
				m_writer.writeEscapedText("AUTHINFO PASS " + m_password);
				m_writer.flush();
				// Require the response to be a 281 for the final authentication.
				m_reader.confirmResponse(CODE_AUTH_ACCEPTED);
			}
		}
	}

	// The methods without Impl in their names reconnect and retry the whole
	// exchange once if it fails.

	private void sendCommandImpl(String cmd) throws IOException {
		if (m_socket == null) {
			connect();
		}

		try {
			m_writer.writeEscapedText(cmd);
			m_writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
			connect();
			m_writer.writeEscapedText(cmd);
			m_writer.flush();
		}
	}

	/**
	 * A response of zero or less skips reading the reply; sendListImpl passes -1 so data is
	 * written without a preceding status check.
	 */
	private void sendCommandImpl(String cmd, int response, String[] args) throws IOException {
		sendCommandImpl(cmd);

		if (response > 0) {
			m_reader.confirmResponse(response, args);
		}
	}

	private int sendCommandImpl(String cmd, int[] responses, String[] args) throws IOException {
		sendCommandImpl(cmd);
		return m_reader.confirmResponse(responses, args);
	}

	private String[] getListImpl(String cmd, int response) throws IOException {
		sendCommandImpl(cmd, response, null);
		return m_reader.readMultipleLines();
	}

	// The "get" methods insure SOME result or an IOException

	private String[] getList(String cmd, int response) throws IOException {
		try {
			return getListImpl(cmd, response);
		} catch (IOException e) {
			connect();
			return getListImpl(cmd, response);
		}
	}

	private void sendListImpl(String cmd, int preResponse, String[] list, int postResponse) throws IOException {
		sendCommandImpl(cmd, preResponse, null);

		m_writer.writeText(list);
		m_writer.writeEndOfText();
		m_writer.flush();
		if (postResponse > 0) {
			m_reader.confirmResponse(postResponse);
		}
	}

	private void sendList(String cmd, int preResponse, String[] list, int postResponse) throws IOException {
		try {
			sendListImpl(cmd, preResponse, list, postResponse);
		} catch (IOException e) {
			connect();
			sendListImpl(cmd, preResponse, list, postResponse);
		}
	}

	/**
	 * The command's own reply is not read before the list is written; only the final reply is
	 * checked.
	 */
	private void sendList(String cmd, String[] list, int postResponse) throws IOException {
		try {
			sendListImpl(cmd, -1, list, postResponse);
		} catch (IOException e) {
			connect();
			sendListImpl(cmd, -1, list, postResponse);
		}
	}

	private void sendCommand(String cmd, int response, String[] args) throws IOException {
		try {
			sendCommandImpl(cmd, response, args);
		} catch (IOException e) {
			connect();
			sendCommandImpl(cmd, response, args);
		}
	}

	private int sendCommand(String cmd, int[] responses, String[] args) throws IOException {
		try {
			return sendCommandImpl(cmd, responses, args);
		} catch (IOException e) {
			connect();
			return sendCommandImpl(cmd, responses, args);
		}
	}

	/**
	 * Splits a line on single spaces into results.length fields; the last field takes the rest of
	 * the line, spaces included. Example: "group comp.lang perms read" with 3 slots gives "group",
	 * "comp.lang", "perms read". Unfilled slots become "". Returns the first field.
	 */
	private String parseLine(String line, String[] results) {
		int resultIndex, lastIndex, nextIndex;

		for (resultIndex = 0, lastIndex = 0;;) {

			// If this result is the last one, get the rest of the line (it may have
			// spaces).

			if (resultIndex == results.length - 1) {
				results[resultIndex++] = line.substring(lastIndex);
				break;
			}

			// At this point, there should be multiple words left to parse out. Find
			// the next space, and make sure there is another word after that.

			nextIndex = line.indexOf(' ', lastIndex);
			// No space left: the remainder is the final word, and the slots after it are padded
			// below.
			if (nextIndex < 0) {
				results[resultIndex++] = line.substring(lastIndex);
				break;
			}

			// Got the next word, store it and adjust the pointers.

			results[resultIndex++] = line.substring(lastIndex, nextIndex);
			lastIndex = nextIndex + 1;
		}
		// Pad out any other necessary results.

		while (resultIndex < results.length) {
			results[resultIndex++] = "";
		}
		return results[0];
	}

	// Get a list of the valid news group names (not the descriptions).

	public String[] getGroupNames() throws IOException {
		String lines[], results[];

		results = new String[2];
		lines = getList("LIST NEWSGROUPS", CODE_LIST_NEWSGROUPS);
		for (int i = 0; i < lines.length; i++) {
			// Keeps only the group name; the description, and its spaces, go into the second slot
			// and are dropped.
			lines[i] = parseLine(lines[i], results);
		}
		return lines;
	}

	// Get a list of the valid usernames for this server.

	public String[] getUserNames() throws IOException {
		return getList("BCC_LIST_USERS", CONFIG_MORE);
	}

	// Get a list of the valid rolenames for this server.

	public String[] getRoleNames() throws IOException {
		return getList("BCC_LIST_ROLES", CONFIG_MORE);
	}

	// Get the information for one user.

	public void getUser(String user, StringBuffer password, StringBuffer email, SuperVector roles) throws IOException {
		String lines[], result, temp[];

		lines = getList("BCC_LIST_USER " + user, CONFIG_MORE);
		temp = new String[2];
		for (int i = 0; i < lines.length; i++) {
			// Each line is "keyword value"; the keyword is matched without regard to case, the
			// value keeps its spaces, and unknown keywords are ignored.
			parseLine(lines[i], temp);
			result = temp[0].toLowerCase();
			if (result.equals("email")) {
				email.append(temp[1]);
			} else if (result.equals("password")) {
				password.append(temp[1]);
			} else if (result.equals("role")) {
				roles.addElement(temp[1]);
			}
		}
	}

	// Get the information for one news group.

	public void getNewsGroup(String group, StringBuffer email, StringBuffer desc) throws IOException {
		String lines[], result, temp[];

		lines = getList("BCC_LIST_GROUP " + group, CONFIG_MORE);
		temp = new String[2];
		for (int i = 0; i < lines.length; i++) {
			parseLine(lines[i], temp);
			result = temp[0].toLowerCase();
			if (result.equals("email")) {
				email.append(temp[1]);
			} else if (result.equals("description")) {
				desc.append(temp[1]);
			}
		}
	}

	// Send a request to define a user.

	public void defineUser(String user, String password, String email, String[] roles) throws IOException {
		String[] list;
		int i;

		// Two fixed lines followed by one ROLE line per role, in that order; an empty roles array
		// sends just PASSWORD and EMAIL.
		list = new String[2 + roles.length];
		list[0] = "PASSWORD " + password;
		list[1] = "EMAIL " + email;
		for (i = 0; i < roles.length; i++) {
			list[i + 2] = "ROLE " + roles[i];
		}
		sendList("BCC_DEFINE_USER " + user, list, CONFIG_OK);
	}

	// Send a request to define a news group.

	public void defineNewsGroup(String group, String email, String desc) throws IOException {
		String[] list;

		list = new String[2];
		list[0] = "DESCRIPTION " + desc;
		list[1] = "EMAIL " + email;
		sendList("BCC_DEFINE_GROUP " + group, list, CONFIG_OK);
	}

	public static class RoleInfo {
		public String name, admin_level, groups[], group_perms[], user_roles[];
	}

	// Read the information associated with the given role.

	public RoleInfo getRole(String role) throws IOException {
		SuperVector groups, perms, roles;
		RoleInfo info;
		String lines[], result, temp[];

		lines = getList("BCC_LIST_ROLE " + role, CONFIG_MORE);
		// Three slots because GROUP lines carry a group name and a permission; groups and perms
		// are filled together so their indexes line up.
		temp = new String[3];

		groups = new SuperVector();
		perms = new SuperVector();
		roles = new SuperVector();
		info = new RoleInfo();
		info.name = role;
		for (int i = 0; i < lines.length; i++) {
			parseLine(lines[i], temp);
			result = temp[0].toLowerCase();
			if (result.equals("admin")) {
				info.admin_level = temp[1];
			} else if (result.equals("role")) {
				roles.addElement(temp[1]);
			} else if (result.equals("group")) {
				groups.addElement(temp[1]);
				perms.addElement(temp[2]);
			}
		}
		info.groups = groups.getStrings();
		info.group_perms = perms.getStrings();
		info.user_roles = roles.getStrings();
		return info;
	}

	// Set the information for the given role.

	public void defineRole(RoleInfo info) throws IOException {
		String[] cmds;
		int index, i;

		// One ADMIN line plus one line per group and per role. group_perms must be at least as
		// long as groups.
		cmds = new String[1 + info.groups.length + info.user_roles.length];
		index = 0;

		cmds[index++] = "ADMIN " + info.admin_level;
		for (i = 0; i < info.groups.length; i++) {
			cmds[index++] = "GROUP " + info.groups[i] + " " + info.group_perms[i];
		}
		for (i = 0; i < info.user_roles.length; i++) {
			cmds[index++] = "ROLE " + info.user_roles[i];
		}

		sendList("BCC_DEFINE_ROLE " + info.name, cmds, CONFIG_OK);
	}

	// Delete the given role.

	public void deleteRole(String role) throws IOException {
		sendCommand("BCC_DELETE_ROLE " + role, CONFIG_OK, null);
	}

	// Delete the given user.

	public void deleteUser(String user) throws IOException {
		sendCommand("BCC_DELETE_USER " + user, CONFIG_OK, null);
	}

	// Delete the given news group.

	public void deleteNewsGroup(String group) throws IOException {
		sendCommand("BCC_DELETE_GROUP " + group, CONFIG_OK, null);
	}

	// Shut down the server.

	public void shutdown() throws IOException {
		sendCommand("bcc_shutdown", 111, null);
	}

	// Ask the server to save its configuration.

	public void saveConfig() throws IOException {
		sendCommand("BCC_SAVE_CONFIG", CONFIG_OK, null);
	}

	// Send a new post.

	public void postMessage(String[] msg) throws IOException {
		sendList("POST", CODE_POST_MORE, msg, CODE_POST);
	}

	// Read the given article and return its lines in an array.

	public String[] readMessage(String messageId) throws IOException {
		return getList("ARTICLE " + messageId, CODE_ARTICLE_FOLLOWS);
	}

	// The date and time are appended only when given.

	public String[] newNews(String news_groups, String date_time) throws IOException {
		String cmd;

		cmd = "NEWNEWS " + news_groups;
		if (date_time != null) {
			cmd = cmd + " " + date_time;
		}
		return getList(cmd, 230);
	}

	public String[] newNews(String news_groups, Date when) throws IOException {
		return newNews(news_groups, (when == null) ? null : DateUtils.dateToString(when));
	}

	/**
	 * Returns null when the reply code is not the expected one. On success, the first reply field
	 * is the article number (stored in id[0] when id is given) and the second is the message id.
	 */
	private String getMessageId(String cmd, int[] codes, int result, long[] id) throws IOException {
		String results[];

		results = new String[3];
		if (sendCommand(cmd, codes, results) != result) {
			return null;
		}
		if (id != null) {
			id[0] = Long.parseLong(results[0]);
		}

		return results[1];
	}

	public String stat(String msg_id, long[] id) throws IOException {
		return getMessageId("STAT " + msg_id, CODES_STAT, CODE_STAT_FOUND, id);
	}

	public String stat() throws IOException {
		return getMessageId("STAT", CODES_STAT, CODE_STAT_FOUND, null);
	}

	public String stat(long id) throws IOException {
		return getMessageId("STAT " + id, CODES_STAT, CODE_STAT_FOUND, null);
	}

	public String nextMessageId() throws IOException {
		return getMessageId("NEXT", CODES_NEXT, CODE_NEXT_FOUND, null);
	}

	public boolean ihaveQuery(String messageId) throws IOException {
		return sendCommand("IHAVE " + messageId, CODES_IHAVE_QUERY, null) == CODE_IHAVE_SEND;
	}

	/**
	 * Sends the article after ihaveQuery returned true; it uses the current streams with no
	 * reconnect, since a fresh connection would lose the pending IHAVE.
	 */
	public void ihaveSend(String[] lines) throws IOException {
		m_writer.writeText(lines);
		m_writer.writeEndOfText();
		m_writer.flush();

		m_reader.confirmResponse(CODES_IHAVE_SEND);
	}

	/**
	 * Null only forgets the selection locally; no command goes to the server. m_group is set only
	 * after a 211, so a reconnect reselects only a group the server accepted.
	 */
	public boolean setGroup(String groupName) throws IOException {
		if (groupName == null) {
			m_group = null;
			return true; // They just wanted to unselect
		}

		sendCommandImpl("GROUP " + groupName);
		if (m_reader.confirmResponse(GROUP_CODES) == GROUP_UNKNOWN) {
			return false;
		}
		m_group = groupName;
		return true;
	}

	public boolean setGroup(String groupName, long[] result) throws IOException {
		String info[];

		if (groupName == null) {
			m_group = null;
			return true; // They just wanted to unselect
		}

		// One slot more than result, so the final slot absorbs the rest of the reply line and the
		// numeric slots stay single words. Example: result of length 3 gets count, first and last
		// numbers.
		info = new String[((result == null) ? 1 : result.length) + 1];
		sendCommandImpl("GROUP " + groupName);
		if (m_reader.confirmResponse(GROUP_CODES, info) == GROUP_UNKNOWN) {
			return false;
		}
		m_group = groupName;
		if (result != null) {
			for (int i = 0; i < result.length; i++) {
				result[i] = Long.parseLong(info[i]);
			}
		}
		return true;
	}

	// Get the ServerConnection's maximum permitted connections.

	public int getMaxConnections() throws IOException {
		String result[];

		result = new String[1];
		sendCommand("BCC_GET_MAX_CONNECT", CONFIG_OK, result);

		return Integer.parseInt(result[0]);
	}

	// Get the ServerConnection's maximum message size.

	public int getMaxMessageSize() throws IOException {
		String result[];

		result = new String[1];
		sendCommand("BCC_GET_MAX_MESSAGE_SIZE", CONFIG_OK, result);

		return Integer.parseInt(result[0]);
	}

	// Get the ServerConnection's maximum days per message.

	public int getMaxMessageDays() throws IOException {
		String result[];

		result = new String[1];
		sendCommand("BCC_GET_MAX_MESSAGE_DAYS", CONFIG_OK, result);

		return Integer.parseInt(result[0]);
	}

	// Returns the username and group names this daemon is running as.

	public String[] getUnixIdentity() throws IOException {
		String reply[];

		reply = new String[2];
		sendCommand("BCC_GET_UNIX_IDENTITY", CONFIG_OK, reply);

		return reply;
	}

	// Returns the TCP address and ports this daemon listens on for connections.
	// Note: the "address" is only considered if it is a non-empty string.

	public AddressInfo getAddressInfo() throws IOException {
		String results[];

		results = new String[3];
		sendCommand("BCC_GET_PORTS", CONFIG_OK, results);

		// The reply order is primary port, alternate port, address; the address may be empty,
		// which hasAddress reports as absent.
		return new AddressInfo(results[2], Integer.parseInt(results[0]), Integer.parseInt(results[1]));
	}

	// Set the ServerConnection's maximum permitted connections.

	public void setMaxConnections(int value) throws IOException {
		sendCommand("BCC_SET_MAX_CONNECT " + value, CONFIG_OK, null);
	}

	// Set the ServerConnection's maximum message size.

	public void setMaxMessageSize(int value) throws IOException {
		sendCommand("BCC_SET_MAX_MESSAGE_SIZE " + value, CONFIG_OK, null);
	}

	// Set the ServerConnection's maximum days per message.

	public void setMaxMessageDays(int value) throws IOException {
		sendCommand("BCC_SET_MAX_MESSAGE_DAYS " + value, CONFIG_OK, null);
	}

	// Set the ServerConnection's TCP port numbers and optional interface address.

	public void setAddressInfo(AddressInfo info) throws IOException {
		StringBuffer command;

		command = new StringBuffer();
		command.append("BCC_SET_PORTS ");
		command.append(info.getPrimaryPort());
		command.append(" ");
		command.append(info.getAlternatePort());
		// The address is sent only when non-empty, so the server gets just the two ports
		// otherwise.
		if (info.hasAddress()) {
			command.append(" ");
			command.append(info.getAddress());
		}

		sendCommand(command.toString(), CONFIG_OK, null);
	}

	// Change the ServerConnection's username and group the daemon runs as.

	public void setUnixIdentity(String unixUser, String unixGroup) throws IOException {
		sendCommand("BCC_SET_UNIX_IDENTITY " + unixUser + " " + unixGroup, CONFIG_OK, null);
	}

	// Set the ServerConnection's logging type (file or syslog) and its target.

	private static final String[] LOGGING_TYPES = { "file", "syslog", };
	public static final int LOG_TO_FILE = 0, LOG_TO_SYSLOG = 1;

	public void setLogging(int logging_type, String logging_target) throws IOException {
		// logging_type indexes LOGGING_TYPES, so it must be LOG_TO_FILE or LOG_TO_SYSLOG.
		sendCommand("BCC_SET_LOGGING " + LOGGING_TYPES[logging_type] + " " + logging_target, CONFIG_OK, null);
	}

	// Set the logging report's detail level.

	public void setLogLevel(String logging_level) throws IOException {
		sendCommand("BCC_SET_LOG_LEVEL " + logging_level, CONFIG_OK, null);
	}

	// Returns the ServerConnection's output logging parameters.

	public int getLogging(String[] resultTarget) throws IOException {
		String lines[];

		lines = new String[2];
		sendCommand("BCC_GET_LOGGING", CONFIG_OK, lines);
		resultTarget[0] = lines[1]; // destination

		// An unrecognised type falls back to file logging with target "-".
		String type = lines[0].toLowerCase();
		for (int i = 0; i < LOGGING_TYPES.length; i++) {
			if (type.equals(LOGGING_TYPES[i]))
				return i;
		}
		resultTarget[0] = "-";
		return LOG_TO_FILE;
	}

	// Returns the ServerConnection's logging detail level.

	public String getLogLevel() throws IOException {
		String lines[];

		lines = new String[2];
		sendCommand("BCC_GET_LOG_LEVEL", CONFIG_OK, lines);

		return lines[0];
	}

	// REQUIRED CODES
	private static final int[] AUTHINFO_USER_CODES = { 281, 381 };
	private static final int[] GROUP_CODES = { 211, 411 };

	// GROUP RESPONSE CODES

	private static final int GROUP_FOUND = 211; // successful selection
	private static final int GROUP_UNKNOWN = 411; // No such newsgroup

	// ADMIN RESPONSE CODES

	private static final int CONFIG_OK = 280;
	private static final int CONFIG_MORE = 281;

	// OTHER RESPONSE CODES (important ones)

	static final int[] CODES_MODE_READER = { CODE_AUTH_CAN_POST, CODE_AUTH_CAN_READ, CODE_AUTH_REQUIRED };
	static final int[] CODES_ARTICLE = { 220, 423, 430 };
	static final int[] CODES_HEAD = { 221, 423, 430 };
	static final int[] CODES_BODY = { 222, 423, 430 };
	static final int[] CODES_NEXT = { 223, 421 };
	static final int[] CODES_STAT = { 223, 423, 430 };
	static final int[] CODES_IHAVE_QUERY = { 335, 435, 437 };
	static final int[] CODES_IHAVE_SEND = { 235, 436, 437 };
	static final int[] CODES_XOVER = { 224, 412, 420 };

	// Response codes

	static final int CODE_IHAVE_SEND = 335, CODE_STAT_FOUND = 223, CODE_NEXT_FOUND = 223, CODE_POST = 240,
			CODE_POST_MORE = 340, CODE_LIST_EXTENSIONS = 202, CODE_LIST_ACTIVE = 215, CODE_LISTGROUP = 211,
			CODE_GROUP = 211, CODE_ARTICLE_FOLLOWS = 220, CODE_HEAD_FOLLOWS = 221, CODE_BODY_FOLLOWS = 222,
			CODE_NEXT_SELECTED = 223, CODE_LIST_NEWSGROUPS = 215, CODE_XOVER = 224;

	// Returns the ServerConnection's technical extensions.

	public String[] listExtensions() throws IOException {
		String[] extensions;

		extensions = getList("LIST EXTENSIONS", CODE_LIST_EXTENSIONS);
		for (int i = 0; i < extensions.length; i++) {
			// Entries are indented by one space; charAt(0) requires every line to be non-empty.
			if (extensions[i].charAt(0) == ' ') {
				extensions[i] = extensions[i].substring(1);
			}
		}
		return extensions;
	}

	// Returns the Active groups and their details.

	public String[] listActive() throws IOException {
		return getList("LIST ACTIVE", CODE_LIST_ACTIVE);
	}

	// Lists the news groups, optionally restricted by a wildmat pattern.

	public String[] listNewsGroups(String wildmat) throws IOException {
		if (wildmat == null) {
			return getList("LIST NEWSGROUPS", CODE_LIST_NEWSGROUPS);
		}
		return getList("LIST NEWSGROUPS " + wildmat, CODE_LIST_NEWSGROUPS);
	}

	public String[] listNewsGroupNames(String wildmat) throws IOException {
		String[] newsGroups;
		int tab;

		newsGroups = listNewsGroups(wildmat);
		for (int i = 0; i < newsGroups.length; i++) {
			// Tab is tried before space as the name separator; a line with neither makes substring
			// throw.
			tab = newsGroups[i].indexOf("\t");
			if (tab == -1) {
				tab = newsGroups[i].indexOf(" ");
			}
			newsGroups[i] = newsGroups[i].substring(0, tab);
		}
		return newsGroups;
	}

	public long[] listGroup() throws IOException {
		String[] articlesString;
		long[] articlesLong;

		articlesString = getList("LISTGROUP", CODE_LISTGROUP);
		articlesLong = new long[articlesString.length];
		for (int i = 0; i < articlesLong.length; i++) {
			articlesLong[i] = Long.parseLong(articlesString[i]);
		}
		return articlesLong;
	}

	// For readability, all methods with a NO-ARGUMENTS have Article or Current
	// Article implied

	public String[] next() throws IOException {
		// NEXT moves the current-article pointer, then the article is fetched with a separate
		// ARTICLE command; null means no next article.
		if (sendCommand("NEXT", CODES_NEXT, null) != CODE_NEXT_SELECTED) {
			return null;
		}
		return article();
	}

	// Get the XOVER information for the current article.

	public String[] xover() throws IOException {
		String[] overviewData;

		if (sendCommand("XOVER", CODES_XOVER, null) != CODE_XOVER) {
			return null;
		}
		overviewData = m_reader.readMultipleLines();
		// Only the first overview line is returned, split on tabs into the XOVER_ fields; an empty
		// listing gives null.
		if (overviewData.length == 0) {
			return null;
		}
		return Misc.splitString(overviewData[0], '\t');
	}

	// Parse the overview data into its components.

	public String[] parseXOVER(String data) {
		return Misc.splitString(data, '\t');
	}

	public static final int XOVER_ARTICLE_NUMBER = 0, XOVER_ARTICLE_SUBJECT = 1, XOVER_ARTICLE_AUTHOR = 2,
			XOVER_ARTICLE_DATE = 3, XOVER_ARTICLE_MESSAGE_ID = 4, XOVER_ARTICLE_REFERENCES = 5,
			XOVER_ARTICLE_BYTE_COUNT = 6, XOVER_ARTICLE_LINE_COUNT = 7;

	public String[] article(long messageNumber) throws IOException {
		if (sendCommand("ARTICLE " + messageNumber, CODES_ARTICLE, null) != CODE_ARTICLE_FOLLOWS) {
			return null;
		}
		return m_reader.readMultipleLines();
	}

	public String[] article() throws IOException {
		if (sendCommand("ARTICLE", CODES_ARTICLE, null) != CODE_ARTICLE_FOLLOWS) {
			return null;
		}
		return m_reader.readMultipleLines();
	}

	public String[] head(long messageNumber) throws IOException {
		if (sendCommand("HEAD " + messageNumber, CODES_HEAD, null) != CODE_HEAD_FOLLOWS) {
			return null;
		}
		return m_reader.readMultipleLines();
	}

	public String[] body(long messageNumber) throws IOException {
		if (sendCommand("BODY " + messageNumber, CODES_BODY, null) != CODE_BODY_FOLLOWS) {
			return null;
		}
		return m_reader.readMultipleLines();
	}

	public void post(String[] lines) throws IOException {
		sendList("POST", CODE_POST_MORE, lines, CODE_POST);
	}

	public void cancel(String articleNumber, String whichGroup, String author) throws IOException {
		// The trailing empty string ends the headers, so the cancel article has an empty body.
		post(new String[] { "From: " + author, "Subject: cancel " + articleNumber, "Newsgroups: " + whichGroup,
				"Control: cancel " + articleNumber, "" });
	}

	public void cancel(String messageId) throws IOException {
		post(new String[] { "From: anonymous@nowhere.com", "Subject: cancel " + messageId,
				"Newsgroups: no.group.specified", "Control: cancel " + messageId, "" });
	}

	public void modeReader() throws IOException {
		sendCommand("MODE READER", CODES_MODE_READER, null);
	}

	public void quit() throws IOException {
		// The connection is dropped even after a successful QUIT, so a later command reconnects.
		sendCommand("QUIT", 205, null); // "bye bye" or...closing connection
		reset();
	}
}
