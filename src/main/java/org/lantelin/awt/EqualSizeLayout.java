package org.lantelin.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out visible components in a row or column,
 * all at the size of the largest one, with leftover
 * space shared among Gap components.
 */
public class EqualSizeLayout implements LayoutManager {

    public EqualSizeLayout() {
        this(0, false);
    }
    
    public EqualSizeLayout(int padding) {
        this(padding, false);
    }

    public EqualSizeLayout(int padding, boolean isVertical) {
        m_padding = padding;
        m_isVertical = isVertical;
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
     * Calculate just component size wise.
     * 
     * @param target	container
     * @param gd		receives the largest preferred component size
     * @param gap		number of gaps
     * @param nonGap	number of actual items
     */
    private void calcSize(Container target, Dimension gd, int[] gap, int[] nonGap) {
        // gd is only grown, never reset, so callers pass a 0x0 Dimension. Gaps also count towards
        // the largest size.
        gap[0] = 0;
        nonGap[0] = 0;
        int count = target.getComponentCount();
        for (int i = 0; i < count; i++) {
            Component c = target.getComponent(i);
            if (c.isVisible()) {
                Dimension d = c.getPreferredSize();
                if ( d.width > gd.width ) {
                    gd.width = d.width;
                }
                if ( d.height > gd.height ) {
                    gd.height = d.height;
                }
                
                if ( c instanceof Gap ) {
                    gap[0]++;
                } else {
                    nonGap[0]++;
                }
            }
        }
    }
    
    /**
     * Adjust for size of this whole thing.
     */
    private void adjustDimension(Dimension res, int count, Insets insets) {
        if (m_isVertical) {            
            // For example, 3 cells of width 40 with padding 5 give 3*40 + 5*2 = 130 plus insets. A
            // count of 0 leaves only the insets.
            res.height = res.height * count + m_padding * Math.max(count - 1, 0);
        } else {
            res.width = res.width * count + m_padding * Math.max(count - 1, 0);
        }
        
        res.height += insets.top + insets.bottom;
        res.width += insets.left + insets.right;
    }

    /**
     * Calculates the preferred size dimensions for the
     * specified panel given the components in the
     * specified parent container.
     * 
     * @param target the component to be laid out
     */
    public Dimension preferredLayoutSize(Container target) {
        int[] gapCount = { 0 };
        int[] nonGapCount = { 0 };
        Dimension gd = new Dimension(0,0);
        calcSize(target, gd, gapCount, nonGapCount);
        // For the preferred size, gaps count as full cells.
        int count = gapCount[0] + nonGapCount[0];
        
        adjustDimension(gd, count, target.getInsets());
        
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
        int[] gapCount = { 0 };
        int[] nonGapCount = { 0 };
        Dimension gd = new Dimension(0, 0);
        calcSize(target, gd, gapCount, nonGapCount);
        
        // For the minimum size, only non-gap components count, so gaps may shrink to nothing.
        int count = nonGapCount[0];
        
        adjustDimension(gd, count, target.getInsets());

        return gd;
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
        int adx = 0, ady = 0;
        if (m_isVertical) {
            // Share the leftover height among the gaps.
            if ( gcount > 0 ) {
                // Leftover is the size beyond the non-gap cells, padding and insets. For example,
                // height 200, cells 30, 3 components and padding 5 leave 200 - (90 + 10) = 100.
                int remain = target_size.height - (gd.height * count + m_padding * (count - 1) 
                        + insets.top + insets.bottom);
                // When the container is too small, gaps get nothing and components run past the
                // edge.
                if ( remain < 0 ) {
                    remain = 0; 
                } 
                // With 100 left and 3 gaps, each gap gets 33 and the first also gets the remaining
                // 1.
                dy = remain / gcount;
                y_remain = remain % gcount;
            }
            
            // The step is set only on the layout axis; the other axis step stays 0, so one cursor
            // moves in a single direction.
            ady = gd.height + m_padding;            
        } else {
            // Share the leftover width among the gaps.
            
            if ( gcount > 0 ) {
                int remain = target_size.width - (gd.width * count + m_padding * (count - 1)
                        + insets.left + insets.right);
                
                if ( remain < 0 ) {
                    remain = 0;
                }
                
                dx = remain / gcount;
                x_remain = remain % gcount;
            }
            
            adx = gd.width + m_padding;            
        }
        
        int n = 0;
        int countComp = target.getComponentCount();
        for (int i = 0; i < countComp; i++) {
            Component c = target.getComponent(i);
            if (c.isVisible()) {
                if ( c instanceof Gap ) {
                    // Both cursors advance, but the cross-axis share is always 0. A gap adds no
                    // padding.
                    x += dx;
                    y += dy;
                    // The division remainder goes to the first visible gap, so the shares add up
                    // exactly.
                    if ( n == 0 ) {
                        x += x_remain;
                        y += y_remain;
                    }
                    n++;
                } else {
                    // Every non-gap component gets the same cell size, whatever its own preferred
                    // size.
                    c.setSize(gd);
                    c.setBounds(x, y, gd.width, gd.height);
                    x += adx;
                    y += ady;
                }
            }
        }
    }
    
    private int m_padding;
    private boolean m_isVertical;
}
