/*
 * Builds the configuration window as a CardLayout with two cards. One card is a tabbed page
 * holding the framework and services panels. The other is a bean page with a replaceable centre
 * component above OK and Cancel buttons. Menu items are created here with no actions and stored in
 * a table under "Menu:Item" keys, so other code can fetch them through getMenuItem and attach
 * listeners. showMainPage and showBeanPage switch between the cards, and the OK and Cancel buttons
 * are exposed for whatever code drives the bean page.
 */
package org.lantelin.coffee_server.config;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

/**
 * The main server frame.
 *
 */

public class ConfigFrame extends JFrame
{
    private JPanel              m_pages;
    private CardLayout          m_cards;
    private JTabbedPane         m_tabs;
    private FrameworkConfigPanel m_framework;
    private ServicesConfigPanel m_services;
    private Hashtable	        m_menuItems;
    private JPanel              m_beanPanel;
    private JButton             m_beanOK;
    private JButton             m_beanCancel;
    private Component           m_beanComponent;

    /**
     * CardLayout identifies each card by these strings, so the same constant must be used when
     * adding a card and when showing it.
     */
    private static final String TABS_PAGE = "Tabs Card";
    private static final String BEAN_PAGE = "Bean Card";

    public ConfigFrame(final String strTitle)
    {
        super(strTitle);
        initDisplay();
    }

    public void showMainPage()
    { m_cards.show(m_pages, TABS_PAGE); }

    public void showBeanPage(final Component beanComponent)
    {
        // Removing the previous component first keeps only one bean component on the panel at a
        // time. The placeholder set in initDisplay makes sure there is something to remove on the
        // first call.
        m_beanPanel.remove(m_beanComponent);
        m_beanComponent = beanComponent;
        m_beanPanel.add(m_beanComponent);
        // Lays out the newly added component before its card becomes visible.
        m_beanPanel.doLayout();
        m_cards.show(m_pages, BEAN_PAGE);
    }

    private void initDisplay()
    {
        // Created before the addMenuItem calls below, which store into it.
        m_menuItems = new Hashtable();

        m_cards = new CardLayout();
        m_pages = new JPanel();
        m_pages.setLayout(m_cards);
        getContentPane().add(m_pages);

        m_tabs = new JTabbedPane();
        m_pages.add(TABS_PAGE, m_tabs);

        m_framework = new FrameworkConfigPanel();
        m_services = new ServicesConfigPanel();

        m_tabs.addTab("Framework", m_framework);
        m_tabs.addTab("Services", m_services);

        final JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);

        final JMenu menuFile = new JMenu("File");
        addMenuItem(menuFile, "File:New", "New");
        menuFile.addSeparator();
        addMenuItem(menuFile, "File:Open", "Open");
        addMenuItem(menuFile, "File:Save", "Save");
        addMenuItem(menuFile, "File:Save As", "Save As...");
        menuFile.addSeparator();
        addMenuItem(menuFile, "File:Revert", "Revert");
        menuFile.addSeparator();
        addMenuItem(menuFile, "File:Quit", "Quit");
        menuBar.add(menuFile);

        final JMenu menuHelp = new JMenu("Help");
        addMenuItem(menuHelp, "Help:About", "About CoffeeServer");
        menuBar.add(menuHelp);

        // bean page
        final Container pageContent = new JPanel();
        m_pages.add(BEAN_PAGE, pageContent);
        pageContent.setLayout(new BorderLayout());

            m_beanPanel = new JPanel();
            pageContent.add(m_beanPanel, BorderLayout.CENTER);
            // Placeholder of 10 rows by 40 columns. It gives the bean page a size for pack and
            // gives showBeanPage a component to remove the first time it runs.
            m_beanComponent = new JTextArea(10, 40);
            m_beanPanel.add(m_beanComponent);

            final JPanel buttons = new JPanel();
            m_beanOK = new JButton("OK");
            m_beanCancel = new JButton("Cancel");

            buttons.add(m_beanOK);
            buttons.add(m_beanCancel);
            pageContent.add(buttons, BorderLayout.SOUTH);

        // CardLayout's preferred size is the largest of its cards, so pack sizes the frame to fit
        // both the tabs and the bean page.
        pack();
    }

    public JButton getBeanOK() { return m_beanOK; }

    public JButton getBeanCancel() { return m_beanCancel; }

    public ServicesConfigPanel getServicesConfigPanel() { return m_services; }

    public FrameworkConfigPanel getFrameworkConfigPanel() { return m_framework; }

    /**
     * strName is the lookup key and strLabel the visible text, e.g. "File:Save" maps to an item
     * labelled "Save". Reusing a name replaces the earlier entry in the table.
     */
    private void addMenuItem(final JMenu menu, final String strName, final String strLabel)
    {
        final JMenuItem newItem = new JMenuItem(strLabel);
        menu.add(newItem);
        m_menuItems.put(strName, newItem);
    }

    /**
     * Returns null for a name that was never registered, because Hashtable.get does.
     */
    public JMenuItem getMenuItem(final String strName)
    { return (JMenuItem) m_menuItems.get(strName); }

    /**
     * Standalone check that shows the empty frame.
     */
    public static final void main(String[] argv)
    { new ConfigFrame("Testing").show(); }
}
