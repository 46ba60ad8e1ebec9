/*
 * Runs the bean page of a ConfigFrame for one service at a time. execute takes a
 * ServiceConfigInfo, loads its stored configuration into the service's bean and shows the bean's
 * component. OK copies the bean's configuration back into the info, but only when the bean reports
 * it valid. Cancel drops the edits. Both outcomes clear the held info and bean and return the
 * frame to its main page. The button listeners are attached once in the constructor and read
 * m_bean and m_info, so execute has to run before OK is used.
 */
package org.lantelin.coffee_server.config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import org.lantelin.coffee_server.framework.CoffeeServiceConfigBean;
import org.lantelin.coffee_server.framework.CoffeeServiceException;

/**
 * The coffee server frame has two pages of information.  One
 * lists the configuration settings of the overall server
 * and the other page lists the settings of a particular plug-
 * in service.  The other page also houses services configuration
 * beans.  This class manages the interaction between the
 * frame and the housed bean.
 *
 */

public class BeanPageDriver
{
    private ServiceConfigInfo               m_info;
    private CoffeeServiceConfigBean         m_bean;
    private ConfigFrame                     m_frame;

    public BeanPageDriver(final ConfigFrame frame)
    {
        m_frame = frame;
        init();
    }

    private void init()
    {
        m_frame.getBeanOK().addActionListener(new OKListener());
        m_frame.getBeanCancel().addActionListener(new CancelListener());
    }

    /**
     * Clears both references so the next execute starts fresh and no earlier bean is written back.
     */
    private void reset()
    {
        m_info = null;
        m_bean = null;
        m_frame.showMainPage();
    }

    public class OKListener implements ActionListener
    {
        public void actionPerformed(final ActionEvent e)
        {
            // When the bean rejects its settings, it puts the reason in this buffer. That text is
            // shown in the dialog, and the bean page stays open so the user can correct it.
            final StringBuffer buffValidity = new StringBuffer();
            if (m_bean.isValidConfiguration(buffValidity))
            {
                m_info.setConfiguration(m_bean.getConfiguration());
                reset();
            }
            else
                JOptionPane.showMessageDialog(null, buffValidity.toString(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public class CancelListener implements ActionListener
    {
        public void actionPerformed(final ActionEvent e)
        { reset(); }
    }

    public void execute(final ServiceConfigInfo info)
    {
        try
        {
            m_info = info;
            m_bean = m_info.getBean();
            // If getting or configuring the bean throws, the catch below reports the message and
            // falls back to the main page.
            m_bean.setConfiguration(m_info.getConfiguration());
            m_frame.showBeanPage(m_bean.getComponent());
        }
        catch (CoffeeServiceException e)
        {
            JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            reset();
        }
    }


    /**
     * Standalone check: builds a frame, opens the bean page for a test service on port 10, then
     * shows the window.
     */
    public static final void main(String[] argv)
    {
        try {


            ConfigFrame frame = new ConfigFrame("Testing");

            ServiceConfigInfo info = new ServiceConfigInfo();

            info.setName("Hello");
            info.setPort(10);
            info.setClassName("org.lantelin.coffee_server.services.test.Hello");

            new BeanPageDriver(frame).execute(info);


            frame.show();
        }
        catch (Exception e) { e.printStackTrace(); }
    }

}
