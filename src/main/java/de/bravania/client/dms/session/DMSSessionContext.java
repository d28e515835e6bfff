/*
 * Keeps every running DMS session of the client in two maps keyed by the session ID string, one
 * for legacy and one for main sessions. It also builds the one shared Swing frame that shows the
 * main sessions: one main session fills the frame, and two or more become vertical tabs sorted by
 * company code. startNewMainSession and startNewLegacySession register this object as the
 * session's listener, so dmsSessionStopped later removes the session, rebuilds the frame and menus
 * and logs the session out at the server. The client's lifecycle reference is taken when the
 * session count reaches one and released when it falls back to zero. preLoginCheck screens a login
 * before it happens and postLoginCheck reacts to the night-routine state reported after it.
 * Visibility of the admin tools in the menus is recomputed from the rights of all running sessions
 * on each login and logout.
 */
package de.bravania.client.dms.session;

import de.dmsserver.api.comm.endpoint.RemoteException;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.fernausoft.commons.DateUtils;
import de.fernausoft.commons.config.Config;
import de.fernausoft.commons.parameter.ParameterList;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.bravania.client.Client;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.beans.user.UserRights;
import de.bravania.client.comm.socket.protocol.GenericDMSMessageReceiver;
import de.bravania.client.comm.socket.protocol.GenericDMSMessageReceiverException;
import de.bravania.client.dms.AbstractApplication;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.DMSException;
import de.bravania.client.dms.NachtroutineLockException;
import de.bravania.client.dms.session.module.FordOWS;
import de.bravania.client.dms.session.ui.SettingsPanel;
import de.bravania.client.notification.Notification;
import de.bravania.client.notification.NotificationEngine;
import de.bravania.client.server.LoginResult;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerException;
import de.bravania.client.server.settings.SettingsPane;
import de.bravania.client.tools.fileexplorer.FileExplorerException;
import de.bravania.client.tools.fileexplorer.FileExplorerPane;
import de.bravania.client.tools.filetransfer.FileTransferPane;
import de.bravania.client.tools.logs.InvoiceDispatchWindow;
import de.bravania.client.tools.logs.MailLogPane;
import de.bravania.client.tools.printerConfigManager.DruckManager;
import de.bravania.client.tools.tests.LocalTests;
import de.bravania.client.ui.ClientJavaFx;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.components.KFZFrame;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.client.ui.dialog.StandardFrame;
import de.bravania.share.ExceptionHandler;
import de.bravania.share.Utils;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.dto.LoginInfosDto;

import jakarta.xml.bind.JAXBException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DMSSessionContext implements DMSSessionListener {
    
    /**
     * Outcome of preLoginCheck. The check returns the first result it reaches while walking the
     * running sessions, so its callers see at most one reason.
     */
    public enum PreLoginCheckResult {
        /**
         * Nothing in the running sessions blocks the login.
         */
        Permit,
               /**
                * A session of the same application already runs under the same login. With a
                * company given, this applies only within that company.
                */
               AlreadyLoggedIn,
    /**
     * In der angegebenen Firma wird zur Zeit schon jemand bedient.
     * Es können noch Resourcen freigegeben werden: Frage an einloggen?
     */
    FirmaInTempUse,
    /**
     * In der angegebenen Firma wird zur Zeit schon jemand bedient.
     * Es können nicht Resourcen freigegeben werden: Einloggen nicht möglich.
     */
    FirmaInUse;
    }
    
    private static final Logger LOG = LoggerFactory.getLogger(DMSSessionContext.class);
    /**
     * Splits a file name into name and optional extension for the help menu. The lazy first group
     * and the dot-free third group make the extension the last dot segment: "handbuch.pdf" gives
     * "handbuch" and "pdf", "a.b.txt" gives "a.b" and "txt", and "README" gives "README" with a
     * null extension.
     */
    private static final Pattern FilenamePattern = Pattern.compile("^(.+?)(\\.([^\\.]+))?$");
    /**
     * Legacy sessions keyed by getSessionID().toString(). Entries are added in
     * startNewLegacySession and removed in dmsSessionStopped.
     */
    private Map<String,LegacyDMSSession> legacyDMSessions = new HashMap<String,LegacyDMSSession>();
    /**
     * Main sessions, keyed the same way as the legacy map. Every entry has a menu panel shown in
     * mainSessionFrame, either as the whole content or as one tab.
     */
    private Map<String,MainDMSSession> mainDMSSessions = new HashMap<String,MainDMSSession>();
    private Client client;
    private DMSEnvironment dmsEnvironment;
    private KFZFrame mainSessionFrame;
    private JTabbedPane tabbedPane;
    /**
     * Set only while a tab is being inserted. The listener that moves the close icon returns early
     * while it is set, so the selection changes made during the insert do not rebuild the tab
     * headers.
     */
    private boolean tabbedPaneIgnoreEvents=false;
    private JCheckBoxMenuItem anheften;
    private JMenuItem formulare;
    private JMenuItem einstellungen;
    private JMenuItem serverEinstellungen;
    private JMenuItem abmelden;
    private JMenuItem beenden;
    private JMenuItem filetransfer;
    private JMenu logsMenu;
    private JMenuItem mailLogs;
    private JMenuItem invoiceDispatchLogs;
    /**
     * At most one invoice dispatch window per main session, created on demand by
     * showInvoiceDispatch. dmsSessionStopped removes the entry and closes the window together with
     * the session.
     */
    private final Map<DMSSession, InvoiceDispatchWindow> invoiceDispatchWindows = new HashMap<>();
    /**
     * Separates the internal-admin tools in the help menu. It is hidden in the constructor and
     * made visible only while an internal admin is logged in.
     */
    private JSeparator adminSeparator=new JPopupMenu.Separator();
    private JMenuItem fileexplorer;
    private JMenuItem testprogramme;
    /**
     * Main session whose menu panel is selected. The forms, module release and test program items
     * act on it. It is set on every add and switch, and it can still point to a stopped session
     * until another one is selected.
     */
    private MainDMSSession activeSession;
    /**
     * Guarded by synchronized(this) in shutdown, so only the first shutdown call stops the
     * sessions. showInvoiceDispatch reads it under the same monitor.
     */
    private boolean shuttingDown;
    /**
     * Listeners notified on session start and stop. A listener is added once, compared by
     * identity, and is called while the start or stop method holds this object's monitor.
     */
    private List<DMSSessionContextListener> dmsSessionContextListeners = new ArrayList<DMSSessionContextListener>();
    /**
     * Receivers for generic messages, keyed by lowercased module name and wrapped in a
     * synchronized map because messages may arrive outside the Swing thread.
     */
    private Map<String, GenericDMSMessageReceiver> genericMessageReciever;

    /**
     * Only stores its collaborators and registers the receivers. The frame and menus are built
     * later, when the first main session is added.
     */
    public DMSSessionContext(Client client, DMSEnvironment dmsEnvironment) {
        this.client = client;
        this.dmsEnvironment = dmsEnvironment;
        
        genericMessageReciever = Collections.synchronizedMap(new HashMap<String, GenericDMSMessageReceiver>());
        // The key is lowercased, as is the lookup in handleGenericMessage, so the module name
        // matches in any casing.
        genericMessageReciever.put("FORD::OWS".toLowerCase(), new FordOWS(client));
        
        adminSeparator.setVisible(false);
    }

    /**
     * Dispatches a generic message to the receiver registered for the module and returns that
     * receiver's answer. A null session, a module or method that Utils.ensureNotEmpty rejects, or
     * a module without a receiver each end in GenericDMSMessageReceiverException.
     */
    public String handleGenericMessage(DMSSession session, String module, String method, ParameterList parameterList) throws GenericDMSMessageReceiverException {
        if (session==null) {
            throw new GenericDMSMessageReceiverException("Es wurde keine DMSSession angegben");
        }

        if (!Utils.ensureNotEmpty(module, method)) {
            throw new GenericDMSMessageReceiverException("Übergaben nicht vollständig");
        }
        
        // Lowercasing here matches the lowercased keys put into the map in the constructor.
        GenericDMSMessageReceiver receiver = genericMessageReciever.get(module.toLowerCase());
        if (receiver!=null) {
            return receiver.messageReceived(session, method, parameterList);
        }
        
        throw new GenericDMSMessageReceiverException("Unbekanntes Modul: "+module);
    }
    
    /**
     * Asks every running session to shut down with the given reason. Legacy sessions go first,
     * then main sessions.
     */
    public void shutdown(int stopReason) {
        // The check and set of shuttingDown happen under the monitor, so with two concurrent
        // callers only one passes. Every later call returns at once.
        synchronized (this) {
            if (shuttingDown) {
                return;
            }
            shuttingDown = true;
        }
        
        // The loop walks a copy because dmsSessionStopped removes entries from these maps.
        // Iterating the live values view while it changed would throw
        // ConcurrentModificationException.
        Collection<DMSSession> copyOfRunningSessions = new ArrayList<DMSSession>(legacyDMSessions.values());
        for (DMSSession session : copyOfRunningSessions) {
            session.shutdown(stopReason);
        }
        
        // Taken after the legacy sessions are shut down, so it holds only the main sessions still
        // registered at that point.
        copyOfRunningSessions = new ArrayList<DMSSession>(mainDMSSessions.values());
        for (DMSSession session : copyOfRunningSessions) {
            session.shutdown(stopReason);
        }
    }
    
    /**
     * Adds the listener unless that same instance is already registered. The check uses reference
     * equality, so two distinct but equal listeners are both kept.
     */
    public void addDMSSessionContextListener(DMSSessionContextListener listener) {
        boolean isAlreadyRegistered = false;
        for (DMSSessionContextListener l : dmsSessionContextListeners) {
            if (l == listener) {
                isAlreadyRegistered = true;
                break;
            }
        }
        
        if (!isAlreadyRegistered) {
            dmsSessionContextListeners.add(listener);
        }
    }
    
    /**
     * List.remove drops the first element that equals the listener. Nothing happens when the
     * listener is absent.
     */
    public void removeDMSSessionContextListener(DMSSessionContextListener listener) {
        dmsSessionContextListeners.remove(listener);
    }
    
    /**
     * Looks in the legacy map first and then in the main map. Returns null when neither map holds
     * the ID.
     */
    public synchronized DMSSession findDMSSessionBySessionID(String sessionID) {
        DMSSession searchedSession = legacyDMSessions.get(sessionID);
        if (searchedSession==null) {
            searchedSession = mainDMSSessions.get(sessionID);
        }
        
        return searchedSession;
    }
    
    /**
     * Returns the first session whose employee has both the given ID and the given company code.
     * Main sessions are searched before legacy sessions, and null is returned when nothing
     * matches.
     */
    public synchronized DMSSession findDMSSessionByEmployeeId(int employeeID, int companyCode) {
        for (DMSSession dmsSession : mainDMSSessions.values()) {
            // Sessions without an employee are skipped by the null check below rather than
            // matched.
            EmployeeDto employee = dmsSession.getLoginSession().getMitarbeiter();
            if (employee != null && employee.getId()==employeeID && employee.getCompanyCode()==companyCode) {
                return dmsSession;
            }
        }
        for (DMSSession dmsSession : legacyDMSessions.values()) {
            EmployeeDto employee = dmsSession.getLoginSession().getMitarbeiter();
            if (employee!=null && employee.getId()==employeeID && employee.getCompanyCode()==companyCode) {
                return dmsSession;
            }
        }
        return null;
    }
    
    /**
     * Matches on the numeric ID of the server login session, not on the DMS session ID. Legacy
     * sessions are searched first, and null is returned when none match.
     */
    public synchronized DMSSession findDMSSessionByLoginSessionID(int loginSessionId) {
        for (DMSSession dmsSession : legacyDMSessions.values()) {
            if (dmsSession.getLoginSession().getSessionId()==loginSessionId) {
                return dmsSession;
            }
        }
        
        for (DMSSession dmsSession : mainDMSSessions.values()) {
            if (dmsSession.getLoginSession().getSessionId()==loginSessionId) {
                return dmsSession;
            }
        }
        return null;
    }
    
    /**
     * Creates and starts a legacy session, then registers and announces it. A DMSSessionException
     * from the start leaves the map and the lifecycle reference untouched.
     */
    public synchronized LegacyDMSSession startNewLegacySession(LoginResult loginResult, AbstractApplication startProgram) throws DMSSessionException {
        LegacyDMSSession dmsSession = new LegacyDMSSession(dmsEnvironment, client, loginResult, startProgram);
        dmsSession.start();
        // The listener is registered after start(), so dmsSessionStopped can only be called once
        // the session has started.
        dmsSession.addDMSSessionListener(this);
        legacyDMSessions.put(dmsSession.getSessionID().toString(), dmsSession);

        // The count includes both kinds of session. It reaches one only for the first session
        // while none run, which takes the single lifecycle reference that dmsSessionStopped
        // releases when the count drops back to zero. For example, a start with none running goes
        // 0 to 1 and increments, while a second start goes 1 to 2 and does not.
        if (size()==1) {
            client.getLifecycleService().incrementLifecycleReference();
        }
        
        fireDMSSessionStarted(dmsSession);        
        return dmsSession;
    }
    
    /**
     * Starts a main session after checking the lock status of the DMS path. The session is then
     * registered, shown in the frame, counted for the lifecycle and announced to listeners, in
     * that order.
     */
    public synchronized MainDMSSession startNewMainSession(LoginResult loginResults) throws DMSSessionException {
        // NO_LOCK continues. NACHTROUTINE continues unless the user declines the dialog. UPDATE
        // and any other status throw before a session is created.
        DMSEnvironment.LockStatus lockStatus = dmsEnvironment.getLockStatus();
        switch(lockStatus) {
            case NO_LOCK:
                //alles OK, weitermachen
                break;
            case NACHTROUTINE:
                //stellen wir nur dann in Frage, wenns noch nicht
                //irgendwelche laufenden Instanzen gibt
                if (size()==0) {
                    LOG.warn("Eine .lock Datei existiert im DMS-Pfad und deutet auf eine laufende Nachtroutine hin");
                    // The user is asked only when no session runs yet, as the check above shows.
                    // Once any session is running, a night-routine lock is passed without a
                    // question.
                    int result = UIUtils.showConfirmDialog(
                            null,
                            "<html><b>Die Nachtroutine läuft noch!</b><br>Bitte kontrollieren Sie den Status der Nachtroutine!<br><br>Möchten Sie mit dem Start fortfahren?</html>",
                            "Nachtroutine läuft noch",
                            "Nachtroutine wurde noch nicht beendet",
                            UIUtils.OPTIONS_YES_NO,
                            UIUtils.ICON_WARNING
                    );
                    // Only a dialog result of 1 lets the start go on. Any other result throws, so
                    // no session is created.
                    if (result == 1) {
                        LOG.warn("Der Start des Clients wird fortgesetzt");
                    } else {
                        LOG.info("Der Start des Clients wird abgebrochen");
                        throw new DMSSessionException("Der Start des Clients wurde vom Benutzer abgebrochen");
                    }
                }
                break;
            case UPDATE:
                LOG.error("Eine .lock Datei existiert im DMS-Pfad und deutet auf ein laufendes Update hin");
                throw new DMSSessionException("Es findet gerade eine Updateinstallation statt");
            // Any lock status other than the three named cases blocks the start.
            default:
                LOG.error("Eine .lock Datei existiert im DMS-Pfad, aber sie konnte keinem bekannten Prozess zugeordnet werden");
                throw new DMSSessionException("Der DMS-Pfad ist derzeit gesperrt");
        }
        
        // From here on the steps match startNewLegacySession, except that the session is added to
        // the frame before the lifecycle count is checked.
        MainDMSSession dmsSession = new MainDMSSession(client, dmsEnvironment, loginResults);
        dmsSession.start();
        dmsSession.addDMSSessionListener(this);
        // Must come before addMainSessionToUI, which sorts the map's values to find the new tab's
        // position and expects the new session among them.
        mainDMSSessions.put(dmsSession.getSessionID().toString(), dmsSession);
        
        // Builds or extends the frame and selects the new session. It also updates the menus for
        // the rights of the new user.
        addMainSessionToUI(dmsSession);

        if (size()==1) {
            client.getLifecycleService().incrementLifecycleReference();
        }
        
        fireDMSSessionStarted(dmsSession);
        return dmsSession;
    }
    
    /**
     * Returns a new list holding the legacy sessions followed by the main sessions. Changes to it
     * do not affect the maps.
     */
    public synchronized Collection<DMSSession> getRunningSessions() {
        Collection<DMSSession> collection =  new ArrayList<DMSSession>();
        collection.addAll(legacyDMSessions.values());
        collection.addAll(mainDMSSessions.values());
        return collection;
    }
    
    /**
     * Collects the applications of every running session into one new list, in the order of
     * getRunningSessions.
     */
    public synchronized Collection<AbstractApplication> getRunningApplications() {
        List<AbstractApplication> list = new ArrayList<AbstractApplication>();
        for (DMSSession dmsSession : getRunningSessions()) {
            list.addAll(dmsSession.getRunningApplications());
        }
       return list;
    }
    
    /**
     * Returns the HashMap's values view, not a copy, so it reflects later starts and stops.
     */
    public synchronized Collection<MainDMSSession> getRunningMainDMSSessions() {
        return mainDMSSessions.values();
    }
    
    public synchronized Collection<LegacyDMSSession> getRunningLegacyDMSSessions() {
        return legacyDMSessions.values();
    }
    
    /**
     * Prefers the first main session whose user is a KFZUser. Without such a session it falls back
     * to any legacy session, and it returns null when neither exists. Map iteration order decides
     * between several candidates.
     */
    public synchronized LoginSession getFirstDMSLoginSession() {
        if (mainDMSSessions.size()>0) {
            Iterator<MainDMSSession> iter = mainDMSSessions.values().iterator();
            while (iter.hasNext()) {
                MainDMSSession session = iter.next();
                // Main sessions whose user is not a KFZUser are passed over here, even though they
                // are running.
                if (session.getLoginSession().getUser() instanceof KFZUser) {
                    return session.getLoginSession();
                }
            }
        }
        
        // Any legacy session qualifies, whatever its user type.
        if (legacyDMSessions.size()>0) {
            return legacyDMSessions.values().iterator().next().getLoginSession();
        }
        
        return null;
    }
    
    /**
     * Counts both legacy and main sessions. The lifecycle reference is taken and released by this
     * total, not by the count of either map alone.
     */
    public synchronized int size() {
        return legacyDMSessions.size()+mainDMSSessions.size();
    }
    
    /**
     * Called by a session through the listener registered at its start. Removes the session from
     * its map and logs it out at the server. Main sessions also lose their dispatch window and
     * their place in the frame.
     */
    @Override
    public synchronized void dmsSessionStopped(DMSSession session) {
        AbstractDMSSession dmsSession = null;
        // The session's class decides which map and which UI clean-up apply.
        if (session instanceof MainDMSSession) {
            dmsSession = mainDMSSessions.remove(session.getSessionID().toString());
            // Closes the session's invoice dispatch window when one was opened for it. The removal
            // keeps showInvoiceDispatch from reusing that window.
            InvoiceDispatchWindow dispatchWindow = invoiceDispatchWindows.remove(session);
            if (dispatchWindow != null) {
                dispatchWindow.closeSession();
            }
            // The session is already out of mainDMSSessions here, so the frame rebuild and the
            // rights recomputation in userLoggedOut see only the remaining sessions.
            removeMainSessionFromUI((MainDMSSession) session);
        } else if (session instanceof LegacyDMSSession) {
            dmsSession = legacyDMSessions.remove(session.getSessionID().toString());
        } 
        
        // Only a session that was actually in a map is announced as stopped, so a second stop call
        // for the same session is not reported again.
        if (dmsSession != null) {
            fireDMSSessionStopped(dmsSession);
        }
        
        // The logout is sent whether or not the session was still registered. A RemoteException is
        // only logged, and the lifecycle check below still runs.
        try {
            client.getServerEngine().callLogout(session.getLoginSession());
        } catch (RemoteException e) {
            LOG.error(e.getLocalizedMessage(), e);
        }
        
        // This pairs with the increment made when the count becomes one in startNewLegacySession
        // and startNewMainSession. It comes after the logout, because releasing the last
        // reference shuts the client down and closes the server connection.
        if (size() == 0) {
            client.getLifecycleService().decrementLifecycleReference();
        }

    }
    
    /**
     * Decides whether a login to the given application and company may proceed. Only running
     * sessions of the same application count. A firma above zero limits the check to KFZUser
     * sessions of that company. For example, in company 3 with sessions of plain users "AB" and
     * "CD", login "EF" counts 1 and then 2 and gets FirmaInUse. With only "AB" running it gets
     * FirmaInTempUse, and login "AB" gets AlreadyLoggedIn if that session is reached first.
     */
    public PreLoginCheckResult preLoginCheck(AbstractApplication application,String login,int firma){
        int useCount=0;
        for (DMSSession dmsSession : getRunningSessions()) {
            // Sessions of other applications never affect the result.
            if (dmsSession.getProgram().equals(application)) {
                if (firma>0) {
                    // Sessions whose user is not a KFZUser, or who belongs to another company, are
                    // skipped.
                    if (dmsSession.getUser() instanceof KFZUser && ((KFZUser)dmsSession.getUser()).getFirma().getCompanyCode()==firma) {
                    if (dmsSession.getUser().getKuerzel().equals(login)) {
                        return PreLoginCheckResult.AlreadyLoggedIn;
                        }
                    // A session is not counted when its user is an internal admin or when the
                    // login being checked is one of the two literals. A login equal to either
                    // literal is therefore never counted against any session.
                    if (dmsSession.getUser().isInternalAdmin() || "$wF".equals(login) || "%31".equals(login)) {
                            //kein Problem in einer Firma zwei Admins bzw. Support zu haben
                        } else {
                            useCount++;
                            // A second counted session ends the check at once. Sessions later in
                            // iteration order are then not examined, even for AlreadyLoggedIn.
                            if (useCount>1) {
                                return PreLoginCheckResult.FirmaInUse;
                            }
                        }
                    }
                    
                } else {
                    // Without a company, only an identical login in the same application blocks.
                    // The company and admin rules above do not apply.
                    if (dmsSession.getUser().getKuerzel().equals(login)) {
                        return PreLoginCheckResult.AlreadyLoggedIn;
                    }
                }
            }
        }
        // Exactly one other counted user in the company means the login may still be allowed after
        // asking. The enum's own comments describe that case.
        if (useCount==1) {
            return PreLoginCheckResult.FirmaInTempUse;
        }
        // Reached when no session blocked the login and none was counted.
        return PreLoginCheckResult.Permit;
    }
    
    /**
     * Reacts to the night-routine state returned by the login. Warning shows a modal notice that
     * never blocks. Error shows a modal dialog and throws unless the user requested an unlock that
     * the server accepted. Any other state does nothing.
     */
    public void postLoginCheck(LoginResult loginResult) throws NachtroutineLockException {
        // Warning branch: every path ends normally, and a failed release is only logged.
        if (loginResult.loginInfos().getNachtroutineState()==LoginInfosDto.NachtroutineState.Warning) {
            final StandardDialog dialog = new StandardDialog();
            dialog.setTitle("Nachtroutine nicht gelaufen");
            dialog.setHeaderTitle("Nachtroutine nicht gelaufen");
            
            final ButtonPanel buttons = new ButtonPanel();
            
            // The continue button is always shown and only closes the dialog, leaving the server
            // state as it is.
            buttons.getButton1().setVisible(true);
            buttons.getButton1().setText("Fortfahren");
            buttons.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok.png"));
            buttons.getButton1().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.dispose();
                }
            });
            
            buttons.getButton2().setText("Bestätigen und fortfahren");
            buttons.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok-apply.png"));
            // Sends releaseNachtroutine through the generic "dms" service with the login's
            // session. A ServiceException or GenericException is only logged, and the dialog
            // closes either way.
            buttons.getButton2().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    //Nachtroutinenstatus zurücksetzen
                    GenericRequest request = new GenericRequest("dms");
                    request.setMethod("releaseNachtroutine");
                    
                    try {
                        client.getServerEngine().getGenericService().sendMessageWithVoidReturn(loginResult.loginSession(), request);
                    } catch (ServiceException e1) {
                        LOG.error("Status der Nachtroutine konnte nicht zurückgesetzt werden", e1);
                    } catch (GenericException e1) {
                        LOG.error("Status der Nachtroutine konnte nicht zurückgesetzt werden", e1);
                    }
                    
                    dialog.dispose();
                }
            });
            
            // What the dialog offers depends on the user's rights: a superadmin gets the release
            // button at once, an admin gets it only after ticking the checkbox, and other users
            // get only the message.
            JPanel messagePanel = new JPanel(new BorderLayout());
            if (loginResult.loginSession().getUser().getUserRights()==UserRights.superadmin) {
                JLabel message = new JLabel(
                        "<html><body>Die Nachtroutine konnte bei ihrem letzten Durchlauf nicht erfolgreich ausgeführt werden. Bitte prüfen Sie die Logfiles und beheben Sie die Ursache.</body></html>"
                );
                messagePanel.add(message, BorderLayout.CENTER);
                buttons.getButton2().setVisible(true);
            } else if (loginResult.loginSession().getUser().isAdmin()) {   
                JLabel message = new JLabel(
                        "<html><body>Die Nachtroutine konnte bei ihrem letzten Durchlauf nicht erfolgreich ausgeführt werden.<br>Bitte prüfen Sie die Logfiles und beheben Sie die Ursache.</body></html>"
                );
                // The checkbox listener below enables the release button while the box is ticked,
                // so an admin must confirm the message before releasing.
                final JCheckBox box = new JCheckBox("Ich habe die Mitteilung gelesen und verstanden.");
                
                messagePanel.add(message, BorderLayout.CENTER);
                messagePanel.add(box, BorderLayout.SOUTH);
                
                box.addChangeListener(new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent e) {
                        buttons.getButton2().setEnabled(box.isSelected());
                    }
                });
                
                buttons.getButton2().setVisible(true);
                buttons.getButton2().setEnabled(false);
            } else {
                JLabel message = new JLabel(
                        "<html><body>Die Nachtroutine konnte bei ihrem letzten Durchlauf nicht erfolgreich ausgeführt werden.<br>Bitte prüfen Sie die Logfiles und beheben Sie die Ursache.</body></html>"
                );
                messagePanel.add(message, BorderLayout.CENTER);
            }
            
            dialog.setButtonPanel(buttons);
            // APPLICATION_MODAL makes setVisible(true) block until a button disposes the dialog,
            // so postLoginCheck returns only after the user has answered.
            dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            dialog.setMainComponent(messagePanel);
            dialog.setMainIcon(IconUtils.loadIcon("/icons/48x48/status/dialog-warning.png"));
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
        } else if (loginResult.loginInfos().getNachtroutineState()==LoginInfosDto.NachtroutineState.Error) {
            final StandardDialog dialog = new StandardDialog();
            // Holder written by the anonymous listener, because a local variable captured by it
            // must be effectively final. It is read after the modal dialog returns.
            final NachtroutineUnlockResult unlockResult = new NachtroutineUnlockResult();
            dialog.setTitle("Nachtroutine ergab Fehler");
            dialog.setHeaderTitle("Nachtroutine ergab Fehler");
            
            final ButtonPanel buttons = new ButtonPanel();
            
            buttons.getButton1().setVisible(true);
            buttons.getButton1().setText("Schließen");
            buttons.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
            buttons.getButton1().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {              
                    dialog.dispose();
                }
            });
            
            buttons.getButton2().setText("Nachtroutine entsperren");
            buttons.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok-apply.png"));
            // Marks the unlock as requested before sending the release. A failure is stored as a
            // NachtroutineLockException, so the check after the dialog can rethrow it.
            buttons.getButton2().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    //Nachtroutinenstatus zurücksetzen
                    unlockResult.unlockRequested = true;
                    GenericRequest request = new GenericRequest("dms");
                    request.setMethod("releaseNachtroutine");
                    
                    try {
                        client.getServerEngine().getGenericService().sendMessageWithVoidReturn(loginResult.loginSession(), request);
                    } catch (ServiceException e1) {
                        unlockResult.exception = new NachtroutineLockException(e1);
                    } catch (GenericException e1) {
                        unlockResult.exception = new NachtroutineLockException(e1);
                    }
                    
                    dialog.dispose();
                }
            });
            
            // The support button opens the support dialog over this dialog without closing it. It
            // is made visible explicitly only in the branch for users without admin rights.
            buttons.getButton3().setText("Support");
            buttons.getButton3().setIcon(IconUtils.loadIcon("/icons/16x16/devices/video-display.png"));
            buttons.getButton3().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    UIUtils.showSupportDialog(dialog);
                }
            });
            
            // Filled by one of three branches, by rights: a superadmin gets a plain label with the
            // unlock button, an admin gets a checkbox-gated unlock button, and other users get an
            // HTML pane.
            JComponent component = null;
            if (loginResult.loginSession().getUser().getUserRights()==UserRights.superadmin) {
               JLabel message = new JLabel(
                       "<html><body>Die Nachtroutine ergab bei ihrem letzten Durchlauf einen Fehler!</body></html>"
               );
               component = message;
               buttons.getButton2().setVisible(true);
               
               
           } else if (loginResult.loginSession().getUser().isAdmin()) { 
               // Same checkbox gating as in the warning dialog: the unlock button starts out
               // disabled and follows the checkbox.
               JPanel messagePanel = new JPanel(new BorderLayout());
               JLabel message = new JLabel(
                       "<html><body>Die Nachtroutine ergab bei ihrem letzten Durchlauf einen Fehler!<br>Eine Anmeldung ist nur nach Ihrer Freigabe oder durch eine Freigabe unseres Supports möglich!</body></html>"
               );
               final JCheckBox box = new JCheckBox("Ich habe die Mitteilung gelesen und verstanden. Nachtroutine freigeben");
               
               messagePanel.add(message, BorderLayout.CENTER);
               messagePanel.add(box, BorderLayout.SOUTH);
               
               box.addChangeListener(new ChangeListener() {
                   @Override
                   public void stateChanged(ChangeEvent e) {
                       buttons.getButton2().setEnabled(box.isSelected());
                   }
               });
               
               component = messagePanel;
               buttons.getButton2().setVisible(true);
               buttons.getButton2().setEnabled(false);
            } else {   
                // Stays empty when the login has no employee or when the server query fails, and
                // the link is then left out of the message.
                List<EmployeeDto> admins = new ArrayList<EmployeeDto>();
                // The label font and background are copied into the HTML style so the editor pane
                // looks like an ordinary label.
                Font font = UIManager.getFont("Label.font");
                Color c = UIManager.getColor("Label.background");
                String msg = ""
                        + "<html><head><style>"
                        + "body { margin:0px; background-color: "+Utils.getRGBHex(c)+"; font-family: "+font.getFamily()+"; font-size: "+font.getSize()+"; }"
                        + "</style></head><body><div>"
                        + "Die Nachtroutine ergab bei ihrem letzten Durchlauf einen Fehler!<br>Eine Anmeldung ist erst nach Freischaltung durch Ihren KFZ-Administrator, oder durch unseren Support möglich!";
                if (loginResult.loginSession().getMitarbeiter()!=null) {
                    try {
                        // Asks the server for all employees of the user's company and keeps those
                        // whose login is an admin.
                        List<EmployeeDto> mitarbeiter = client.getServerEngine().getCompanyEmployee(loginResult.loginSession().getMitarbeiter().getCompanyCode());
                        for (EmployeeDto employeeDto : mitarbeiter) {
                            if (employeeDto.isLoginIsAdmin()) {
                                admins.add(employeeDto);
                            }
                        }
                    } catch (ServerException e) {
                        LOG.error("Fehler bei der Abfrage der Mitarbeiter vom Server", e);
                    }
                }

                // The link is added only when at least one admin was found. The listener does not
                // check the href, so any activated link shows the list.
                if (!admins.isEmpty()) {
                    msg+= "<br><br><a href='admins'>Wer sind meine KFZ-Administratoren?</a>";
                }
                
                msg +="</div></body></html>"; 
                // A read-only JEditorPane with an HTML content type is used because a JLabel does
                // not deliver hyperlink events.
                final JEditorPane message = new JEditorPane("text/html", msg);
                message.setEditable(false);
                message.setBorder(null);
                message.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Hover events are ignored. Only a click builds the list from the admins
                        // fetched above and shows it over the dialog.
                        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                            String adminList = "<html><body>Die folgenden Anwender haben Admin-Rechte und können die Nachtroutine freischalten:<ul>";
                            for (EmployeeDto admin : admins) {
                                adminList += "<li>" + admin.getFullName() + "</li>";
                            }
                            adminList += "</ul></body></html>";
                            
                            UIUtils.showMessageDialog(dialog, adminList, "KFZ-Administratoren", JOptionPane.WARNING_MESSAGE);
                        }
                    }
                });

                // Setting the preferred size to its current value fixes it, so later layout passes
                // use the size computed for this HTML instead of recomputing it.
                message.setPreferredSize(message.getPreferredSize());
                
                component = message;
                buttons.getButton3().setVisible(true);
                buttons.getButton3().setEnabled(true);
            }   
            
            dialog.setButtonPanel(buttons);
            dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            dialog.setMainComponent(component);
            dialog.setMainIcon(IconUtils.loadIcon("/icons/48x48/status/dialog-error.png"));
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            // Blocks until a button disposes the dialog, since the dialog is application modal.
            dialog.setVisible(true);
            
            // Closing or Support alone leaves unlockRequested false, and the login is refused. A
            // requested unlock that failed rethrows the stored exception. A requested and
            // successful unlock returns normally.
            if (!unlockResult.unlockRequested) {
                throw new NachtroutineLockException("Abbruch wegen Nachtroutine");
            } else if (unlockResult.exception != null) {
                throw unlockResult.exception;
            }
        }
    }

    /**
     * Called only from the synchronized start methods, so listeners run while this object's
     * monitor is held.
     */
    private void fireDMSSessionStarted(AbstractDMSSession session) {
        for (DMSSessionContextListener dmsSessionContextListener : dmsSessionContextListeners) {
            dmsSessionContextListener.dmsSessionStarted(session);
        }
    }
    
    /**
     * Called only from the synchronized dmsSessionStopped, after the session has left its map.
     */
    private void fireDMSSessionStopped(AbstractDMSSession session) {
        for (DMSSessionContextListener dmsSessionContextListener : dmsSessionContextListeners) {
            dmsSessionContextListener.dmsSessionClosed(session);
        }
    }
    
    /**
     * Shows a new main session in one of three ways. With no frame, it builds the frame and its
     * menus around the session's panel. With a frame but no tabs, which is the second session, it
     * turns the content into tabs for all sessions sorted by company code. With tabs, it inserts
     * one tab at its sorted place. Every path then updates the menus for the new user and selects
     * the session.
     */
    private synchronized void addMainSessionToUI(MainDMSSession session) {
        // First main session: the frame and every menu item are created here, which also sets the
        // fields that userLoggedIn and the other menu methods use later.
        if (mainSessionFrame == null) {
            mainSessionFrame = new KFZFrame("KFZ3000");
            // The window manager's close is routed to requestCloseMainFrame, which asks each
            // session to close and stops at the first refusal.
            mainSessionFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            mainSessionFrame.setResizable(false);
            mainSessionFrame.setIconImage(IconUtils.loadImage("/icons/cps-fernau.png"));
            
            // Closing through the window is handled by the listener instead of by Swing.
            mainSessionFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    requestCloseMainFrame();
                }
            });
            
            JMenuBar bar = new JMenuBar();
            JMenu datei = new JMenu("Datei");
            
            // Checked, the item keeps the frame above other windows. Unchecked, it releases it.
            anheften = new JCheckBoxMenuItem("Anheften");
            anheften.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    mainSessionFrame.setAlwaysOnTop(e.getStateChange()==ItemEvent.SELECTED);
                }
            });
            // Enabled and disabled in selectedMainDMSSessionSwitched, depending on whether the
            // active session's company defines forms.
            formulare = new JMenuItem("Formulare ohne Datenfelder");
            
            formulare.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    startFormulareOhneDatenfelder();
                }
            });
            einstellungen = new JMenuItem("Einstellungen");
            einstellungen.setIcon(IconUtils.loadIcon("/icons/16x16/categories/preferences-system.png"));
            einstellungen.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    startSystemSettings();
                }
            });
            
            serverEinstellungen = new JMenuItem("Servereinstellungen");
            // Hidden until userLoggedIn finds an admin, and hidden again by userLoggedOut when no
            // admin remains.
            serverEinstellungen.setVisible(false);
            serverEinstellungen.setIcon(IconUtils.loadIcon("/icons/16x16/categories/preferences-system.png"));
            serverEinstellungen.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    startServerSettings();
                }
            });
            
            // Closes every main session and, once the last one has closed, starts a new login
            // through requestLogoutAll.
            abmelden = new JMenuItem("Abmelden");
            abmelden.setToolTipText("Meldet Sie ab und startet einen erneuten Login-Dialog");
            abmelden.setIcon(IconUtils.loadIcon("/icons/16x16/action/system-log-out.png"));
            abmelden.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    requestLogoutAll();
                }
            });
            
            // Behaves like closing the window: every session is asked to close, with no new login.
            beenden = new JMenuItem("Beenden");
            beenden.setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
            beenden.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    requestCloseMainFrame();
                }
            });
            
            datei.add(anheften);
            datei.add(formulare);
            datei.add(einstellungen);
            datei.add(serverEinstellungen);
            datei.add(abmelden);

            datei.add(beenden);
            bar.add(datei);
            
            // The contact list item only asks the message engine to restore the list. It does not
            // depend on any session.
            JMenu ansicht = new JMenu("Ansicht");
            JMenuItem showContactList = new JMenuItem("Kontaktliste anzeigen");
            showContactList.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    client.getMessageEngine().restoreContactList();
                }
            });
            ansicht.add(showContactList);
            bar.add(ansicht);
            
            // buildHilfeMenu assigns filetransfer, fileexplorer, testprogramme and the log items.
            // It must run before userLoggedIn below, which sets their visibility.
            JMenu hilfe = buildHilfeMenu();
            bar.add(hilfe);
            
            mainSessionFrame.setJMenuBar(bar);
            // The single session's menu panel is the whole content until a second session turns
            // the content into tabs.
            mainSessionFrame.add(session.getMenuPanel());
            
            // Escape asks for confirmation. Only a result of 1 logs out of the current company, as
            // in the night-routine question.
            UIUtils.installEscapeOperation(mainSessionFrame, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int answer = UIUtils.showConfirmDialog(
                            mainSessionFrame,
                            "Möchten Sie sich aus der aktuellen Firma wirklich abmelden?",
                            "Bitte bestätigen",
                            "Abmeldung aus aktueller Firma",
                            UIUtils.OPTIONS_YES_NO,
                            UIUtils.ICON_QUESTION);
                    
                    if (answer == 1) {
                        requestLogoutCurrent();
                    }
                }
            });
            
            // Packed before positioning, because the "right" placement needs the final frame
            // width.
            mainSessionFrame.pack();
            
            // "left" docks at the top left and "right" at the top right. Any other or missing
            // value restores the position saved by the last logout. For example, a 1920 pixel wide
            // screen and a 300 pixel frame put "right" at x = 1620.
            String pos = client.getFirstLoginSessionConfig().getString("main.ui.menu.open-position");
            
            if ("left".equals(pos)) {
                mainSessionFrame.setLocation(0, 0);
            } else if ("right".equals(pos)) {
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                mainSessionFrame.setLocation(screenSize.width-mainSessionFrame.getWidth(), 0);
            } else {
                // The last position is read from the session's own configuration, where
                // removeMainSessionFromUI saves it. The default is the top left corner.
                Point point = session.getLoginSession().getConfig().getPoint("main.ui.menu.last-position", new Point(0, 0));

                // A saved position that no longer lies on a screen, for instance after a monitor
                // was removed, falls back to the top left.
                if (!UIUtils.isLocationInScreenBounds(point)) {
                    point = new Point(0,0);
                }

                mainSessionFrame.setLocation(point);
            }
            mainSessionFrame.setVisible(true);
        } else if (tabbedPane == null) {
            // Tabs sit on the left, and their labels are drawn through VerticalLabelUI.
            tabbedPane = new JTabbedPane();
            tabbedPane.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 5));
            tabbedPane.setTabPlacement(JTabbedPane.LEFT);
            // Maps the selected tab back to its session by comparing menu panel identity and makes
            // that session active. An index of -1, meaning no selection, is ignored.
            tabbedPane.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    int index = tabbedPane.getSelectedIndex();
                    if (index < 0) {
                        return;
                    }
                    
                    // A copy of the values is iterated, so the map can change without disturbing
                    // the lookup.
                    List<MainDMSSession> sessions = new ArrayList<MainDMSSession>(mainDMSSessions.values());
                    for (MainDMSSession mainDMSSession : sessions) {
                        if (tabbedPane.getComponentAt(index)==mainDMSSession.getMenuPanel()) {
                            selectedMainDMSSessionSwitched(mainDMSSession);
                            return;
                        }
                    }
                }
            });
            
            // Replaces the single panel that was the content until now. That panel is added again
            // below as one of the tabs.
            mainSessionFrame.setContentPane(tabbedPane);
            // Sorted by company code so the tab order is stable. For example, an existing company
            // 5 and a new company 2 give tabs 2 and 5.
            List<MainDMSSession> sessions = new ArrayList<MainDMSSession>(mainDMSSessions.values());
            Collections.sort(sessions, new Comparator<MainDMSSession>() {
                @Override
                public int compare(MainDMSSession o1, MainDMSSession o2) {
                    int firma1 = ((KFZUser)o1.getLoginSession().getUser()).getFirma().getCompanyCode();
                    int firma2 = ((KFZUser)o2.getLoginSession().getUser()).getFirma().getCompanyCode();
                    
                    return Integer.compare(firma1, firma2);
                }
            });
            
            // Finds the new session's place in the sorted list. It is always present, because
            // startNewMainSession put it in the map before calling this.
            int index = 0;
            for (index = 0; index < sessions.size(); index++) {
                if (sessions.get(index) == session) {
                    break;
                }
            }
            
            // Each tab header is a panel: the label, or the label with a warning icon for internal
            // admins, goes in CENTER. The close icon is added to NORTH later, as the second
            // component.
            for (MainDMSSession s : sessions) {
                JPanel tabPanel = new JPanel(new BorderLayout(5,5));
                tabPanel.setOpaque(false);
                tabPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
                JLabel tabLabel = new JLabel("Firma "+((KFZUser)s.getLoginSession().getUser()).getFirma().getCompanyCode());
                tabLabel.setUI(new VerticalLabelUI(false));
                
                // Internal admin sessions carry a rotated warning icon below the label, so they
                // stand out among the tabs.
                if (s.getLoginSession().getUser().isInternalAdmin()) {
                    JPanel warningPanel = new JPanel(new BorderLayout(5,5));
                    warningPanel.setOpaque(false);
                    warningPanel.add(tabLabel, BorderLayout.CENTER);
                    JLabel warningIcon = new JLabel(new RotatedIcon(IconUtils.loadIcon("/icons/8x8/dialog-warning.png"), 270));
                    warningIcon.setToolTipText("Interner Admin eingeloggt!");
                    warningPanel.add(warningIcon, BorderLayout.SOUTH);
                    tabPanel.add(warningPanel, BorderLayout.CENTER);
                } else {
                    tabPanel.add(tabLabel, BorderLayout.CENTER);
                }
                
                // The tab body is the session's own menu panel. The first listener relies on that
                // identity to find the session of a tab.
                JPanel panel = s.getMenuPanel();
                tabbedPane.addTab("", panel);
                tabbedPane.setTabComponentAt(tabbedPane.getTabCount()-1, tabPanel);
            }
            
            // Clearing the selection before the close-icon listener exists means that the
            // selection set at the end fires both listeners: one switches the active session, the
            // other adds the close icon.
            tabbedPane.setSelectedIndex(-1);
            // Keeps the close icon only on the selected tab: it removes the second component from
            // every other header and adds a new icon to the selected one.
            tabbedPane.addChangeListener(new ChangeListener() {
                
                @Override
                public void stateChanged(ChangeEvent e) {
                    // Skips the header rebuild while a tab is being inserted in the branch for
                    // three or more sessions.
                    if (tabbedPaneIgnoreEvents) {
                        return;
                    }
                    //Schließen-Symbol nur am ausgewählten Reiter anzeigen
                    for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                        // A tab whose header is not yet set returns null here and is skipped.
                        JPanel tabPanel = (JPanel) tabbedPane.getTabComponentAt(i);
                        if (tabPanel==null) {
                            continue;
                        }
                        
                        if (i != tabbedPane.getSelectedIndex()) {
                            // A header with two components has a close icon, because that icon is
                            // the only component added after the label. Removing index 1 leaves
                            // just the label part.
                            if (tabPanel.getComponentCount()==2) {
                                tabPanel.remove(1);
                                tabPanel.validate();
                            }
                        } else {
                            // Each selection creates a new icon. Its click logs out the session of
                            // the currently selected tab, not necessarily the tab the icon was
                            // made for.
                            JLabel closeIcon = new JLabel(IconUtils.loadIcon("/icons/8x8/close-window.png"));
                            closeIcon.setToolTipText("Aus dieser Firma abmelden");
                            
                            closeIcon.addMouseListener(new MouseAdapter() {
                                @Override
                                public void mouseClicked(MouseEvent e) {
                                    requestLogoutCurrent();
                                }
                            });
                            tabPanel.add(closeIcon, BorderLayout.NORTH);
                            tabPanel.validate();
                        }
                    }
                }
            });
            
            // Selects the new session's tab, which fires both listeners as described above.
            tabbedPane.setSelectedIndex(index);
            
            // Packed again because tabs add width and height to the frame.
            mainSessionFrame.validate();
            mainSessionFrame.pack();
            
        } else {

            // Third and later main sessions: the tabs already exist, and only the new one is
            // inserted at its sorted place.
            List<MainDMSSession> sessions = new ArrayList<MainDMSSession>(mainDMSSessions.values());
            Collections.sort(sessions, new Comparator<MainDMSSession>() {
                @Override
                public int compare(MainDMSSession o1, MainDMSSession o2) {
                    int firma1 = ((KFZUser)o1.getLoginSession().getUser()).getFirma().getCompanyCode();
                    int firma2 = ((KFZUser)o2.getLoginSession().getUser()).getFirma().getCompanyCode();
                    
                    return Integer.compare(firma1, firma2);
                }
            });
            
            // As in the branch above, this finds the new session's index in company-code order. It
            // equals the index at which its tab must be inserted, because the existing tabs
            // already follow that order.
            int index = 0;
            for (index = 0; index < sessions.size(); index++) {
                if (sessions.get(index) == session) {
                    break;
                }
            }
            
            // The same header layout as in the branch above, built here for one session.
            JPanel tabPanel = new JPanel(new BorderLayout(5,5));
            tabPanel.setOpaque(false);
            tabPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
            JLabel tabLabel = new JLabel("Firma "+((KFZUser)session.getLoginSession().getUser()).getFirma().getCompanyCode());
            tabLabel.setUI(new VerticalLabelUI(false));
            
            if (session.getLoginSession().getUser().isInternalAdmin()) {
                JPanel warningPanel = new JPanel(new BorderLayout(5,5));
                warningPanel.setOpaque(false);
                warningPanel.add(tabLabel, BorderLayout.CENTER);
                JLabel warningIcon = new JLabel(new RotatedIcon(IconUtils.loadIcon("/icons/8x8/dialog-warning.png"), 270));
                warningIcon.setToolTipText("Interner Admin eingeloggt!");
                warningPanel.add(warningIcon, BorderLayout.SOUTH);
                tabPanel.add(warningPanel, BorderLayout.CENTER);
            } else {
                tabPanel.add(tabLabel, BorderLayout.CENTER);
            }
            
            // The flag mutes the close-icon listener during the insert and the reset to -1. The
            // session listener still ignores index -1 on its own.
            tabbedPaneIgnoreEvents = true;
            // Inserting at the sorted index keeps the tabs ordered by company code.
            tabbedPane.insertTab("", null, session.getMenuPanel(), null, index);
            tabbedPane.setTabComponentAt(index, tabPanel);
            // Clearing the selection makes the following setSelectedIndex a real change, so it
            // fires the listeners even if the insert already selected this index.
            tabbedPane.setSelectedIndex(-1);
            tabbedPaneIgnoreEvents = false;
            // With the flag cleared, this selection adds the close icon to the new tab and makes
            // its session active.
            tabbedPane.setSelectedIndex(index);
            // Weitere Reihen senkrechter Reiter legt das Metal-Look-and-Feel über die erste: das Fenster
            // wird (höchstens bis zur Bildschirmhöhe) so hoch, dass alle Reiter in einer Reihe stehen, und
            // so breit, dass der breiteste Inhalt Platz hat. Dessen Breite gilt vor dem Packen: ein
            // umbrochener HTML-Text meldet danach eine kleinere. Die Höhe wird am Reiterfeld gesucht,
            // damit das Fenster selbst nur einmal seine Größe ändert.
            int contentWidth = IntStream.range(0, tabbedPane.getTabCount())
                    .map(i -> tabbedPane.getComponentAt(i).getPreferredSize().width).max().orElse(0);
            // The pack gives the tab area its natural height before it is stretched.
            mainSessionFrame.pack();
            // Height of the tab area after the pack. It is the base for the maximum and for how
            // much the frame grows.
            int packedHeight = tabbedPane.getHeight();
            // The tab area may grow by as much as the frame is shorter than its screen. For
            // example, a 1080 pixel screen, a 700 pixel frame and a 640 pixel tab area give a
            // maximum of 1020.
            int maxHeight = packedHeight + mainSessionFrame.getGraphicsConfiguration().getBounds().height - mainSessionFrame.getHeight();
            // Grows the tab area one pixel at a time until all tabs fit in a single run or the
            // maximum is reached.
            while (tabbedPane.getTabRunCount() > 1 && tabbedPane.getHeight() < maxHeight) {
                tabbedPane.setSize(tabbedPane.getWidth(), tabbedPane.getHeight() + 1);
            }
            // Extra width needed so the widest tab content, measured before the pack, fits. For
            // example, content of 420 in a 380 pixel component gives 40, and any negative value is
            // clamped to 0.
            int missingWidth = Math.max(0, contentWidth - tabbedPane.getSelectedComponent().getWidth());
            // The frame grows by the missing width and by the height the tab area gained. In the
            // example above, 700 + (1020 − 640) = 1080 if the tab area had to reach the maximum.
            mainSessionFrame.setSize(mainSessionFrame.getWidth() + missingWidth,
                    mainSessionFrame.getHeight() + tabbedPane.getHeight() - packedHeight);
            mainSessionFrame.validate();
        }
        // Runs after the frame is built, since it changes the visibility of menu items created
        // there and may disable tabs of other sessions.
        userLoggedIn(session.getLoginSession(),session);
        UIUtils.bringToFront(mainSessionFrame);
        
        // Makes the new session active even when no tab change event reached the session listener,
        // such as in the single-frame case.
        selectedMainDMSSessionSwitched(session);
    }
    
    /**
     * Updates menus and sessions for a new main-session login. It shows admin tools by rights,
     * pauses other sessions of the same company, shows a pending dirty-shutdown warning, and for
     * the first main session compares the client clock with the server. It only ever makes items
     * visible. Hiding happens in userLoggedOut.
     */
    private void userLoggedIn(final LoginSession loginSession,MainDMSSession mainDMSSession) {
        // An internal admin always gets the file tools and the separator. An internal superadmin
        // also gets server settings and test programs, and an internal admin with admin rights
        // gets server settings.
        if (loginSession.getUser().isInternalAdmin()) {
            adminSeparator.setVisible(true);
            filetransfer.setVisible(true);
            fileexplorer.setVisible(true);
            
            if (loginSession.getUser().getUserRights()==UserRights.superadmin) {
                serverEinstellungen.setVisible(true);
                testprogramme.setVisible(true);
                // With the matching start parameter, a superadmin login starts the local tests on
                // the new session at once.
                if (client.getStartParams().isOpenTests()) {
                    final LocalTests localTests = new LocalTests(client, mainDMSSession);
                    localTests.startTests();
                }
            } else if (loginSession.getUser().isAdmin()) {
                serverEinstellungen.setVisible(true);
            }
        } else if (loginSession.getUser().isAdmin()) {
            serverEinstellungen.setVisible(true);
        } 

        // Only a regular KFZUser login pauses others, and internal admins are never paused. The
        // other non-internal KFZUser main sessions of the same company are paused and their tabs
        // disabled, so only the new one is used.
        if (!loginSession.getUser().isInternalAdmin() && loginSession.getUser() instanceof KFZUser) {
            int myFirma = ((KFZUser)loginSession.getUser()).getFirma().getCompanyCode();
            for ( MainDMSSession session : mainDMSSessions.values()) {
                if (session == mainDMSSession) {
                    continue;
                }
                
                if (session.getLoginSession().getUser().isInternalAdmin()) {
                    continue;
                }
                
                if (!(session.getLoginSession().getUser() instanceof KFZUser)) {
                    continue;
                }
                
                int theirFirma = ((KFZUser)session.getLoginSession().getUser()).getFirma().getCompanyCode();
                if (myFirma == theirFirma) {
                    // Tabs always exist when this is reached, because a match needs a second main
                    // session, and the second session creates the tabbed pane.
                    session.pauseSession(true);
                    int index = 0;
                    for (index = 0; index < tabbedPane.getTabCount(); index++) {
                        if (tabbedPane.getComponentAt(index) == session.getMenuPanel()) {
                            tabbedPane.setEnabledAt(index, false);
                            break;
                        }
                    }
                }
            }
        }
        

        // A dirty-shutdown flag in the client configuration gives one warning on the next login.
        // Deleting the flag afterwards keeps later logins from repeating it.
        if (client.getConfig().getBoolean("main.dirty-shutdown-flag")) {
            client.getNotificationEngine().addNotification(
                    NotificationEngine.NotificationType.Warning,
                    "Letzte Sitzung wurde abgebrochen",
                    "KFZ3000 wurde bei seiner letzten Verwendung nicht sauber beendet.\n"
                  + "Damit gewährleistet ist, dass alle verwendete Daten ordnungsgemäß zurückgespeichert wurden, stellen Sie beim Verlassen Ihres Arbeitsplatzs bitte sicher, dass KFZ3000 korrekt beendet wurde.",
                  -1, 
                  true);
            
            client.getConfig().delete("main.dirty-shutdown-flag");
        }

        
        // The clock check runs only for the first main session, so it is not repeated for further
        // company logins.
        if (mainDMSSessions.size() == 1) {
            Properties serverProperties = client.getServerEngine().getServerProperties();
            // The values come from the server properties. A missing or non-numeric property makes
            // Long.parseLong throw NumberFormatException out of this method.
            long diffToServer = Long.parseLong(serverProperties.getProperty("client.localtime.diff"));
            long maxDiff = Long.parseLong(serverProperties.getProperty("client.localtime.diff.max-deviation"));
            long serverTimeAtConnect = Long.parseLong(serverProperties.getProperty("localtime"));
            // The difference is compared by magnitude, so the client being either ahead of or
            // behind the server can warn. For example, a difference of −420 against a maximum of
            // 300 warns, and one of 200 does not.
            if (Math.abs(diffToServer) > maxDiff) {
                // The difference is added to the server time to give the client time at connect.
                // With −420 the client time is taken as 420 units earlier than the server time.
                long clientTimeAtConnect = serverTimeAtConnect + diffToServer;
                LocalDateTime localTimeClient = DateUtils.asLocalDateTime(clientTimeAtConnect);
                LocalDateTime localTimeServer = DateUtils.asLocalDateTime(serverTimeAtConnect);
                
                Notification notification = null;
                // The same calendar day gets a time warning. A different day gets a date warning.
                if (localTimeClient.toLocalDate().compareTo(localTimeServer.toLocalDate()) == 0) {
                    notification = client.getNotificationEngine().addNotification(
                            NotificationEngine.NotificationType.Warning,
                            "Abweichung der Zeit zum Server",
                            "Die Uhrzeit an Ihrem Arbeitsplatz weicht um mehr als 5 Minuten zum Server ab.\n"
                          + "Bitte klicken Sie hier für weitere Informationen",
                            0,
                            true);
                } else {
                    notification = client.getNotificationEngine().addNotification(
                            NotificationEngine.NotificationType.Warning,
                            "Datum zwischen Client und Server",
                            "Das Datum an Ihrem Arbeitsplatz weicht vom Datum am Server ab!\n"
                          + "Bitte klicken Sie hier für weitere Informationen",
                            0,
                            true);
                }
                
                // Clicking the notification closes it and opens a dialog with details. The
                // same-day test is repeated to choose between the clock text and the date text.
                notification.addClickListener((noti, event) -> {
                    noti.close();
                    if (localTimeClient.toLocalDate().compareTo(localTimeServer.toLocalDate()) == 0) {
                        // The same-day text shows both times to the second, plus the difference
                        // formatted by Utils.humanReadableTimeFull.
                        DateTimeFormatter clockFormat = DateTimeFormatter.ofPattern("HH:mm:ss");
                        UIUtils.showMessageDialog(null, 
                                String.format(
                                        """
                                        Zum Zeitpunkt des Verbindungsufbaus mit dem Server war es an diesem Client <b>%s Uhr</b>. \
                                        Am Server war es zum selben Zeitpunkt <b>%s Uhr</b>. Das macht eine Differenz von <b>%s</b>.<br><br>\
                                        Aufgrund technischer Rahmenbedingungen ist es sehr wichtig, dass eine Differenz von \
                                        <b>%s</b> zwischen Client und Server zukünftig nicht überschritten wird!<br><br>\
                                        Zukünftige Verbindungen zum Server werden daher möglicherweise abgewiesen.""",
                                        localTimeClient.format(clockFormat),
                                        localTimeServer.format(clockFormat),
                                        Utils.humanReadableTimeFull(diffToServer),
                                        "5 Minuten"),
                                "Starke Zeitabweichung zum Server", 
                                JOptionPane.QUESTION_MESSAGE);
                    }
                    else {
                        UIUtils.showMessageDialog(null, 
                                String.format(
                                        """
                                        Das Datum am Client ist mit dem <b>%s</b> abweichend zum Server. \
                                        Am Server ist derzeit der <b>%s</b>.<br><br>\
                                        Aufgrund technischer Rahmenbedingungen ist es sehr wichtig, dass eine Differenz von \
                                        %s zwischen Client und Server zukünftig nicht überschritten wird!<br><br>\
                                        Zukünftige Verbindungen zum Server werden daher möglicherweise abgewiesen.""",
                                        localTimeClient.format(DateUtils.dateTimeFormatter_dd_MM_yyyy),
                                        localTimeServer.format(DateUtils.dateTimeFormatter_dd_MM_yyyy),
                                        "5 Minuten"),
                                "Datum zwischen Client und Server nicht korrekt", 
                                JOptionPane.QUESTION_MESSAGE);
                    }
                });
            }
        }

    }
    
    /**
     * Updates menus and paused sessions after a main session ended. It hides admin items no
     * remaining session justifies and resumes the other sessions of the stopped user's company.
     */
    private void userLoggedOut(LoginSession loginSession,MainDMSSession session) {
        boolean isInternalAdmin = false;
        boolean isSuperAdmin = false;
        boolean isAdmin = false;
        
        // Rights are worked out from the sessions still running; the stopped one has already been
        // removed by dmsSessionStopped. Test programs stay visible only while an internal
        // superadmin session remains, server settings also while any admin remains. The file
        // tools and their separator stay visible while any internal admin remains.
        for (DMSSession s: getRunningSessions()) {
            if (s.getLoginSession().getUser().isAdmin()) {
                isAdmin = true;
            }
            if (s.getLoginSession().getUser().isInternalAdmin()) {
                isInternalAdmin = true;
                if (s.getLoginSession().getUser().getUserRights()==UserRights.superadmin) {
                    isSuperAdmin = true;
                } 
            }
        }
        
        // While any internal superadmin remains, nothing is hidden. Otherwise server settings
        // follow isAdmin, and the test programs are hidden.
        if (!isSuperAdmin) {
            serverEinstellungen.setVisible(isAdmin);
            testprogramme.setVisible(false);
            
            // The file tools and their separator are hidden only when no internal admin remains at
            // all.
            if (!isInternalAdmin) {
                filetransfer.setVisible(false);
                fileexplorer.setVisible(false);
                adminSeparator.setVisible(false);
            }
        }
        // The log menu depends on the active session as well as on the remaining sessions, so it
        // is recomputed too.
        updateLogMenuPermissions();

        // Mirror of the pause in userLoggedIn: the other non-internal KFZUser main sessions of the
        // same company are resumed and their tabs enabled again.
        if (!loginSession.getUser().isInternalAdmin() && loginSession.getUser() instanceof KFZUser) {
            int myFirma = ((KFZUser)loginSession.getUser()).getFirma().getCompanyCode();
            for (MainDMSSession mainDMSSession : mainDMSSessions.values()) {
                if (mainDMSSession == session) {
                    continue;
                }
                
                if (mainDMSSession.getLoginSession().getUser().isInternalAdmin()) {
                    continue;
                }
                
                if (!(mainDMSSession.getLoginSession().getUser() instanceof KFZUser)) {
                    continue;
                }
                
                int theirFirma = ((KFZUser)mainDMSSession.getLoginSession().getUser()).getFirma().getCompanyCode();
                if (myFirma == theirFirma) {
                    mainDMSSession.resumeSession();
                    // The tabbed pane may already be gone, because removeMainSessionFromUI sets it
                    // to null when only one session is left.
                    if (tabbedPane != null) {
                        int index = 0;
                        for (index = 0; index < tabbedPane.getTabCount(); index++) {
                            if (tabbedPane.getComponentAt(index) == mainDMSSession.getMenuPanel()) {
                                tabbedPane.setEnabledAt(index, true);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Takes a stopped main session out of the frame. Called from dmsSessionStopped after the
     * session has left mainDMSSessions, and it ends by recomputing rights in userLoggedOut.
     */
    private synchronized void removeMainSessionFromUI(MainDMSSession mainDMSSession) {
        if (tabbedPane != null) {
            // Two tabs means one session is left: the frame goes back to showing that session's
            // panel directly, without tabs.
            if (tabbedPane.getTabCount() == 2) {
                //es geht auf 1 runter, frame soll wieder kompakt werden
                MainDMSSession lastMainDMSSession = null;
                // The stopped session is already out of the map, so the first other value found is
                // the remaining session.
                for (MainDMSSession mainDMSSesion : mainDMSSessions.values()) {
                    if(mainDMSSession != mainDMSSesion) {
                        lastMainDMSSession = mainDMSSesion;
                        break;
                    }
                }
                //es sollte NIE NULL sein und wenns es doch ist, wüßte man gerne wieso
                if (lastMainDMSSession!=null) {
                    mainSessionFrame.setContentPane(lastMainDMSSession.getMenuPanel());
                    mainSessionFrame.validate();
                    mainSessionFrame.pack();
                    // Setting the field to null makes the next added session rebuild the tabs in
                    // the branch for a second session.
                    tabbedPane = null;
                }
                // Makes the remaining session active. A null argument is ignored by
                // selectedMainDMSSessionSwitched.
                selectedMainDMSSessionSwitched(lastMainDMSSession);
            } else {
                for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                    if (tabbedPane.getComponentAt(i)==mainDMSSession.getMenuPanel()) {
                        tabbedPane.removeTabAt(i);
                        break;
                    }
                }
            }
        } else {
            // No tabs means this was the only main session: the frame is saved and disposed. The
            // position is saved only when the frame is not iconified, so a minimized frame does
            // not overwrite the last real position.
            if (mainSessionFrame.getState() == Frame.NORMAL) {
                mainDMSSession.getLoginSession().getConfig().setPoint("main.ui.menu.last-position", mainSessionFrame.getLocationOnScreen());
            }
            mainSessionFrame.dispose();
            // Setting the field to null makes the next main session build a new frame with new
            // menu items.
            mainSessionFrame = null;
        }
        // Runs after the frame update, so it sees the state without the stopped session.
        userLoggedOut(mainDMSSession.getLoginSession(),mainDMSSession);
    }
    
    /**
     * Starts the empty forms in the active session. The menu item is disabled when the active
     * session's company defines no forms.
     */
    private void startFormulareOhneDatenfelder() {
        activeSession.requestStartLeereFormulare();
    }
    
    /**
     * Opens a frame to choose where the session menu and the programs open. The choice is stored
     * in the configuration returned by client.getFirstLoginSessionConfig.
     */
    private void startSystemSettings() {
        final StandardFrame settingsFrame = new StandardFrame();
        final SettingsPanel settingsPanel = new SettingsPanel();
        final ButtonPanel buttonPanel = new ButtonPanel();
        // Serves both buttons: Ok saves the three-way menu choice and the two-way program choice
        // before closing, while Abbrechen only closes.
        final ActionListener l = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (e.getSource()==buttonPanel.getButton1()) {
                    Config settings = client.getFirstLoginSessionConfig();
                    if (settingsPanel.getMenuDockLeft().isSelected()) {
                        settings.setString("main.ui.menu.open-position", "left");
                    } else if (settingsPanel.getMenuDockRight().isSelected()){
                        settings.setString("main.ui.menu.open-position", "right");
                    } else {
                        settings.setString("main.ui.menu.open-position", "float");
                    }
                    
                    if (settingsPanel.getProgramDock().isSelected()) {
                        settings.setString("main.ui.program.open-position", "docked");
                    } else {
                        settings.setString("main.ui.program.open-position", "float");    
                    }
                }
                
                settingsFrame.dispose();
            }
        };
        
        // Reads the same configuration that the Ok button writes.
        Config clientSettings = client.getFirstLoginSessionConfig();
        
        String menuOpenPosition = clientSettings.getString("main.ui.menu.open-position");
        String programOpenPosition = clientSettings.getString("main.ui.program.open-position");
        
        // Any value other than "right" or "float", including a missing one, preselects left.
        if ("right".equals(menuOpenPosition)) {
            settingsPanel.getMenuDockRight().setSelected(true);
        } else if ("float".equals(menuOpenPosition)) {
            settingsPanel.getMenuFloat().setSelected(true);
        } else {
            settingsPanel.getMenuDockLeft().setSelected(true);
        }
        
        // Only "float" preselects floating programs. Everything else, including no value,
        // preselects docked.
        if ("float".equals(programOpenPosition)) {
            settingsPanel.getProgramFloat().setSelected(true);
        } else {
            settingsPanel.getProgramDock().setSelected(true);
        }
        
        buttonPanel.getButton1().setVisible(true);
        buttonPanel.getButton1().setText("Ok");
        buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok-apply.png"));
        buttonPanel.getButton1().addActionListener(l);
        
        buttonPanel.getButton2().setVisible(true);
        buttonPanel.getButton2().setText("Abbrechen");
        buttonPanel.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-cancel.png"));
        buttonPanel.getButton2().addActionListener(l);
        
        settingsFrame.setTitle("Einstellungen");
        settingsFrame.setHeaderTitle("Einstellungen");
        settingsFrame.setIconImage(IconUtils.loadImage("/icons/16x16/categories/preferences-system.png"));
        settingsFrame.setMainComponent(settingsPanel);
        settingsFrame.setButtonPanel(buttonPanel);
        settingsFrame.pack();
        settingsFrame.setLocationRelativeTo(null);
        settingsFrame.setVisible(true);
    }
    
    /**
     * Opens the server settings with the login session of a running superadmin, or else of a
     * running admin. With neither, nothing opens. Any exception from the settings pane is shown in
     * an error dialog.
     */
    private void startServerSettings() {
        //LoginSession eines Superadmins bevorzugen, sonst die eines Admins nehmen
        LoginSession loginSession = null;
        // The first pass looks only for a superadmin, so one is preferred even when an admin comes
        // earlier in the list.
        for (DMSSession dmsSession : getRunningSessions()) {
            if (dmsSession.getLoginSession().getUser().getUserRights() == UserRights.superadmin) {
                loginSession = dmsSession.getLoginSession();
                break;
            }
        }
        
        if (loginSession == null) {
            for (DMSSession dmsSession : getRunningSessions()) {
                if (dmsSession.getLoginSession().getUser().isAdmin()) {
                    loginSession = dmsSession.getLoginSession();
                    break;
                }
            }
        }
        
        if (loginSession != null) {
            try {
                SettingsPane.editSettings(client,loginSession);
            } catch(Exception e)  {
                ExceptionHandler.showUnexpectedErrordialog(null,e);
            }
        }
    }
    
    /**
     * Makes the given main session active and updates the items that depend on it. A null session
     * or the already active one leaves everything as it is.
     */
    private void selectedMainDMSSessionSwitched(MainDMSSession newActiveSession) {
        if (newActiveSession != null && activeSession != newActiveSession) {
            activeSession = newActiveSession;
            updateLogMenuPermissions();
            LOG.trace("Selektierte Session änderte sich auf: "+activeSession.getSessionID());
            
            // The forms item follows the new active session: it is enabled when forms exist and
            // disabled with an explaining tooltip when they do not.
            if (activeSession.isLeerFormularAvailable()) {
                formulare.setEnabled(true);
                formulare.setToolTipText(null);
            } else {
                formulare.setEnabled(false);
                formulare.setToolTipText("Keine Formulare in der aktuellen Firma definiert");
            }
        }
    }

    /**
     * Recomputes the Logs menu: it is visible while any session has an internal admin or the
     * active session has admin rights. The invoice dispatch item is enabled only for the latter.
     */
    private void updateLogMenuPermissions() {
        boolean internalAdminLoggedIn = getRunningSessions().stream()
                .anyMatch(session -> session.getUser().isInternalAdmin());
        // The active session counts only while it is still registered, because activeSession can
        // still point to a session that dmsSessionStopped has already removed.
        boolean activeAdmin = activeSession != null
                && mainDMSSessions.get(activeSession.getSessionID().toString()) == activeSession
                && (activeSession.getUser().isAdmin()
                || activeSession.getUser().isInternalAdmin());
        mailLogs.setVisible(internalAdminLoggedIn || activeAdmin);
        invoiceDispatchLogs.setEnabled(activeAdmin);
        logsMenu.setVisible(internalAdminLoggedIn || activeAdmin);
    }

    /**
     * Logs out of the current company. With tabs, it asks the selected tab's session to close.
     * With a single session, it closes that session and then starts a new login.
     */
    private void requestLogoutCurrent() {
        if (tabbedPane != null) {
            MainDMSSession searchedSession = null;
            
            // The selected session is looked up under the monitor, because other threads change
            // the map.
            synchronized (this) {                    
                for (MainDMSSession session : mainDMSSessions.values()) {
                    if (session.getMenuPanel() == tabbedPane.getSelectedComponent()) {
                        searchedSession = session;
                        break;
                    }
                }
            }
            
            searchedSession.requestClose();
        } else {
            // The extra reference keeps the client alive after the last session stops and
            // dmsSessionStopped releases the session reference. Without it, the new login could
            // never be started.
            client.getLifecycleService().incrementLifecycleReference();
            // requestClose returns whether the session agreed to close. Only then is a new
            // application started, on its own thread, and the extra reference is released in
            // finally whether the start works or fails.
            if (mainDMSSessions.values().iterator().next().requestClose()) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            dmsEnvironment.startApplication();
                        } catch (DMSException e) {
                            LOG.error("Fehler beim Starten einer weiteren Applikation", e);
                        } finally {
                            client.getLifecycleService().decrementLifecycleReference();
                        }
                    }
                };
                thread.start();
            } else {
                // A refused close releases the extra reference at once, leaving the count as
                // before.
                client.getLifecycleService().decrementLifecycleReference();
            }
        }
    }

    /**
     * Closes every main session in map order, stopping at the first refusal, and starts a new
     * login after the last one has closed. For example, with three sessions, the first and second
     * are closed plainly, and the third is closed with the lifecycle reference held and then a new
     * application is started.
     */
    private void requestLogoutAll() {
        ArrayList<MainDMSSession> copyOfRunningSessions = null;  
        
        // The copy is taken under the monitor, because each close removes its session from the
        // live map.
        synchronized (this) {                    
            copyOfRunningSessions = new ArrayList<MainDMSSession>(mainDMSSessions.values());
        }
        
        for (int i = 0; i < copyOfRunningSessions.size(); i++) {
            // The last session is closed as in requestLogoutCurrent: an extra lifecycle reference
            // is held around the close and the restart. With a single session, the first pass of
            // the loop takes this path.
            if (i==copyOfRunningSessions.size()-1) {
                
                //die letzte, also wollen wir einen neuen starten
                client.getLifecycleService().incrementLifecycleReference();
                
                // The restart and the release of the reference follow the same rules as in
                // requestLogoutCurrent.
                if (copyOfRunningSessions.get(i).requestClose()) {
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                dmsEnvironment.startApplication();
                            } catch (DMSException e) {
                                LOG.error("Fehler beim Starten einer weiteren Applikation", e);
                            } finally {
                                client.getLifecycleService().decrementLifecycleReference();
                            }
                        }
                    };
                    thread.start();
                } else {
                    client.getLifecycleService().decrementLifecycleReference();
                }
                break;
            }


            // A session that refuses to close ends the whole logout. The sessions after it stay
            // open, and no new login is started.
            if (!copyOfRunningSessions.get(i).requestClose()) {
                return;
            }
        }

    }
    
    /**
     * Opens or reshows the invoice dispatch window of the active session. It needs JavaFX and an
     * active session that has admin rights and is still registered.
     */
    private void showInvoiceDispatch() {
        // Without JavaFX, the user only gets a notice and no window is created.
        if (!ClientJavaFx.isAvailable()) {
            UIUtils.showMessageDialog(mainSessionFrame,
                    "Für die Versandübersicht muss der Client mit JavaFX gestartet werden.",
                    "Rechnungsversand",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Checked and created under the monitor, so that a session stopping at the same moment
        // cannot leave behind a window for a session that is already gone.
        synchronized (this) {
            MainDMSSession session = activeSession;
            // No window opens during shutdown, without an active session, for a user without admin
            // or internal admin rights, or for an active session that is no longer in the map.
            if (shuttingDown
                || session == null
                || (!session.getUser().isAdmin() && !session.getUser().isInternalAdmin())
                || mainDMSSessions.get(session.getSessionID().toString()) != session) {
                return;
            }
            // One window per session is created and then reused. show() is called for a new window
            // and for an existing one alike.
            invoiceDispatchWindows.computeIfAbsent(session,
                    ignored -> new InvoiceDispatchWindow(mainSessionFrame, client.getDatabaseEngine(),
                            session.getCompany().getCompanyCode()))
                    .show();
        }
    }
    
    /**
     * Asks each main session to close, stopping at the first refusal, and starts no new login.
     * Once no session of either kind remains, dmsSessionStopped releases the last lifecycle
     * reference.
     */
    private void requestCloseMainFrame() {
        Collection<MainDMSSession> copyOfRunningSessions = null;  
        
        synchronized (this) {                    
            copyOfRunningSessions = new ArrayList<MainDMSSession>(mainDMSSessions.values());
        }
        
        // Iterates a copy taken under the monitor, because each close removes its session from the
        // live map.
        for (MainDMSSession session : copyOfRunningSessions) {
            if (!session.requestClose()) {
                return;
            }
        }
    }
    
    /**
     * Builds the help menu and assigns the menu item fields that other methods show and hide. The
     * internal-admin tools and the Logs menu start hidden, and invoice dispatch starts disabled. A
     * help tree built from the beschreibungen directory is appended when that directory exists.
     */
    private JMenu buildHilfeMenu() {
        JMenu hilfe = new JMenu("Hilfe");
        JMenuItem fernwartung = new JMenuItem("Fernwartung");
        fernwartung.setIcon(IconUtils.loadIcon("/icons/WebEmail/16x16/visitor_man-internet.png"));
        JMenuItem showConnectedUsers = new JMenuItem("Angemeldete Benutzer anzeigen");
        showConnectedUsers.setIcon(IconUtils.loadIcon("/icons/UserManagement/16x16/user_symbol_blue-logs.png"));
        JMenuItem showOpenedFiles = new JMenuItem("Anzeige geöffneter Dateien");
        showOpenedFiles.setIcon(IconUtils.loadIcon("/icons/Basic/16x16/folder_open.png"));
        JMenuItem changelogs = new JMenuItem("Letzte Änderungen anzeigen");
        changelogs.setIcon(IconUtils.loadIcon("/icons/Development/16x16/results.png"));
        JMenuItem module = new JMenuItem("Modulfreigaben");
        module.setIcon(IconUtils.loadIcon("/icons/Development/16x16/module.png"));
        JMenuItem printerConfigManager = new JMenuItem("Drucker Config Manager");
        printerConfigManager.setIcon(IconUtils.loadIcon("/icons/Development/16x16/results.png"));        
        // The file transfer item is visible only while an internal admin is logged in.
        // userLoggedIn and userLoggedOut switch it.
        filetransfer = new JMenuItem("Daten zu Beispielsoft senden");
        filetransfer.setIcon(IconUtils.loadIcon("/icons/Basic/16x16/cloud.png"));
        filetransfer.setVisible(false);
        fileexplorer=new JMenuItem("Dateiexplorer");
        fileexplorer.setIcon(IconUtils.loadIcon("/icons/Multimedia/16x16/media_file-find.png"));
        fileexplorer.setVisible(false);
        testprogramme=new JMenuItem("Testprogramme");
        testprogramme.setIcon(IconUtils.loadIcon("/icons/Development/16x16/test.png"));
        testprogramme.setVisible(false);

        // Hidden until updateLogMenuPermissions finds an internal admin or an active admin.
        logsMenu = new JMenu("Logs");
        logsMenu.setIcon(IconUtils.loadIcon("/icons/Development/16x16/application-logs.png"));
        logsMenu.setVisible(false);
        mailLogs = new JMenuItem("Email Logs");
        mailLogs.setIcon(IconUtils.loadIcon("/icons/WebEmail/16x16/mail_send.png"));
        mailLogs.setVisible(false);
        invoiceDispatchLogs = new JMenuItem("Rechnungsversand");
        invoiceDispatchLogs.setIcon(IconUtils.loadIcon("/icons/Business/16x16/invoice-to_mail.png"));
        invoiceDispatchLogs.setEnabled(false);
        // showInvoiceDispatch repeats the rights check itself, so the item's enabled state is not
        // the only guard.
        invoiceDispatchLogs.addActionListener(event -> showInvoiceDispatch());

        showConnectedUsers.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Shows the connected users using the login session of the first running
                    // session.
                    ConnectedUserInfosPane.showConnectedUsers(client, getRunningSessions().iterator().next().getLoginSession(), mainSessionFrame);
                } catch (ServiceException e1) {
                    ExceptionHandler.showUnexpectedErrordialog(null, e1);
                } catch (GenericException e1) {
                    ExceptionHandler.showUnexpectedErrordialog(null, e1);
                }          
            }
        });
        
        showOpenedFiles.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    OpenedFilesInfosPane.showOpenedFiles(client);
                } catch (ServiceException e1) {
                    ExceptionHandler.showUnexpectedErrordialog(null, e1);
                } catch (GenericException e1) {
                    ExceptionHandler.showUnexpectedErrordialog(null, e1);
                }          
            }
        });    
        
        fernwartung.addActionListener(new ActionListener() {             
            @Override
            public void actionPerformed(ActionEvent e) {
                // The remote support program is expected as a file in the DMS base path. A missing
                // file gives a notice instead of an error dialog.
                File fernwartung = new File(dmsEnvironment.getBasePath(), "TeamViewerQS_de-idc2dhprbx.exe");
                if (fernwartung.exists()) {
                    try {
                        Desktop.getDesktop().open (fernwartung);
                    } catch (IOException e1) {
                        LOG.error("Fehler beim Starten der Fernwartung",e1);
                        ExceptionHandler.showUnexpectedErrordialog(mainSessionFrame, e1, null, "Fehler beim Starten der Fernwartung");
                    }
                } else {
                    LOG.error("Fehler beim Starten der Fernwartung: Die Datei '"+fernwartung.getAbsolutePath()+"' wurde nicht gefunden");
                    UIUtils.showMessageDialog(mainSessionFrame, "Der TeamViewer QuickSupport wurde nicht gefunden!", "Fehler", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        
        changelogs.addActionListener(new ActionListener() {              
            @Override
            public void actionPerformed(ActionEvent e) {
                // Changelogs are read from changelog.dat in the DMS base path. A JAXBException
                // while displaying them is logged and shown.
                File changelog = new File(client.getDMSEnvironment().getBasePath(), "changelog.dat");
                try {
                    client.displayChangelogs(changelog);
                } catch (JAXBException e1) {
                    LOG.error("Fehler beim Starten der Changelogs",e1);
                    ExceptionHandler.showUnexpectedErrordialog(mainSessionFrame, e1, null, "Fehler beim Öffnen der Changelogs");
                }
            }
        });
        
        filetransfer.addActionListener(new ActionListener() {               
            @Override
            public void actionPerformed(ActionEvent e) {
                FileTransferPane.showFileTransferPane(client);
            }
        });
        
        fileexplorer.addActionListener(new ActionListener () {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    FileExplorerPane.showFilesExplorerPane(client,getFirstDMSLoginSession());
                } catch (FileExplorerException e1) {
                    ExceptionHandler.showUnexpectedErrordialog(mainSessionFrame, e1, null, "Fehler beim Öffnen des Dialog");
                }
            }
        });


        mailLogs.addActionListener(e -> MailLogPane.showLogs(client, mainSessionFrame));
        
        module.addActionListener(new ActionListener () {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Module releases and the test programs below act on the active session, not on
                // all sessions.
                activeSession.requestStartModulfreigaben();
            }
        });

        printerConfigManager.addActionListener(new ActionListener () {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The printer configuration manager is launched on clientprinterconfig.xml in the
                // DMS config path.
                Path confiFolder = client.getDMSEnvironment().getConfigPath().toPath();
                Path printerXMLFile = confiFolder.resolve("clientprinterconfig.xml");
                DruckManager.launch( printerXMLFile );
            }
        });

        testprogramme.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent e) {
                final LocalTests localTests = new LocalTests(client, activeSession);
                localTests.startTests();
            }          
        });
        
        hilfe.add(fernwartung);
        hilfe.add(showConnectedUsers);
        hilfe.add(showOpenedFiles);
        hilfe.add(changelogs);
        hilfe.add(module);
        hilfe.add(printerConfigManager);
        // The separator and the tools after it are visible only for internal admins, and the Logs
        // submenu follows updateLogMenuPermissions.
        hilfe.add(adminSeparator);

        hilfe.add(filetransfer);
        hilfe.add(fileexplorer);
        hilfe.add(testprogramme);
        hilfe.add(logsMenu);
        logsMenu.add(mailLogs);
        logsMenu.add(invoiceDispatchLogs);

        // The beschreibungen directory in the base path becomes a menu tree below a separator.
        // Without it, only a warning is logged, and the fixed items above remain.
        File beschreibungen = new File(dmsEnvironment.getBasePath(), "beschreibungen");
        if (beschreibungen.exists()) {
            hilfe.addSeparator();
            buildBeschreibungenRecursive(beschreibungen, hilfe);
        } else {
            LOG.warn("Das Verzeichnis '"+beschreibungen.getAbsolutePath()+"' wurde nicht gefunden. Der Hilfebaum kann nicht aufgebaut werden");
        }
        return hilfe;
    }
    
    /**
     * Adds a menu entry for each file under file. A directory becomes a submenu, kept only when it
     * ends up with at least one entry. Other files become items with the extension cut off, and
     * files with a .db extension in any casing are skipped. For example, "Anleitung.PDF" gives an
     * item "Anleitung" with an icon, while "daten.DB" is left out.
     */
    private void buildBeschreibungenRecursive(File file, JMenu menu) {
        if (file.isDirectory()) {
            // File.listFiles makes no promise about order, so the order of the entries follows
            // what the file system returns.
            for (File listFile : file.listFiles()) {
                if (listFile.isDirectory()) {
                    JMenu submenu = new JMenu(listFile.getName());
                    buildBeschreibungenRecursive(listFile, submenu);
                    // An empty or all-skipped directory adds nothing, so no empty submenus appear.
                    if (submenu.getMenuComponentCount()>0) {
                        submenu.setIcon(IconUtils.loadIcon("/icons/16x16/mimetypes/inode-directory.png"));
                        menu.add(submenu);
                    }
                } else {
                    // A plain file is handed to the same method with the current menu, where the
                    // branch for files turns it into an item.
                    buildBeschreibungenRecursive(listFile, menu);
                }
            }
        } else {
            // The pattern splits off the last dot segment as the extension. Group 3 is null when
            // the name has no dot followed by at least one character.
            Matcher m = FilenamePattern.matcher(file.getName());
            if (m.matches()) {
                String name = m.group(1);
                String suffix = m.group(3);
                // Files with the extension db are left out of the menu. equalsIgnoreCase also
                // catches DB and Db.
                if (suffix!=null && suffix.equalsIgnoreCase("db")) {
                    //Datenbank? -> Abbruch!
                    return;
                }
                
                JMenuItem item = new JMenuItem(name);
                // Only files with an extension get a mimetype icon. A failed lookup is logged and
                // the item stays without an icon.
                if (suffix!=null) {
                    try {
                        item.setIcon(UIUtils.getMimetypeIconForFile(file));
                    } catch (IOException e1) {
                        LOG.error("Mimetype für Datei "+file.getAbsolutePath()+" konnte nicht ermittelt werden", e1);
                    }
                }
                // Each item carries its own listener bound to its file.
                item.addActionListener(new BeschreibungenActionListener(file));
                menu.add(item);
            } else {
                LOG.warn("Die Datei '"+file.getAbsolutePath()+"' entsprach nicht den Dateinamenskonventionen und wird ignoriert");
            }       
        }
    }
    
    /**
     * Inner rather than static, so it can use mainSessionFrame as the parent of the error dialog.
     */
    class BeschreibungenActionListener implements ActionListener {
        private File file;
        
        public BeschreibungenActionListener(File file) {
            this.file = file;
        }
        
        /**
         * Opens the file with the desktop's default application for its type. An IOException is
         * logged and shown over the main frame.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            LOG.debug("Öffnen von "+file.getAbsolutePath());
            try {
                Desktop.getDesktop().open(file);
            } catch (IOException e1) {
                LOG.error("Fehler beim Starten der Beschreibung '"+file.getAbsolutePath()+"'", e1);
                ExceptionHandler.showUnexpectedErrordialog(mainSessionFrame, e1, null, "Fehler beim Starten der Beschreibung");
            }         
        }
    }
}
