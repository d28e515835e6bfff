/*
 * Manual experiments with replacing a panel inside a frame that is already visible. Each method
 * shows a 600x600 blue panel, sleeps on the calling thread, then on the event dispatch thread
 * swaps in a 400x400 green panel and re-lays out the frame in its own way. main centers a
 * BorderLayout container in a GridBagLayout of an undecorated, half-transparent frame; test1 puts
 * the panel straight into the grid; test2 uses FadeoutAttentionFrame. main is the entry point, and
 * test1 and test2 are alternative variants.
 */
package tests;

import de.bravania.client.ui.components.KFZFrame;
import de.bravania.client.ui.dialog.FadeoutAttentionFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class LayoutTest {

    public static void main(String[] args) {
        final KFZFrame f = new KFZFrame();
        // Decoration can only be turned off while the frame is not displayable, so this precedes
        // setVisible.
        f.setUndecorated(true);

        final Container main = f.getContentPane();
        // Columns and rows 0 and 2 have weight 1 and share all extra space equally, while index 1
        // has weight 0 and keeps its preferred size, which centers cell 1,1; with 800 pixels and a
        // 600 panel, 100 is left on each side.
        main.setLayout(new GridBagLayout());
        ((GridBagLayout) main.getLayout()).columnWidths = new int[] { 0, 0, 0, 0 };
        ((GridBagLayout) main.getLayout()).rowHeights = new int[] { 0, 0, 0, 0 };
        ((GridBagLayout) main.getLayout()).columnWeights = new double[] { 1.0, 0.0, 1.0, 0.0001 };
        ((GridBagLayout) main.getLayout()).rowWeights = new double[] { 1.0, 0.0, 1.0, 0.0001 };
        final Container container = new JPanel();
        container.setLayout(new BorderLayout());
        // Places the container in the zero-weight middle cell 1,1.
        main.add(container, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        final JPanel p = new JPanel();

        p.setPreferredSize(new Dimension(600, 600));
        p.setBackground(Color.BLUE);
        container.add(p, BorderLayout.CENTER);

        // An alpha of 128 makes the background half transparent; a translucent frame background
        // needs the frame to be undecorated.
        f.setBackground(new Color(0, 0, 0, 128));
        f.setSize(800, 800);
        f.setLocationRelativeTo(null);
        f.setVisible(true);

        // The sleep keeps the first layout on screen for 2 seconds; an interrupt only shortens the
        // wait.
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
        // The swap runs on the event dispatch thread because the frame is already visible.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {

                JPanel p2 = new JPanel();
                p2.setBackground(Color.GREEN);
                p2.setPreferredSize(new Dimension(400, 400));
                container.remove(p);
                container.add(p2, BorderLayout.CENTER);
                // invalidate marks the container as needing layout, and validate on the content
                // pane lays it out again, centering the 400 panel with 200 pixels on each side of
                // 800.
                container.invalidate();
                main.validate();
            }
        });
    }

    /**
     * Same swap in a FadeoutAttentionFrame sized by pack to the 600 panel; afterwards the content
     * pane is revalidated, the frame repainted and blubb called on it.
     */
    public static void test2(String[] args) {
        final FadeoutAttentionFrame f = new FadeoutAttentionFrame(true);
        final JPanel center = new JPanel();
        center.setLayout(new BorderLayout());
        f.getContentPane().add(center, BorderLayout.CENTER);

        final JPanel p = new JPanel();
        p.setPreferredSize(new Dimension(600, 600));
        p.setBackground(Color.BLUE);
        center.add(p, BorderLayout.CENTER);

        f.pack();
        f.setVisible(true);

        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                System.out.println("Setze neuen Inhalt");
                JPanel p2 = new JPanel();
                p2.setBackground(Color.GREEN);
                p2.setPreferredSize(new Dimension(400, 400));
                center.remove(p);
                center.add(p2, BorderLayout.CENTER);
                f.getContentPane().revalidate();
                f.repaint();
                f.blubb();
            }
        });
    }

    /**
     * Variant without the inner container: the panel sits directly in grid cell 1,1 on a black
     * background, and the swap comes after 1 second with invalidate, validate and repaint on the
     * content pane.
     */
    public static void test1(String[] args) {
        final KFZFrame f = new KFZFrame();

        final Container main = f.getContentPane();
        main.setLayout(new GridBagLayout());
        ((GridBagLayout) main.getLayout()).columnWidths = new int[] { 0, 0, 0, 0 };
        ((GridBagLayout) main.getLayout()).rowHeights = new int[] { 0, 0, 0, 0 };
        ((GridBagLayout) main.getLayout()).columnWeights = new double[] { 1.0, 0.0, 1.0, 0.0001 };
        ((GridBagLayout) main.getLayout()).rowWeights = new double[] { 1.0, 0.0, 1.0, 0.0001 };
        main.setBackground(Color.BLACK);

        final JPanel p = new JPanel();
        p.setPreferredSize(new Dimension(600, 600));
        p.setBackground(Color.BLUE);
        main.add(p, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        f.setSize(800, 800);
        f.setLocationRelativeTo(null);
        f.setVisible(true);

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                System.out.println("Setze neuen Inhalt");
                JPanel p2 = new JPanel();
                p2.setBackground(Color.GREEN);
                p2.setPreferredSize(new Dimension(400, 400));
                main.remove(p);
                main.add(p2, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                main.invalidate();
                main.validate();
                main.repaint();

            }
        });
    }

}
