/*
 * Plans and performs one migration between an older key manager installation and a newer one. For
 * each table it picks a backup or restore data handler, and it sets the table restore order and
 * the tables to skip. It also moves trust store certificates, rewrites the main and replication
 * property files, and restores user roles by running the wsadmin script. The constructor copies
 * the keystore path, keystore password and TIP home from MigrationConfigV2V into properties, and
 * the handler factory reads them from there. Most getters return fixed names that tell the caller
 * which profile, cell and property keys to use on the source and target sides.
 */
package com.ibm.sklm.server.migrate.v2v.db.backup;

import com.ibm.sklm.server.migrate.v2v.backup.MigrationConfigV2V;
import com.ibm.sklm.server.migrate.v2v.common.Constants;
import com.ibm.sklm.server.migrate.v2v.common.ITableDataHandler;
import com.ibm.sklm.server.migrate.v2v.common.ITableRestoreDataHandler;
import com.ibm.sklm.server.migrate.v2v.common.ProcessStreamReader;
import com.ibm.sklm.server.migrate.v2v.common.PropertyConstants;
import com.ibm.sklm.server.migrate.v2v.common.Util;
import com.ibm.sklm.server.migrate.v2v.v10v25.V1CertDataHandler;
import com.ibm.sklm.server.migrate.v2v.v10v25.V1CertRelationHandler;
import com.ibm.sklm.server.migrate.v2v.v10v25.V1DevicTypeAttributedataHandler;
import com.ibm.sklm.server.migrate.v2v.v10v25.V1DeviceDataHandler;
import com.ibm.sklm.server.migrate.v2v.v10v25.V1GroupDataHandler;
import com.ibm.sklm.server.migrate.v2v.v10v25.V1GroupMembersDataHandler;
import com.ibm.sklm.server.migrate.v2v.v10v25.V1KeyDataHandler;
import com.ibm.sklm.server.migrate.v2v.v10v25.V1KeyRelationHandler;
import com.ibm.sklm.server.migrate.v2v.v10v25.V1SchedulerTaskDataHandler;
import com.ibm.sklm.server.migrate.v2v.v20v25.GenericTableDataHandler;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class MigrationHandlerV1_V26
  implements IMigrationHandler
{
  /**
   * Every trace call passes the level "all", then this class name and the calling method name.
   */
  KMSDebug debug = KMSDebug.getInstance();
  /**
   * Tables in the order getVersionSpecificRestoreTablesOrder hands them out for restore; moving an
   * entry changes when that table is restored.
   */
  String[] sequenceOfRestorev26 = { "KMT_TEMPL", "KMT_SCH_LMGR", "KMT_SCH_LMPR", "KMT_SCH_TASK", "KMT_SCH_TREG", "KMT_METADATA", "KMT_NOTIFICATION_POLICY", "KMT_POLICY", "KMT_LICENSE", "KMT_BACKUP", "KMT_DEVAUDIT", "KMT_MACHINE", "KMT_DEVICE", "KMT_KEYPOLICY_RN", "KMT_CERPOLICY_RN", "KMT_KMIP_OBJECT_OPAQUE", "KMT_KMIP_ATTR_OBJECTGROUP", "KMT_KMIP_ATTR_CRYPTOPARAMS", "KMT_KMIP_ATTR_CUSTOM", "KMT_KMIP_ATTR_DIGEST", "KMT_KMIP_ATTR_LINK", "KMT_KMIP_ATTR_ALTERNATIVE_NAME", "KMT_KMIP_ATTR_APPINFO", "KMT_KMIP_OBJECT_TEMPLATE", "KMT_KMIP_GLOBAL_NAMES", "KMT_CERT", "KMT_KEY", "KMT_DEVICE_TYPE", "KMT_KEYSTR", "KMT_MACHINE_DEVICE", "KMT_KMIP_OBJECT_TEMPLATE_BODY", "KMT_KMIP_ATTR_NAME", "KMT_KMIP_ATTR_CERTISSUER", "KMT_KMIP_ATTR_CERTSUBJECT", "KMT_KEYSTR_RN", "KMT_CLIENT", "KMT_DEVICE_TYPE_ATTRIBUTES", "KMT_CERTSTR_RN", "KMT_GROUP", "KMT_KMIP_OBJECT_SECRET_DATA", "KMT_OBJECT", "KMT_OBJECT_CLIENT_RN", "KMT_NOTIFICATIONS", "KMT_CLIENT_KEY_CERT_LIST", "KMT_GROUP_MEMBERS" };

  /**
   * Holds the same literal that getBackupFileNamePrefix returns.
   */
  public static final String BACKUP_FILENAME_PREFFIX = "tklm_v";
  /**
   * Filled once by the constructor with exactly three keys, never null, and read only by
   * getDataHandlerObject to configure handlers.
   */
  protected Properties properties;
  private static final String TRUST_STORE_PWD = "CHANGE_ME_TRUSTSTORE_PASSWORD";
  private static final String DEFAULT_KEYSTORE_TYPE = "JCEKS";

  /**
   * Reads the three settings once, so later changes to MigrationConfigV2V do not reach handlers
   * built by this instance.
   */
  public MigrationHandlerV1_V26()
    throws KLMException
  {
    this.properties = new Properties();
    MigrationConfigV2V migrationConfig = MigrationConfigV2V.getInstance();
    String keyStoreFilePath = migrationConfig.getProperty(PropertyConstants.KEYSTORE_FILE_PATH.name());
    // A missing setting becomes an empty string because Properties, being a Hashtable, throws
    // NullPointerException on a null value in put.
    if (keyStoreFilePath == null) {
      keyStoreFilePath = "";
    }
    String keyStorePassword = migrationConfig.getProperty(PropertyConstants.KEYSTORE_PASSWORD.name());
    if (keyStorePassword == null) {
      keyStorePassword = "";
    }
    String tipHome = migrationConfig.getProperty(PropertyConstants.TKLM_TIP_HOME.name());
    if (tipHome == null) {
      tipHome = "";
    }
    this.properties.put(PropertyConstants.KEYSTORE_FILE_PATH.name(), keyStoreFilePath);
    this.properties.put(PropertyConstants.KEYSTORE_PASSWORD.name(), keyStorePassword);
    this.properties.put(PropertyConstants.TKLM_TIP_HOME.name(), tipHome);
  }

  /**
   * The factory object is cast here, so every class getDataHandlerObject can return must implement
   * ITableDataHandler, or this throws ClassCastException.
   */
  protected ITableDataHandler getCustomDataHandler(String tableName, Properties props)
  {
    return (ITableDataHandler)getDataHandlerObject(tableName);
  }

  /**
   * Same cast rule as above, for ITableRestoreDataHandler.
   */
  protected ITableRestoreDataHandler getCustomRestoreDataHandler(String tableName, Properties props)
  {
    return (ITableRestoreDataHandler)getDataHandlerObject(tableName);
  }

  /**
   * Builds a new handler on each call, so handlers share no state across tables. The key and cert
   * handlers get all three stored settings; the cert relation and device type attribute handlers
   * get only TIP home; the rest get none.
   */
  private Object getDataHandlerObject(String tableName)
  {
    Object dhObject = null;
    // The first three branches match V10TOV25_CUSTOM_DATA_TABLES names ignoring case, so "kmt_key"
    // also selects the key handler.
    if (tableName.equalsIgnoreCase(Constants.V10TOV25_CUSTOM_DATA_TABLES.KMT_KEY.name())) {
      V1KeyDataHandler handler = new V1KeyDataHandler();
      handler.addCustomProperty(PropertyConstants.KEYSTORE_FILE_PATH.name(), this.properties.get(PropertyConstants.KEYSTORE_FILE_PATH.name()));

      handler.addCustomProperty(PropertyConstants.KEYSTORE_PASSWORD.name(), this.properties.get(PropertyConstants.KEYSTORE_PASSWORD.name()));

      handler.addCustomProperty(PropertyConstants.TKLM_TIP_HOME.name(), this.properties.get(PropertyConstants.TKLM_TIP_HOME.name()));

      dhObject = handler;
    }
    else if (tableName.equalsIgnoreCase(Constants.V10TOV25_CUSTOM_DATA_TABLES.KMT_CERT.name())) {
      V1CertDataHandler handler = new V1CertDataHandler();
      handler.addCustomProperty(PropertyConstants.KEYSTORE_FILE_PATH.name(), this.properties.get(PropertyConstants.KEYSTORE_FILE_PATH.name()));

      handler.addCustomProperty(PropertyConstants.KEYSTORE_PASSWORD.name(), this.properties.get(PropertyConstants.KEYSTORE_PASSWORD.name()));

      handler.addCustomProperty(PropertyConstants.TKLM_TIP_HOME.name(), this.properties.get(PropertyConstants.TKLM_TIP_HOME.name()));

      dhObject = handler;
    } else if (tableName.equalsIgnoreCase(Constants.V10TOV25_CUSTOM_DATA_TABLES.KMT_DEVICE.name())) {
      dhObject = new V1DeviceDataHandler();
    } else if (Constants.TGT_DB_TABLES.KMT_GROUP_MEMBERS.name().equals(tableName)) {
      dhObject = new V1GroupMembersDataHandler();
    } else if (Constants.TGT_DB_TABLES.KMT_GROUP.name().equals(tableName)) {
      dhObject = new V1GroupDataHandler();
    } else if (Constants.TGT_DB_TABLES.KMT_KEYSTR_RN.name().equals(tableName)) {
      dhObject = new V1KeyRelationHandler();
    } else if (Constants.TGT_DB_TABLES.KMT_CERTSTR_RN.name().equals(tableName)) {
      V1CertRelationHandler handler = new V1CertRelationHandler();
      handler.addCustomProperty(PropertyConstants.TKLM_TIP_HOME.name(), this.properties.get(PropertyConstants.TKLM_TIP_HOME.name()));

      dhObject = handler;
    } else if (Constants.TGT_DB_TABLES.KMT_SCH_TASK.name().equals(tableName)) {
      dhObject = new V1SchedulerTaskDataHandler();
    } else if (Constants.TGT_DB_TABLES.KMT_DEVICE_TYPE_ATTRIBUTES.name().equals(tableName)) {
      V1DevicTypeAttributedataHandler handler = new V1DevicTypeAttributedataHandler();
      handler.addCustomProperty(PropertyConstants.TKLM_TIP_HOME.name(), this.properties.get(PropertyConstants.TKLM_TIP_HOME.name()));

      dhObject = handler;
    } else {
      // Any other name falls back to the generic handler.
      dhObject = new GenericTableDataHandler();
    }
    return dhObject;
  }

  /**
   * Decides whether getDataHandler and getRestoreDataHandler go through the custom factory. The
   * name is trimmed and then matched against V10TOV25_CUSTOM_DATA_TABLES ignoring case, so "
   * KMT_KEY " counts as found.
   */
  protected boolean needsCustomDataHandler(String tableName)
  {
    // A null or blank name returns true and is sent to the custom path.
    if ((tableName == null) || (tableName.trim().length() == 0)) {
      return true;
    }
    tableName = tableName.trim();
    boolean found = false;
    Constants.V10TOV25_CUSTOM_DATA_TABLES[] tbls = Constants.V10TOV25_CUSTOM_DATA_TABLES.values();
    for (int i = 0; i < tbls.length; i++) {
      if (tbls[i].name().equalsIgnoreCase(tableName)) {
        found = true;
        break;
      }
    }
    return found;
  }

  /**
   * Exact, case-sensitive match against SKIP_TABLES: "KMT_BACKUP" is skipped but "kmt_backup" or a
   * padded name is not, and null returns false.
   */
  public boolean skipTable(String tableName)
  {
    SKIP_TABLES tbls[] = SKIP_TABLES.values();
    boolean found = false;

    for (int i = 0; i < tbls.length; i++) {
      if (tbls[i].name().equals(tableName)) {
        found = true;
        break;
      }
    }

    return found;
  }

  /**
   * Tables outside the custom list get a fresh generic handler without going through the factory.
   */
  public ITableDataHandler getDataHandler(String tableName)
  {
    if (needsCustomDataHandler(tableName)) {
      return getCustomDataHandler(tableName, this.properties);
    }
    return new GenericTableDataHandler();
  }

  public ITableRestoreDataHandler getRestoreDataHandler(String tableName)
  {
    if (needsCustomDataHandler(tableName)) {
      return getCustomRestoreDataHandler(tableName, this.properties);
    }
    return new GenericTableDataHandler();
  }

  /**
   * Both files must exist as regular files; if either is missing the method traces the path and
   * returns without error, and nothing is copied.
   */
  public void migrateTruststore(String sklmFile, String tklmFile) throws Exception {
    File tklmTSFile = new File(tklmFile);
    if (!tklmTSFile.isFile()) {
      this.debug.trace("all", "MigrationHandlerV1_V26", "migrateTruststore", "The path " + tklmFile + " is not present or invalid.");

      return;
    }
    File sklmTSFile = new File(sklmFile);
    if (!sklmTSFile.isFile()) {
      this.debug.trace("all", "MigrationHandlerV1_V26", "migrateTruststore", "The path " + sklmFile + " is not present or invalid.");

      return;
    }

    copyCertsFromTKLMToSKLM(tklmTSFile, sklmTSFile);
  }

  private String keystoreType = "JCEKS";

  /**
   * Opens both stores with the same type and password, adds each source certificate the target
   * lacks, and closes both input streams in finally, whether or not an error occurs.
   */
  private void copyCertsFromTKLMToSKLM(File tklmTSFile, File sklmTSFile)
    throws Exception
  {
    FileInputStream tklmFis = null;
    FileInputStream sklmFis = null;
    try {
      KeyStore tklmKS = KeyStore.getInstance(this.keystoreType);
      tklmFis = new FileInputStream(tklmTSFile);

      tklmKS.load(tklmFis, "CHANGE_ME_TRUSTSTORE_PASSWORD".toCharArray());
      KeyStore sklmKS = KeyStore.getInstance(this.keystoreType);
      sklmFis = new FileInputStream(sklmTSFile);

      sklmKS.load(sklmFis, "CHANGE_ME_TRUSTSTORE_PASSWORD".toCharArray());

      // The target's certificates are read once before the loop, so the duplicate check compares
      // only against entries that were already present.
      X509Certificate[] sklmCerts = loadAllSKLMCerts(sklmKS);
      Enumeration aliases = tklmKS.aliases();
      while (aliases.hasMoreElements()) {
        String alias = (String)aliases.nextElement();
        X509Certificate cert = (X509Certificate)tklmKS.getCertificate(alias);
        if (!sklmCertPresent(cert, sklmCerts)) {
          // A clashing alias gets "_1" appended, so "rootca" becomes "rootca_1"; the certificate
          // is stored under the new name and nothing in the target is replaced.
          if (sklmKS.containsAlias(alias)) {
            alias = alias + "_1";
          }
          sklmKS.setCertificateEntry(alias, cert);
          // The whole target store is written back to disk after each added certificate, so the
          // certificates added before a failure stay in the file.
          FileOutputStream sklmFos = new FileOutputStream(sklmTSFile);
          try {
            sklmKS.store(sklmFos, "CHANGE_ME_TRUSTSTORE_PASSWORD".toCharArray());
          } finally {
            sklmFos.close();
          }
        }
        else {
          this.debug.trace("all", "MigrationHandlerV1_V26", "copyCertsFromTKLMToSKLM", "Certificate no. " + cert.getSerialNumber() + " issued by " + cert.getIssuerX500Principal().getName() + " is already present in the store");
        }

      }

    }
    catch (Exception e)
    {
      throw e;
    }
    finally {
      if (tklmFis != null) {
        tklmFis.close();
      }
      if (sklmFis != null)
        sklmFis.close();
    }
  }

  // A certificate counts as present when serial number and issuer both match.
  private boolean sklmCertPresent(X509Certificate cert, X509Certificate[] sklmCerts)
  {
    // Linear scan over the snapshot; an empty array returns false. The issuer is compared as the
    // string from getName, not as a principal object.
    for (int i = 0; i < sklmCerts.length; i++) {
      X509Certificate cert1 = sklmCerts[i];
      if ((cert1.getSerialNumber().compareTo(cert.getSerialNumber()) == 0) && (cert1.getIssuerX500Principal().getName().equals(cert.getIssuerX500Principal().getName())))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns one entry per alias in enumeration order, and casts each certificate to
   * X509Certificate, so a non-X.509 entry throws ClassCastException.
   */
  private X509Certificate[] loadAllSKLMCerts(KeyStore ks) throws Exception {
    List<X509Certificate> certs = new ArrayList<X509Certificate>();
    Enumeration aliases = ks.aliases();
    while (aliases.hasMoreElements()) {
      String alias = (String)aliases.nextElement();
      Certificate cert = ks.getCertificate(alias);
      certs.add((X509Certificate)cert);
    }

    return certs.toArray(new X509Certificate[0]);
  }

  /**
   * If the source file is missing nothing happens; otherwise its properties are loaded, adjusted
   * by updateConfigProperties and written over the target file. Keys found only in the old target
   * file are not kept. Any failure is wrapped in KLMException.
   */
  public void migrateSKLMConfigData(String sklmFile, String tklmFile) throws KLMException {
    FileInputStream tklmFIS = null;
    try {
      File tklmCfgFile = new File(tklmFile);
      if (tklmCfgFile.isFile()) {
        Properties tklmProps = new Properties();
        tklmFIS = new FileInputStream(tklmCfgFile);
        tklmProps.load(tklmFIS);
        updateConfigProperties(tklmProps);
        tklmFIS.close();

        File sklmCfgFile = new File(sklmFile);
        FileOutputStream sklmOut = new FileOutputStream(sklmCfgFile);
        // Properties.store writes the comment and date header lines, then the entries in no fixed
        // order.
        tklmProps.store(sklmOut, "");
        sklmOut.close();
      }
    } catch (Exception e) {
      throw new KLMException(e);
    } finally {
      try {
        if (tklmFIS != null)
          tklmFIS.close();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Renames the key "role" to "replication.role" and keeps its value, so role=primary becomes
   * replication.role=primary; replication.BackupDestDir is always dropped.
   */
  protected void updateReplicationConfigProperties(Properties tklmProps)
  {
    String sklmPropRole = "replication.role";
    String tklmPropRole = "role";
    tklmProps.remove("replication.BackupDestDir");
    if (tklmProps.containsKey(tklmPropRole)) {
      String roleValue = tklmProps.getProperty(tklmPropRole);
      tklmProps.remove(tklmPropRole);
      tklmProps.put(sklmPropRole, roleValue);
    }
  }

  /**
   * Follows the same load, adjust and overwrite steps as migrateSKLMConfigData, using the
   * replication key rules instead.
   */
  public void migrateSKLMReplicationConfigData(String sklmFile, String tklmFile)
    throws KLMException
  {
    FileInputStream replicationFIS = null;
    try {
      File tklmReplicationFile = new File(tklmFile);

      if (tklmReplicationFile.isFile()) {
        Properties tklmProps = new Properties();
        replicationFIS = new FileInputStream(tklmReplicationFile);

        tklmProps.load(replicationFIS);

        updateReplicationConfigProperties(tklmProps);

        replicationFIS.close();

        FileOutputStream sklmOut = new FileOutputStream(sklmFile);
        tklmProps.store(sklmOut, "");

        sklmOut.close();
      }
    }
    catch (Exception e) {
      throw new KLMException(e);
    } finally {
      try {
        if (replicationFIS != null)
          replicationFIS.close();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Drops source-only settings, then forces or defaults the values the target needs; runs on the
   * loaded source properties before they are written out.
   */
  protected void updateConfigProperties(Properties tklmProps) {
    System.out.println("**************In updateConfigProperties of MigrationHandlerV1_V26***************");

    tklmProps.remove("config.IKEV2SERVER.SATimeout");
    tklmProps.remove("config.IKEV2SERVER.CCSTimeout");
    tklmProps.remove("config.keystore.IKEV2SERVER.certalias");
    tklmProps.remove("device.AutoPendingAutoDiscovery");
    tklmProps.remove("device.enableMachineAffinity");
    tklmProps.remove("drive.acceptUnknownDrives");
    tklmProps.remove("ds8k.acceptUnknownDrives");
    tklmProps.remove("tklm.internal.gui.jagworkflow");
    tklmProps.remove("tklm.internal.gui.lto4workflow");
    tklmProps.remove("tklm.backup.dir");

    // The audit log path is replaced only if the source already set one.
    if (tklmProps.containsKey("Audit.handler.file.name")) {
      tklmProps.setProperty("Audit.handler.file.name", "logs/audit/sklm_audit.log");
    }

    // An existing KMIP SSL port is kept; 5696 is set only when the key is absent.
    if (!tklmProps.containsKey("KMIPListener.ssl.port")) {
      tklmProps.setProperty("KMIPListener.ssl.port", "5696");
    }

    // These last three values are set every time, whatever the source held.
    tklmProps.setProperty("user.gui.init.config", "true");

    tklmProps.setProperty("config.keystore.name", "defaultKeyStore");

    System.out.println("config.keystore.name : " + tklmProps.getProperty("config.keystore.name"));
    tklmProps.setProperty("Transport.ssl.vulnerableciphers.patterns", "_RC4_,RSA_EXPORT,_DES_");
    System.out.println("**************OUT updateConfigProperties of MigrationHandlerV1_V26***************");
  }

  /**
   * Gathers the app server home, the user id from getInstallWASUserIdValue and the password, and
   * writes the script log to restoreUserRoles.log under userDir.
   */
  public void migrateUserRoles(String userDir, String userGroupFilePath) throws Exception {
    String wasHome = MigrationConfigV2V.getInstance().getProperty("WAS_HOME");
    String wasUser = getInstallWASUserIdValue();
    String wasUserPwd = MigrationConfigV2V.getInstance().getProperty("WAS_USER_PWD");
    restoreUserRoles(wasHome, wasUser, wasUserPwd, userDir, userDir + File.separator + "restoreUserRoles.log", userGroupFilePath);
  }

  /**
   * Runs restoreUserRolesGroups.py from userDir through wsadmin against KLMProfile, passing the
   * server path, restore file and log path. The call blocks until the script ends.
   */
  public void restoreUserRoles(String wasPath, String wasUser, String wasUserPwd, String userDir, String logPath, String restoreFilePath)
    throws Exception
  {
    String[] cmdArr = null;
    // Only the platform script differs; the trailing path arguments use forward slashes on both,
    // so C:\was becomes C:/was.
    if (Util.isWindows())
      cmdArr = new String[] { wasPath + File.separator + "bin" + File.separator + "wsadmin.bat", "-lang", "jython", "-profileName", "KLMProfile", "-username", wasUser, "-password", wasUserPwd, "-f", userDir + File.separator + "restoreUserRolesGroups.py", wasPath.replace("\\", "/"), restoreFilePath.replace("\\", "/"), logPath.replace("\\", "/") };
    else
    {
      cmdArr = new String[] { wasPath + File.separator + "bin" + File.separator + "wsadmin.sh", "-lang", "jython", "-profileName", "KLMProfile", "-username", wasUser, "-password", wasUserPwd, "-f", userDir + File.separator + "restoreUserRolesGroups.py", wasPath.replace("\\", "/"), restoreFilePath.replace("\\", "/"), logPath.replace("\\", "/") };
    }

    // The password sits at index 8 of cmdArr, the position toCommandFormat masks; inserting an
    // argument before it would print the password.
    this.debug.trace("all", "MigrationHandlerV1_V26", "restoreUserRoles", "The command =" + toCommandFormat(cmdArr));

    Process p = Runtime.getRuntime().exec(cmdArr);
    String processLogPath = userDir + File.separator + "restoreUsers.log";
    // Both output streams append to restoreUsers.log, and both readers start before waitFor so the
    // child process does not stall on a full pipe.
    ProcessStreamReader inputStreamReader = new ProcessStreamReader(p.getInputStream(), processLogPath);
    ProcessStreamReader errStreamReader = new ProcessStreamReader(p.getErrorStream(), processLogPath);

    errStreamReader.start();
    inputStreamReader.start();

    // A nonzero exit code throws, with the masked command in the message.
    p.waitFor();
    if (p.exitValue() != 0)
      throw new Exception("Error while running the command =" + toCommandFormat(cmdArr));
  }

  // Joins the command for logging; index 8 holds the password and is masked.
  private static String toCommandFormat(String[] cmdArr)
  {
    // Elements are joined with single spaces and no trailing space: {"a","b"} gives "a b". A null
    // or empty array gives "".
    if ((cmdArr == null) || (cmdArr.length == 0)) {
      return "";
    }
    String cmd = "";
    for (int i = 0; i < cmdArr.length; i++) {
      if (i == 8)
        cmd = cmd + "******";
      else {
        cmd = cmd + cmdArr[i];
      }
      if (i < cmdArr.length - 1) {
        cmd = cmd + ' ';
      }
    }
    return cmd;
  }

  /**
   * Returns the same literal as DB_DETAILS_DIR_PATH_V1.
   */
  public String getDB2DetailsDir()
  {
    return "tklmtemp";
  }
  private static final String DB_DETAILS_DIR_PATH_V1 = "tklmtemp";
  private static final String TIPProfile = "TIPProfile";
  private static final String KLMProfile = "KLMProfile";

  /**
   * Source side uses TIPProfile and TIPCell, target side KLMProfile and SKLMCell; restoreUserRoles
   * sets KLMProfile in its command directly.
   */
  public String getProfilename() {
    return "TIPProfile";
  }

  /**
   * These three return null.
   */
  public String getDefaultAppServerHome()
  {
    return null;
  }

  public String getAppServerPropertyValue()
  {
    return null;
  }

  public String getAppServerProperty()
  {
    return null;
  }

  /**
   * Gives the value of the TIP_USER setting; getAdminUserProperty gives the key itself.
   */
  public String getAdminUserPropertyValue()
  {
    return MigrationConfigV2V.getInstance().getProperty("TIP_USER");
  }

  public String getAdminUserProperty()
  {
    return "TIP_USER";
  }

  public String getDefaultAdminUser()
  {
    return "tklmadmin";
  }

  public String getAdminUserPwdPropertyValue()
  {
    return MigrationConfigV2V.getInstance().getProperty("TIP_USER_PWD");
  }

  public String getAdminUserPwdProperty()
  {
    return "TIP_USER_PWD";
  }

  public String getBackupFileNamePrefix()
  {
    return "tklm_v";
  }

  public String getInstallWASUserIdProperty()
  {
    return "WASUserID";
  }

  /**
   * Reads WASUserID from the TIP properties; if that read throws, it falls back to the TIP_USER
   * setting. If the key is simply absent, getProperty gives null and no fallback runs.
   */
  public String getInstallWASUserIdValue() {
    String s = "";
    try {
      s = TKLMUtil.getTipProperties().getProperty(getInstallWASUserIdProperty());
    } catch (Exception e) {
      e.printStackTrace();
      s = getAdminUserPropertyValue();
    }
    return s;
  }

  public String getCellname()
  {
    return "TIPCell";
  }

  public String getRestoreProfilename()
  {
    return "KLMProfile";
  }

  public String getRestoreCellname()
  {
    return "SKLMCell";
  }

  /**
   * The restore password key and its value both come from the WAS_USER_PWD setting.
   */
  public String getRestoreAdminUserPwdProperty()
  {
    return "WAS_USER_PWD";
  }

  public String getRestoreAdminUserPwdPropertyValue()
  {
    return MigrationConfigV2V.getInstance().getProperty("WAS_USER_PWD");
  }

  /**
   * Returns the field itself, not a copy, so a caller that changes an element changes this
   * instance's restore order.
   */
  public String[] getVersionSpecificRestoreTablesOrder()
  {
    return this.sequenceOfRestorev26;
  }

  public String[] getMasterTableDetails()
  {
    return null;
  }

  /**
   * Table names skipTable matches exactly; adding a constant here makes that table skipped.
   */
  protected static enum SKIP_TABLES
  {
    KMT_BACKUP, KMT_CLIENT, KMT_KEYSTR, KMT_CLIENT_KEY_CERT_LIST, KMT_DEVAUDIT, KMT_TEMPL, KMT_METADATA, KMT_DEVICE_TYPE, KMT_KMIP_ATTR_APPINFO, KMT_KMIP_ATTR_CERTISSUER, KMT_KMIP_ATTR_CERTSUBJECT, KMT_KMIP_ATTR_CRYPTOPARAMS, KMT_KMIP_ATTR_CUSTOM, KMT_KMIP_ATTR_DIGEST, KMT_KMIP_ATTR_LINK, KMT_KMIP_ATTR_NAME, KMT_KMIP_ATTR_ALTERNATIVE_NAME, KMT_KMIP_ATTR_OBJECTGROUP, KMT_KMIP_GLOBAL_NAMES, KMT_KMIP_OBJECT_OPAQUE, KMT_KMIP_OBJECT_SECRET_DATA, KMT_KMIP_OBJECT_TEMPLATE, KMT_KMIP_OBJECT_TEMPLATE_BODY, KMT_LICENSE, KMT_MACHINE, KMT_MACHINE_DEVICE, KMT_NOTIFICATIONS, KMT_NOTIFICATION_POLICY, KMT_OBJECT, KMT_OBJECT_CLIENT_RN;
  }
}
