/*
 * A demonstration service that answers every connection with one greeting line and then closes it.
 * The greeting comes from the constructor and can be replaced by configure, which reads the first
 * argument of the configuration statement. The inner bean offers a text field to edit that same
 * value and builds statements of the shape configure reads. The main method wires two greeting
 * services and a shutdown service into one server and starts it.
 */
package org.lantelin.coffee_server.services.test;

import java.awt.Component;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JTextField;

import org.lantelin.coffee_server.config.ServiceConfigInfo;
import org.lantelin.coffee_server.framework.BasicCoffeeServiceManager;
import org.lantelin.coffee_server.framework.ClientRequest;
import org.lantelin.coffee_server.framework.CoffeeServer;
import org.lantelin.coffee_server.framework.CoffeeService;
import org.lantelin.coffee_server.framework.CoffeeServiceConfigBean;
import org.lantelin.coffee_server.framework.CoffeeServiceException;
import org.lantelin.hdl.Statement;
import org.lantelin.hdl.Token;

public class Hello extends BasicCoffeeServiceManager implements CoffeeService {
    private String m_message;
    private Bean m_bean;

    public Hello() {
        this("Hello, world.");
    }

    public Hello(String message) {
        m_message = message;
        m_bean = new Bean();
    }

    /**
     * Overwrites the constructor's greeting with the statement's first argument; the bean's text
     * field keeps the text it was given when Hello was built.
     */
    public void configure(ServiceConfigInfo configInfo) throws CoffeeServiceException {
        super.configure(configInfo);
        Statement configuration = configInfo.getConfiguration();

        System.out.println("configure(" + configuration.name().strValue() + ")");
        m_message = configuration.argument(0).strValue();
    }

    // Inner Classes -------------------------------------------------------------------------------

    private class Bean implements CoffeeServiceConfigBean {
        private JTextField m_component;

        /**
         * Runs inside Hello's constructor after m_message is set, so the field opens with that
         * greeting, 40 columns wide.
         */
        Bean() {
            m_component = new JTextField(m_message, 40);
        }

        public boolean isValidConfiguration(StringBuffer errorMessage) {
            if (m_component.getText().length() > 0) {
                return true;
            } else {
                errorMessage.append("message must not be blank");
                return false;
            }
        }

        public Statement getConfiguration() {
            // Builds a statement named configuration whose single string argument is the field
            // text, matching the argument(0) that configure and setConfiguration read.
            Statement configuration = new Statement(Token.idToken("configuration", "", 0), false);
            configuration.addArgument(Token.strToken(m_component.getText(), "", 0));
            return configuration;
        }

        public void setConfiguration(Statement configuration) {

            // A null statement clears the field, which isValidConfiguration then rejects as blank.
            if (configuration == null) {
                m_component.setText("");
            } else {
                m_component.setText(configuration.argument(0).strValue());
            }
        }

        public Component getComponent() {
            return m_component;
        }
    }

    // CoffeeService implementation ----------------------------------------------------------------

    public void serviceRequest(ClientRequest request) throws IOException, CoffeeServiceException {
        PrintWriter writer = new PrintWriter(request.getOutputStream());

        writer.println(m_message);
        writer.flush();
        // Closing the writer also closes the request's output stream, so each client gets exactly
        // one line.
        writer.close();
    }

    public org.lantelin.coffee_server.framework.CoffeeService newServiceInstance() {
        // Every request, on any pooled thread, uses this one object and its greeting.
        return this;
    }

    public CoffeeServiceConfigBean newConfigBeanInstance() {
        return m_bean;
    }

    public boolean hasConfigBean() {
        return true;
    }

    public static void main(String[] args) {
        // This main routine shows how to use the CoffeeServer framework to create your own Coffee
        // Server. In our case we have a "hello" server that responds to connections
        // with a "Hello, world" or other greeting. By default it listens
        // for connections on ports: 5250 and 5251; a connection to 5252 shuts it down.
        try {
            int port1 = 5250;
            if (args.length >= 1) {
                port1 = Integer.parseInt(args[0]);
            }
            // Ports follow from the first: with argument 6000 the greetings listen on 6000 and
            // 6001 and shutdown on 6002.
            int port2 = port1 + 1;
            int threads = 5;
            if (args.length >= 2) {
                threads = Integer.parseInt(args[1]);
            }

            CoffeeServer server = new CoffeeServer();

            // This sets the number of threads used by the Pooled Service below.
            server.setNumThreads(threads);

            server.addPooledService("", port1, port1, new Hello("Hello World"));
            server.addPooledService("", port2, port2, new Hello("Goodbye!"));
            server.addSingleThreadedService("", port2 + 1, port2 + 1, new Shutdown(server));

            server.startup();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
