/*
 * Provides a fixed set of three buttons in a right-aligned FlowLayout. Callers give them text,
 * icons and listeners and switch on only the ones they need; hidden buttons take no room.
 */
package de.bravania.client.ui.dialog;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Leiste mit drei rechtsbündigen Schaltflächen am Fuß eines {@link StandardFrame} oder {@link StandardDialog}.
 * Jede Schaltfläche bleibt unsichtbar, bis sie sichtbar gemacht wird.
 */
public class ButtonPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JButton button1 = new JButton();
    private final JButton button2 = new JButton();
    private final JButton button3 = new JButton();

    public ButtonPanel() {
        super(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        // The order of adding fixes the left-to-right order 1, 2, 3 of whichever buttons are made
        // visible.
        for (JButton button : new JButton[] { button1, button2, button3 }) {
            button.setVisible(false);
            add(button);
        }
    }

    public JButton getButton1() {
        return button1;
    }

    public JButton getButton2() {
        return button2;
    }

    public JButton getButton3() {
        return button3;
    }
}
