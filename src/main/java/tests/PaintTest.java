/*
 * Shows a PaintComponent as the whole content of a frame for manual testing, with the Windows look
 * and feel only on Windows.
 */
package tests;

import de.bravania.client.tools.paint.PaintComponent;
import de.bravania.client.ui.components.KFZFrame;
import de.bravania.share.Utils;

import javax.swing.JFrame;
import javax.swing.UIManager;

public class PaintTest {

    public static void main(String[] args) {

        if (Utils.getOS() == Utils.OS_WINDOWS) {
            try {
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } catch (Exception e) {
            }
        }

        KFZFrame frame = new KFZFrame("Paint Test");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        PaintComponent paint = new PaintComponent();
        // Because the component is the whole content pane, pack sizes the frame to its preferred
        // size.
        frame.setContentPane(paint);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

}
