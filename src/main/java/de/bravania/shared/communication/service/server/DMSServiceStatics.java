package de.bravania.shared.communication.service.server;

import de.dmsserver.api.comm.endpoint.service.ServiceStatics;
import de.bravania.shared.config.Parameter;

/**
 * Identifiers for the DMS service: method ids (short), error codes (int) and connection property
 * keys. Renumbering a constant changes every caller that compares against the old value.
 */
public interface DMSServiceStatics extends ServiceStatics {

  /**
   * Interface fields are implicitly public static final, so leaving out public here changes
   * nothing.
   */
  static final String Service_Name = "DMSService";
  
  /** Retrieve available firms from server **/
  public static final short Method_GetFirmen = 1;

  /** Authenticate the user against the local DMS **/
  @Deprecated
  public static final short Method_AuthenticateDMSUser = 2;
  /** Authenticate the user against the Fibu accounts database **/
  @Deprecated
  public static final short Method_AuthenticateFibuUser = 3;

  /** Login a user on the DMS **/ 
  @Deprecated
  public static final short Method_LoginDMSUser = 4;

  /** Login a user on the Fibu account DB**/ 
  @Deprecated
  public static final short Method_LoginFibuUser = 5;
  
  /** Logout a user from any platform **/
  public static final short Method_LogoutUser = 6;
    
  /** Delete Property */
  public static final short Method_DeleteClientProperty = 9;
  
  /** Method to upload multiple files at once and extend them with various data */
  public static final short Method_UploadVariousData = 10;

  /** Method to be called upon connecting to the server */
  public static final short Method_Connect = 11;
  
  /** Method to be called upon a client reconnecting automatically */
  public static final short Method_Reconnect = 12;
  
  /** Method to tell the server that the application has started */
  public static final short Method_ApplicationStart = 13;
  
  /** Method to tell the server that the application has ended */
  public static final short Method_ApplicationClose = 14;
  
  /** Method to log in a user */
  public static final short Method_Login = 15;
  
  /** Method for operations on file handles */
  public static final short Method_FileHandleOperations = 16;

  // Error codes
  public static final int ERROR_AUTHENTICATION = 100;//User name or password invalid
  public static final int ERROR_UNKNOWN_USER = 101;//User name unknown
  public static final int ERROR_UNKNOWN_LOGIN_SESSION_ID = 105; // login session ID unknown
  public static final int ERROR_UNKNOWN_OR_WRONG_UID = 110; // The provided session ID could not be resolved to a user
  public static final int ERROR_MAX_CONCURRENT_WORKSTATIONS_REACHED = 120; // No more workplaces allowed
  
  public static final int ERROR_TRANSFER_NETWORKPROBLEMS = 130;//Data transfer: Network problems
  public static final int ERROR_TRANSFER_ILLEGAL_BASEPATH = 131;//Data transfer: Illegal basepath
  public static final int ERROR_UPLOAD_FILE_NOT_FOUND = 132;//Upload: file not found
  
  /**
   * Keys are plain strings. CLIENT_LOCALTIME and SERVER_LOCALTIME both equal "localtime", so in
   * any single property map they name the same entry.
   */
  public static interface ConnectionPropertyNames {
    public static final String CLIENT_UUID = "uuid";
    public static final String CLIENT_HOSTNAME = "hostname";
    public static final String CLIENT_CLIENTNAME = "clientname";
    public static final String CLIENT_USERNAME = "username";
    public static final String CLIENT_USERDOMAIN = "userdomain";
    public static final String CLIENT_USERDNSDOMAIN = "dnsdomain";
    public static final String CLIENT_LOCALTIME = "localtime";
    
    @Parameter
    public static final String SERVER_DATABASE_SERVER_DATABASE = "db.database";
    @Parameter
    public static final String SERVER_DATABASE_SERVER_DIALECT = "db.dialect";
    @Parameter
    public static final String SERVER_DATABASE_SERVER_HOST = "db.host";
    @Parameter
    public static final String SERVER_DATABASE_SERVER_PORT = "db.port";
    @Parameter
    public static final String SERVER_DATABASE_SERVER_USER = "db.user";
    @Parameter
    public static final String SERVER_DATABASE_SERVER_PASS = "db.pass";
    
    public static final String SERVER_LOCALTIME = "localtime";
    public static final String SERVER_LOCALTIME_NTP_DIFF = "localtime.ntp-diff";
    
    public static final String SERVER_CLIENT_TIME_DIFF_MAX_SYNCHRONOUS_DEVIATION = "client.localtime.diff.max-deviation";
    public static final String SERVER_CLIENT_TIME_DIFF_BLOCK_ASYNCHRONOUS_LOGINS = "client.localtime.diff.block-asynchronous-logins";
    public static final String SERVER_CLIENT_TIME_DIFF = "client.localtime.diff";
    
    public static final String SERVER_IS_TEST_ENVIRONMENT = "test-environment";
    
    public static final String SERVER_DMS_RUNTIME = "dms.runtime";
    
    public static final String SERVER_DMS_PROGRAM_PATH = "dms.program-path";
    public static final String SERVER_DMS_DATA_PATH = "dms.data-path";
    /**
     * Same string as ServerConfigurationParameter.DMS_CTREE_HOST, so a value stored under either
     * constant is found under the other.
     */
    public static final String SERVER_DMS_CTREE_HOST = "dms.ctree.host";
  }

}
