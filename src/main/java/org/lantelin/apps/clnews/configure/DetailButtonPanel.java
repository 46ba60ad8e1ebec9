package org.lantelin.apps.clnews.configure;

import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.lantelin.awt.Gap;

/***************************************************************************
 * DetailButtonPanel is a simple panel that provides the 3 main detail panel
 * buttons (Delete, Apply, and Revert).  It keeps track of whether the panel
 * is empty (in which case Apply and Revert are disabled), whether the
 * panel is "dirty" (in which case Apply and Revert are enabled), and whether
 * deletions are permitted (which controls whether the Delete button is
 * enabled).
***************************************************************************/ 
public class DetailButtonPanel extends JPanel
{
	private JButton	m_deleteButton;
	private JButton	m_applyButton;
	private JButton	m_revertButton;
	private boolean	m_canDelete;
	private boolean	m_isEmpty;

	public DetailButtonPanel()
	{
		initDisplay();
	}
	
	private void initDisplay()
	{
		m_deleteButton = new JButton("Delete");
		m_applyButton = new JButton("Apply");
		m_revertButton = new JButton("Revert");
		
		setLayout(new org.lantelin.awt.EqualSizeLayout(5));
		add(m_deleteButton);
		add(new Gap());
		add(m_applyButton);
		add(m_revertButton);
		
		// Starts empty, so Delete, Apply and Revert are all disabled until content is shown.
		setEmpty(true);
	}

	/**
	 * Changing emptiness always clears the dirty state, turning Apply and Revert off. Delete needs
	 * both deletion permission and content.
	 */
	public void setEmpty(boolean isEmpty)
	{
		m_isEmpty = isEmpty;

		m_deleteButton.setEnabled(m_canDelete && !m_isEmpty);
		m_applyButton.setEnabled(false);
		m_revertButton.setEnabled(false);
	}
	
	public boolean isEmpty()
	{
		return m_isEmpty;
	}

	/**
	 * Unlike setEmpty, Delete here depends only on m_canDelete and ignores emptiness.
	 */
	public void setDirty(boolean isDirty)
	{
		if (isDirty)
		{
			m_deleteButton.setEnabled(m_canDelete);
			m_applyButton.setEnabled(true);
			m_revertButton.setEnabled(true);
		}
		else
		{
			m_deleteButton.setEnabled(m_canDelete);
			m_applyButton.setEnabled(false);	
			m_revertButton.setEnabled(false);	
		}
	}

	/**
	 * Only stored; the Delete button changes on the next setEmpty or setDirty call.
	 */
	public void setCanDelete(boolean canDelete)
	{
		m_canDelete = canDelete;
	}

	/**
	 * Dirty state is not kept separately; it is read back from the Apply button's enabled flag.
	 */
	public boolean isDirty()
	{
		return m_applyButton.isEnabled();
	}

	public void addDeleteListener(ActionListener listener)
	{
		m_deleteButton.addActionListener(listener);
	}

	public void addApplyListener(ActionListener listener)
	{
		m_applyButton.addActionListener(listener);
	}

	public void addRevertListener(ActionListener listener)
	{
		m_revertButton.addActionListener(listener);
	}

	public static void main(String[] args)
	{
		JFrame frame = new JFrame();
		JComponent comp;

		comp = new DetailButtonPanel();
		comp.setBorder(new EmptyBorder(5, 5, 5, 5));

		frame.getContentPane().add(comp);

		frame.pack();
		frame.show();
	}
}
