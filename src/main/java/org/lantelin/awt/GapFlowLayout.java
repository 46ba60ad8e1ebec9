package org.lantelin.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out visible components in a row or column
 * at their preferred sizes, with leftover space
 * shared among Gap components.
 */
public class GapFlowLayout implements LayoutManager {

    public GapFlowLayout() {
        this(0, false);
    }
    
    public GapFlowLayout(int padding) {
        this(padding, false);
    }

    public GapFlowLayout(int padding, boolean isVertical) {
        this(padding, isVertical, true );
    }
    
    public GapFlowLayout(int padding, boolean isVertical, boolean fill) {
        m_padding = padding;
        m_isVertical = isVertical;
        m_fill = fill;
    }

    /**
     * Adds the specified component to the layout manager,
     * using the specified name constraint. Ignored
     */
    public void addLayoutComponent(String ignore1, Component ignore2) {
    }

    /**
     * Removes the specified component from the layout.
     * Ignored
     */
    public void removeLayoutComponent(Component ignore) {
    }
    
    /**
     * Calculate sizes of components.
     */
    private void calcSize(Container target, Dimension gd, int[] gap, int[] nonGap) {
        int gapCount = 0;
        int nonGapCount = 0;
        int count = target.getComponentCount();
        for (int i = 0; i < count; i++) {
            Component c = target.getComponent(i);
            if (c.isVisible()) {
                Dimension d = c.getPreferredSize();
                // Sizes add up along the layout axis; across it, the largest size wins. Gaps add
                // their preferred size too.
                if ( m_isVertical ) {
                    gd.height += d.height;
                    if ( d.width > gd.width ) {
                        gd.width = d.width;
                    }
                } else {
                    gd.width += d.width;
                    if ( d.height > gd.height ) {
                        gd.height = d.height;
                    }
                }
                
                if ( c instanceof Gap ) {
                    gapCount++;
                } else {
                    nonGapCount++;
                    }
            }
        }
        
        // Padding is counted only between non-gap components. For example, widths 30 and 50 with
        // padding 4 and insets of 2 each side give 30 + 50 + 4 + 4 = 88.
        if ( nonGapCount > 0 ) {
            if ( m_isVertical ) {
                gd.height += m_padding*(nonGapCount-1);
            } else {
                gd.width += m_padding*(nonGapCount-1);
            }
        }
        
        Insets insets = target.getInsets();
        gd.width += (insets.left + insets.right);
        gd.height += (insets.top + insets.bottom);
        
        // Counts are optional; null means only the size is wanted.
        if ( gap != null ) {
            gap[0] = gapCount;
        }
        
        if ( nonGap != null ) {
            nonGap[0] = nonGapCount;
        }
    }

    /**
     * Calculates the preferred size dimensions for the
     * specified panel given the components in the
     * specified parent container.
     * 
     * @param target the component to be laid out
     */
    public Dimension preferredLayoutSize(Container target) {
        Dimension gd = new Dimension();
        calcSize(target, gd, null, null);
        return gd;
    }

    /**
     * Returns the minimum dimensions needed to layout the
     * components contained in the specified target
     * container.
     * 
     * @param target the component to be laid out
     */
    public Dimension minimumLayoutSize(Container target) {
        // The minimum equals the preferred size, so components and gaps never shrink below their
        // preferred sizes.
        return preferredLayoutSize(target);
    }

    /**
     * Lays out the container in the specified panel.
     * 
     * @param target the component which needs to be laid out
     */
    public void layoutContainer(Container target) {
        int[] gapCount = { 0 };
        int[] nonGapCount = { 0 };
        Dimension gd = new Dimension(0, 0);
        calcSize(target, gd, gapCount, nonGapCount);

        int count = nonGapCount[0];
        int gcount = gapCount[0];
        Dimension target_size = target.getSize();
        Insets insets = target.getInsets();
        int x = insets.left;
        int y = insets.top;
        int dx = 0, x_remain = 0;
        int dy = 0, y_remain = 0;
        int remain;
        if (m_isVertical) {
            // Share the leftover height among the gaps.
            if ( gcount > 0 ) {
                // gd already includes padding and insets, so this is the pure leftover, clamped to
                // 0 below.
                remain = target_size.height - gd.height;
                if ( remain < 0 ) {
                    remain = 0; 
                } 
                // Each gap gets the share plus its own preferred size, since gaps also advance by
                // d below. The remainder goes to the first gap.
                dy = remain / gcount;
                y_remain = remain % gcount;
            }
            
            // resize them horizontally
            remain = target_size.width - insets.left - insets.right;            
        } else {
            // Share the leftover width among the gaps.
            
            if ( gcount > 0 ) {
                remain = target_size.width - gd.width;
                
                if ( remain < 0 ) {
                    remain = 0;
                }
                
                dx = remain / gcount;
                x_remain = remain % gcount;
            }

            // resize them vertically
            remain = target_size.height - insets.top - insets.bottom;            
        }

        int n = 0;
        int countComp = target.getComponentCount();
        for (int i = 0; i < countComp; i++) {
            Component c = target.getComponent(i);
            if (c.isVisible()) {
                Dimension d = c.getPreferredSize();
                
                if ( c instanceof Gap ) {
                    x += dx;
                    y += dy;
                    if ( n == 0 ) {
                        x += x_remain;
                        y += y_remain;
                    }
                    n++;
                } else {
                    //
                    // Vertical layout
                    if ( m_isVertical ) {
                        // resize horizontally
                        if ( m_fill ) {
                            // Here remain is the inner cross-axis size, not the gap leftover. With
                            // fill, each component stretches to it; otherwise it keeps its
                            // preferred cross size, aligned to the top or left.
                            d.width = remain;
                        }

                        c.setSize(d);
                        c.setBounds(x, y, d.width, d.height);
                        // Padding follows every non-gap component, including the last one.
                        y += m_padding; 
                    } else {
                        // resized vertically
                        if ( m_fill ) {
                            d.height = remain;
                        }

                        c.setSize(d);
                        c.setBounds(x, y, d.width, d.height);
                        x += m_padding;
                    }
                }
                    
                // Every visible component, gaps included, then advances by its preferred size
                // along the layout axis.
                if ( m_isVertical ) {
                    y += d.height; 
                } else {
                    x += d.width;                    
                }
            }
        }
    }
    
    private boolean m_fill;
    private int m_padding;
    private boolean m_isVertical;
}
