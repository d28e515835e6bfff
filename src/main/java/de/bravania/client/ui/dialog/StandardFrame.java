/*
 * The frame counterpart of StandardDialog: it installs a StandardContent as its content pane and
 * forwards the header, main component and button panel setters to it. Unlike the dialog, it has no
 * setter for the main icon, so the body's icon label stays hidden.
 */
package de.bravania.client.ui.dialog;

import de.bravania.client.ui.IconUtils;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * KFZ3000+ Swing-Fenster im Aufbau der {@link StandardScene}: Kopf mit linkem Icon, Titel und Logo,
 * Hauptkomponente und {@link ButtonPanel} am Fuß.
 */
public class StandardFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    private final StandardContent content = new StandardContent();

    public StandardFrame() {
        setIconImage(IconUtils.loadImage("/icons/cps-fernau.png"));
        setContentPane(content);
    }

    public void setHeaderTitle(String title) {
        content.setHeaderTitle(title);
    }

    public void setLeftHeaderIcon(Icon icon) {
        content.setLeftHeaderIcon(icon);
    }

    public void setMainComponent(JComponent component) {
        content.setMainComponent(component);
    }

    public void setButtonPanel(ButtonPanel buttonPanel) {
        content.setButtonPanel(buttonPanel);
    }
}
