/*
 * Supports a migration tool by turning stored templates into certificate and key objects, and by
 * handling configuration, property, file and log chores. Each read method looks up a stored
 * template by name and parses its XML body into an id-to-value map. It then builds a certificate,
 * key or user interface template from that map. For keys and certificates, it derives state and
 * activation and deactivation dates from one captured current time. The other methods load and
 * write properties, check and copy files, and write to a log held in a static writer that
 * openMigrateLog must create before any write or close.
 */
package com.ibm.tklm.migration.ekm21;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.KLMTemplateException;
import com.ibm.tklm.common.exception.migration.MigrateConfigException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMCertificateTemplate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.common.vobjects.KLMUITemplate;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.enums.AlgorithmType;
import com.ibm.tklm.server.db.dao.TemplateMetaDataEntity;
import com.ibm.tklm.server.db.vobjects.TklmTemplate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.security.AccessController;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds static helpers and shared static state (the log writer, the last certificate built and the
 * debug tracer), so every caller in the process shares that state.
 */
public class MigrateUtil
{
  /**
   * Unmasked text is looked up here by position all through the class, so entries must keep their
   * order: inserting or removing one shifts every later index. It is declared before the static
   * fields that index into it, such as the resource bundle built from entry 37, so it is filled
   * before they are initialised.
   */
  private static final String[] strings = {
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
  };

  /**
   * Debug category passed to the entry, trace and exit calls in the file lookup methods.
   */
  public static final String category = decode("");

  public static final String className = MigrateUtil.class.getName();

  /**
   * Logger named by masked entry 5; unlike the other members it is created per instance.
   */
  private Logger traceLogger = Logger.getLogger(strings[5]);

  /**
   * Message text for the exception createDOMDoc throws when parsing fails; the parser's own
   * exception is kept as its cause.
   */
  public static final String EXCPT_XML_PARSE_ERROR = decode("");
  public static final String EXCPT_INVALID_XML_ELEMENT = decode("");
  public static final String EXCPT_MISSING_XML_ATTRIBUTE = decode("");
  public static final String EXCPT_INVALID_ATTRIBUTE_VALUE = decode("");
  public static final String EXCPT_NOT_IMPLEMENTED = decode("");
  
  /**
   * Tag that the root element of the template XML must carry, as parseTemplateXML checks.
   */
  private static final String NODE_TKLMTemplate = decode("");
  /**
   * Root attribute that holds the template name; it is also the map key under which
   * parseTemplateXML stores that name, so an element whose id equals it overwrites the name entry.
   */
  public static final String ATTR_TemplateName = decode("");
 
  /**
   * Tag of each element that supplies one map entry, taken from its id attribute and its value
   * attribute.
   */
  private static final String NODE_ELEMENT = decode("");
  private static final String ATTR_ElementID = decode("");
  private static final String ATTR_ElementValue = decode("");

  // attributes used by the Certificate template and Key templates
  private static final String ATTR_ACTIVATION_START_IN_DAYS = decode("");
  private static final String ATTR_EXPIRATION_DAYS = decode("");
  private static final String ATTR_COMPROMISED_DAYS = decode("");
  private static final String ATTR_RETIREMENT_NUMBER_OF_DAYS_AFTER_ACTIVATION = decode("");

  /**
   * Attribute whose value is split into a set of policy ids for both certificate and key
   * templates.
   */
  private static final String ATTR_POLICY_IDS = decode("");

  // attributes used only by Key templates
  private static final String ATTR_ALGORITHM_NAME = decode("");
  /**
   * Key type attribute; it is copied to the key template as raw text, without parsing.
   */
  private static final String ATTR_KEY_TYPE = decode("");
  private static final String ATTR_KEY_SIZE = decode("");

  /**
   * Permission codes that checkFile accepts; any other value makes checkFile skip its access
   * checks.
   */
  public final static int READWRITE_PERMISSION = 1;

  public final static int READ_PERMISSION = 2;

  /**
   * Localised message source for the MigrateConfigException texts raised by the file lookup
   * methods.
   */
  private static PropertyResource pr = new PropertyResource(strings[37]);

  /**
   * Shared log writer; it stays null until openMigrateLog succeeds, and the write and close
   * methods use it without a null check.
   */
  private static BufferedWriter migrateOut = null;

  /**
   * Last certificate built by readTemplates; it is stored here as well as returned.
   */
  static KLMCertificate klmCert = null;

  // Strings are stored masked with a repeating five-value XOR key
  private static String decode(String masked)
  {
    // XOR is its own inverse, so the same routine both masks and unmasks. The key cycles with the
    // character position: for example, the character at index 7 has 7 % 5 = 2 and is XORed with
    // 101.
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      switch (i % 5)
      {
        case 0:
          mask = 53;
          break;
        case 1:
          mask = 9;
          break;
        case 2:
          mask = 101;
          break;
        case 3:
          mask = 1;
          break;
        default:
          mask = 4;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    // The result is interned, so equal unmasked strings share one object.
    return new String(chars).intern();
  }

  /**
   * Builds a certificate from the stored certificate template named by masked entry 23. A failed
   * lookup or parse throws, and a template of another type fails the cast.
   */
  public static KLMCertificate readTemplates() throws Exception
  {
    KLMCertificateTemplate certTemplate = null;
    // The current time is captured once and passed on both as a Date and as milliseconds, so every
    // derived date has the same base.
    Date today = new Date();
    long ltoday = today.getTime();
    TklmTemplate certTklmTemplate;
    certTklmTemplate = TemplateMetaDataEntity.getInstance().searchByName(strings[23]);
    certTemplate = (KLMCertificateTemplate) createTemplate(certTklmTemplate);
    klmCert = fillInWithCertTemplate(certTemplate, today, ltoday);
    return klmCert;
  }

  /**
   * Builds a key from the stored template named by masked entry 26, setting its algorithm and
   * length but not its key type.
   */
  public static KLMKey readKeyTemplates() throws Exception
  {
    KLMKeyTemplate keyTemplate = null;
    Date today = new Date();
    long ltoday = today.getTime();
    TklmTemplate keyTklmTemplate;
    keyTklmTemplate = TemplateMetaDataEntity.getInstance().searchByName(strings[26]);
    keyTemplate = (KLMKeyTemplate) createTemplate(keyTklmTemplate);
    return fillInWithKeyTemplate(keyTemplate, today, ltoday);
  }

  /**
   * Reads the same stored template as readKeyTemplates, but fills the key through
   * fillInWithSecretKeyTemplate, which also copies the template's key type.
   */
  public static KLMKey readSecretKeyTemplate() throws Exception
  {
    KLMKeyTemplate keyTemplate = null;
    Date today = new Date();
    long ltoday = today.getTime();
    TklmTemplate keyTklmTemplate;
    keyTklmTemplate = TemplateMetaDataEntity.getInstance().searchByName(strings[26]);
    keyTemplate = (KLMKeyTemplate) createTemplate(keyTklmTemplate);
    return fillInWithSecretKeyTemplate(keyTemplate, today, ltoday);
  }

  /**
   * Loads the server configuration file at the path TKLMUtil supplies, printing that path first;
   * values are returned as stored, without trimming.
   */
  public static Properties loadAndGetTKLMProperties() throws Exception
  {
    String filename = TKLMUtil.getConfigFile();
    System.out.println(strings[22] + filename);

    Properties properties = new Properties();
    FileInputStream fis = new FileInputStream(filename);
    properties.load(fis);
    fis.close();
    return properties;
  }

  /**
   * Loads any properties file and trims surrounding whitespace from every value; for example, a
   * stored value "v  " becomes "v".
   */
  public static Properties loadAndGetEKMProperties(String filename) throws Exception
  {
    System.out.println(strings[25] + filename);
    Properties properties = new Properties();
    FileInputStream fis = new FileInputStream(filename);

    properties.load(fis);
    fis.close();

    // Each setProperty call only replaces the value of a key that already exists, so the set of
    // keys does not change during the walk.
    Enumeration propNames = properties.propertyNames();
    while (propNames.hasMoreElements())
    {
      String key = (String) propNames.nextElement();
      properties.setProperty(key, properties.getProperty(key).trim());
    }
    return properties;
  }

  /**
   * Prints the current configuration between a header line and a footer line; any failure is
   * printed as a stack trace and not rethrown.
   */
  public static void dumpTKLMConfig()
  {
    String DUMP_TKLM_CONFIG = strings[32];
    try
    {
      System.out.println(DUMP_TKLM_CONFIG);
      Properties props = loadAndGetTKLMProperties();
      System.out.println(strings[31] + props);
      System.out.println(strings[33]);
    }
    catch (Exception excp)
    {
      excp.printStackTrace();
    }
  }

  /**
   * Adds each given property to the server configuration through Config, then writes and reloads
   * it; a null or empty argument leaves the file untouched.
   */
  public static void writeToTKLMConfigFile(Properties props) throws Exception
  {
    if ((props == null) || (props.size() <= 0))
      return;
    Config config = Config.getInstance(strings[18]);
    config.init(TKLMUtil.getConfigFile());
    Enumeration propNames = props.keys();
    while (propNames.hasMoreElements())
    {
      String key = (String) propNames.nextElement();
      config.add(key, props.getProperty(key));
    }
    // The file is written once, after all adds, so an exception inside the loop leaves it
    // unwritten.
    config.write();
    config.reload();
  }

  /**
   * Accepts a certificate only if the current time lies within its validity window, with both
   * bounds inclusive. For example, a notBefore of tomorrow returns false, while a certificate
   * whose notAfter is exactly now still returns true.
   */
  public static boolean validateCert(X509Certificate cert)
  {
    if (cert == null)
      return false;

    Date today = new Date();
    Date expTime = cert.getNotAfter();
    int retval = cert.getNotBefore().compareTo(today);
    if (retval > 0)
      return false;
    retval = expTime.compareTo(today);
    if (retval < 0)
    {
      return false;
    }
    return true;
  }

  /**
   * Runs the given action object inside a privileged block and casts its result to String.
   */
  static String getCanonicalPath(File vp) throws Exception
  {
    return (String) AccessController.doPrivileged(new MigrateUtilClosure(vp));
  }

  /**
   * Same privileged pattern as getCanonicalPath; the result is cast to InputStream.
   */
  static InputStream openStream(URL url) throws Exception
  {
    return (InputStream) AccessController.doPrivileged(new MigrateUtilClosure2(url));
  }

  /**
   * Same privileged pattern; the action's result must be a Boolean, which is then unboxed.
   */
  static boolean fileExists(File vp)
  {
    return ((Boolean) AccessController.doPrivileged(new MigrateUtilClosure3(vp))).booleanValue();
  }

  /**
   * Class label passed to the debug calls in this class; it is taken from KeyStoreMigrate, so
   * trace output from these helpers carries that class name.
   */
  private static final String CLASS = KeyStoreMigrate.class.getName();

  /**
   * Shared tracer; several methods fetch the instance again if this field is null before they use
   * it.
   */
  private static KMSDebug debug = KMSDebug.getInstance();

  // ***********************************************************
  //
  // Converts the input template into a KLMCertificate
  // by incorporating certain attributes into KLMCertificate
  //
  // ***********************************************************
  private static KLMCertificate fillInWithCertTemplate(KLMCertificateTemplate inCertTemplate, Date today, long ltoday)
  {
    KLMCertificate outKLMCert = new KLMCertificate();

    Date activationDate = null;
    Date deactivationDate = null;
    int periodTillActivation = inCertTemplate.getActivationDays();
    // Deactivation is counted from today, so its offset is the activation offset plus the
    // retirement period; for example, activation 5 and retirement 30 give 35 days.
    int periodTillDeactivation = periodTillActivation + inCertTemplate.getRetirementDays();

    // An offset of zero or less means activation now; an offset of 5 days gives ltoday + 5 *
    // 86,400,000 = ltoday + 432,000,000 ms.
    if (periodTillActivation > 0)
      activationDate = new Date(ltoday + (periodTillActivation * 24 * 60 * 60 * 1000L));
    else
      activationDate = today;

    // When the total is zero or less, deactivationDate stays null; for example, activation 0 and
    // retirement 0 give no deactivation date.
    if (periodTillDeactivation > 0)
      deactivationDate = new Date(ltoday + (periodTillDeactivation * 24 * 60 * 60 * 1000L));

    // State follows the same test as the activation date: a future activation makes the
    // certificate pre-active, otherwise it is active.
    if (periodTillActivation > 0)
      outKLMCert.setState(KeyState.PREACTIVE);
    else
      outKLMCert.setState(KeyState.ACTIVE);

    outKLMCert.setActivationDate(activationDate);
    outKLMCert.setInitialDate(today);
    outKLMCert.setDeactivationDate(deactivationDate);

    if (debug == null)
      debug = KMSDebug.getInstance();
    debug.trace(strings[10], CLASS, strings[12], strings[15] + today + strings[14] + activationDate + strings[13] + deactivationDate);
    return outKLMCert;
  }

  // ***********************************************************
  //
  // Create a template from a stored template entry
  //
  // ***********************************************************
  private static KLMTemplate createTemplate(TklmTemplate inTemplate) throws Exception
  {
    KLMTemplate outTemplate = null;

    // The stored type may be a number or a name; both are turned into the numeric code that the
    // map-based overload switches on.
    String templateType = inTemplate.getTemplateType();

    // 1 = certificate template, 2 = user interface template, 3 = key template
    int iTemplateType;
    // A numeric type is used as is, so for example "7" passes here and is then rejected by the
    // switch in the map-based overload.
    try
    {
      iTemplateType = Integer.parseInt(templateType);
    }
    catch (NumberFormatException nfe)
    {
      // A non-numeric type is compared, ignoring case, with two masked names. Any other text,
      // including a null type (which parseInt also rejects), falls back to the user interface
      // type.
      if (strings[20].equalsIgnoreCase(templateType))
        iTemplateType = 1;
      else if (strings[19].equalsIgnoreCase(templateType))
        iTemplateType = 3;
      else
        iTemplateType = 2;
    }
    String appName = inTemplate.getApplicationName();
    String name = inTemplate.getTemplateName();
    String xml = inTemplate.getTemplate();
    // The name passed on is the stored template's own name, not the name read from the XML root.
    Map<String, String> attributes = parseTemplateXML(xml);
    outTemplate = createTemplate(attributes, name, iTemplateType, appName);

    return outTemplate;

  } // createTemplate

  // ***********************************************************
  //
  // Parse the template XML
  //
  // returns map of [ id, value ] pairs
  //
  // ***********************************************************
  private static Map<String, String> parseTemplateXML(String xml) throws Exception
  {
    // Convert the template XML into a DOM document
    Document doc = createDOMDoc(xml);

    // Template attributes will be mapped
    // [attributeRefNo. Id, value]
    Map<String, String> outAttributes = new HashMap<String, String>();

    String attrValue;

    // Retrieve the root node
    Element rootElem = doc.getDocumentElement();

    // Validate the root node
    if (rootElem.getTagName() != NODE_TKLMTemplate)
    {
      throw new Exception(strings[3]);
    }

    NamedNodeMap rootElemAttributes = rootElem.getAttributes();
    // A root element without the name attribute fails before any element is read.
    Node templateNameNode = (rootElemAttributes == null) ? null : rootElemAttributes.getNamedItem(ATTR_TemplateName);
    if (templateNameNode == null)
    {
      // no template name in the root element
      throw new Exception(strings[30]);
    }

    String templateName = templateNameNode.getNodeValue();
    outAttributes.put(ATTR_TemplateName, templateName);

    // getElementsByTagName searches all descendants in document order, not only the direct
    // children.
    NodeList attrList = rootElem.getElementsByTagName("");
    int attrIndex = 0;
    for (int i = 0; i < attrList.getLength(); i++)
    {
      Node attrNode = attrList.item(i);
      if (attrNode == null)
      {
        continue;
      }

      // Nodes that are not elements fall through the switch and are skipped.
      switch (attrNode.getNodeType())
      {
        case Node.ELEMENT_NODE:
          // An element with any other tag aborts the whole parse instead of being ignored.
          if (NODE_ELEMENT.equals(attrNode.getNodeName()))
          {
            // 1-based position among the accepted elements, passed on as context; for example, the
            // third such element gets 3.
            attrIndex++;
            // The id is marked unique, while the value may be blank. A later element with the same
            // id replaces the earlier value in the map.
            String id = getRequiredAttribute(attrNode, ATTR_ElementID, true, attrIndex, templateName);
            String val = getRequiredAttribute(attrNode, ATTR_ElementValue, false, attrIndex, templateName);

            // add id, value
            outAttributes.put(id, val);
          }
          else
          {
            throw new Exception(strings[3]);
          }
          break;
      }

    }

    return outAttributes;

  } // parseTemplateXML

  // ***********************************************************
  // Generate template based on passed in attributes values
  // ***********************************************************
  private static KLMTemplate createTemplate(Map<String, String> attributes, String templateName, int type, String applicationName)
      throws Exception
  {
    KLMTemplate outTemplate = null;
    // Dispatches on the numeric type. Only user interface templates receive the template name;
    // certificate and key templates get just the attributes and the application name.
    switch (type)
    {
      case 1:
        outTemplate = createCertificateTemplate(attributes, templateName, applicationName);
        break;
      case 2:
        outTemplate = createUITemplate(attributes, templateName, applicationName);
        break;
      case 3:
        outTemplate = createKeyTemplate(attributes, templateName, applicationName);
        break;
      // Any type other than 1, 2 or 3 raises an exception.
      default:
        throw new Exception(strings[3]);
    }
    return outTemplate;
  }

  // ***********************************************************
  //
  // Create certificate template based on parameter values.
  // 
  // Parameters:
  // map of [ id, value ] pairs
  //
  // ***********************************************************
  private static KLMTemplate createCertificateTemplate(Map<String, String> attributes, String templateName, String applicationName)
      throws Exception
  {
    KLMTemplate outTemplate = null;
    // Retrieve attributes from parsed template
    // Note: individual attributes can be null or missing
    int activationStartInDays = getInteger(attributes, ATTR_ACTIVATION_START_IN_DAYS);
    int timeToExpirationInDays = getInteger(attributes, ATTR_EXPIRATION_DAYS);
    int timeToCompromiseInDays = getInteger(attributes, ATTR_COMPROMISED_DAYS);
    int retirementNumberOfDaysAfterActivation = getInteger(attributes, ATTR_RETIREMENT_NUMBER_OF_DAYS_AFTER_ACTIVATION);

    // A missing or empty policy attribute yields an empty set, never null.
    Collection<String> policyIds = getCommaSeparatedListAsSet(attributes, ATTR_POLICY_IDS);

    // Create template
    outTemplate = new KLMCertificateTemplate(activationStartInDays, timeToExpirationInDays, timeToCompromiseInDays,
        retirementNumberOfDaysAfterActivation, policyIds, applicationName);

    return outTemplate;
  } // createCertificateTemplate

  // ***********************************************************
  //
  // Create key template based on parameter values
  //
  // Parameters:
  // map of [ id, value ] pairs
  //
  // ***********************************************************
  private static KLMTemplate createKeyTemplate(Map<String, String> attributes, String templateName, String applicationName)
      throws Exception
  {
    KLMKeyTemplate outTemplate = null;

    // Retrieve attributes from parsed template
    // Note: individual attributes can be null or missing

    int keySize = getInteger(attributes, ATTR_KEY_SIZE);
    // Algorithm and key type are taken as raw strings and are null when the attribute is absent.
    String algorithmName = attributes.get(ATTR_ALGORITHM_NAME);
    String keyType = attributes.get(ATTR_KEY_TYPE);
    int activationStartInDays = getInteger(attributes, ATTR_ACTIVATION_START_IN_DAYS);
    int timeToExpirationInDays = getInteger(attributes, ATTR_EXPIRATION_DAYS);
    int timeToCompromiseInDays = getInteger(attributes, ATTR_COMPROMISED_DAYS);

    int retirementNumberOfDaysAfterActivation = getInteger(attributes, ATTR_RETIREMENT_NUMBER_OF_DAYS_AFTER_ACTIVATION);

    Collection<String> policyIds = getCommaSeparatedListAsSet(attributes, ATTR_POLICY_IDS);
    outTemplate = new KLMKeyTemplate(keySize, algorithmName, activationStartInDays, timeToExpirationInDays, timeToCompromiseInDays,
        retirementNumberOfDaysAfterActivation, policyIds, applicationName);
    // Key type is not among the constructor arguments, so it is applied with a setter.
    outTemplate.setKeyType(keyType);

    return outTemplate;
  } // createKeyTemplate

  // ***********************************************************
  //
  // Create user interface template based on parameter values
  //
  // Parameters:
  // map of [ id, value ] pairs
  //
  // ************************************************************
  private static KLMTemplate createUITemplate(Map<String, String> attributes, String templateName, String applicationName)
      throws KLMTemplateException
  {
    // Groups the attributes into definitions by name. A key can end in one of three recognised
    // suffixes, and each suffix addresses one property of the definition for the base name.
    KLMUITemplate outTemplate = new KLMUITemplate();
    outTemplate.setName(templateName);
    outTemplate.setApplicationName(applicationName);
    // HashMap order is unspecified. A plain key and the same key with the third suffix both set
    // the default, so which value wins depends on iteration order.
    for (String key : attributes.keySet())
    {
      String value = attributes.get(key);
      String attrId = key;
      String suffix = null;
      // Only the text after the last underscore is considered; for example, "a_b_c" gives the
      // suffix "_C" and, if that suffix is recognised, the base name "a_b".
      int lpos = key.lastIndexOf('_');
      if (lpos != -1)
      {
        // The suffix keeps its leading underscore and is upper-cased, so matching it does not
        // depend on case.
        suffix = key.substring(lpos).toUpperCase();
        if (strings[35].equals(suffix) || strings[34].equals(suffix) || strings[36].equals(suffix))
        {
          attrId = key.substring(0, lpos);
        }
        else
        {
          // An unrecognised suffix stays part of the name; for example, "a_x" keeps the id "a_x"
          // when "_X" is not one of the three.
          suffix = null;
        }
      }

      // Keys that share a base name update the same definition, which is created the first time
      // that name appears.
      KLMUITemplate.AttributeDefinition def = outTemplate.getAttributeDefinition(attrId);
      if (def == null)
      {
        def = new KLMUITemplate.AttributeDefinition();
        def.setName(attrId);
        outTemplate.setAttributeDefinition(def);
      }
      if (strings[35].equals(suffix))
      {
        // Boolean.valueOf returns true only for "true" in any letter case; any other text, or
        // null, gives false.
        def.setIsEnabled(Boolean.valueOf(value));
      }
      else if (strings[34].equals(suffix))
      {
        def.setIsVisible(Boolean.valueOf(value));
      }
      else
      {
        // Both the third suffix and a plain key set the default value.
        def.setDefault(value);
      }
    }
    return outTemplate;
  }

  // ***********************************************************
  // Get integer value from map of [ id, value ] pairs
  //
  // Returns 0 if attribute is null or empty
  //
  // ***********************************************************
  private static int getInteger(Map<String, String> attributes, String key) throws Exception
  {
    int value = 0;

    String str = attributes.get(key);
    // Blank text counts as absent, but other text is parsed without trimming. For example, "30"
    // gives 30, "  " gives 0, and " 30" throws.
    if (str != null && str.trim().length() != 0)
    {
      try
      {
        value = (new Integer(str)).intValue();
      }
      catch (NumberFormatException nfe)
      {
        // A parse failure comes out as a generic exception, and the NumberFormatException is not
        // attached to it.
        throw new Exception(strings[3]);
      }
    }

    return value;
  }

  // ***********************************************************
  //
  // Get a comma separated string value from map of
  // [ id, value ] pairs as a String array
  //
  // Returns an array of zero length if attribute is null or empty
  //
  // ***********************************************************
  private static String[] getCommaSeparatedListAsArray(Map<String, String> attributes, String key)
  {
    String[] values = null;

    String str = attributes.get(key);
    if (str != null && str.length() != 0)
    {
      // split treats its argument as a regular expression and drops trailing empty pieces; the
      // pieces are not trimmed.
      values = str.split(strings[24]);
    }
    else
    {
      values = new String[0];
    }

    return values;
  }

  // ***********************************************************
  //
  // Get a attribute value from a XML node
  //
  // ***********************************************************
  private static String getRequiredAttribute(Node node, String key, boolean unique, int attrNo, String templateName) throws Exception
  {
    String value = null;

    String elemName = node.getNodeName();
    NamedNodeMap elemAttr = node.getAttributes();
    // getAttributes returns a map for element nodes, which are the only nodes parseTemplateXML
    // passes in.
    Node valueNode = elemAttr.getNamedItem(key);
    value = (valueNode == null) ? null : valueNode.getNodeValue();

    if ((valueNode == null) || (value == null) || (unique == true && (value.trim().length() == 0)))
    {

      String message = null;
      if (value == null)
      {
        message = EXCPT_MISSING_XML_ATTRIBUTE;
      }
      else
      {
        // if id is not unique it cannot be used for matching
        message = EXCPT_INVALID_ATTRIBUTE_VALUE;
      }
    }
    // Only an absent attribute raises the exception here.
    if (value == null)
    {
      throw new Exception(strings[3]);
    }
    return value;
  }

  // ***********************************************************
  //
  // Create XML document from XML text
  //
  // ***********************************************************
  private static Document createDOMDoc(String xml) throws Exception
  {
    Document doc = null;
    try
    {
      // Create document builder to convert string to DOM, without resolving external entities
      DocumentBuilderFactory docFactory = DocumentBuilderFactoryImpl.newInstance();
      // These features stop the parser from fetching external entities or an external DTD, so the
      // document is built from the stored text alone.
      docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

      // Use string reader to wrap string as input for document builder
      StringReader strRead = new StringReader(xml);

      // Create DOM document from main argument using string reader and SAX
      doc = docBuilder.parse(new InputSource(strRead));
    }
    catch (Exception e)
    {
      // Any failure in setup or parsing, including a feature the factory does not support, is
      // rethrown with the parse-error message and the original exception as its cause.
      throw new Exception(EXCPT_XML_PARSE_ERROR, e);
    }
    return doc;
  } // createDOMDoc

  // ***********************************************************
  //
  // Get a comma separated string value from map of
  // [ id, value ] pairs as a Collection ( set )
  //
  // Returns an empty set if attribute is null or empty
  //
  // ***********************************************************
  private static Collection<String> getCommaSeparatedListAsSet(Map<String, String> attributes, String key)
  {
    String[] values = getCommaSeparatedListAsArray(attributes, key);
    // The set removes duplicates and does not keep order; for example, the pieces "a", "b", "a"
    // become a set of two elements.
    return new HashSet<String>(Arrays.asList(values));
  }

  // ***********************************************************
  //
  // Initial KLMKey Object using template values
  //
  // ***********************************************************
  private static KLMKey fillInWithKeyTemplate(KLMKeyTemplate inKeyTemplate, Date today, long ltoday)
  {
    // Applies the same date and state rules as fillInWithCertTemplate, and also copies the
    // algorithm and length from the template; the key type is left unset.
    KLMKey outKey = new KLMKey();
    Date activationDate = null;
    Date deactivationDate = null;
    String keyAlg = null;
    int keysize = 0;

    // For example, activation 0 and retirement 90 give an active key whose activation is today and
    // whose deactivation is 90 days from today.
    int periodTillActivation = inKeyTemplate.getActivationDays();
    int periodTillDeactivation = periodTillActivation + inKeyTemplate.getRetirementDays();
    if (periodTillActivation > 0)
      activationDate = new Date(ltoday + (periodTillActivation * 24 * 60 * 60 * 1000L));
    else
      activationDate = today;
    if (periodTillDeactivation > 0)
      deactivationDate = new Date(ltoday + (periodTillDeactivation * 24 * 60 * 60 * 1000L));
    keyAlg = inKeyTemplate.getKeyAlg();
    keysize = inKeyTemplate.getKeysize();
    if (periodTillActivation > 0)
      outKey.setState(KeyState.PREACTIVE);
    else
      outKey.setState(KeyState.ACTIVE);
    outKey.setActivationDate(activationDate);
    outKey.setAlgorithm(keyAlg);
    outKey.setInitialDate(today);
    outKey.setLength(keysize);
    outKey.setDeactivationDate(deactivationDate);

    return outKey;
  }

  // ***********************************************************
  //
  // Initial KLMKey Object using template values
  //
  // ***********************************************************
  private static KLMKey fillInWithSecretKeyTemplate(KLMKeyTemplate inKeyTemplate, Date today, long ltoday)
  {
    if (debug == null)
      debug = KMSDebug.getInstance();

    KLMKey outKey = new KLMKey();
    Date activationDate = null;
    Date deactivationDate = null;
    String keyAlg = null;
    int keysize = 0;

    int periodTillActivation = inKeyTemplate.getActivationDays();
    int periodTillDeactivation = periodTillActivation + inKeyTemplate.getRetirementDays();
    if (periodTillActivation > 0)
      activationDate = new Date(ltoday + (periodTillActivation * 24 * 60 * 60 * 1000L));
    else
      activationDate = today;
    if (periodTillDeactivation > 0)
      deactivationDate = new Date(ltoday + (periodTillDeactivation * 24 * 60 * 60 * 1000L));
    keyAlg = inKeyTemplate.getKeyAlg();
    keysize = inKeyTemplate.getKeysize();
    if (periodTillActivation > 0)
      outKey.setState(KeyState.PREACTIVE);
    else
      outKey.setState(KeyState.ACTIVE);
    outKey.setActivationDate(activationDate);
    outKey.setAlgorithm(keyAlg);
    outKey.setInitialDate(today);
    outKey.setLength(keysize);
    outKey.setDeactivationDate(deactivationDate);
    // Copying the key type is the one step that fillInWithKeyTemplate does not take.
    outKey.setType(inKeyTemplate.getKeyType());

    if (debug == null)
      debug = KMSDebug.getInstance();
    return outKey;
  }

  /**
   * Copies bytes unchanged from source to destination, replacing any content the destination had.
   * It returns false, without touching the destination, when the source does not exist.
   */
  public static boolean backupFile(String srcFileName, String destFileName) throws Exception
  {
    File srcFile = new File(srcFileName);
    if (!srcFile.exists())
    {
      return false;
    }

    File destFile = new File(destFileName);
    if (!destFile.exists())
    {
      FileWriter tmp = new FileWriter(destFile);
      // file is created
      tmp.close();
    }

    // Opening the output stream empties the destination before any reading starts.
    FileOutputStream destFos = new FileOutputStream(destFile);
    FileInputStream srcFIs = new FileInputStream(new File(srcFileName));

    byte[] data = new byte[1024];
    int len = 0;
    // Reads up to 1024 bytes per pass and writes only the count actually read, so a short final
    // read adds no extra bytes.
    while ((len = srcFIs.read(data)) != -1)
    {
      if (len != -1)
      {
        destFos.write(data, 0, len);
      }
    }

    srcFIs.close();
    destFos.flush();
    destFos.close();

    return true;
  }

  /**
   * Copies a file using the specified encoding for source file and target file. If the source file does not exist, it ignores this and returns
   * false. If the target file does not exist, it will be created. If the target exists, it will be overwritten.
   * 
   * @param srcFile the source file to be copied
   * @param destFile the target file
   * @param sourceEncoding encoding for source file. If null the platform default shall be used
   * @param targetEncoding encoding for target file. If null the platform default shall be used
   * @return true if copied successfully
   * @throws IOException the io exception
   */
  public static boolean copyFile(File srcFile, String sourceEncoding, File destFile, String targetEncoding) throws IOException
  {
    if (srcFile == null)
    {
      return false;
    }
    if (destFile == null)
    {
      return false;
    }

    boolean retval = false;

    if (!srcFile.exists())
    {
      return retval;
    }

    int temp;
    BufferedInputStream bis = null;
    BufferedOutputStream bos = null;
    InputStreamReader isr = null;
    OutputStreamWriter osw = null;
    FileInputStream fis = null;
    FileOutputStream fos = null;
    try
    {
      fis = new FileInputStream(srcFile);
      fos = new FileOutputStream(destFile);
      bis = new BufferedInputStream((fis));
      bos = new BufferedOutputStream(fos);
      // Characters are decoded with the source encoding and encoded again with the target
      // encoding, so the output bytes can differ from the source when the two encodings differ.
      isr = (sourceEncoding == null) ? new InputStreamReader(bis) : new InputStreamReader(bis, sourceEncoding);
      osw = (targetEncoding == null) ? new OutputStreamWriter(bos) : new OutputStreamWriter(bos, targetEncoding);

      // Reads and writes one character per call; the buffered streams underneath group these into
      // larger reads and writes.
      while ((temp = isr.read()) != -1)
      {
        osw.write(temp);
      }
      // Flushing the writer pushes pending characters through the buffered stream into the file.
      // The finally block closes only the raw streams, so without this flush the buffered output
      // would be lost.
      osw.flush();
      retval = true;

    }
    finally
    {
      // Close failures are ignored, so they cannot replace an exception thrown by the copy.
      try
      {
        if (fis != null)
          fis.close();
      }
      catch (IOException ioe)
      {
      }
      try
      {
        if (fos != null)
          fos.close();
      }
      catch (IOException ioe)
      {
      }

    }

    return retval;
  }

  /**
   * Sends a message tagged with the method name to standard output and to the debug tracer.
   */
  private static void trace(Level tLevel, String method, String msg)
  {
    System.out.println(strings[9] + method + strings[11] + msg);
    if (debug == null)
      debug = KMSDebug.getInstance();
    debug.trace(strings[10], CLASS, method, msg);
  }

  /**
   * Checks a file parameter to make sure it exists.
   * 
   * @param path a String containing the directory to try if the name alone is not found
   * @param name a String containing the name of the file
   * @param permission an int containing the required permission of the file
   * @throws MigrateConfigException
   */
  public static void checkFile(String path, String name, int permission) throws MigrateConfigException
  {
    // The name is first tried as given, relative to the working directory. If that fails and path
    // is not null, it is tried again joined to path.
    String method = strings[6];
    if (debug == null)
      debug = KMSDebug.getInstance();
    debug.entry(category, CLASS, method, new Object[] { path, name });

    // Verify the file exists
    File fp = new File(name);
    if (!fp.exists())
    {
      // try with the full path
      if (path != null)
      {
        String fullName = path + File.separator + name;
        fp = new File(fullName);
      }
      // Throws when neither location exists; the message shows the bare name.
      if (!fp.exists())
      {
        throw new MigrateConfigException(name + " " + pr.getString(strings[8]));
      }
    }

    // if permission is READWRITE_PERMISSION, verify file access
    if ((permission == READWRITE_PERMISSION) && ((fp.canRead() != true) || (fp.canWrite() != true)))
    {
      // Access is checked on whichever file was found. READWRITE_PERMISSION needs read and write
      // access, READ_PERMISSION needs read access, and any other code skips both checks.
      throw new MigrateConfigException(pr.getFormattedString(strings[7], new Object[] { name }));
    }

    // if permission is READ_PERMISSION, verify file access
    else if ((permission == READ_PERMISSION) && (fp.canRead() != true))
    {
      throw new MigrateConfigException(pr.getFormattedString(strings[7], new Object[] { name }));
    }
  }

  /**
   * Opens an input stream on a file after checking that it exists.
   * 
   * @param path a String containing the directory to try if the name alone is not found
   * @param name a String containing the name of the file
   * @throws MigrateConfigException
   * @throws Exception
   */
  public static FileInputStream getInputStream(String path, String name) throws MigrateConfigException, Exception
  {
    String method = strings[6];
    debug.entry(category, CLASS, method, new Object[] { path, name });

    // Verify the file exists
    File fp = new File(name);
    // tmpName records which location was found, so the stream opens the same file that was
    // checked.
    String tmpName = name;
    if (!fp.exists())
    {
      // try with the full path
      if (path != null)
      {
        tmpName = path + File.separator + name;
        fp = new File(tmpName);
      }
      if (!fp.exists())
      {
        throw new MigrateConfigException(name + " " + pr.getString(strings[8]));
      }
    }
    return new FileInputStream(tmpName);
  }

  /**
   * Returns the path of a file after checking that it exists.
   * 
   * @param path a String containing the directory to try if the name alone is not found
   * @param name a String containing the name of the file
   * @throws MigrateConfigException
   * @throws Exception
   */
  public static String getFullPath(String path, String name) throws MigrateConfigException, Exception
  {
    String method = strings[17];
    debug.entry(category, CLASS, method, new Object[] { path, name });

    // Verify the file exists
    File fp = new File(name);
    // Returns the name unchanged when it exists as given, otherwise the joined path; for example,
    // name "a.ks" with path "/cfg" gives "/cfg/a.ks" where the separator is "/".
    String tmpName = name;
    if (!fp.exists())
    {
      // Logged when the name as given does not exist, before the joined path is tried.
      debug.trace(category, CLASS, method, strings[16]);
      // try with the full path
      if (path != null)
      {
        tmpName = path + File.separator + name;
        fp = new File(tmpName);
      }
      if (!fp.exists())
      {
        throw new MigrateConfigException(name + " " + pr.getString(strings[8]));
      }
    }
    debug.exit(category, CLASS, method, tmpName);
    return tmpName;
  }

  /**
   * The method to get the absolute path for properties file
   * 
   * @return the path of the alternate properties file
   * @throws Exception
   */
  public static String getAlternateEKMPropertiesFile() throws Exception
  {
    // Joins the configuration directory with a masked file name; it does not check that the file
    // exists.
    String configPath = TKLMUtil.getConfigLocation();
    return configPath + File.separator + strings[29];
  }

  /**
   * Reads the template for the keystore type specified.
   */
  public static KLMUITemplate readKeyStoreTemplate(String keystoretype) throws Exception
  {
    // The stored name is a masked prefix followed by the keystore type. The stored entry must
    // parse as a user interface template, or the cast fails.
    TklmTemplate tklmTemplate = TemplateMetaDataEntity.getInstance().searchByName(strings[4] + keystoretype);
    return (KLMUITemplate) createTemplate(tklmTemplate);
  }

  /**
   * Never throws: any failure in the lookup, the parse or reading the default returns the fallback
   * at entry 0.
   */
  public static String readDefaultKeyStoreName()
  {
    try
    {
      KLMUITemplate retTemplate = readKeyStoreTemplate(strings[2]);
      return retTemplate.getDefault(strings[1]);
    }
    catch (Exception e)
    {
      // do nothing
    }
    return strings[0];

  }

  /**
   * Opens the log for appending. While migrateOut is set, further calls keep the existing writer;
   * a failure to open is only printed and leaves migrateOut null.
   */
  public static void openMigrateLog(String strEKMFile)
  {
    if (migrateOut == null)
    {
      try
      {
        migrateOut = new BufferedWriter(new FileWriter(strEKMFile, true));
      }
      catch (IOException e)
      {
        System.out.println(strings[21] + e.getMessage());
      }
    }
  }

  /**
   * Echoes the message to the console, then appends it as a line and flushes, so each message is
   * in the file before the method returns.
   */
  public static void writeMigrateLog(String strMessage)
  {
    System.out.println(strMessage);
    try
    {
      migrateOut.write(strMessage + "\n");
      migrateOut.flush();
    }
    catch (IOException e)
    {
      System.out.println(strings[28] + e.getMessage());
    }
  }

  /**
   * Writes to the log file only, with no console echo; if the write fails, the message text itself
   * is printed.
   */
  public static void writeMigrateExLog(String strException)
  {
    try
    {
      migrateOut.write(strException + "\n");
      migrateOut.flush();
    }
    catch (IOException e)
    {
      System.out.println(strings[28] + strException);
    }
  }

  /**
   * Closes the writer and ignores close failures; migrateOut still holds its reference afterwards.
   */
  public static void closeMigrateLog() throws KLMException
  {
    try
    {
      migrateOut.close();
    }
    catch (IOException e)
    {
    }
  }
  
  /**
   * Maps one masked algorithm name, matched exactly and with case, to the enum name of TRIPLE_DES;
   * every other value, including null, is returned unchanged.
   */
  public static String KeyToKMIPAlgorithm(String inAlg)	  
  {
	 	if (inAlg!=null && (inAlg.equals(strings[27])))
	 	{
	 		return AlgorithmType.TRIPLE_DES.name();  	
	 	}
	 	
	 	return inAlg;
  }

}
