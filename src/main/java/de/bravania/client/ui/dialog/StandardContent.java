/*
 * Builds the shared content pane of StandardFrame and StandardDialog in a BorderLayout. A white
 * header sits in the north. The body in the centre holds an optional main icon to the west and the
 * main component. A button panel goes to the south only once one is set. The owning window
 * forwards its setters here, and each replace setter removes the earlier component before adding
 * the new one.
 */
package de.bravania.client.ui.dialog;

import de.bravania.client.ui.IconUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Gemeinsamer Inhalt von {@link StandardFrame} und {@link StandardDialog}: Kopf mit linkem Icon, Titel und
 * Logo, darunter die Hauptkomponente mit optionalem Hauptsymbol und am Fuß die {@link ButtonPanel}.
 */
class StandardContent extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JLabel headerTitle = new JLabel();
    private final JLabel leftHeaderIcon = new JLabel();
    private final JLabel mainIcon = new JLabel();
    private final JPanel body = new JPanel(new BorderLayout(10, 0));
    private JComponent mainComponent;
    private ButtonPanel buttonPanel;

    StandardContent() {
        super(new BorderLayout());

        // Feste Breite des Iconplatzes, damit der Titel nicht springt, wenn das Icon später gesetzt wird.
        leftHeaderIcon.setPreferredSize(new Dimension(32, 32));
        leftHeaderIcon.setHorizontalAlignment(SwingConstants.CENTER);

        // The title uses the label's default font, bold and 4 points larger.
        headerTitle.setFont(headerTitle.getFont().deriveFont(Font.BOLD, headerTitle.getFont().getSize2D() + 4f));

        JPanel header = new JPanel(new BorderLayout(8, 0));
        header.setBackground(Color.WHITE);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(6, 8, 6, 8)));
        header.add(leftHeaderIcon, BorderLayout.WEST);
        header.add(headerTitle, BorderLayout.CENTER);
        // The logo is loaded once, when the pane is built. If the resource is missing, the label
        // stays empty.
        header.add(new JLabel(IconUtils.loadIcon("/pics/StandardFrame_logo.png")), BorderLayout.EAST);

        mainIcon.setVerticalAlignment(SwingConstants.TOP);
        // The icon stays hidden until one is set, so a body without an icon reserves no space on
        // the left.
        mainIcon.setVisible(false);
        body.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        body.add(mainIcon, BorderLayout.WEST);

        add(header, BorderLayout.NORTH);
        add(body, BorderLayout.CENTER);
    }

    void setHeaderTitle(String title) {
        headerTitle.setText(title);
    }

    void setLeftHeaderIcon(Icon icon) {
        leftHeaderIcon.setIcon(icon);
    }

    void setMainIcon(Icon icon) {
        mainIcon.setIcon(icon);
        mainIcon.setVisible(icon != null);
    }

    void setMainComponent(JComponent component) {
        // Removing the old component first keeps it from remaining a child of the body; null
        // simply clears the centre.
        if (mainComponent != null) {
            body.remove(mainComponent);
        }
        mainComponent = component;
        if (component != null) {
            body.add(component, BorderLayout.CENTER);
        }
        // revalidate and repaint make the change show even when the window is already visible.
        revalidate();
        repaint();
    }

    void setButtonPanel(ButtonPanel panel) {
        // As with the main component, the previous panel is removed so that only one sits in the
        // south; null leaves the south empty.
        if (buttonPanel != null) {
            remove(buttonPanel);
        }
        buttonPanel = panel;
        if (panel != null) {
            add(panel, BorderLayout.SOUTH);
        }
        revalidate();
        repaint();
    }
}
