/*
 * Label UI that lays out icon and text exactly as a horizontal label would, but inside an area
 * whose width and height are swapped, and then paints them through a quarter-turn rotation. The
 * size methods apply the same swap, so a label that would measure 80×16 lying flat reports 16×80.
 * The three Rectangle fields are scratch space that every paint call of this UI instance reuses.
 */
package de.bravania.client.dms.session;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Zeichnet ein JLabel senkrecht, z.B. als Reiterbeschriftung am Rand.
 */
public class VerticalLabelUI extends BasicLabelUI {

    /** true: von oben nach unten zu lesen (im Uhrzeigersinn gedreht); false: von unten nach oben. */
    private final boolean clockwise;

    private final Rectangle paintIconR = new Rectangle();
    private final Rectangle paintTextR = new Rectangle();
    private final Rectangle paintViewR = new Rectangle();

    public VerticalLabelUI(boolean clockwise) {
        this.clockwise = clockwise;
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        Dimension d = super.getPreferredSize(c);
        return new Dimension(d.height, d.width);
    }

    @Override
    public Dimension getMinimumSize(JComponent c) {
        Dimension d = super.getMinimumSize(c);
        return new Dimension(d.height, d.width);
    }

    @Override
    public Dimension getMaximumSize(JComponent c) {
        Dimension d = super.getMaximumSize(c);
        return new Dimension(d.height, d.width);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        JLabel label = (JLabel) c;
        String text = label.getText();
        Icon icon = label.isEnabled() ? label.getIcon() : label.getDisabledIcon();
        // With nothing to draw, the method returns before any layout work or rotated Graphics is
        // created.
        if (icon == null && text == null) {
            return;
        }
        FontMetrics fm = g.getFontMetrics();
        Insets insets = c.getInsets();

        // Der Ansichtsbereich wird gedreht vermessen: Breite und Höhe vertauscht.
        paintViewR.x = insets.left;
        paintViewR.y = insets.top;
        paintViewR.height = c.getWidth() - (insets.left + insets.right);
        paintViewR.width = c.getHeight() - (insets.top + insets.bottom);
        // The icon and text rectangles are reset because layoutCL only fills them in, and they
        // still hold values from the previous paint.
        paintIconR.setBounds(0, 0, 0, 0);
        paintTextR.setBounds(0, 0, 0, 0);
        // layoutCL places icon and text inside the swapped view area. It returns the text,
        // shortened with an ellipsis when it does not fit, and that returned string is what gets
        // drawn.
        String clipped = layoutCL(label, fm, text, icon, paintViewR, paintIconR, paintTextR);

        Graphics2D g2 = (Graphics2D) g.create();
        try {
            // Clockwise, rotating +90° and then translating by -width maps a layout point (x, y)
            // to device (width - y, x), so text runs downward with its top at the right edge.
            // Otherwise, rotating -90° and translating by -height maps (x, y) to (y, height - x),
            // so text runs upward from the bottom.
            if (clockwise) {
                g2.rotate(Math.PI / 2);
                g2.translate(0, -c.getWidth());
            } else {
                g2.rotate(-Math.PI / 2);
                g2.translate(-c.getHeight(), 0);
            }
            if (icon != null) {
                icon.paintIcon(c, g2, paintIconR.x, paintIconR.y);
            }
            if (text != null) {
                int textX = paintTextR.x;
                // The layout rectangle gives the top of the text, but text is drawn at its
                // baseline, so the ascent is added.
                int textY = paintTextR.y + fm.getAscent();
                if (label.isEnabled()) {
                    paintEnabledText(label, g2, clipped, textX, textY);
                } else {
                    paintDisabledText(label, g2, clipped, textX, textY);
                }
            }
        } finally {
            g2.dispose();
        }
    }
}
