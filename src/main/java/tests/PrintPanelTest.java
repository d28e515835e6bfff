/*
 * Shows three PrinterOptionPanel instances stacked in one frame under the system look and feel, to
 * check the panel's layout when used several times.
 */
package tests;

import de.bravania.client.print.PrinterOptionPanel;
import de.bravania.client.ui.components.KFZFrame;

import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class PrintPanelTest {

    public static void main(String[] args) throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException {
        // The look and feel is set before any component is created so all of them use it; a
        // failure leaves main through its throws clause.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        KFZFrame frame = new KFZFrame();
        // GridLayout(3, 1) gives each of the three rows the same height, sized to the tallest
        // preferred height.
        JPanel grid = new JPanel(new GridLayout(3, 1));
        grid.add(new PrinterOptionPanel());
        grid.add(new PrinterOptionPanel());
        grid.add(new PrinterOptionPanel());

        frame.setContentPane(grid);
        frame.pack();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

}
