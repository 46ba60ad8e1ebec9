/*
 * Shows a form with three text fields for a newsgroup's name, owner email and description, and
 * getters and setters that read and write each field. Every field reports edits to the
 * ModifiedEventHelper passed in, or to a private helper in the no-argument constructor. The name
 * field uses a RejectChars document built from RejectChars.GROUP_CHARS.
 */
package org.lantelin.apps.clnews.configure;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.lantelin.awt.BasicFieldPanel;
import org.lantelin.awt.GapFlowLayout;
import org.lantelin.awt.ModifiedEventHelper;

public class NewsGroupDetailPanel extends JPanel {
	/**
	 * Uses a helper of its own, so no outside code can listen to its edits; the standalone main
	 * uses this constructor.
	 */
	public NewsGroupDetailPanel() {
		initDisplay(new ModifiedEventHelper());
	}


	public NewsGroupDetailPanel(ModifiedEventHelper modified) {
		initDisplay(modified);
	}


	private void initDisplay(ModifiedEventHelper modified) {
		setLayout(new GapFlowLayout(5, true));
		setBorder(Constants.PANEL_BORDER);
		m_fields = new BasicFieldPanel();
		m_fields.addField(GROUP_NAME, "Name: ", "", 20);
		m_fields.addField(OWNER_EMAIL, "Email: ", "", 20);
		m_fields.addField(DESCRIPTION, "Description: ", "", 20);
		// Set before addDocumentListener runs, so the listener is registered after the name field
		// already has its replacement document.
		m_fields.getField(GROUP_NAME).setDocument(new RejectChars(RejectChars.GROUP_CHARS));
		m_fields.addDocumentListener(modified);
		m_fields.setMnemonic(GROUP_NAME, 'N');
		m_fields.setMnemonic(OWNER_EMAIL, 'E');
		m_fields.setMnemonic(DESCRIPTION, 'D');
		add(m_fields);
	}


	public static void main(String[] args) {
		JFrame frame = new JFrame();
		NewsGroupDetailPanel panel = new NewsGroupDetailPanel();
		panel.setNewsGroupName("alt.coffee_server.discuss");
		panel.setOwnerEmail("owner@news.example");
		panel.setDescription("This is a very important group.\n\nWe talk about things here...\n");
		frame.getContentPane().add(panel);
		frame.pack();
		frame.show();
	}


	/**
	 * MainConfigPanel locks the name for existing groups and unlocks it for the new-group form.
	 */
	public void setNewsGroupNameEditable(boolean editable) {
		m_fields.getField(GROUP_NAME).setEditable(editable);
	}


	public String getNewsGroupName() {
		return m_fields.getField(GROUP_NAME).getText();
	}


	public void setNewsGroupName(String newsGroupName) {
		m_fields.getField(GROUP_NAME).setText(newsGroupName);
	}


	public String getOwnerEmail() {
		return m_fields.getField(OWNER_EMAIL).getText();
	}


	public void setOwnerEmail(String ownerEmail) {
		m_fields.getField(OWNER_EMAIL).setText(ownerEmail);
	}


	public String getDescription() {
		return m_fields.getField(DESCRIPTION).getText();
	}


	public void setDescription(String description) {
		m_fields.getField(DESCRIPTION).setText(description);
	}

	private BasicFieldPanel m_fields;

	/**
	 * Field indexes passed to BasicFieldPanel, matching the order in which initDisplay adds the
	 * fields.
	 */
	private static final int GROUP_NAME = 0;
	private static final int OWNER_EMAIL = 1;
	private static final int DESCRIPTION = 2;
}
