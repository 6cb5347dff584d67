/*
 * Loads one ISSLImpl provider class by name on first use, keeps it in a static field, and makes
 * sure it is loaded before building SSL server or client sockets. getSSLImpl uses double-checked
 * locking on a volatile field so that concurrent callers run init only once. If the class cannot
 * be found or instantiated, the field stays null and a later call tries again. Error and debug
 * text come from prAccessor keys defined in prBundle.
 */
package progress.message.net.ssl;

import java.io.IOException;
import java.security.Principal;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Properties;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.zclient.SessionConfig;

public final class ProgressSslSocketFactory extends ProgressSocketFactory
{
  /**
   * Set this before first use to pick the provider. When it is null outside the broker, the
   * SSL_PROVIDER_CLASS system property is used, then the JSSE class name.
   */
  public static String   SSL_PROVIDER_CLASS = null;
  public static boolean  DEBUG              = false;

  /**
   * Volatile so that the unlocked read in getSSLImpl sees a fully constructed provider, not a
   * partly published one.
   */
  private static volatile ISSLImpl s_sslImpl= null; 
  private static final    Object    SSLIMPL_LOCK_OBJ = new Object();

  private static final void init() throws ESocketConfigException {
    String providerClassName = SSL_PROVIDER_CLASS;
    if (providerClassName == null && !SessionConfig.IN_BROKER) {
      // The system property and SSL_DEBUG are read only when no class was set and the code is not
      // running in the broker.
      providerClassName = System.getProperty("SSL_PROVIDER_CLASS");
      if (providerClassName == null)
        providerClassName = "progress.message.net.ssl.jsse.jsseSSLImpl";
      String debugOn = System.getProperty("SSL_DEBUG");
      if (debugOn != null)
        DEBUG = debugOn.equalsIgnoreCase("true");
    }

    // Reached only inside the broker with no class set, because outside it a default name is
    // always filled in.
    if (providerClassName == null)
      throw new NullPointerException("'providerClassName' is null at " +
                                     ProgressSslSocketFactory.class.getName() + ".init()");

    try {
      Class sslImplClass = Class.forName(providerClassName);
      // The provider class needs an accessible no-argument constructor and must implement
      // ISSLImpl, or the catch below reports it.
      s_sslImpl = (ISSLImpl)sslImplClass.newInstance();

      // initialize the secure seed generator up front
      if (!SessionConfig.IN_BROKER && providerClassName.endsWith(".jsseSSLImpl")) {
        long startTime = System.currentTimeMillis();
        // Drawing a few bytes forces SecureRandom to seed itself here, so its cost is paid, and
        // timed under DEBUG, during init.
        SecureRandom r = new SecureRandom();
        r.nextBytes(new byte[8]);
        if (DEBUG)
          System.out.println("Elapse time to initialize the seed generator = "+ (System.currentTimeMillis() - startTime)); 
      }
    } catch(ClassNotFoundException e) {
      // The STR002 text ends in a space so that the class name can be appended directly.
      throw new ESocketConfigException(prAccessor.getString("STR002") +
                                       providerClassName);
    } catch (Exception e) {
      // Any other failure, such as a throwing constructor or a failed cast, becomes STR004 with
      // the class name; the cause is printed only when DEBUG is on.
      if (DEBUG) {
        String debugTemplate = prAccessor.getString("STR003");
        Object[] debugArgs  = {e + e.getMessage()};
        System.out.println(MessageFormat.format(debugTemplate, debugArgs));
      }
      String errorTemplate = prAccessor.getString("STR004");
      Object[] errorArgs  = {providerClassName};
      throw new ESocketConfigException(MessageFormat.format(errorTemplate, errorArgs));
    }
    if (DEBUG) {
      String loadedTemplate = prAccessor.getString("STR005");
      Object[] loadedArgs  = {providerClassName};
      System.out.println(MessageFormat.format(loadedTemplate, loadedArgs));
      // DEBUG is passed on to the provider only after it has loaded.
      s_sslImpl.setDebug(true);
    }
  }

  public static ISSLImpl getSSLImpl() throws ESocketConfigException
 {
    // The first check keeps the common path lock-free, and the second check inside the lock stops
    // two threads from both running init.
    if (s_sslImpl == null) {
      synchronized (SSLIMPL_LOCK_OBJ) {
        if (s_sslImpl == null)
          init();
      }
    }
    return s_sslImpl;
  }

 public ProgressServerSocket createProgressServerSocket(Principal principalKey,
                                                           int port,
                                                           int backlog,
                                                           ProgressInetAddress bindAddr,
                                                           Properties p)
   throws IOException
 {
   // Called only for its side effect, so a provider configuration error is thrown before any
   // socket is built.
   getSSLImpl();
   return new ProgressSslServerSocket(principalKey, port, backlog, bindAddr, p);
 }


 public ProgressSocket createProgressSocket(Principal principalKey,
                                               String host,
                                               int port,
                                               Object p,
                                               IHttpProxyConfig pConfig)
   throws IOException
 {
     getSSLImpl();
     // Both branches build the same socket type; when p is null, null is passed.
     if (p != null)
       return new ProgressSslSocket(principalKey, host, port, p, pConfig);
     else {
       return new ProgressSslSocket(principalKey, host, port, null, pConfig);
     }
}
}
