/*
 * Swing panel for one user account, with text fields for name, password and email address and a
 * multi-select list of roles. Callers push values in with the setters and read edits back with the
 * getters; the panel makes no server calls itself. Field edits and list selection changes go to
 * the ModifiedEventHelper given to the constructor. The no-argument constructor supplies a fresh
 * helper instead.
 */
package org.lantelin.apps.clnews.configure;

import java.awt.GridBagConstraints;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.lantelin.awt.BasicFieldPanel;
import org.lantelin.awt.GridBagHelper;
import org.lantelin.awt.ModifiedEventHelper;
import org.lantelin.utility.SuperVector;

//---------------------------------------------------------------------------

public class UserDetailPanel extends JPanel {
    private BasicFieldPanel m_fields;
    /**
     * Holds every role name passed to setRoles, and the selected entries are the user's roles.
     */
    private JList m_roles;

    public UserDetailPanel()
    {
	this(new ModifiedEventHelper());
    }

    public UserDetailPanel(ModifiedEventHelper listener)
    {
	initDisplay(listener);
    }

    private void initDisplay(ModifiedEventHelper listener)
    {
	setBorder(Constants.PANEL_BORDER);

	m_fields = new BasicFieldPanel();
	m_fields.addField(USERNAME, "User Name: ", "", 20);
	m_fields.addField(PASSWORD, "Password: ", "", 20);
	m_fields.addField(EMAIL, "Email Address: ", "", 20);

	// Only the user name field filters its characters, using NAME_CHARS.
	m_fields.getField(USERNAME).setDocument(new RejectChars(RejectChars.NAME_CHARS));
	m_fields.addDocumentListener(listener);
	m_fields.setMnemonic(USERNAME, 'U');
	m_fields.setMnemonic(PASSWORD, 'P');
	m_fields.setMnemonic(EMAIL, 'E');

	JLabel rolesLabel = new JLabel("Roles:");
	m_roles = new JList();
	m_roles.addListSelectionListener(listener);
	rolesLabel.setLabelFor(m_roles);
	rolesLabel.setDisplayedMnemonic('R');

	// The layout is a single column. The fields span rows 0-1, an empty label spaces out row 2,
	// the roles label sits in row 3, and the role list spans rows 4-7.
	GridBagHelper gbh = new GridBagHelper(this);
	gbh.setWeights(1.0, 0.0);
	gbh.setInsets( 5, 5, 5, 5 );
	gbh.setAnchor(GridBagConstraints.NORTHWEST);

	gbh.setBounds(0, 0, 1, 2);
	gbh.setFill(GridBagConstraints.HORIZONTAL);
	gbh.addComponent(m_fields);

	gbh.setBounds(0, 2, 1, 1);
	gbh.setFill(GridBagConstraints.NONE);
	gbh.addComponent(new JLabel(""));

	gbh.setBounds(0, 3, 1, 1);
	gbh.setFill(GridBagConstraints.NONE);
	gbh.addComponent(rolesLabel);

	gbh.setBounds(0, 4, 1, 4);
	// Only the role list gets vertical weight, so it takes any extra height when the panel grows.
	gbh.setWeights(1.0, 1.0);
	gbh.setFill(GridBagConstraints.BOTH);
	gbh.addComponent(new JScrollPane(m_roles));
    }


    //-----------------------------------------------------------------------
    //  test
    //-----------------------------------------------------------------------

    public static void main(String[] args)
    {
	JFrame frame = new JFrame();
	UserDetailPanel panel = new UserDetailPanel(null);
	panel.setUsername("testuser");
	panel.setPassword("secret");
	panel.setEmail("testuser@mail.example");
	panel.setRoles(
	    new String[] { "admin", "default", "bozo" },
	    new String[] { "admin", "bozo" });
	frame.getContentPane().add(panel);
	frame.pack();
	frame.show();
    }


    //-----------------------------------------------------------------------
    //  public methods
    //-----------------------------------------------------------------------

    public void setUsername(String name)
    {
	m_fields.getField(USERNAME).setText(name);
    }

    public void setPassword(String password)
    {
	m_fields.getField(PASSWORD).setText(password);
    }

    public void setEmail(String email)
    {
	m_fields.getField(EMAIL).setText(email);
    }


    public void setRoles(String[] allRoles, String[] roles)
    {
	SuperVector selectedIndices;

	selectedIndices = new SuperVector(roles.length);
	// The list data is replaced before any selection is made, because the indices collected below
	// refer to positions in allRoles.
	m_roles.setListData(allRoles);

	// Each role is matched to the first equal entry of allRoles, and names that are not found are
	// skipped. With allRoles {admin, default, bozo} and roles {admin, bozo}, the indices are 0 and
	// 2.
	for (int i = 0; i < roles.length; i++) {
	    for (int j = 0; j < allRoles.length; j++) {
		if (allRoles[j].equals(roles[i])) {
		    selectedIndices.addElement(new Integer(j));
		    break;
		}
	    }
	}

	// Convert the collected indices to an int array for the list.

	int[] intArray = new int[selectedIndices.size()];
	Integer[] integerArray = selectedIndices.getIntegers();

	for (int i = 0; i < integerArray.length; i++) {
	    intArray[i] = integerArray[i].intValue();
	}

	m_roles.setSelectedIndices(intArray);
    }


    public String getUsername() {
	return m_fields.getField(USERNAME).getText();
    }

    public String getPassword() {
	// Password and email are trimmed of surrounding spaces, but the user name is returned as
	// typed.
	return m_fields.getField(PASSWORD).getText().trim();
    }

    public String getEmail() {
	return m_fields.getField(EMAIL).getText().trim();
    }

    public String[] getRoles()
    {
	// Selected values come back in list order. They are Strings because setRoles is the only
	// source of list data.
	Object[] values = m_roles.getSelectedValues();
	String[] roleArray = new String[values.length];
	System.arraycopy(values, 0, roleArray, 0, values.length);
	return roleArray;
    }


    //-----------------------------------------------------------------------
    //  constants
    //-----------------------------------------------------------------------

    private static final int USERNAME = 0;
    private static final int PASSWORD = 1;
    private static final int EMAIL = 2;
}
