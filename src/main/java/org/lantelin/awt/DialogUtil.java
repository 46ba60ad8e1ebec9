/*
 * Binds keys, mainly Escape, on a dialog's root pane so that pressing the key runs an
 * ActionListener. setToExitOnEscape uses a listener that just hides the dialog.
 */
package org.lantelin.awt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Utility to handle some functionality common
 * to most dialogs.
 */
public class DialogUtil extends JDialog {

    
    static public class EscapeActionListener implements ActionListener {
        
        EscapeActionListener(JDialog dialog) {
            m_dialog = dialog;
        }
        
        public void actionPerformed(ActionEvent e) {
            // Hides the dialog without disposing it, so it can be shown again.
            m_dialog.setVisible(false);
        }
        
        private JDialog m_dialog;
    }
    
    public static void setToExitOnEscape(JDialog dialog) {
        setKeyStrokeListener(dialog, KeyEvent.VK_ESCAPE , new EscapeActionListener(dialog));
    }
    
    public static void setEscapeListener(JDialog dialog, ActionListener listener) {
        setKeyStrokeListener(dialog, KeyEvent.VK_ESCAPE , listener);
    }
    
    /**
     * WHEN_IN_FOCUSED_WINDOW lets the key work whichever child has focus. The modifier value of 0
     * means the bare key only.
     */
    public static void setKeyStrokeListener(JDialog dialog, int keyStroke, ActionListener listener) {
        dialog.getRootPane().registerKeyboardAction(listener,
                KeyStroke.getKeyStroke(keyStroke, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
}
