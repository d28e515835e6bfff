/*
 * A JFrame that always sets the client window icon from the class path, with or without a title;
 * if the icon resource is missing, null is passed to setIconImage.
 */
package de.bravania.client.ui.components;

import de.bravania.client.ui.IconUtils;

import javax.swing.JFrame;

/**
 * Fenster des Clients mit dem Client-Icon.
 */
public class KFZFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    public KFZFrame() {
        this(null);
    }

    public KFZFrame(String title) {
        super(title);
        setIconImage(IconUtils.loadImage("/icons/cps-fernau.png"));
    }
}
