/*
 * Manual check of a frame anchored at its bottom edge above the taskbar, near the right side of
 * the screen. The buttons grow or shrink its height by 100 pixels and move its top by the same
 * amount, so the bottom edge stays at the anchor; location re-applies the anchor.
 */
package tests;

import de.bravania.client.ui.components.KFZFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class JFrameTest {

    public static void main(String[] args) {
        Dimension scrnSize = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle winSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();

        // Taskbar height is the screen height minus the usable window height, e.g. 1080 - 1040 =
        // 40; when both are equal, 45 is used instead.
        int taskBarHeight = scrnSize.height - winSize.height;
        if (taskBarHeight == 0) {
            taskBarHeight = 45;
        }
        // x leaves 200 pixels between the 350-wide frame and the right screen edge, e.g. 1920 -
        // 200 - 350 = 1370; y is the top of the taskbar and serves as the frame's bottom edge.
        final Point downLeftCorner = new Point(scrnSize.width - 200 - 350, scrnSize.height - taskBarHeight);

        final KFZFrame f = new KFZFrame();
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setUndecorated(false);
        f.setSize(350, 100);
        // The top is the anchor minus the initial height of 100.
        f.setLocation(downLeftCorner.x, downLeftCorner.y - 100);
        f.setResizable(false);
        JPanel p = new JPanel();
        p.setLayout(new FlowLayout());
        ActionListener l = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if ("grow".equals(e.getActionCommand())) {
                    // From height 100, grow gives 200 with the top at anchor minus 200, so the
                    // bottom does not move.
                    int height = f.getSize().height + 100;
                    f.setBounds(downLeftCorner.x, downLeftCorner.y - height, 350, height);
                } else if ("shrink".equals(e.getActionCommand())) {
                    int height = f.getSize().height - 100;
                    f.setBounds(downLeftCorner.x, downLeftCorner.y - height, 350, height);
                } else if ("location".equals(e.getActionCommand())) {
                    // Moves the frame back onto the anchor without changing its size.
                    f.setLocation(downLeftCorner.x, downLeftCorner.y - f.getSize().height);
                }
            }
        };
        JButton grow = new JButton("grow");
        grow.addActionListener(l);
        JButton shrink = new JButton("shrink");
        shrink.addActionListener(l);
        JButton location = new JButton("location");
        location.addActionListener(l);
        p.add(location);
        p.add(grow);
        p.add(shrink);
        JLabel label = new JLabel("Text");
        label.setBorder(new LineBorder(Color.RED));
        f.add(label, BorderLayout.CENTER);
        f.add(p, BorderLayout.SOUTH);
        f.setVisible(true);

    }

}
