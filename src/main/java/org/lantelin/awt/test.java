package org.lantelin.awt;

import java.awt.Button;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Panel;

import javax.swing.JSlider;

/**
 * Simple test class to experiment with some of the capabilities of
 * the GridBagLayout capabilities.
 */
public class test
{

    // Setup the content in the container using the grid bag heloper.

    public static void testGridBagHelper(Container container)
    {
        // The helper replaces the container's layout, so it must exist before any component is
        // added.
        GridBagHelper gridbag = new GridBagHelper(container);
        container.setFont(new Font("Helvetica", Font.PLAIN, 14));

        // Fill, weights and insets persist between addComponent calls; each setBounds only moves
        // the next cell.
        gridbag.setFill(GridBagConstraints.BOTH);
        // Weight 1.0 on the four row 0 cells shares spare width among columns 0 to 3.
        gridbag.setWeights(1.0, 0.0);

        gridbag.setBounds(0, 0, 1, 1);
        gridbag.addComponent(new JSlider(JSlider.HORIZONTAL, 0, 10, 5));

        gridbag.setBounds(1, 0, 1, 1);
        gridbag.addComponent(new Button("Button2"));

        gridbag.setBounds(2, 0, 1, 1);
        gridbag.addComponent(new Button("Button3"));

        gridbag.setBounds(3, 0, 1, 1);
        gridbag.addComponent(new Button("Button4"));

        // Weights go back to zero so the spanning rows below take no extra space.
        gridbag.setWeights(0.0, 0.0);
        gridbag.setBounds(0, 1, 4, 1);
        gridbag.addComponent(new Button("Button5"));

        gridbag.setBounds(0, 2, 3, 1);
        gridbag.addComponent(new Button("Button6"));

        gridbag.setBounds(3, 2, 1, 1);
        gridbag.addComponent(new Button("Button7"));

        // Only Button8, spanning rows 3 and 4, takes extra height.
        gridbag.setWeights(0.0, 1.0);
        gridbag.setBounds(0, 3, 1, 2);
        gridbag.addComponent(new Button("Button8"));

        gridbag.setWeights(0.0, 0.0);
        gridbag.setBounds(1, 3, 3, 1);
        gridbag.addComponent(new Button("Button9"));

        gridbag.setBounds(1, 4, 3, 1);
        gridbag.addComponent(new Button("Button10"));

        // Since this is just a test of the layout, we'll make
        // the overall size of the panel small (but we can
        // reduce it considerable)

        container.setSize(300, 100);
    }

    // The actual main method just causes the layout
    // described to take place to determine the preferred
    // size and then pack operation and tem display it

    public static void main(String[] args)
    {
        // Frame and Panel are AWT; the JSlider in row 0 is the only Swing component.
        Frame frame = new Frame("GridBag Layout Example");
        Panel panel = new Panel();

        testGridBagHelper(panel);

        frame.add("Center", panel);
        frame.pack();
        frame.setSize(frame.getPreferredSize());
        frame.show();
    }
}
