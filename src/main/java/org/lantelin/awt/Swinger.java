package org.lantelin.awt;

import javax.swing.UIManager;

/**
 * A set of static methods that simply some of more common or annoying
 * swing routines that need to typically be rewritten on a regular basis
 */
public class Swinger
{
    /**
     * Method to set the look and feel to match standard Windows.
     */
    public static boolean setWindowsLookAndFeel()
    {
        try
        {
            // Returns true only when this look and feel was installed; any exception yields false
            // for the caller to handle.
            UIManager.setLookAndFeel("javax.swing.plaf.windows.WindowsLookAndFeel");
            return (true);
        }
        catch (Exception ignore)
        {
            // Failure to set the look and feel is rather non
            // event so we just need to carry on
        }

        return (false);
    }
}
