/*
 * Connects the menu of a ConfigFrame to file actions and moves one CoffeeServerConfigInfo between
 * a file, the framework thread field and the services panel. Opening a file parses it and calls
 * load, which fills the panels. Saving calls store to copy the panel values into the loaded object
 * and then writes that object out. Two fields carry state across menu actions: m_filename names
 * the current file, or is null when there is none, and m_info holds the configuration the panels
 * were last loaded from.
 */
package org.lantelin.coffee_server.config;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.swing.JOptionPane;

public class ConfigFrameDriver
{

    private ConfigFrame m_frame;
    /**
     * Path that read opens and save writes to; while it is null, Save first asks for a name
     * through saveAs.
     */
    private String m_filename;
    /**
     * Configuration last passed to load, or last saved. Revert reloads it.
     */
    private CoffeeServerConfigInfo m_info;
    /**
     * Moves the service entries between a configuration and the services panel, with a
     * BeanPageDriver on the same frame.
     */
    private ServicesConfigPanelDriver m_services;

    // ============================================================
    // Constructor

    public ConfigFrameDriver(ConfigFrame frame, String filename)
    {
        m_frame = frame;
        m_filename = filename;
        // Created before the menu listeners and before the first read, because load calls
        // m_services.load.
        m_services = new ServicesConfigPanelDriver(
                m_frame.getServicesConfigPanel(),
                new BeanPageDriver(m_frame)
        );
        addMenuListener("File:New",         new NewItemListener());
        addMenuListener("File:Open",        new OpenItemListener());
        addMenuListener("File:Save",        new SaveItemListener());
        addMenuListener("File:Save As",     new SaveAsItemListener());
        addMenuListener("File:Revert",      new RevertItemListener());
        addMenuListener("File:Quit",        new QuitItemListener());
        addMenuListener("Help:About",       new AboutItemListener());
        // With a file name the file is parsed; otherwise, or when it cannot be read, the panels
        // start from default values.
        if (m_filename == null || !read())
            load(new CoffeeServerConfigInfo());
    }

    // ============================================================

    private void addMenuListener(String name, ActionListener l)
    {
        m_frame.getMenuItem(name).addActionListener(l);
    }

    // ============================================================

    private String askFilename(int mode, String msg)
    {
        // FileDialog is modal, so show blocks until the user closes it. getFile is null when the
        // dialog is cancelled; otherwise the name is joined to the folder it was chosen in.
        FileDialog fd = new FileDialog(m_frame, msg, mode);
        fd.show();
        return(fd.getFile() == null ? null : new File(fd.getDirectory(), fd.getFile()).getPath());
    }

    // ============================================================

    private boolean read()
    {
        // A failure is shown to the user; the panels keep whatever they showed before.
        try {
            // The finally block closes the stream whether or not parsing or loading throws; true
            // is returned only after load has filled the panels.
            InputStream in = new FileInputStream(m_filename);
            try {
                load(CoffeeServerConfigInfo.readFromStream(in));
            } finally {
                in.close();
            }
            return(true);
        }
        catch (Exception ex)
        {
            // Any exception in the try block ends up here, including one from load, so a parse
            // failure and a missing file both return false.
            showError("Unable to read " + m_filename + ":", ex);
            return(false);
        }
    }

    // ============================================================

    private void showError(String what, Exception ex)
    {
        // String.valueOf turns a null exception message into the text null instead of failing; the
        // two array entries are shown as separate lines.
        JOptionPane.showMessageDialog(
            null,
            new String[] { what, String.valueOf(ex.getMessage()) },
            "Error",
            JOptionPane.ERROR_MESSAGE
        );
    }

    // ============================================================

    private void open()
    {
        String filename = askFilename(FileDialog.LOAD, "Enter File Name");
        // Cancelling, or a file that cannot be read, keeps the current file name and contents.
        if (filename != null) {
            // The old name is kept aside because read works from m_filename, which must point at
            // the new file before reading.
            String previous = m_filename;
            m_filename = filename;
            if (!read())
                m_filename = previous;
        }
    }

    // ============================================================

    private void save()
    {
        // Panel values go into the loaded configuration, so what the panels do not show (server
        // name, logging, libraries, unix id) is written back too.
        try {
            // store writes into m_info itself, so Revert afterwards reloads the values that were
            // just stored.
            store(m_info);
        } catch (ConfigurationException ex) {
            JOptionPane.showMessageDialog(
                null,
                new String[] { "Unable to save current configuration:", ex.getMessage() },
                "Invalid Configuration",
                JOptionPane.ERROR_MESSAGE
            );
            // An invalid configuration stops the save before anything is written to the file.
            return;
        }
        try {
            // The text is built before the file is opened, so a failure leaves the file as it
            // was. Write errors are shown to the user.
            m_info.writeToFile(m_filename);
        }
        catch (Exception ex)
        {
            showError("Unable to save " + m_filename + ":", ex);
        }
    }

    // ============================================================

    private void saveAs()
    {
        String filename = askFilename(FileDialog.SAVE, "Enter File Name");
        if (filename != null) {
            // The chosen name becomes the current file before saving, so later Save actions go to
            // it without asking.
            m_filename = filename;
            save();
        }
    }

    // ============================================================
    // Menu Item Listeners

    public class NewItemListener
    implements ActionListener
    {
        public void actionPerformed(ActionEvent evt)
        {
            // A fresh default configuration replaces m_info, but m_filename is left as it is, so a
            // following Save writes to the current file.
            load(new CoffeeServerConfigInfo());
        }
    }

    public class OpenItemListener
    implements ActionListener
    {
        public void actionPerformed(ActionEvent evt)
        {
            open();
        }
    }

    public class SaveItemListener
    implements ActionListener
    {
        public void actionPerformed(ActionEvent evt)
        {
            // Without a current file, Save behaves like Save As and asks for a name first.
            if (m_filename == null)
                saveAs();
            else
                save();
        }
    }

    public class SaveAsItemListener
    implements ActionListener
    {
        public void actionPerformed(ActionEvent evt)
        {
            saveAs();
        }
    }

    public class RevertItemListener
    implements ActionListener
    {
        public void actionPerformed(ActionEvent evt)
        {
            // Reloads m_info into the panels, discarding panel edits made since the last load or
            // save.
            load(m_info);
        }
    }

    public class QuitItemListener
    implements ActionListener
    {
        public void actionPerformed(ActionEvent evt)
        {
            // Exits with status 0 without saving, so unsaved panel edits are lost.
            System.exit(0);
        }
    }

    public class AboutItemListener
    implements ActionListener
    {
        public void actionPerformed(ActionEvent evt) {
            // Shows a fixed information dialog in which each array entry is one line.
            JOptionPane.showMessageDialog(
                null,
                new String[] {
                    "CoffeeServer v 0.5",
                    "(C) 1998 Example Software Ltd.",
                    "http://www.vendor.example",
                    "   ",
                    "CoffeeServer comes with ABSOLUTELY NO WARRANTY.",
                    "This is free software, and you are welcome to redistribute it",
                    "under the terms of the Mozilla Public License Version 1.0.",
                    "You may obtain a copy of the License at",
                    "http://www.mozilla.org/MPL/"
                },
                "About CoffeeServer",
                JOptionPane.INFORMATION_MESSAGE
            );
        }
    }


    // ============================================================

    public void load(CoffeeServerConfigInfo info)
    {
        // The passed object is kept by reference, so a later save writes the panel values into the
        // caller's object.
        m_info = info;
        m_frame.getFrameworkConfigPanel().setNumThreads(m_info.getNumThreads());
        m_services.load(m_info);
    }

    // ============================================================

    public void store(CoffeeServerConfigInfo info)
    throws ConfigurationException
    {
        // The thread count is written first; if the services driver then throws
        // ConfigurationException, info already holds the new thread count.
        info.setNumThreads(m_frame.getFrameworkConfigPanel().getNumThreads());
        m_services.store(info);
    }

    // ============================================================

	public static final void main(String[] argv)
    {
        try
        {
            // Standalone test run that builds a frame and a sample configuration with one service
            // named Hello on port 10.
            ConfigFrame frame = new ConfigFrame("Testing");
            ServiceConfigInfo[] services = new ServiceConfigInfo[1];
            services[0] = new ServiceConfigInfo();
            services[0].setName("Hello");
            services[0].setPort(10);
            // setClassName loads the class at once; a BadClassNameException is caught below and
            // printed.
            services[0].setClassName("org.lantelin.coffee_server.services.test.Hello");
            CoffeeServerConfigInfo info = new CoffeeServerConfigInfo();
            info.setServices(services);

            // The constructor tries to read this file and, if it cannot, shows an error and loads
            // defaults; the load call that follows replaces whatever it loaded with the sample
            // configuration.
            ConfigFrameDriver driver = new ConfigFrameDriver(frame, "_filename");
            driver.load(info);
            
            frame.show();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

}
