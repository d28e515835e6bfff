/*
 * Wraps another Icon and paints it rotated by a fixed angle. It reports the width and height of
 * the rotated bounding box so layouts reserve enough room, and paintIcon uses those same sizes to
 * centre the drawing.
 */
package de.bravania.client.dms.session;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * Zeigt ein Icon um einen Winkel (im Uhrzeigersinn, in Grad) gedreht; die Größe umschließt das gedrehte Icon.
 */
public class RotatedIcon implements Icon {

    private final Icon icon;
    private final double radians;

    public RotatedIcon(Icon icon, int degrees) {
        this.icon = icon;
        this.radians = Math.toRadians(degrees);
    }

    @Override
    public int getIconWidth() {
        // The bounding-box width is |w·cos| + |h·sin|. A 16×32 icon at 90 degrees gives round(0 +
        // 32) = 32, and a 16×16 icon at 45 degrees gives round(11.31 + 11.31) = 23.
        return (int) Math.round(Math.abs(icon.getIconWidth() * Math.cos(radians)) + Math.abs(icon.getIconHeight() * Math.sin(radians)));
    }

    @Override
    public int getIconHeight() {
        return (int) Math.round(Math.abs(icon.getIconWidth() * Math.sin(radians)) + Math.abs(icon.getIconHeight() * Math.cos(radians)));
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Working on a copy keeps the translate and rotate out of the caller's Graphics, and the
        // dispose in finally releases the copy even if the wrapped icon throws.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            // Um die Mitte des umschließenden Rechtecks drehen, dann das Icon mittig zeichnen.
            g2.translate(x + getIconWidth() / 2.0, y + getIconHeight() / 2.0);
            g2.rotate(radians);
            // Integer division truncates, so an icon 15 pixels wide is offset by -7 and ends up
            // half a pixel off centre.
            icon.paintIcon(c, g2, -icon.getIconWidth() / 2, -icon.getIconHeight() / 2);
        } finally {
            g2.dispose();
        }
    }
}
