/*
 * Tests two controls: a radio panel created with 0 rows that still takes each added button and
 * reports the selected index, and a signed integer document that refuses a minus sign anywhere but
 * the start.
 */
package org.lantelin.awt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ControlsTest {
    @Test
    public void radioPanelWithAnyNumberOfRowsTakesEveryButton() {
        BasicRadioPanel panel = new BasicRadioPanel(0, 1);
        panel.addButton("one", false);
        panel.addButton("two", true);
        assertEquals(1, panel.getSelectedIndex());
    }

    @Test
    public void signedFieldTakesASignTypedFirstOnly() throws Exception {
        BasicIntegerDocument doc = new BasicIntegerDocument(true);
        doc.insertString(0, "-", null);
        doc.insertString(1, "5", null);
        doc.insertString(1, "-", null);
        assertEquals("-5", doc.getText(0, doc.getLength()));
    }
}
