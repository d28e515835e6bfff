/*
 * A JDialog without an owner whose content pane is a StandardContent. Its setters only forward to
 * that pane, so callers set header, icon, main component and buttons and then call pack, as
 * showConfirmDialog does.
 */
package de.bravania.client.ui.dialog;

import de.bravania.client.ui.IconUtils;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;

/**
 * KFZ3000+ Swing-Dialog im Aufbau der {@link StandardScene}: Kopf mit linkem Icon, Titel und Logo,
 * Hauptkomponente mit optionalem Hauptsymbol und {@link ButtonPanel} am Fuß.
 */
public class StandardDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final StandardContent content = new StandardContent();

    public StandardDialog() {
        // A missing icon resource passes null to setIconImage.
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

    public void setMainIcon(Icon icon) {
        content.setMainIcon(icon);
    }
}
