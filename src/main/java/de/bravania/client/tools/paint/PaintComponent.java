/*
 * A white drawing surface on which the user draws freehand lines with the left mouse button. The
 * mouse listener builds each stroke as a path from press to release and stores it in a list.
 * paintComponent redraws every stored path each time, so the drawing survives any repaint. The
 * field current ties the events of one stroke together: a press creates it, drags extend it and a
 * release ends it.
 */
package de.bravania.client.tools.paint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Zeichenfläche: mit gedrückter linker Maustaste zeichnet der Anwender Linien.
 */
public class PaintComponent extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Die gezeichneten Striche, jeder vom Drücken bis zum Loslassen der Maustaste. */
    private final List<Path2D> strokes = new ArrayList<>();
    /**
     * The stroke being drawn, already stored in strokes. It is null between a release and the next
     * left press, so drags in that gap add nothing.
     */
    private Path2D current;

    public PaintComponent() {
        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(640, 480));
        setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        // One adapter serves as both the mouse listener and the motion listener, which is why it
        // is registered twice below.
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    current = new Path2D.Float();
                    current.moveTo(e.getX(), e.getY());
                    // Ein Klick ohne Bewegung hinterlässt einen Punkt.
                    current.lineTo(e.getX(), e.getY());
                    // The stroke is added at press time, not at release, so it is visible and
                    // grows while the mouse is dragged.
                    strokes.add(current);
                    repaint();
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // The button is not checked here: a drag extends the path as long as a left press
                // started it and no left release has ended it.
                if (current != null) {
                    current.lineTo(e.getX(), e.getY());
                    repaint();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    // Only a release of the left button ends the stroke.
                    current = null;
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /**
     * @return Anzahl der gezeichneten Striche
     */
    int getStrokeCount() {
        return strokes.size();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Drawing happens on a copy, so the hints and stroke set here do not carry over to the
        // Graphics the caller keeps using; the copy is disposed in finally.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Color.BLACK);
            // A 3-pixel line with round caps and joins. The round cap is what makes the
            // zero-length path of a plain click show as a dot.
            g2.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            for (Path2D stroke : strokes) {
                g2.draw(stroke);
            }
        } finally {
            g2.dispose();
        }
    }
}
