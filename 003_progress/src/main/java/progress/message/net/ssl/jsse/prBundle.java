/*
 * Holds the localized message table for this SSL package. Each string key maps to a
 * TranslatableString whose first argument is the English text. prAccessor loads this class by its
 * fully qualified name and resolves keys against it through PRAccessorUtil.
 */
package progress.message.net.ssl.jsse;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * Supplies its rows to ProgressResources only through getContents.
 */
public class prBundle
extends ProgressResources {  
  /**
   * versionNumber starts at 1.0 and theLocale starts null. getContents reads neither field.
   */
  double versionNumber = 1.0;
  Locale theLocale; 
  /**
   * Returns the static table itself rather than a copy. Every instance shares it, so a write into
   * the returned array changes what every later lookup reads.
   */
  public Object[][] getContents() {    
    return contents;  
    }  
  /**
   * Each row pairs a key with a TranslatableString. Its arguments are the English text, a
   * component name (jsseSSLControl or jsseSSLImpl), a number, an empty string and true. Texts such
   * as KS_LOAD, DBG_CHAIN and DBG_DN carry a {0} placeholder for one argument. STR001, STR002,
   * STR006 and STR007 have no placeholder and end in a colon and a space. The last seven rows all
   * use the same key, DBG_, with empty text.
   */
  static private final Object[][] contents = {
        {"STR001", new TranslatableString ("jsse SSL: Unable to install client trust decider: " /* english */,
                                            "jsseSSLControl", 82.0, "", true)},
        {"STR002", new TranslatableString ("JSSE provider not found. Add JSSE provider to your classpath and the java.security file:  " /* english */, 
                                            "jsseSSLImpl", 106.0, "", true)},
        {"STR006", new TranslatableString ("Failed to instantiate a SSL Socket: " /* english */, 
                                            "jsseSSLImpl", 60.0, "", true)},
        {"STR007", new TranslatableString ("Failed to instantiate a SSL ServerSocket: " /* english */, 
                                            "jsseSSLImpl", 70.0, "", true)},  
        {"DBG_INSTALLED", new TranslatableString ("JSSE SSL: Successfully installed Provider " /* english */, 
                                                  "jsseSSLImpl", 60.0, "", true)}, 
        {"DBG_CIPHERS", new TranslatableString ("Enabled cipher suite(s): " /* english */, 
                                                "jsseSSLImpl", 60.0, "", true)},  
        {"ACCEPT_FAIL", new TranslatableString ("jsseSSLServerSocket.accept() returned null" /* english */, 
                                                "jsseSSLImpl", 60.0, "", true)}, 
        {"DBG_KSLOAD", new TranslatableString ("Attempting to load the default keystore ... " /* english */, 
                                               "jsseSSLControl", 60.0, "", true)},
        {"DBG_KSENTRIES", new TranslatableString ("Entries in the default keystore: " /* english */, 
                                                  "jsseSSLControl", 60.0, "", true)},
        {"KS_LOAD", new TranslatableString ("Unable to load the default keystore: {0}" /* english */, 
                                            "jsseSSLControl", 60.0, "", true)},
        {"KE_READ", new TranslatableString ("Unable to read the default keystore: {0}" /* english */, 
                                            "jsseSSLControl", 60.0, "", true)}, 
        {"DBG_CHAIN", new TranslatableString ("Retrieving certificate chain for {0} ... " /* english */, 
                                              "jsseSSLControl", 60.0, "", true)},
        {"DBG_DN", new TranslatableString ("OK, subject DN is {0}" /* english */, 
                                           "jsseSSLControl", 60.0, "", true)},
        {"DBG_KEY", new TranslatableString ("Retrieving private key for {0} ... " /* english */, 
                                            "jsseSSLControl", 60.0, "", true)}, 
        {"DBG_CONFIG", new TranslatableString ("configureKeyAndCertificate: attempting to configure JKS keystore" /* english */, 
                                               "jsseSSLControl", 60.0, "", true)},
        {"DBG_CFGFAIL", new TranslatableString ("configureKeyAndCertificate Failed: {0}" /* english */, 
                                                "jsseSSLControl", 60.0, "", true)},                                                         
        {"DBG_SUPPORTED_PROTOCOLS", new TranslatableString ("Supported protocol(s): {0}" /* english */, 
                                                            "jsseSSLImpl", 60.0, "", true)},   
        {"DBG_ENABLED_PROTOCOLS", new TranslatableString ("Enabled protocol(s): {0}" /* english */,
                                                          "jsseSSLImpl", 60.0, "", true)}, 
        {"DBG_", new TranslatableString ("", "jsseSSLControl", 60.0, "", true)},
        {"DBG_", new TranslatableString ("", "jsseSSLControl", 60.0, "", true)},
        {"DBG_", new TranslatableString ("", "jsseSSLControl", 60.0, "", true)},
        {"DBG_", new TranslatableString ("", "jsseSSLControl", 60.0, "", true)},
        {"DBG_", new TranslatableString ("", "jsseSSLControl", 60.0, "", true)},
        {"DBG_", new TranslatableString ("", "jsseSSLControl", 60.0, "", true)},
        {"DBG_", new TranslatableString ("", "jsseSSLControl", 60.0, "", true)}
    }; 
}
