package standin;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.bravania.shared.communication.service.server.DMSServiceStatics;

/**
 * Stand-in for the DMS program runtime, the outside program that executes one DMS program for the
 * client. Arguments: program file, company code, user (Kürzel), data path. Environment (set by the
 * client): DMS_MESSAGE_PORT (the client's loopback message socket), DMS_SESSION_ID (the DMS session
 * id that prefixes every message line), DMS_SERVER (host:port of the DMS server), DMS_LOGIN_SESSION
 * (login session id at the server) and, when programs open docked, DMS_DOCK (x,y,width,height of the
 * client's menu frame). It shows a window naming program, company and user; while it runs, the
 * server lists the program file as an open file handle and the program as running for the login. It
 * sends the line of its text field to the client's message socket and shows the answer, and ends
 * when its window closes.
 */
public class DMSRuntimeStandIn {

    private static final Logger LOG = LoggerFactory.getLogger(DMSRuntimeStandIn.class);

    private final File programFile;
    private final String sessionId = System.getenv("DMS_SESSION_ID");
    private final String server = System.getenv("DMS_SERVER");
    private final String loginSession = System.getenv("DMS_LOGIN_SESSION");
    private final int messagePort = Integer.parseInt(System.getenv("DMS_MESSAGE_PORT"));
    private JTextArea answers;
    private Socket serverSocket;
    private PrintWriter serverOut;
    private BufferedReader serverIn;
    private int requestId;

    DMSRuntimeStandIn(File programFile) {
        this.programFile = programFile;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("Aufruf: DMSRuntimeStandIn <Programmdatei> <Firma> <Benutzer> <Datenpfad>");
            System.exit(2);
        }
        DMSRuntimeStandIn runtime = new DMSRuntimeStandIn(new File(args[0]));
        runtime.register(true);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> runtime.register(false)));
        SwingUtilities.invokeLater(() -> runtime.show(args[1], args[2], args[3]));
    }

    private String programName() {
        String name = programFile.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private void show(String company, String user, String dataPath) {
        JFrame frame = new JFrame(programName() + " - Firma " + company);
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        JPanel info = new JPanel(new GridLayout(0, 1));
        info.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        info.add(new JLabel("Programm: " + programName()));
        info.add(new JLabel("Firma: " + company));
        info.add(new JLabel("Benutzer: " + user));
        info.add(new JLabel("Daten: " + dataPath));
        answers = new JTextArea(8, 50);
        answers.setEditable(false);
        JTextField line = new JTextField();
        JButton send = new JButton("Senden");
        ActionListener sendLine = e -> {
            send(line.getText());
            line.setText("");
        };
        send.addActionListener(sendLine);
        line.addActionListener(sendLine);
        JPanel input = new JPanel(new BorderLayout(5, 5));
        input.add(line, BorderLayout.CENTER);
        input.add(send, BorderLayout.EAST);
        frame.add(info, BorderLayout.NORTH);
        frame.add(new JScrollPane(answers), BorderLayout.CENTER);
        frame.add(input, BorderLayout.SOUTH);
        frame.pack();
        place(frame);
        frame.setVisible(true);
    }

    /** Docked: right of the menu frame, or left of it when there is no room on the right. */
    private static void place(JFrame frame) {
        String dock = System.getenv("DMS_DOCK");
        if (dock == null || dock.isBlank()) {
            frame.setLocationByPlatform(true);
            return;
        }
        String[] p = dock.split(",");
        Rectangle menu = new Rectangle(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
        int x = menu.x + menu.width;
        if (x + frame.getWidth() > Toolkit.getDefaultToolkit().getScreenSize().width) {
            x = Math.max(0, menu.x - frame.getWidth());
        }
        frame.setLocation(x, menu.y);
    }

    private void send(String text) {
        if (text.isBlank()) {
            return;
        }
        answers.append("> " + text + "\n");
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws IOException {
                try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), messagePort)) {
                    PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    out.println(sessionId + " " + text);
                    return in.readLine();
                }
            }

            @Override
            protected void done() {
                try {
                    answers.append("< " + get() + "\n");
                } catch (Exception e) {
                    answers.append("< Keine Verbindung zum Client: " + e.getCause().getMessage() + "\n");
                }
            }
        }.execute();
    }

    /**
     * Registers the program at the server while it runs: the program file as an open file handle
     * and the program for the login (ApplicationStart). The server drops the file handle when this
     * connection closes, so the connection stays open until the runtime ends. A failure is only logged.
     */
    private synchronized void register(boolean open) {
        if (server == null || loginSession == null) {
            return;
        }
        String programSession = sessionId + "/" + ProcessHandle.current().pid();
        try {
            if (open) {
                int colon = server.lastIndexOf(':');
                serverSocket = new Socket(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
                serverOut = new PrintWriter(new OutputStreamWriter(serverSocket.getOutputStream(), StandardCharsets.UTF_8), true);
                serverIn = new BufferedReader(new InputStreamReader(serverSocket.getInputStream(), StandardCharsets.UTF_8));
                call(DMSServiceStatics.Method_FileHandleOperations, new JSONObject().put("operation", "open").put("file", programFile.getAbsolutePath()));
                call(DMSServiceStatics.Method_ApplicationStart, new JSONObject().put("sessionId", programSession).put("program", programName()));
            } else if (serverSocket != null) {
                call(DMSServiceStatics.Method_ApplicationClose, new JSONObject().put("sessionId", programSession).put("program", programName()));
                call(DMSServiceStatics.Method_FileHandleOperations, new JSONObject().put("operation", "close").put("file", programFile.getAbsolutePath()));
                serverSocket.close();
            }
        } catch (IOException | RuntimeException e) {
            LOG.error("Anmeldung von {} am Server fehlgeschlagen", programFile, e);
        }
    }

    private void call(short method, JSONObject args) throws IOException {
        serverOut.println(new JSONObject().put("id", ++requestId).put("service", DMSServiceStatics.Service_Name).put("method", method)
                .put("session", Integer.parseInt(loginSession)).put("args", args));
        String answer = serverIn.readLine();
        if (answer == null || new JSONObject(answer).has("error")) {
            LOG.warn("Server lehnte Methode {} für {} ab: {}", method, programFile, answer);
        }
    }
}
