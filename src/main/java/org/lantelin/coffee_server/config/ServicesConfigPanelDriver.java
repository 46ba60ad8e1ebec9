/*
 * Keeps a Swing editing panel in step with a list of service entries. Selecting an entry copies it
 * into the shared working copy m_tempInfo and into the input fields. Update copies the fields back
 * into m_tempInfo, validates them, and only then copies the result into the list entry. New and
 * Remove edit the list, and Configure hands m_tempInfo to the bean page driver. load fills the
 * list from a configuration, and store validates every entry before writing the array back.
 */
package org.lantelin.coffee_server.config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.lantelin.awt.BasicJList;

public class ServicesConfigPanelDriver {
  ServicesConfigPanel m_panel;
  BasicJList m_list;
  /**
   * Index of the entry shown in the fields; a negative value means none, and Update and Remove
   * then do nothing.
   */
  int m_selectedIndex;
  /**
   * Working copy edited through the panel; the stored list entry changes only when an Update
   * passes validation.
   */
  ServiceConfigInfo m_tempInfo;
  DefaultListModel m_services;
  BeanPageDriver m_beaner;

  public ServicesConfigPanelDriver(ServicesConfigPanel panel, BeanPageDriver beaner) {
    m_panel = panel;
    m_beaner = beaner;
    m_list = m_panel.getServicesList(); // convenience
    m_tempInfo = new ServiceConfigInfo();
    m_services = new DefaultListModel<>();

    // Starts at -2 rather than -1, so a first selection event reporting -1 is not skipped as no
    // change and still clears the fields.
    m_selectedIndex = INITIAL_INDEX;
    m_services = m_list.getContents();

    m_panel.getNewButton().addActionListener(new NewButtonListener());
    m_panel.getUpdateButton().addActionListener(new UpdateButtonListener());
    m_panel.getRemoveButton().addActionListener(new RemoveButtonListener());
    m_panel.getConfigureButton().addActionListener(new ConfigureButtonListener());
    m_list.addListSelectionListener(new SelectionListener());

    enableButtons(false);
  }

  public class NewButtonListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      m_list.addItem(new ServiceConfigInfo("Untitled"));
      enableButtons(true);
    }
  }

  public class RemoveButtonListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if (m_selectedIndex >= 0) {
        m_list.removeItemAt(m_selectedIndex, true);
        // Buttons stay enabled only while entries remain; removing the only entry leaves size 0
        // and disables them.
        enableButtons(m_services.size() > 0);
      }
    }
  }

  public class UpdateButtonListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if (m_selectedIndex < 0) {
        return;
      }

      ServiceConfigInfo serviceInfo = currentService();
      try {
        m_tempInfo.setName(m_panel.getName());
        m_tempInfo.setPort(m_panel.getPort());
        m_tempInfo.setThreadModel(m_panel.getThreadModel());
        m_tempInfo.setClassName(m_panel.getClassName());

        // validate the edited values
        StringBuffer sb = new StringBuffer();
        boolean valid = m_tempInfo.isValid(sb);
        if (valid) {
          // Only a valid edit reaches the stored entry.
          serviceInfo.copyFrom(m_tempInfo);
          enableButtons(true);
        } else {
          String[] msg = {
              "Cannot update service '" + m_tempInfo.getName() + "': ", //$NON-NLS-2$
              sb.toString() };
          JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);

          // start over with what's in list...
          m_tempInfo.copyFrom(serviceInfo);
        }

        // Runs after both the valid and invalid branches so the list redraws the entry; the
        // exception path skips it.
        m_list.updateItemAt(m_selectedIndex);

      } catch (Exception ex) {
        String[] msg = { "Cannot update service '" + m_tempInfo.getName() + "': ", //$NON-NLS-2$
            ex.getMessage() };
        JOptionPane.showMessageDialog(null, msg, "Update Failed", JOptionPane.ERROR_MESSAGE);

        // start over with what's in list...
        m_tempInfo.copyFrom(serviceInfo);
      }
    }
  }

  public class ConfigureButtonListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Passes the working copy rather than the stored list entry.
      m_beaner.execute(m_tempInfo);
    }
  }

  public class SelectionListener implements ListSelectionListener {
    public void valueChanged(ListSelectionEvent evt) {
      selectService(m_list.getSelectedIndex());
    }
  }

  private void enableButtons(boolean selected) {
    m_panel.enableUpdateButton(selected);
    m_panel.enableRemoveButton(selected);
    // Configure needs both a selection and a bean on the working copy, which holds the last
    // selected entry.
    m_panel.enableConfigureButton(selected && m_tempInfo.hasBean());
    m_panel.allowInput(selected);
  }

  public static final int INITIAL_INDEX = -2;

  private void selectService(int index) {
    // Repeated events for the same index are ignored, so unsaved edits in the fields survive them.
    if (index == m_selectedIndex) {
      return; // no change
    }

    m_selectedIndex = index;
    ServiceConfigInfo service = currentService();
    // With no selection, the fields are reset to blank or default values and input is locked.
    if (service == null) {
      m_panel.setName("");
      m_panel.setPort(0);
      m_panel.setClassName("");
      m_panel.setThreadModel(ServiceConfigInfo.SINGLE_THREADED);
      enableButtons(false); // disable buttons and input
    } else {
      m_tempInfo.copyFrom(service);
      m_panel.setName(m_tempInfo.getName());
      m_panel.setPort(m_tempInfo.getPort());
      m_panel.setClassName(m_tempInfo.getClassName());
      m_panel.setThreadModel(m_tempInfo.getThreadModel());
      enableButtons(true); // enable buttons and input
    }
  }

  private ServiceConfigInfo currentService() {
    if (m_selectedIndex < 0) {
      return null;
    } else {
      // An index at or past the model size would make elementAt throw.
      return (ServiceConfigInfo) m_services.elementAt(m_selectedIndex);
    }
  }

  public void load(CoffeeServerConfigInfo config) {
    // Replaces any earlier entries with the configuration's services, in array order.
    m_services.clear();
    ServiceConfigInfo[] services = config.getServices();
    for (int i = 0; i < services.length; i++) {
      m_services.addElement(services[i]);
    }

    if (services.length > 0) {
      // pick first entry and enable buttons:
      m_list.setSelectedIndex(0);
      enableButtons(true);
    } else {
      enableButtons(false);
    }
  }

  public void store(CoffeeServerConfigInfo config) throws ConfigurationException {
    ServiceConfigInfo[] services = new ServiceConfigInfo[m_services.size()];
    // Copies the model into a fresh array, so the config receives an array separate from the
    // model.
    m_services.copyInto(services);

    for (int i = 0; i < services.length; i++) {
      StringBuffer sb = new StringBuffer();
      sb.append("Service '"); //$NON-NLS-1$
      sb.append(services[i].getName());
      sb.append("': "); //$NON-NLS-1$
      // The message reads "Service 'Hello': " followed by whatever isValid appends. The first
      // invalid entry throws, setServices is never reached, and the config keeps its old services.
      if (!services[i].isValid(sb)) {
        throw new ConfigurationException(sb.toString());
      }
    }

    config.setServices(services);
  }

  /**
   * Harness that loads one service named Hello on port 10 into a test frame.
   */
  public static final void main(String[] args) {
    try {
      ConfigFrame frame = new ConfigFrame("Testing");
      ServiceConfigInfo[] services = new ServiceConfigInfo[1];
      services[0] = new ServiceConfigInfo();
      services[0].setName("Hello");
      services[0].setPort(10);
      services[0].setClassName("org.lantelin.coffee_server.services.test.Hello"); //$NON-NLS-1$
      CoffeeServerConfigInfo config = new CoffeeServerConfigInfo();
      config.setServices(services);

      BeanPageDriver beaner = new BeanPageDriver(frame);
      ServicesConfigPanelDriver driver = new ServicesConfigPanelDriver(frame.getServicesConfigPanel(), beaner);
      driver.load(config);
      frame.show();
    } catch (Exception exc) {
      exc.printStackTrace();
    }
  }
}
