/*
 * Form for editing one role: its name and admin level, up to four group rows with an access level
 * each, and up to four role-membership names. loadFromServer clears the form and fills it from the
 * RoleInfo fetched by name. sendToServer builds a RoleInfo from the non-empty rows, defines it and
 * saves the configuration. Each description array is parallel by index to its code array, so combo
 * index i shows DESCRIPTIONS[i] and is sent as CODES[i], and the two arrays must keep the same
 * length and order. Every field and combo reports edits to one shared ModifiedEventHelper.
 */
package org.lantelin.apps.clnews.configure;

import java.awt.GridBagConstraints;
import java.io.IOException;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.lantelin.awt.AutoSelectAll;
import org.lantelin.awt.GapFlowLayout;
import org.lantelin.awt.GridBagHelper;
import org.lantelin.awt.ModifiedEventHelper;
import org.lantelin.coffee_server.services.nntp.protocol.ServerConnection;

public class RoleDetailPanel extends JPanel {
    private JTextField m_name;
    private JComboBox m_admin;

    private JTextField[] m_groups;
    private JComboBox[] m_access;
    private JTextField[] m_roles;

    /**
     * Parallel to ADMIN_LEVEL_CODES: index 1, "Administer users only", is sent as "U".
     */
    private static final String[] ADMIN_LEVEL_DESCRIPTIONS =
            new String[]{
                    "No administrative authority",
                    "Administer users only",
                    "Administer users and roles"
            };

    private static final String[] ADMIN_LEVEL_CODES =
            new String[]{
                    "X",
                    "U",
                    "R"
            };

    /**
     * Parallel to ACCESS_LEVEL_CODES: index 2, "Read, post", is sent as "P".
     */
    private static final String[] ACCESS_LEVEL_DESCRIPTIONS =
            new String[]{
                    "No access allowed",
                    "Read only",
                    "Read, post",
                    "Read, post, cancel",
                    "Read, post, cancel, modify"
            };

    private static final String[] ACCESS_LEVEL_CODES =
            new String[]{
                    "X",
                    "R",
                    "P",
                    "C",
                    "A"
            };

    /**
     * Fixed row counts. loadFromServer shows at most this many server entries, and sendToServer
     * sends only what these rows hold.
     */
    private static final int NUM_GROUPS = 4;
    private static final int NUM_ROLES = 4;

    /**
     * Uses its own ModifiedEventHelper that no other object is given here.
     */
    public RoleDetailPanel() {
        initDisplay(new ModifiedEventHelper());
    }

    public RoleDetailPanel(ModifiedEventHelper listener) {
        initDisplay(listener);
    }

    /**
     * The document listener reports typing to ml, and so does setText in clear and loadFromServer,
     * since setText changes the document.
     */
    private JTextField newTextField(ModifiedEventHelper ml) {
        JTextField field = new JTextField(30);
        field.addFocusListener(AutoSelectAll.s());
        field.getDocument().addDocumentListener(ml);
        return field;
    }

    /**
     * Combo selection changes reach ml through the action listener.
     */
    private JComboBox newComboBox(ModifiedEventHelper ml, String[] items) {
        JComboBox list = new JComboBox(items);
        list.addActionListener(ml);
        return list;
    }

    /**
     * Labels go in grid column 0 and inputs in column 1; header labels sit in row 0 and data rows
     * start at row 2. The 2:1 weights give the group name column more of the extra width than the
     * access column.
     */
    private void initDisplay(ModifiedEventHelper ml) {
        setBorder(Constants.PANEL_BORDER);
        setLayout(new GapFlowLayout(10, true));

        JComponent panel = new JPanel();
        GridBagHelper helper = new GridBagHelper(panel);

        panel.setBorder(new TitledBorder("Role Information"));
        helper.setFill(GridBagConstraints.NONE);
        helper.setAnchor(GridBagConstraints.EAST);
        helper.setWeights(0, 0);
        helper.setBounds(0, 0, 1, 1);
        helper.addComponent(new JLabel("Role Name:"));
        helper.setBounds(0, 1, 1, 1);
        helper.addComponent(new JLabel("Admin Level:"));

        helper.setFill(GridBagConstraints.HORIZONTAL);
        helper.setAnchor(GridBagConstraints.WEST);
        helper.setWeights(1, 0);
        helper.setBounds(1, 0, 1, 1);
        helper.addComponent(m_name = newTextField(ml));
        helper.setBounds(1, 1, 1, 1);
        helper.addComponent(m_admin = newComboBox(ml, ADMIN_LEVEL_DESCRIPTIONS));

        add(panel);

        panel = new JPanel();
        helper = new GridBagHelper(panel);
        panel.setBorder(new TitledBorder("Group Authority"));

        helper.setAnchor(GridBagConstraints.CENTER);
        helper.setFill(GridBagConstraints.HORIZONTAL);
        helper.setWeights(1, 0);
        helper.setBounds(0, 0, 1, 1);
        helper.addComponent(new JLabel("Name"));
        helper.setBounds(1, 0, 1, 1);
        helper.addComponent(new JLabel("Access Level"));

        helper.setAnchor(GridBagConstraints.WEST);
        m_groups = new JTextField[NUM_GROUPS];
        m_access = new JComboBox[NUM_GROUPS];
        for (int i = 0; i < NUM_GROUPS; ++i) {
            m_groups[i] = newTextField(ml);
            m_access[i] = newComboBox(ml, ACCESS_LEVEL_DESCRIPTIONS);

            helper.setWeights(2, 0);
            helper.setBounds(0, i + 2, 1, 1);
            helper.addComponent(m_groups[i]);

            helper.setWeights(1, 0);
            helper.setBounds(1, i + 2, 1, 1);
            helper.addComponent(m_access[i]);
        }

        add(panel);

        panel = new JPanel();
        helper = new GridBagHelper(panel);
        panel.setBorder(new TitledBorder("Role Membership Authority"));

        helper.setAnchor(GridBagConstraints.CENTER);
        helper.setFill(GridBagConstraints.HORIZONTAL);
        helper.setWeights(1, 0);
        helper.setBounds(0, 0, 1, 1);
        helper.addComponent(new JLabel("Role Name"));

        helper.setAnchor(GridBagConstraints.WEST);
        m_roles = new JTextField[NUM_ROLES];
        for (int i = 0; i < NUM_ROLES; ++i) {
            m_roles[i] = newTextField(ml);

            helper.setBounds(0, i + 2, 1, 1);
            helper.addComponent(m_roles[i]);
        }

        add(panel);
    }

    /**
     * Looks up whatToSelect among the codes and selects that index, or defaultSelected if it is
     * not found. Example: admin_level "R" selects index 2, "Administer users and roles"; an
     * unknown or null code selects 0.
     */
    private void setComboValue(JComboBox list, String whatToSelect, String[] values, int defaultSelected) {
        int selected = defaultSelected;
        for (int i = 0; i < values.length; ++i) {
            if (values[i].equals(whatToSelect)) {
                selected = i;
                break;
            }
        }

        list.setSelectedIndex(selected);
    }

    /**
     * Index 0 is "No administrative authority" for the admin level and "No access allowed" for
     * each group.
     */
    public void clear() {
        m_name.setText("");
        m_admin.setSelectedIndex(0);

        for (int i = 0; i < NUM_GROUPS; ++i) {
            m_groups[i].setText("");
            m_access[i].setSelectedIndex(0);
        }

        for (int i = 0; i < NUM_ROLES; ++i)
            m_roles[i].setText("");
    }

    /**
     * Counts the non-empty fields in any position; sendToServer uses this count to size arrays
     * that skip blank rows.
     */
    private int countValues(JTextField[] fields) {
        int answer = 0;

        for (int i = 0; i < fields.length; ++i) {
            if (fields[i].getText().length() > 0)
                ++answer;
        }

        return answer;
    }

    /**
     * A null name, or a role the server does not return, leaves the form cleared.
     */
    public void loadFromServer(ServerConnection connection, String name) throws IOException {
        clear();
        if (name == null)
            return;

        ServerConnection.RoleInfo info = connection.getRole(name);
        if (info == null) return;

        m_name.setText(info.name);

        // set the drop-down to the server's value for this role
        setComboValue(m_admin, info.admin_level, ADMIN_LEVEL_CODES, 0);

        // fill in the groups with each of the values
        for (int i = 0; i < info.groups.length && i < NUM_GROUPS; ++i) {
            m_groups[i].setText(info.groups[i]);
            setComboValue(m_access[i], info.group_perms[i], ACCESS_LEVEL_CODES, 0);
        }

        for (int i = 0; i < info.user_roles.length && i < NUM_ROLES; ++i) {
            m_roles[i].setText(info.user_roles[i]);
        }
    }

    /**
     * Returns the role name typed in the form, not the Swing component name.
     */
    public String getName() {
        return m_name.getText();
    }

    /**
     * Blank rows are skipped and the rest are packed together: groups "a", "", "b", "" give groups
     * {"a","b"} with the access codes of rows 0 and 2. Text is not trimmed, so a field holding
     * only spaces counts as filled. The role is defined first and the configuration saved after
     * it.
     */
    public void sendToServer(ServerConnection connection) throws IOException {
        ServerConnection.RoleInfo info = new ServerConnection.RoleInfo();

        info.name = m_name.getText();
        info.admin_level =
                ADMIN_LEVEL_CODES[m_admin.getSelectedIndex()];

        info.groups = new String[countValues(m_groups)];
        info.group_perms = new String[info.groups.length];
        for (int i = 0, j = 0; i < NUM_GROUPS; ++i) {
            String name = m_groups[i].getText();
            if (name.length() > 0) {
                info.groups[j] = name;
                info.group_perms[j] = ACCESS_LEVEL_CODES[m_access[i].getSelectedIndex()];
                ++j;
            }
        }

        info.user_roles = new String[countValues(m_roles)];
        for (int i = 0, j = 0; i < NUM_ROLES; ++i) {
            String name = m_roles[i].getText();
            if (name.length() > 0) {
                info.user_roles[j] = name;
                ++j;
            }
        }

        connection.defineRole(info);
        connection.saveConfig();
    }

    /**
     * Stand-alone demo showing an empty form.
     */
    public static void main(String[] args) {
        JFrame f = new JFrame();
        f.getContentPane().add(new RoleDetailPanel());
        f.pack();
        f.show();
    }
}
