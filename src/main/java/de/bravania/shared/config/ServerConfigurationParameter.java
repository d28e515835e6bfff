package de.bravania.shared.config;

public interface ServerConfigurationParameter {
  /** Version of this interface */
  public final static int Version = 1;
  
  /** Default PSK for password decryption */
  public final static char[] PSK = new char[] {'P','S','K','_','P','L','A','C','E','H','O','L','D','E','R'};
  
  /** Version at which the config file was stored */
  public final static String CONFIGURATION_VERSION = "$version";
  /** Version to expect from the active DMS, used to perform upgrades*/
  public final static String UPGRADE_VERSION = "upgrade.version";

  /** path to the directory where DMS tool are located, this is primarily mandatory for running other DMS module tools */
  @Parameter
  public final static String DMS_PATH = "dms.path";
  
  /** program path of the DMS client */
  @Parameter
  public final static String DMS_CLIENT_PROGRAM_PATH = "dms.client.program-path";
  /** data path of the DMS client */
  @Parameter
  public final static String DMS_CLIENT_DATA_PATH = "dms.client.data-path";
  
  
  /** ctree host used by the DMS */
  @Parameter(defaultValue = "auto")
  public final static String DMS_CTREE_HOST = "dms.ctree.host";

  /** name of the driver used during pdf exports */
  @Parameter(defaultValue = "BI")
  public final static String DMS_PDF_DRIVER = "dms.pdf-driver";
  
  /** should the kdnrkey be overridden during initial setup?
   * This is to prevent always deleting the key in case of reinstallation */
  @Parameter(defaultValue = "false")
  public final static String DMS_KDNR_KEY_OVERRIDE = "dms.kdnrkey.override";
  
  /** internal kdnr (normally written in the config file during first installation) */
  @Parameter
  public final static String DMS_KDNR = "dms.kdnr";
  
  /** kdnr key (normally written in the config file during first installation) */
  @Parameter
  public final static String DMS_KEY = "dms.key";
 

  /** Daily time at which updater checks */
  @Parameter(defaultValue = "03:00")
  public final static String UPDATER_CHECKTIME = "updater.checktime";
  /** Decides whether new updates are automatically installed or if manual steps are required */
  @Parameter(defaultValue = "true")
  public final static String UPDATER_AUTOINSTALL = "updater.autoinstall";
  /** Disable dms patch mechanism */
  @Parameter(defaultValue = "false")
  public final static String DMSUPDATER_DISABLED = "dmsupdater.disabled";
 

  /** Enable core debugging information */
  @Parameter(defaultValue = "false")
  public final static String DEBUG_CORE = "debugging.core";
  /** Enable global debugging information  */
  @Parameter(defaultValue = "false")
  public final static String DEBUG_GLOBAL = "debugging.global";
  /** Enable COBOL debugging mode  */
  @Parameter(defaultValue = "false")
  public final static String COBOL_DEBUGGING = "cobol.debugging";



  /** Log level for logging in the server, default is INFO */
  @Parameter(defaultValue = "INFO")
  public final static String LOGGER_SERVER_LEVEL = "logger.server.level";
  /** Enables tracing of the client communication */
  @Parameter(defaultValue = "false")
  public final static String LOGGER_TRACE_CLIENTCOMM = "logger.trace.clientcomm";
  
  /** Indicates whether logs of the same connection are grouped to easier
   * distinguish between individual connections. This creates a new log file
   * for every connection */
  @Parameter(defaultValue = "true")
  public final static String LOGGER_GROUP_LOGS = "logger.group.logs";



  /** ports on which the web server will listen */
  @Parameter(defaultValue = "[37269]")
  public final static String HTTP_SERVER_ENGINE_PORTS = "httpserver.ports";
  /** SSL ports on which the web server will listen */
  @Parameter(defaultValue = "[37270]")
  public final static String HTTP_SERVER_ENGINE_PORTS_SSL = "httpserver.ports.ssl";
  /** Enables tracing of the web server */
  @Parameter(defaultValue = "false")
  public final static String HTTP_SERVER_TRACE = "httpserver.trace";
  /** Port of the trace redirect */
  @Parameter(defaultValue = "37280")
  public final static String HTTP_SERVER_TRACE_REDIRECT_PORT = "httpserver.trace.redirect.port";
  /** Port at which the socket server is listening for new clients */
  @Parameter(defaultValue = "37268")
  public final static String COMMUNICATION_SOCKET_SERVER_PORT = "communication.socket.port"; 


  /** Defines whether clients should use a proxy server when connecting to the
   * internet */
  @Parameter(defaultValue = "false")
  public final static String HTTP_PROXY = "http.proxy";
  /** Proxy host address to use */
  @Parameter
  public final static String HTTP_PROXY_HOST = "http.proxy.host";
  /** Proxy host port to use */
  @Parameter
  public final static String HTTP_PROXY_PORT = "http.proxy.port";
 

  /** Default sender mail address used by the mail system */
  public final static String MAIL_SMTP_DEFAULT_SENDER = "mail.smtp.sender";
  /** Indicates whether or not mail messages should be sent using the sender 
   * address as set in the special email field in client configuration. If this 
   * field is
   * empty, this parameter does not change anything. Otherwise, the sender
   * address is used instead of the default one whenever invoking the DMS mail
   * system via scripts in order to send emails. */
  public final static String MAIL_SMTP_ACCEPT_ALIASES = "mail.smtp.accept-aliases";
      
  
  /** Mail address of the customer */
  @Parameter
  public final static String CUSTOMER_MAILADDRESS = "customer.mail";

  /** Indicates whether or not mails are sent via SMTP (disabled by default) */
  @Parameter(defaultValue = "false")
  public final static String MAIL_SMTP_ENABLED = "mail.smtp.enabled";
  /** SMTP host/server to use for outgoing connections */
  @Parameter
  public final static String MAIL_SMTP_HOST = "mail.smtp.host";
  /** Port used for sending mail over SMTP **/
  @Parameter
  public final static String MAIL_SMTP_PORT = "mail.smtp.port";
  /** Indicates whether SSL and/or TLS encryption for SMTP communication is used */
  @Parameter(defaultValue = "DISABLED")
  public final static String MAIL_SMTP_CONNECTION_SECURITY = "mail.smtp.connection-security";
  /** Indicates whether the SMTP host should be trusted */
  @Parameter(defaultValue = "false")
  public final static String MAIL_SMTP_TRUST_HOST = "mail.smtp.host.trust";
  /** Indicates whether SMTP connections require authentication */
  @Parameter(defaultValue = "false")
  public final static String MAIL_SMTP_AUTH = "mail.smtp.auth";
  /** SMTP user for authentication */
  @Parameter
  public final static String MAIL_SMTP_AUTH_USER = "mail.smtp.auth.user";
  /** SMTP password for authentication */
  @Parameter
  public final static String MAIL_SMTP_AUTH_PASS = "mail.smtp.auth.pass";

  

  /** Port at which the database engine expects connections */
  @Parameter(defaultValue = "5474")
  public final static String DATABASE_MANAGED_PORT = "db.managed.port";
  /** Max amount of concurrent managed database connections */
  @Parameter(defaultValue = "100")
  public final static String DATABASE_MANAGED_MAX_CONNECTIONS = "db.managed.max-connections";
  /** Additional networks/IP addresses that will be allowed by the database to connect to it */
  @Parameter
  public final static String DATABASE_MANAGED_ADDITIONAL_NETWORKS = "db.managed.additional-networks";
  /** Amount of days that Tracefiles are being kept before they are deleted */
  @Parameter(defaultValue = "90")
  public final static String DATABASE_FILESERVER_TRACEFILES_KEEP_DAYS = "db.fileserver.tracefiles-keepdays";
  
  /** Enable the automatic mirror creation feature */
  @Parameter(defaultValue = "false")
  public final static String DATABASE_MIRRORENGINE_ENABLED = "db.mirrorengine.enabled";
  /** Refresh intervall of the mirror engine */
  @Parameter(defaultValue = "1")
  public final static String DATABASE_MIRRORENGINE_REFRESHINTERVALL = "db.mirrorengine.refreshintervall";
  
  
  /** if set to true, certain events will generate an SMS automatically */
  @Parameter(defaultValue = "true")
  public final static String SMS_EVENTGENERATED_ENABLED = "sms.eventgenerated.enabled";
  
}
