/*
 * Manual Swing harness for the notification engine. A small window takes a title, a message, a
 * timeout in seconds and a closeable flag, and each click on the add button creates an information
 * notification from these values. Listeners attached to each notification print close events, mark
 * about half of the close requests as consumed and call close on a click. Two further buttons call
 * minimize and restore on the shared engine.
 */
package tests;

import de.bravania.client.notification.ClickListener;
import de.bravania.client.notification.CloseEvent;
import de.bravania.client.notification.CloseListener;
import de.bravania.client.notification.Notification;
import de.bravania.client.notification.NotificationEngine;
import de.bravania.client.ui.components.KFZFrame;
import de.bravania.share.Utils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class InformationPanelTest {

    public static void main(String[] args) {

        // LaF abhängig vom Betriebssystem setzen
        if (Utils.getOS() == Utils.OS_WINDOWS) {
            // A failing look-and-feel change is swallowed, leaving the default look.
            try {
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } catch (Exception e) {
            }
        } else if (Utils.getOS() == Utils.OS_LINUX) {
            try {
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
            } catch (Exception e) {
            }
        }

        // Prints the tray icon size and how many tray icons are already installed; getSystemTray
        // throws UnsupportedOperationException where no system tray is supported.
        System.out.println(SystemTray.getSystemTray().getTrayIconSize());
        System.out.println(SystemTray.getSystemTray().getTrayIcons().length);

        // A single engine is shared by all handlers below, so minimize and restore reach the
        // notifications created through it.
        final NotificationEngine engine = new NotificationEngine();

        final KFZFrame f = new KFZFrame();
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        final JTextField title = new JTextField();
        final JTextArea message = new JTextArea();
        message.setWrapStyleWord(true);
        message.setLineWrap(true);
        message.setColumns(30);
        message.setRows(5);
        final JButton add = new JButton("Hinzufügen");

        f.add(title, BorderLayout.NORTH);
        f.add(message, BorderLayout.CENTER);
        JPanel flow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        final JCheckBox closeable = new JCheckBox("Schließbar");
        closeable.setSelected(true);
        flow.add(closeable);
        // Timeout in seconds, starting at "0".
        final JTextField timeout = new JTextField("0");
        timeout.setColumns(5);
        flow.add(timeout);
        flow.add(add);

        // Minimize-Restore
        JButton minimize = new JButton("mini");
        flow.add(minimize);
        JButton restore = new JButton("maxi");
        flow.add(restore);

        f.add(flow, BorderLayout.SOUTH);

        // One listener serves both buttons and tells them apart by action command, which defaults
        // to the button text "mini" or "maxi".
        ActionListener miniRestore = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if ("mini".equals(e.getActionCommand())) {
                    engine.minimize();
                } else {
                    engine.restore();
                }
            }
        };

        minimize.addActionListener(miniRestore);
        restore.addActionListener(miniRestore);

        add.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Text that is not a number leaves time at 0; otherwise it is multiplied by 1000,
                // e.g. "5" passes 5000 to addNotification.
                int time = 0;
                try {
                    time = Integer.parseInt(timeout.getText());
                }
                catch (NumberFormatException nfe) {

                }
                Notification n = engine.addNotification(NotificationEngine.NotificationType.Information, title.getText(), message.getText(), time * 1000,
                        closeable.isSelected());

                n.addCloseListener(new CloseListener() {

                    @Override
                    public void notificationClosing(CloseEvent event) {
                        System.out.println("Die Nachricht soll geschlossen werden");
                        if (Math.random() < 0.5) {
                            System.out.println("Ne, heute ma ned!");
                            event.comsumeEvent(true);
                        }
                    }

                    @Override
                    public void notificationClosed(CloseEvent event) {
                        System.out.println("Die Nachricht wurde geschlossen von " + event.getCloseOriginator());
                    }
                });

                // n is effectively final, so the click handler can call close on the same
                // notification it belongs to.
                n.addClickListener(new ClickListener() {

                    @Override
                    public void mouseClicked(Notification notification, MouseEvent e) {
                        System.out.println("schließe das angeklickt Element");
                        n.close();
                    }
                });
            }
        });

        // pack sizes the frame from the preferred sizes, with the message area at 5 rows by 30
        // columns.
        f.pack();
        f.setLocationRelativeTo(null);
        f.setVisible(true);
    }

}
