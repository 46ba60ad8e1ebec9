/*
 * Shows a Swing tree with a hidden root and four branches (options, groups, users, roles), each
 * holding named leaves, and passes a selected leaf's name to registered listeners. setChildren
 * rebuilds the branches under the root, reloads the model and stores the branch nodes in fields.
 * The Selector compares a selected path's branch against those stored fields by identity, so the
 * tree and the fields must always be updated together. A listener can refuse a selection change
 * through canChangeSelection, and the previous selection is then put back. reset rebuilds every
 * branch but keeps the groups, users and roles branches expanded if they were expanded before.
 */
package org.lantelin.apps.clnews.configure;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.util.Enumeration;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.lantelin.awt.GridBagHelper;
import org.lantelin.utility.SuperVector;

public class OverviewTreePanel extends JPanel {
    /**
     * Base class whose callbacks do nothing, so a subclass overrides only the ones it needs;
     * canChangeSelection returns true unless it is overridden.
     */
    public static class SelectionChangedListener {
        public void optionSelected(String name) {
        }

        public void groupSelected(String name) {
        }

        public void userSelected(String name) {
        }

        public void roleSelected(String name) {
        }

        public boolean canChangeSelection() {
            return true;
        }
    }

    private class Selector implements TreeSelectionListener {
        /**
         * Set just before the old path is restored in code, so the selection event that restore
         * causes is skipped once instead of running the veto and the callbacks again.
         */
        boolean m_ignore;

        public void valueChanged(TreeSelectionEvent e) {
            if (m_ignore) {
                m_ignore = false;
                return;
            }

            // Takes the listeners as an array once, and both the veto loop and the callback loops
            // below use it.
            SelectionChangedListener[] listeners = new SelectionChangedListener[m_listeners.size()];
            m_listeners.copyInto(listeners);

            TreePath old = e.getOldLeadSelectionPath();
            // With no previous lead path, as on the first selection, there is nothing to go back
            // to, so no veto is asked for. Otherwise a false answer from any one listener beeps,
            // restores the old path and stops.
            if (old != null) {
                for (int i = 0; i < listeners.length; ++i)
                    if (!listeners[i].canChangeSelection()) {
                        getToolkit().beep();
                        m_ignore = true;
                        m_tree.setSelectionPath(old);
                        return;
                    }
            }

            TreePath path = e.getPath();
            // Only root, branch and leaf (three components) names an item; clicking a branch
            // header such as "Groups" gives two components and fires nothing.
            if (path.getPathCount() != 3) return;

            // Leaf user objects are the String names that makeNode stored.
            String name = (String) ((DefaultMutableTreeNode) path.getPathComponent(2)).getUserObject();
            // Branches are matched by identity with the current fields, so any branch that is not
            // groups, users or roles, which here is the options branch, goes to optionSelected.
            if (path.getPathComponent(1) == m_groups) {
                for (int i = 0; i < listeners.length; ++i)
                    listeners[i].groupSelected(name);
            } else if (path.getPathComponent(1) == m_users) {
                for (int i = 0; i < listeners.length; ++i)
                    listeners[i].userSelected(name);
            } else if (path.getPathComponent(1) == m_roles) {
                for (int i = 0; i < listeners.length; ++i)
                    listeners[i].roleSelected(name);
            } else {
                for (int i = 0; i < listeners.length; ++i)
                    listeners[i].optionSelected(name);
            }
        }
    }

    public Dimension getPreferredSize() {
        Dimension result = super.getPreferredSize();

        // getGraphics is null until the panel can be displayed, and then the width from super is
        // kept. Otherwise the width becomes that of a fixed run of 'X' characters in the current
        // font, and the height is unchanged.
        if (getGraphics() != null)
            result.width = getGraphics().getFontMetrics().stringWidth("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");

        return result;
    }


    /**
     * Uses the same width rule as getPreferredSize, so the minimum and preferred widths match once
     * graphics are available.
     */
    public Dimension getMinimumSize() {
        Dimension result = super.getMinimumSize();

        if (getGraphics() != null)
            result.width = getGraphics().getFontMetrics().stringWidth("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");

        return result;
    }

    private JTree m_tree;
    private DefaultMutableTreeNode m_root;
    private DefaultMutableTreeNode m_options;
    private DefaultMutableTreeNode m_groups;
    private DefaultMutableTreeNode m_users;
    private DefaultMutableTreeNode m_roles;
    private DefaultTreeModel m_model;
    private org.lantelin.utility.SuperVector m_listeners = new org.lantelin.utility.SuperVector(2);

    /**
     * Insert positions under the root, so users are shown before roles even though setChildren
     * takes roles first.
     */
    private static final int OPTIONS_BRANCH = 0;
    private static final int GROUPS_BRANCH = 1;
    private static final int USERS_BRANCH = 2;
    private static final int ROLES_BRANCH = 3;
    private static final String OPTIONS_LABEL = "Options";
    private static final String GROUPS_LABEL = "Groups";
    private static final String ROLES_LABEL = "Roles";
    private static final String USERS_LABEL = "Users";

    public OverviewTreePanel() {
        initDisplay();
    }

    /**
     * Linear search by leaf name that selects the first match, which also runs the Selector, so
     * listeners are told and may veto. If no leaf matches, the selection is left as it was.
     */
    private void selectChild(MutableTreeNode parent, String name) {
        for (Enumeration e = parent.children(); e.hasMoreElements(); ) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) e.nextElement();
            if (((String) child.getUserObject()).equals(name)) {
                TreePath path = new TreePath(child.getPath());
                m_tree.setSelectionPath(path);
                m_tree.expandPath(path);
                break;
            }
        }
    }

    public void selectRole(String name) {
        selectChild(m_roles, name);
    }

    public void selectUser(String name) {
        selectChild(m_users, name);
    }

    public void selectGroup(String name) {
        selectChild(m_groups, name);
    }

    /**
     * The model is built with asksAllowsChildren true, so empty branches still show as folders
     * while leaves, made with allowsChildren false, show as leaves.
     */
    private void initDisplay() {
        m_root = new DefaultMutableTreeNode("", true);
        m_model = new DefaultTreeModel(m_root, true);

        m_tree = new JTree(m_model);
        m_tree.setRootVisible(false);
        m_tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        m_tree.setShowsRootHandles(true);

        // Empty arrays create four empty branches, so the branch fields are never null when reset
        // later reads their paths.
        String[] strings = {};
        setChildren(makeNode(OPTIONS_LABEL, strings),
                makeNode(GROUPS_LABEL, strings),
                makeNode(ROLES_LABEL, strings),
                makeNode(USERS_LABEL, strings));

        GridBagHelper helper = new GridBagHelper(this);
        helper.setFill(GridBagConstraints.BOTH);
        helper.setInsets(5, 5, 5, 5);
        helper.setWeights(1, 1);
        helper.setBounds(0, 0, 1, 1);
        helper.addComponent(new JScrollPane(m_tree));

        // Added last, so building the first tree fires no listener.
        m_tree.addTreeSelectionListener(new Selector());
    }

    public void addSelectionChangedListener(SelectionChangedListener listener) {
        m_listeners.addElement(listener);
    }

    /**
     * Leaves are inserted at index i and so keep the array order; duplicate names are kept, and
     * selectChild finds the first.
     */
    private DefaultMutableTreeNode makeNode(String name, String[] children) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(name);
        node.setAllowsChildren(true);
        for (int i = 0; i < children.length; ++i) {
            DefaultMutableTreeNode child = new DefaultMutableTreeNode(children[i]);
            child.setAllowsChildren(false);
            node.insert(child, i);
        }

        return node;
    }

    /**
     * Each call replaces every child of the root and reloads the model, which tells the tree that
     * the whole structure changed. The fields are then pointed at the nodes that were passed in,
     * so the Selector's identity checks match the new tree.
     */
    private void setChildren(DefaultMutableTreeNode options, DefaultMutableTreeNode groups,
                             DefaultMutableTreeNode roles, DefaultMutableTreeNode users) {
        m_root.removeAllChildren();
        m_root.insert(options, OPTIONS_BRANCH);
        m_root.insert(groups, GROUPS_BRANCH);
        m_root.insert(users, USERS_BRANCH);
        m_root.insert(roles, ROLES_BRANCH);
        m_model.reload();

        m_options = options;
        m_users = users;
        m_groups = groups;
        m_roles = roles;
    }

    /**
     * roles fills the Roles branch and key_roles fills the Users branch. The expansion of those
     * two and of groups is read before the rebuild and applied to the new nodes afterwards; the
     * options branch's expansion is not restored.
     */
    public void reset(String[] options, String[] roles, String[] key_roles, String[] groups) {
        boolean role_expanded =
                m_tree.isExpanded(new TreePath(m_roles.getPath()));

        boolean users_expanded =
                m_tree.isExpanded(new TreePath(m_users.getPath()));
        boolean groups_expanded =
                m_tree.isExpanded(new TreePath(m_groups.getPath()));

        setChildren(makeNode(OPTIONS_LABEL, options),
                makeNode(GROUPS_LABEL, groups),
                makeNode(ROLES_LABEL, roles),
                makeNode(USERS_LABEL, key_roles));
        if (role_expanded)
            m_tree.expandPath(new TreePath(m_roles.getPath()));
        if (users_expanded)
            m_tree.expandPath(new TreePath(m_users.getPath()));
        if (groups_expanded)
            m_tree.expandPath(new TreePath(m_groups.getPath()));
    }

    /**
     * Only the groups branch is rebuilt; the other three nodes are reused as they are, and
     * expansion is not restored here as reset does.
     */
    public void setNewsGroups(String[] newsgroups) {
        setChildren(m_options,
                makeNode(GROUPS_LABEL, newsgroups),
                m_roles,
                m_users);
    }

    public void setUsers(String[] users) {
        setChildren(m_options, m_groups, m_roles,
                makeNode(USERS_LABEL, users));
    }

    /**
     * Stand-alone demo that fills the groups and users branches with sample names.
     */
    public static void main(String[] args) {
        OverviewTreePanel p = new OverviewTreePanel();
        JFrame f = new JFrame();
        f.getContentPane().setLayout(new BorderLayout());
        f.getContentPane().add(p, BorderLayout.CENTER);
        f.pack();
        String[] users = {"admin", "sample_user", "default"};
        String[] ngroups = {"clnews.misc", "mygroup", "coffee_server.discuss"};
        p.setNewsGroups(ngroups);
        p.setUsers(users);
        f.show();
    }
}
