package org.lantelin.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * GridBagHelper encapsulates the management of a GridBagLayout and a
 * GridBagConstraints instance.  It is specifically designed to avoid
 * the acutal contraints instance that is used because it is generally
 * easier to directly modifty individual fields within that instance,
 * while GridBagHelper encapsulates the management of the single
 * instance and common operations performed on it. </br></br>  Specifically,
 * GridBagHelper understands that GridBagConstraints instances can be reused.
 * In fact, it is strogly recommended that you reuse a GridBagConstraints
 * instance, but that you modify at least one value in the instance between
 * invocations to addComponent().  Since the instance that is reused can be
 * fethed at ay time (via getConstraints), it is possible to reuse a constraint
 * instance after modifying values in that instance alloowing for a much faster
 * layout operation.</br></br> The class is fully javadoced to make its use
 * as simple as possible.
 */
public class GridBagHelper
{

    // The gridbag used for specifying the layout

    private GridBagLayout m_gridbag;

    // The contstraints used for specifying the individual layouts

    private GridBagConstraints m_constraints;

    // The container being configured by this helper

    private Container m_container;

    /**
     * Create a new gridbag helper that will help you configure
     * the layout of the specified container and that will
     * set the default layout of that container to a new
     * GridBagLayout instance created by this constructor.  Note
     * this means that this constructor is not safe to call more
     * than once on the same container instance without loosing
     * the layout modifications made by a preceding helper.
     */
    public GridBagHelper(Container container)
    {
        // The layout and constraints are created before setLayout so the container never holds a
        // helper whose constraints are null.
        m_gridbag = new GridBagLayout();
        m_constraints = new GridBagConstraints();

        m_container = container;
        // Replaces whatever layout the container had. A null container throws NullPointerException
        // here.
        m_container.setLayout(m_gridbag);

        // We must do this after we set our instance variables to
        // a valid configuration so we dont end up throwing
        // some random assert since the configuration is not
        // valid

        setBounds(0, 0, 1, 1);
        // Defaults for the first component: cell (0,0), one cell wide and high, 4 pixel insets on
        // every side.
        setInsets(4, 4, 4, 4);
    }

    /**
     * Adds the component to the gridbag taking care of all of the
     * necessary management tasks with the assumption that you have
     * setup the constraints the way you want them to be before
     * invoking this method.
     */
    public void addComponent(Component component)
    {
        // GridBagLayout.setConstraints stores a copy, so the single shared instance can be changed
        // for the next component without disturbing this one.
        m_gridbag.setConstraints(component, m_constraints);
        // add(component) passes no constraints of its own, so the ones registered just above stay
        // in effect.
        m_container.add(component);
    }

    /**
     * @return the container being configured by this helper
     */
    public Container getContainer()
    {
        return m_container;
    }

    /**
     * @return a clone of the actual instance as a fall back to allow you to
     *         direct access the instance that is in use in this helper
     */
    public GridBagConstraints getConstraints()
    {
        // Edits to the returned copy do not reach the helper; hand it back through setConstraints
        // to apply them.
        return (GridBagConstraints)m_constraints.clone();
    }

    /**
     * @return a the gridbag layout instance
     */
    public GridBagLayout getGridBag()
    {
        return m_gridbag;
    }

    /**
     * Reset all of the constraints to the default values as they are
     * created
     */
    public void resetConstraints()
    {
        // This also drops the constructor's 4 pixel insets and cell (0,0), returning to the
        // library defaults of zero insets and relative placement.
        m_constraints = new GridBagConstraints();
    }

    /**
     * Set the anchor value
     */
    public void setAnchor(int anchor)
    {
        m_constraints.anchor = anchor;
    }

    /**
     * Set the bounds of the layout (both coordinate and size)
     */
    public void setBounds(int gridx, int gridy, int gridwidth, int gridheight)
    {
        m_constraints.gridx = gridx;
        m_constraints.gridy = gridy;
        m_constraints.gridwidth = gridwidth;
        m_constraints.gridheight = gridheight;
    }

    /**
     * Set the constraints based on the specific instance.
     */
    public void setConstraints(GridBagConstraints constraints)
    {
        // The argument is copied, so later changes to it are not seen here. A null argument throws
        // NullPointerException.
        m_constraints = (GridBagConstraints) constraints.clone();
    }

    /**
     * Set the coordinate for the next cell.
     */
    public void setCoord(int gridx, int gridy)
    {
        // Leaves gridwidth and gridheight as they were.
        m_constraints.gridx = gridx;
        m_constraints.gridy = gridy;
    }

    /**
     * Set the fill constraint.
     */
    public void setFill(int fill)
    {
        m_constraints.fill = fill;
    }

    /**
     * Set the insets for the next cells.
     */
    public void setInsets(int top, int left, int bottom, int right)
    {
        m_constraints.insets = new Insets(top, left, bottom, right);
    }

    /**
     * Set the padding for the next cells.
     */
    public void setPadding(int ipadx, int ipady)
    {
        m_constraints.ipadx = ipadx;
        m_constraints.ipady = ipady;
    }

    /**
     * Set the dimension of the layout (can span multiple cells)
     */
    public void setSize(int gridwidth, int gridheight)
    {
        // Leaves gridx and gridy as they were.
        m_constraints.gridwidth = gridwidth;
        m_constraints.gridheight = gridheight;
    }

    /**
     * Set the weights for the next cells.
     */
    public void setWeights(double weightx, double weighty)
    {
        m_constraints.weightx = weightx;
        m_constraints.weighty = weighty;
    }
}
