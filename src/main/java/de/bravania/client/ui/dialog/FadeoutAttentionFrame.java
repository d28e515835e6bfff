/*
 * Draws attention to a borderless, always-on-top window with opacity animations driven by a
 * javax.swing.Timer, whose ticks run on the event dispatch thread. blubb and dispose share the
 * single fade timer and the closing flag: starting one animation stops the other, and while the
 * closing fade runs, blubb does nothing. Both skip the animation when the screen device cannot
 * make windows translucent.
 */
package de.bravania.client.ui.dialog;

import de.bravania.client.ui.IconUtils;

import java.awt.Color;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rahmenloses Fenster, das auf seinen Inhalt aufmerksam macht: {@link #blubb()} lässt es einmal kurz
 * verblassen und wieder aufleuchten. Mit fadeOut blendet es sich beim Schließen aus, bevor es freigegeben wird.
 */
public class FadeoutAttentionFrame extends JFrame {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(FadeoutAttentionFrame.class);

    /** Zeit zwischen zwei Schritten der Blende in ms. */
    static final int STEP_MILLIS = 30;
    /** Änderung der Deckkraft je Schritt. */
    static final float STEP = 0.1f;
    /** Geringste Deckkraft beim Aufmerksamkeitseffekt. */
    static final float ATTENTION_MIN_OPACITY = 0.3f;

    /**
     * This is fixed at construction; false makes dispose behave like an ordinary JFrame dispose.
     */
    private final boolean fadeOut;
    private Timer fade;
    /**
     * True only while the fade-out started by dispose is running. A second dispose call during
     * that time disposes at once.
     */
    private boolean closing;

    /**
     * @param fadeOut beim Schließen ausblenden statt sofort zu verschwinden
     */
    public FadeoutAttentionFrame(boolean fadeOut) {
        this.fadeOut = fadeOut;
        // Frame.setOpacity works only on undecorated frames, so both animations depend on this.
        setUndecorated(true);
        setAlwaysOnTop(true);
        // With DISPOSE_ON_CLOSE, closing the window calls the overridden dispose and so also fades
        // out.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setIconImage(IconUtils.loadImage("/icons/cps-fernau.png"));
        ((JComponent) getContentPane()).setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 2));
    }

    /**
     * Passt die Größe an den Inhalt an und setzt das Fenster in die Bildschirmmitte.
     */
    @Override
    public void pack() {
        super.pack();
        setLocationRelativeTo(null);
    }

    /**
     * Lässt das Fenster einmal kurz verblassen und wieder voll erscheinen.
     */
    public void blubb() {
        if (closing || !translucencySupported()) {
            return;
        }
        stopFade();
        // One-element arrays hold the state that the lambda changes between ticks. With STEP 0.1
        // and a 30 ms tick, opacity falls from 1 to 0.3 in about seven ticks and rises back in
        // about seven, roughly 0.4 seconds in all.
        final float[] opacity = { 1f };
        final boolean[] down = { true };
        fade = new Timer(STEP_MILLIS, e -> {
            if (down[0]) {
                opacity[0] = Math.max(ATTENTION_MIN_OPACITY, opacity[0] - STEP);
                // Math.max clamps at the minimum, so float rounding cannot overshoot it; reaching
                // the minimum turns the direction.
                down[0] = opacity[0] > ATTENTION_MIN_OPACITY;
            } else {
                opacity[0] = Math.min(1f, opacity[0] + STEP);
                // The timer stops once full opacity is reached; the setOpacity call below still
                // applies the final value 1.
                if (opacity[0] >= 1f) {
                    stopFade();
                }
            }
            setOpacity(opacity[0]);
        });
        fade.start();
    }

    /**
     * Mit fadeOut wird das sichtbare Fenster erst ausgeblendet und dann freigegeben.
     */
    @Override
    public void dispose() {
        // Any of these disposes right away: no fade requested, a fade already running, a hidden
        // window, or no translucency.
        if (!fadeOut || closing || !isVisible() || !translucencySupported()) {
            stopFade();
            super.dispose();
            return;
        }
        closing = true;
        stopFade();
        // The fade starts from the current opacity, so a dispose during blubb fades out from
        // wherever that animation stood. From 1 it takes about ten ticks, some 0.3 seconds.
        final float[] opacity = { getOpacity() };
        fade = new Timer(STEP_MILLIS, e -> {
            opacity[0] = Math.max(0f, opacity[0] - STEP);
            setOpacity(opacity[0]);
            if (opacity[0] <= 0f) {
                stopFade();
                // This calls the JFrame dispose directly; a plain dispose call here would go
                // through the override again.
                FadeoutAttentionFrame.super.dispose();
                // Ein erneut gezeigtes Fenster erscheint wieder voll.
                closing = false;
                setOpacity(1f);
            }
        });
        fade.start();
    }

    private void stopFade() {
        if (fade != null) {
            fade.stop();
            fade = null;
        }
    }

    private boolean translucencySupported() {
        // Before the window has a graphics configuration, the default screen device is asked
        // instead.
        GraphicsDevice device = getGraphicsConfiguration() != null ? getGraphicsConfiguration().getDevice()
                : GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        boolean supported = device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT);
        if (!supported) {
            LOG.debug("Durchscheinende Fenster werden nicht unterstützt, Blende entfällt");
        }
        return supported;
    }
}
