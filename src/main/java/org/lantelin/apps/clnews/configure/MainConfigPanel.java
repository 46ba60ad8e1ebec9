/*
 * Provides a two-pane editor for a news server's configuration. A tree on the left lists option
 * pages, roles, users and newsgroups, and a card-switched detail area on the right edits the
 * selected item, with Delete, Revert and Apply buttons below it. Tree selections go through
 * Selector into the load methods, which fetch data over the ServerConnection, show the matching
 * card and record the current item in m_userName, m_roleName or m_groupName, or in
 * m_selectedOptionIndex for option pages. The button listeners read those fields to decide what to
 * revert, save or delete. Edits in any detail panel pass through the shared ModifiedEventHelper,
 * which marks the buttons dirty and blocks tree selection changes until the edit is applied or
 * reverted.
 */
package org.lantelin.apps.clnews.configure;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

import org.lantelin.awt.ModifiedEventHelper;
import org.lantelin.coffee_server.services.nntp.protocol.ServerConnection;
import org.lantelin.utility.SuperVector;

public class MainConfigPanel extends JPanel {
	/**
	 * The connection starts out empty; setServerParams later supplies the host and identity and
	 * performs the first reload.
	 */
	public MainConfigPanel(ErrorHandler errors) {
		m_errors = errors;
		m_server = new ServerConnection();
		initDisplay();
	}


	private void initDisplay() {
		setLayout(new BorderLayout());

		// One helper is shared by every detail panel, so an edit in any of them fires Dirty and is
		// seen by Selector.canChangeSelection.
		m_modified = new ModifiedEventHelper();
		m_modified.addActionListener(new Dirty());

		m_tree = new OverviewTreePanel();

		m_buttonPanel = new DetailButtonPanel();
		m_buttonPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		m_userPanel = new UserDetailPanel(m_modified);
		m_rolePanel = new RoleDetailPanel(m_modified);
		m_groupPanel = new NewsGroupDetailPanel(m_modified);

		// -1 means no option page has been shown yet; Revert and Apply only act on the index when
		// it is >= 0.
		m_selectedOptionIndex = -1;
		// The order of these panels must match OPTION_NAMES, because a tree label, its card name
		// and its array slot are tied by index: "Logging" is index 1, card "Logging" and the
		// logging panel.
		m_options = new ControlPanelInterface[3];
		m_options[0] = new ServerGeneralDetailPanel(m_modified);
		m_options[1] = new ServerLoggingDetailPanel(m_modified);
		m_options[2] = new ServerUnixDetailPanel(m_modified);

		m_cards = new CardLayout();
		m_detailPanel = new JPanel();
		m_detailPanel.setLayout(m_cards);
		m_detailPanel.setBorder(new EmptyBorder(5, 5, 0, 5));

		m_detailPanel.add(ROLE_CARD, m_rolePanel);
		m_detailPanel.add(USER_CARD, m_userPanel);
		m_detailPanel.add(GROUP_CARD, m_groupPanel);
		// Blank card, shown when nothing is selected or after a load or action fails.
		m_detailPanel.add(EMPTY_CARD, new JPanel());
		int i;
		for (i = 0; i < m_options.length; i++) {
			// The cast requires each option panel to also be a JPanel.
			m_detailPanel.add(OPTION_CARDS[i], (JPanel) m_options[i]);
		}
		m_cards.show(m_detailPanel, EMPTY_CARD);

		m_tree.addSelectionChangedListener(new Selector());
		m_buttonPanel.addDeleteListener(new Delete());
		m_buttonPanel.addRevertListener(new Revert());
		m_buttonPanel.addApplyListener(new Apply());

		Container detailArea = new JPanel();

		detailArea.setLayout(new BorderLayout());
		detailArea.add(m_detailPanel, BorderLayout.CENTER);
		detailArea.add(m_buttonPanel, BorderLayout.SOUTH);

		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_tree, detailArea), 
				BorderLayout.CENTER);
	}


	public void setServer(ServerConnection server) {
		m_server = server;
	}


	public void setServerParams(String host, int port, String username, 
			String password) throws IOException {
		// The connection is reset before the new host and identity are set, and then the tree is
		// rebuilt; an IOException from reload reaches the caller.
		m_server.reset();
		m_server.setHost(host, port);
		m_server.setIdentity(username, password);
		reload();
	}


	/**
	 * Returns the panel to its empty state: it drops the modified flag, puts the buttons in their
	 * empty state and forgets the current user, role or group. m_selectedOptionIndex is left
	 * unchanged.
	 */
	private void clear() {
		m_modified.setModified(false);
		m_buttonPanel.setEmpty(true);
		m_cards.show(m_detailPanel, EMPTY_CARD);
		m_userName = null;
		m_roleName = null;
		m_groupName = null;
	}


	/**
	 * Treats NNTP replies 480 and 502 as permission refusals; an exception with no message is not
	 * one.
	 */
	private boolean isPermissionDenied(IOException exception) {
		return exception.getMessage() != null && (exception.getMessage().startsWith("480 ") || 
				exception.getMessage().startsWith("502 "));
	}


	/**
	 * Fetches the role, user and group lists and rebuilds the tree, adding a placeholder entry at
	 * the end of each list that opens a blank creation form. For example, roles {"admin","reader"}
	 * become {"admin","reader","<New Role>"}. The role and user lists fall back to empty when the
	 * server refuses them with 480 or 502. The group list has no such fallback.
	 */
	public void reload() throws IOException {
		clear();
		m_modified.setModified(false);
		try {
			// m_roleNames keeps the list without the placeholder; loadUser offers it as the set of
			// roles to choose from.
			m_roleNames = m_server.getRoleNames();
		} catch (IOException e) {
			if (!isPermissionDenied(e))
				throw e;
			m_roleNames = new String[0];
		}
		String[] userNames;
		try {
			userNames = m_server.getUserNames();
		} catch (IOException e) {
			if (!isPermissionDenied(e))
				throw e;
			userNames = new String[0];
		}
		String[] roleNames = new String[m_roleNames.length + 1];
		System.arraycopy(m_roleNames, 0, roleNames, 0, m_roleNames.length);
		roleNames[m_roleNames.length] = NEW_ROLE;
		String[] newUserNames = new String[userNames.length + 1];
		System.arraycopy(userNames, 0, newUserNames, 0, userNames.length);
		newUserNames[userNames.length] = NEW_USER;
		String[] groupNames = m_server.getGroupNames();
		String[] newGroupNames = new String[groupNames.length + 1];
		System.arraycopy(groupNames, 0, newGroupNames, 0, groupNames.length);
		newGroupNames[groupNames.length] = NEW_GROUP;

		// ignore selection events while the tree is rebuilt
		m_dontLoad = true;
		// The finally block turns loading back on even if reset throws; otherwise every later tree
		// click would be ignored.
		try {
			m_tree.reset(OPTION_NAMES, roleNames, newUserNames, newGroupNames);
		} finally {
			m_dontLoad = false;
		}
	}


	/**
	 * The placeholder name gives an empty form with Delete disabled. Otherwise getUser fills the
	 * password and email buffers and the roles vector passed to it. The user is recorded as
	 * current only after its data is shown; on failure the error is reported and the panel is
	 * cleared.
	 */
	private void loadUser(String username) {
		try {
			if (username.equals(NEW_USER)) {
				m_userPanel.setUsername("");
				m_userPanel.setPassword("");
				m_userPanel.setEmail("");
				m_userPanel.setRoles(m_roleNames, new String[0]);
				m_buttonPanel.setCanDelete(false);
			} else {
				StringBuffer password = new StringBuffer();
				StringBuffer email = new StringBuffer();
				SuperVector roles = new SuperVector();
				m_server.getUser(username, password, email, roles);
				m_userPanel.setUsername(username);
				m_userPanel.setPassword(password.toString());
				m_userPanel.setEmail(email.toString());
				m_userPanel.setRoles(m_roleNames, roles.getStrings());
				m_buttonPanel.setCanDelete(true);
			}
			m_modified.setModified(false);
			m_buttonPanel.setEmpty(false);
			m_cards.show(m_detailPanel, USER_CARD);
			m_userName = username;
			m_roleName = null;
			m_groupName = null;
			// Keeps the tree highlight in step with the form, for example after Apply has saved a
			// user under a new name and reloaded.
			m_tree.selectUser(m_userName);
		} catch (IOException e) {
			m_errors.handleIOException(e);
			clear();
		}
	}


	/**
	 * Follows the same pattern as loadUser, except that the role panel reads its own data from the
	 * server.
	 */
	private void loadRole(String roleName) {
		try {
			if (roleName.equals(NEW_ROLE)) {
				m_rolePanel.clear();
				m_buttonPanel.setCanDelete(false);
			} else {
				m_rolePanel.loadFromServer(m_server, roleName);
				m_buttonPanel.setCanDelete(true);
			}
			m_modified.setModified(false);
			m_buttonPanel.setEmpty(false);
			m_cards.show(m_detailPanel, ROLE_CARD);
			m_roleName = roleName;
			m_userName = null;
			m_groupName = null;
			m_tree.selectRole(m_roleName);
		} catch (IOException e) {
			m_errors.handleIOException(e);
			clear();
		}
	}


	private void loadGroup(String groupName) {
		try {
			// A new group's name can be edited. An existing group's name is locked, because
			// defineGroup saves under whatever name the field holds and deletes nothing.
			if (groupName.equals(NEW_GROUP)) {
				m_groupPanel.setNewsGroupNameEditable(true);
				m_groupPanel.setNewsGroupName("");
				m_groupPanel.setOwnerEmail("");
				m_groupPanel.setDescription("");
				m_buttonPanel.setCanDelete(false);
			} else {
				StringBuffer email = new StringBuffer();
				StringBuffer desc = new StringBuffer();
				m_server.getNewsGroup(groupName, email, desc);
				m_groupPanel.setNewsGroupNameEditable(false);
				m_groupPanel.setNewsGroupName(groupName);
				m_groupPanel.setDescription(desc.toString());
				m_groupPanel.setOwnerEmail(email.toString());
				m_buttonPanel.setCanDelete(true);
			}
			m_modified.setModified(false);
			m_buttonPanel.setEmpty(false);
			m_cards.show(m_detailPanel, GROUP_CARD);
			m_groupName = groupName;
			m_roleName = null;
			m_userName = null;
			m_tree.selectGroup(m_groupName);
		} catch (IOException e) {
			m_errors.handleIOException(e);
			clear();
		}
	}


	/**
	 * Linear search of OPTION_NAMES; returns -1 for an unknown label, which loadOption(String)
	 * ignores.
	 */
	private int findOptionIndex(String name) {
		int result = -1;
		for (int i = 0; i < OPTION_NAMES.length; i++)
			if (OPTION_NAMES[i].equals(name)) {
				result = i;
				break;
			}
		return result;
	}


	private void loadOption(String name) {
		int index = findOptionIndex(name);
		if (index < 0)
			return;
		loadOption(index);
	}


	/**
	 * The index is recorded before loading, so Revert and Apply target this page even if the load
	 * fails. The names are set to null so those listeners do not pick a user, role or group
	 * instead.
	 */
	private void loadOption(int index) {
		m_selectedOptionIndex = index;
		m_userName = null;
		m_roleName = null;
		m_groupName = null;
		try {
			m_options[index].loadFromServer(m_server);
			m_cards.show(m_detailPanel, OPTION_CARDS[index]);
			m_modified.setModified(false);
			m_buttonPanel.setCanDelete(false);
			m_buttonPanel.setEmpty(false);
		} catch (IOException e) {
			m_errors.handleIOException(e);
			clear();
		}
	}


	/**
	 * Passes tree selections on to the load methods unless reload is rebuilding the tree, and
	 * refuses to leave the current item while it has unsaved edits.
	 */
	private class Selector extends OverviewTreePanel.SelectionChangedListener {
		public void optionSelected(String alternative) {
			if (!m_dontLoad)
				loadOption(alternative);
		}


		public void groupSelected(String groupName) {
			if (!m_dontLoad)
				loadGroup(groupName);
		}


		public void userSelected(String username) {
			if (!m_dontLoad)
				loadUser(username);
		}


		public void roleSelected(String roleName) {
			if (!m_dontLoad)
				loadRole(roleName);
		}


		public boolean canChangeSelection() {
			return !m_modified.isModified();
		}
	}


	/**
	 * Enables the dirty state of the buttons on the first edit after a load.
	 */
	private class Dirty implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			m_buttonPanel.setDirty(true);
		}
	}


	/**
	 * Reloads the current item from the server and discards the edits. The names are checked
	 * before the option index because loading a user, role or group does not reset the index.
	 */
	private class Revert implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			if (m_userName != null)
				loadUser(m_userName);
			else if (m_roleName != null)
				loadRole(m_roleName);
			else if (m_groupName != null)
				loadGroup(m_groupName);
			else if (m_selectedOptionIndex >= 0)
				loadOption(m_selectedOptionIndex);
		}
	}


	/**
	 * An empty name saves nothing. A name equal to the loaded user updates that user in place.
	 * Otherwise the user is saved under the new name, the old user is deleted unless the form came
	 * from the placeholder, and the tree is rebuilt. Example: editing "bob" to "robert" defines
	 * "robert", deletes "bob", reloads and then selects "robert".
	 */
	private void defineUser() throws IOException {
		String name = m_userPanel.getUsername();
		if (name.length() == 0)
			return;
		String password = m_userPanel.getPassword();
		String email = m_userPanel.getEmail();
		String[] roles = m_userPanel.getRoles();
		if (name.equals(m_userName)) {
			m_server.defineUser(name, password, email, roles);
			loadUser(name);
		} else {
			m_server.defineUser(name, password, email, roles);
			if (!m_userName.equals(NEW_USER))
				m_server.deleteUser(m_userName);
			// reload clears the current user, so loadUser must come after it to show the saved
			// user again.
			reload();
			loadUser(name);
		}
	}


	/**
	 * Same pattern as defineUser, except that the role panel sends its own fields to the server.
	 */
	private void defineRole() throws IOException {
		String name = m_rolePanel.getName();
		if (name.length() == 0)
			return;
		if (name.equals(m_roleName)) {
			m_rolePanel.sendToServer(m_server);
			loadRole(name);
		} else {
			m_rolePanel.sendToServer(m_server);
			if (!m_roleName.equals(NEW_ROLE))
				m_server.deleteRole(m_roleName);
			reload();
			loadRole(name);
		}
	}


	/**
	 * There is no rename path: the name field is locked for existing groups, so this either
	 * updates the loaded group or creates a new one, then reloads and selects it.
	 */
	private void defineGroup() throws IOException {
		String name = m_groupPanel.getNewsGroupName();
		if (name.length() == 0)
			return;
		String email = m_groupPanel.getOwnerEmail();
		String description = m_groupPanel.getDescription();
		m_server.defineNewsGroup(name, email, description);
		reload();
		loadGroup(name);
	}


	/**
	 * Sends the option page that is shown. Clearing the modified flag afterwards lets the tree
	 * accept a new selection again.
	 */
	private void saveConfig() throws IOException {
		m_options[m_selectedOptionIndex].sendToServer(m_server);
		m_modified.setModified(false);
		m_buttonPanel.setEmpty(false);
	}


	/**
	 * Checks the group before the role, while Revert and Delete check the role first. Any failure
	 * is reported and the form is hidden, and its modified flag is dropped.
	 */
	private class Apply implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			try {
				if (m_userName != null) {
					defineUser();
				} else if (m_groupName != null) {
					defineGroup();
				} else if (m_roleName != null) {
					defineRole();
				} else if (m_selectedOptionIndex >= 0) {
					saveConfig();
				}
			} catch (IOException e) {
				m_errors.handleIOException(e);
				clear();
			}
		}
	}


	private boolean confirm(String title, String message) {
		return (JOptionPane.showConfirmDialog(this, message, title,
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
	}


	/**
	 * Deletes only after the user confirms, and never for a placeholder entry; option pages offer
	 * no delete. A successful delete reloads, which clears the form.
	 */
	private class Delete implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			try {
				if (m_userName != null) {
					if (!m_userName.equals(NEW_USER)) {
						if (confirm("Delete User?", "Permanently delete user " + m_userName + "?")) {
							m_server.deleteUser(m_userName);
							reload();
						}
					}
				} else if (m_groupName != null) {
					if (!m_groupName.equals(NEW_GROUP)) {
						if (confirm("Delete Group?", "Permanently delete group " + m_groupName + "?")) {
							m_server.deleteNewsGroup(m_groupName);
							reload();
						}
					}
				} else if (m_roleName != null) {
					if (!m_roleName.equals(NEW_ROLE)) {
						if (confirm("Delete Role?", "Permanently delete role " + m_roleName + "?")) {
							m_server.deleteRole(m_roleName);
							reload();
						}
					}
				}
			} catch (IOException e) {
				m_errors.handleIOException(e);
				clear();
			}
		}
	}


	public ServerConnection getServer() {
		return m_server;
	}


	/**
	 * Demo launcher that shows this panel in a frame, connected to the given server, with no
	 * ErrorHandler.
	 */
	public static void main(String[] args) throws IOException {
		MainConfigPanel panel = new MainConfigPanel(null);
		panel.setServerParams("news.example", 5250, "admin", "<password>");
		JFrame frame = new JFrame();
		frame.getContentPane().add(panel);
		frame.pack();
		frame.show();
	}


	/**
	 * Receives IOExceptions from the load methods and the button actions.
	 */
	private ErrorHandler m_errors;
	private ServerConnection m_server;
	private ModifiedEventHelper m_modified;
	private OverviewTreePanel m_tree;
	private DetailButtonPanel m_buttonPanel;
	private UserDetailPanel m_userPanel;
	private RoleDetailPanel m_rolePanel;
	private NewsGroupDetailPanel m_groupPanel;
	private CardLayout m_cards;
	private JPanel m_detailPanel;
	/**
	 * Index into both m_options and OPTION_CARDS of the option page last loaded, or -1.
	 */
	private int m_selectedOptionIndex;
	private ControlPanelInterface[] m_options;
	private String m_roleName;
	private String m_userName;
	private String m_groupName;
	/**
	 * Roles from the last reload, without the placeholder; empty if the server refused the
	 * request.
	 */
	private String[] m_roleNames;
	/**
	 * True only while reload rebuilds the tree, so the selection events that the rebuild fires
	 * load nothing.
	 */
	private boolean m_dontLoad;
	private static String[] OPTION_NAMES = {"General", "Logging", "Unix Only"};
	/**
	 * Card names reuse the option labels, so the index that findOptionIndex returns works for both
	 * arrays.
	 */
	private static String[] OPTION_CARDS = OPTION_NAMES;
	private static String ROLE_CARD = "role";
	private static String USER_CARD = "user";
	private static String GROUP_CARD = "group";
	private static String EMPTY_CARD = "empty";
	/**
	 * Placeholder labels added by reload; the load, define and delete methods compare against them
	 * to tell a blank creation form from an existing item.
	 */
	private static String NEW_ROLE = "<New Role>";
	private static String NEW_USER = "<New User>";
	private static String NEW_GROUP = "<New Group>";
}
