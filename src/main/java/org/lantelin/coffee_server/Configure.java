package org.lantelin.coffee_server;

import javax.swing.UIManager;

import org.lantelin.coffee_server.config.ConfigFrame;
import org.lantelin.coffee_server.config.ConfigFrameDriver;

/**
 * Starts the configuration tool with an optional configuration file name; null means defaults.
 */
public class Configure
{
    // Constants
    // ---------

    /**
     * The appropriate look and feel to be used.
     */
    private final static String LOOK_AND_FEEL = "javax.swing.plaf.motif.MotifLookAndFeel___";

    public final static void main(String[] args)
    {
        try
        {
            String fileName = null;
            switch (args.length)
            {
                case 0:
                    // When not argument is supplied, we simply use defaults

                    break;

                case 1:

                    // When there is a single argument on the command line
                    // we use the value as the name of the configuration file

                    fileName = args[0];
                    break;

                // More than one argument exits with status 1; the break after exit is never
                // reached.
                default:
                    System.err.println("usage: Configure [filename]");
                    System.exit(1);
                    break;
            }

            try
            {
                // A look-and-feel failure is not fatal; the tool continues with what is installed.
                UIManager.setLookAndFeel(LOOK_AND_FEEL);
            }
            catch (Exception ignore)
            {
            }

            // The frame is built after the look and feel is set so its components pick it up.
            ConfigFrame frame = new ConfigFrame(
                "CoffeeServer Configuration Tool");
            new ConfigFrameDriver(frame, fileName);
            frame.show();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }
}
