/*
 * Builds a vertical stack of two titled radio-button groups and exposes each button, so the caller
 * can preselect the stored choice and later read it back. The panel keeps no state of its own
 * beyond the buttons.
 */
package de.bravania.client.dms.session.ui;

import java.awt.GridLayout;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Die lokalen Einstellungen des Menüfensters: wo sich das Menü öffnet (links, rechts oder frei) und
 * ob Programme am Menü angedockt oder frei geöffnet werden. Jede Gruppe lässt genau eine Auswahl zu;
 * Laden und Speichern übernimmt der Aufrufer über die Getter.
 */
public class SettingsPanel extends JPanel {

    private final JRadioButton menuDockLeft = new JRadioButton("Links andocken");
    private final JRadioButton menuDockRight = new JRadioButton("Rechts andocken");
    private final JRadioButton menuFloat = new JRadioButton("Frei (letzte Position)");
    private final JRadioButton programDock = new JRadioButton("Am Menü andocken");
    private final JRadioButton programFloat = new JRadioButton("Frei");

    /**
     * The Y_AXIS BoxLayout stacks the groups top to bottom in the order they are added, and the
     * empty border keeps them 10 pixels from the panel edges.
     */
    public SettingsPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(group("Menü öffnen", menuDockLeft, menuDockRight, menuFloat));
        add(group("Programme öffnen", programDock, programFloat));
    }

    private static JPanel group(String title, JRadioButton... buttons) {
        // Zero rows with one column lets GridLayout stack any number of buttons in a single
        // column, 5 pixels apart.
        JPanel panel = new JPanel(new GridLayout(0, 1, 0, 5));
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        // The ButtonGroup makes the selection exclusive within this group only. None of its
        // buttons is selected until the caller selects one.
        ButtonGroup group = new ButtonGroup();
        for (JRadioButton button : buttons) {
            group.add(button);
            panel.add(button);
        }
        return panel;
    }

    /**
     * The buttons are returned as AbstractButton, which is enough for setSelected, isSelected and
     * adding listeners.
     */
    public AbstractButton getMenuDockLeft() {
        return menuDockLeft;
    }

    public AbstractButton getMenuDockRight() {
        return menuDockRight;
    }

    public AbstractButton getMenuFloat() {
        return menuFloat;
    }

    public AbstractButton getProgramDock() {
        return programDock;
    }

    public AbstractButton getProgramFloat() {
        return programFloat;
    }
}
