package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.Reference;
import java.security.KeyStoreException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundEntry;
import progress.message.broker.HTTPDirectInboundProtocolHolder;

 public abstract class ConfigPropertiesPopulator {

     /**
      * Shared by all entries to register configuration change handlers; it must be set before any
      * URL entry is processed.
      */
     private static volatile ConfigurationChangeBindHelper s_bindHelper = null;
     /**
      * While true, the initial load is in progress and entry creation is not logged.
      */
     private static boolean m_isLoadingFromDS = true;



     /**
      * Builds one holder for the acceptor with an inbound entry for every URL reference in refSet;
      * an empty set yields an empty holder.
      */
     private static HTTPDirectInboundProtocolHolder getJMSURLEntries(IComponentContext context, String entryCid, IAttributeSet refSet, HTTPAcceptor acceptor) {

         Reference ref = null;
         String elementCID = null;
         IElement element = null;
         HTTPDirectInboundProtocolHolder inboundDirectProtocolHolder = new HTTPDirectInboundProtocolHolder (acceptor.getAcceptorConfigID());
         //Get the URL references and build an inbound entry for each of their configuration elements
         HashMap refs = refSet.getAttributes();
         Iterator i = refs.values().iterator();
         while (i.hasNext()) {
             ref = (Reference)i.next();
             elementCID = ref.getElementName();
             element = context.getConfiguration(elementCID, true);
             HTTPDirectInboundEntry entry = null;
             entry = processJMSURLEntry(context,element,entryCid,acceptor);
             inboundDirectProtocolHolder.addHTTPDirectInboundEntry(entry);

         }
         return inboundDirectProtocolHolder;
     }

     /**
      * Builds an inbound entry for a SOAP or WS URL element, fills in per-mode defaults, binds a
      * configuration change handler to it and returns it.
      */
     static HTTPDirectInboundEntry processSOAPURLEntry(IComponentContext context,
             IElement e,
             String entryCid,
             HTTPAcceptor acceptor) {

         IAttributeSet das = null;
         String elemType = null;
         String mode = null;
         Long   timeout = null;
         String username = null;
         String password = null;
         String deliveryMode = null;
         String destType = null;
         String destName = null;
         Integer priority = null;
         Long    ttl = null;
         Boolean notifyUndelivered = null;
         Boolean preserveUndelivered = null;
         String strURL = null;
         Boolean httpBasic = null;
         Boolean sslCertificate = null;
         Boolean configUser =  null;

         das = e.getAttributes();
         IElementIdentity id = e.getIdentity();
         elemType = id.getType();

         //check element type
         mode   = null;
         if (elemType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_ONEWAY")) {
             mode   = "Oneway";
         }

         else if (elemType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_REPLY")) {
             mode   = "ContentReply";
         }
         else if (elemType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_RECEIVE")) {
             mode  = "Receive";
         }
         else if (elemType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND")) {
             mode = "Send";
         }
         else if (elemType.equals("MQ_WS_PROTOCOL_URL_ENDPOINT")) {
             mode = "WS";
         }


         //read values of parameters based on the request mode
         strURL = (String)das.getAttribute("URL");
         username = (String)das.getAttribute("USER");
         password = (String)das.getAttribute("PASSWORD");
         deliveryMode = (String)das.getAttribute("DELIVERY_MODE");
         destType = (String)das.getAttribute("DESTINATION_TYPE");
         destName = (String)das.getAttribute("DESTINATION_NAME");
         notifyUndelivered = (Boolean)das.getAttribute("NOTIFY_UNDELIVERED");
         preserveUndelivered = (Boolean)das.getAttribute("PRESERVE_UNDELIVERED");
         // mode is only set for the five element types tested above, so these string comparisons
         // assume the element is one of them; the per-mode defaults differ, e.g. a missing TIMEOUT
         // becomes 60 for send/reply and WS but 3 for receive.
         if (mode.equals("Oneway")) {
             ttl = retrieveTimeToLive(das);
             priority = initPriorityAttrOrDefault(das);

         }
         else
             if (mode.equals("ContentReply")) {
                 timeout = retrieveTimeoutSendReply(das);
                 priority =  retrievePriority(das);
                 ttl =  retrieveTtl(das);
             }
             else if (mode.equals("Receive")) {
                 timeout = retrieveTimeoutReceive(das);
             }
             else if (mode.equals("WS")) {
                 //if not set use defaults
                         timeout = (Long)das.getAttribute("TIMEOUT");
                         if (timeout == null)
                             timeout = new Long(60L);

                         priority = (Integer)das.getAttribute("PRIORITY");
                         if (priority == null)
                             priority = new Integer(4);

                         ttl = (Long)das.getAttribute("TIME_TO_LIVE");
                         if (ttl == null)
                             ttl = new Long(0L);

             }

         // Without an AUTHENTICATION set, HTTP basic and SSL certificate authentication are off
         // and CONFIG_USER falls back to true, the same default used when the set exists but lacks
         // that attribute.
         IAttributeSet as = (IAttributeSet)das.getAttribute("AUTHENTICATION");
         if (as !=null) {
             httpBasic = (Boolean)as.getAttribute("HTTP_BASIC");
             sslCertificate = (Boolean)as.getAttribute("SSL_CERTIFICATE");
             configUser = retrieveConfigUser(as);

         }
         else
         {
           httpBasic = Boolean.FALSE;
           sslCertificate = Boolean.FALSE;
           configUser = new Boolean (true);
         }

        //create new instance of an inbound entry
        HTTPDirectInboundEntry inboundDirectProtocolEntry = new HTTPDirectInboundEntry(strURL,
                 deliveryMode,
                 destType,
                 destName,
                 priority,
                 ttl,
                 username,
                 password,
                 mode,
                 timeout,
                 preserveUndelivered,
                 notifyUndelivered,
                 null,
                 null,
                 httpBasic,
                 sslCertificate,
                 configUser);
        //configure message inbound history
        configureHTTPDirectUndelivered(inboundDirectProtocolEntry, das);
        // WS endpoints get SOAP roles, the WSDL location and, optionally, WS-Security on top of
        // the settings shared with the other URL modes.
        if (mode.equals("WS")) {
          String soapRoles = (String) das.getAttribute("SOAP_ROLES");
          String WSDLLocation = (String) das.getAttribute("WSDL_LOCATION");
          inboundDirectProtocolEntry.configureWS(soapRoles, WSDLLocation);
          Boolean mapCertToUserName = (Boolean) das.getAttribute("MAP_CERTIFICATE_TO_USERNAME");
          if (mapCertToUserName == null)
            mapCertToUserName = new Boolean(true);
          // WS-Security is applied when a service trust store is configured, or when an X.509
          // token alias comes with a non-empty private key password; either one is enough.
          boolean isWSSConfigured = false;
          String keyStoreFormat = null;
          String keyStoreLocation = null;
          String keyStorePassword = null;
          IAttributeSet serviceTrustStore = (IAttributeSet) das.getAttribute("SERVICE_TRUST_STORE");
          if (serviceTrustStore != null) {
            isWSSConfigured = true;
            keyStoreFormat = (String) serviceTrustStore.getAttribute("KEYSTORE_FORMAT");
            keyStoreLocation = (String) serviceTrustStore.getAttribute("KEYSTORE_LOCATION");
            keyStorePassword = (String) serviceTrustStore.getAttribute("KEYSTORE_PASSWORD");
          }
          String x509TokenAlias = null;
          String x509TokenPassword = null;
          IAttributeSet credentials = (IAttributeSet) das.getAttribute("CREDENTIALS");
          if (credentials != null) {
            x509TokenAlias = (String) credentials.getAttribute("X509TOKEN_ALIAS");
            // An alias with a missing or empty password only logs a message and leaves WS-Security
            // unconfigured unless a trust store already enabled it.
            if ((x509TokenAlias != null) && (x509TokenAlias.length() > 0)) {
              x509TokenPassword = (String) credentials.getAttribute("X509TOKEN_PASSWORD");
              if ((x509TokenPassword == null) || (x509TokenPassword.length() == 0)) {
                 BrokerComponent.getComponentContext().logMessage("Private key password for the X.509 token cannot be null or empty string.", 2);
              }
              else {
                isWSSConfigured = true;
              }
            }
          }
          if (isWSSConfigured) {
            // A keystore failure is logged and the entry is still returned and bound, so one bad
            // keystore does not stop the acceptor from loading its other URLs.
            try {
              inboundDirectProtocolEntry.configureWSSecurity(keyStoreFormat,
                                                                      keyStoreLocation,
                                                                      keyStorePassword,
                                                                      mapCertToUserName.booleanValue(),
                                                                      x509TokenAlias,
                                                                      x509TokenPassword);
            }
            catch (KeyStoreException kse) {
              BrokerComponent.getComponentContext().logMessage(kse.getMessage(), kse, 3);
            }
          }
        }
         // Non-WS entries always get the direct URL change handler; WS entries use their own
         // handler, which is skipped on the fault tolerant peer acceptor.
         if (!elemType.equals("MQ_WS_PROTOCOL_URL_ENDPOINT")) {
             s_bindHelper.bindDirectURLConfigChangeHandler(das, inboundDirectProtocolEntry, entryCid, acceptor);
         }
         else {
             //WS entries of the fault tolerant peer acceptor are not bound
             if (!acceptor.isFTPeerAcceptor())
                 s_bindHelper.bindDirectURLWSConfigChangeHandler(das, inboundDirectProtocolEntry, entryCid, acceptor);
         }
         // Creation is only logged once the initial load from the directory service has finished,
         // so startup does not log every configured URL.
         if (!m_isLoadingFromDS)
             context.logMessage("HttpDirect SOAP url entry \"" + strURL + "\" is created ", 3);
         return inboundDirectProtocolEntry;
     }

     /**
      * TIME_TO_LIVE for one way SOAP URLs; defaults to 60000 when unset.
      */
     private static Long retrieveTimeToLive(IAttributeSet das) {
         Long ttl;
         ttl = (Long)das.getAttribute("TIME_TO_LIVE");
         if (ttl == null) {
              ttl = new Long(60000L);
         }
         return ttl;
     }

     /**
      * PRIORITY for one way SOAP URLs; defaults to 4 when unset.
      */
     private static Integer initPriorityAttrOrDefault(IAttributeSet das) {
         Integer priority;
         priority = (Integer)das.getAttribute("PRIORITY");
         if (priority == null) {
              priority = new Integer(4);
          }
         return priority;
     }

     /**
      * CONFIG_USER defaults to true when the authentication set does not give it.
      */
     private static Boolean retrieveConfigUser(IAttributeSet as) {
         Boolean configUser;
         configUser =  (Boolean)as.getAttribute("CONFIG_USER");
         if (configUser == null)
             configUser = new Boolean (true);
         return configUser;
     }

     /**
      * TIME_TO_LIVE for send/reply SOAP URLs; defaults to 60000, whereas WS endpoints default to
      * 0.
      */
     private static Long retrieveTtl(IAttributeSet das) {
         Long ttl;
         ttl = (Long)das.getAttribute("TIME_TO_LIVE");
         if (ttl == null) {
              ttl = new Long(60000L);
         }
         return ttl;
     }

     private static Integer retrievePriority(IAttributeSet das) {
         Integer priority;
         priority =  (Integer)das.getAttribute("PRIORITY");
         if (priority == null) {
              priority = new Integer(4);
          }
         return priority;
     }

     /**
      * Send/reply TIMEOUT defaults to 60.
      */
     private static Long retrieveTimeoutSendReply(IAttributeSet das) {
         Long timeout;
         timeout = (Long)das.getAttribute("TIMEOUT");
         if (timeout == null) {
              timeout = new Long(60L);
          }

         return timeout;
     }

     /**
      * Receive TIMEOUT defaults to 3, much shorter than the send/reply default.
      */
     private static Long retrieveTimeoutReceive(IAttributeSet das) {
         Long timeout;
         timeout =  (Long)das.getAttribute("TIMEOUT");
         if (timeout == null) {
              timeout = new Long(3L);
          }
         return timeout;
     }


     /**
      * Builds an inbound entry for a JMS URL element (one way, send/reply or receive), binds a
      * change handler and returns it.
      */
     static HTTPDirectInboundEntry processJMSURLEntry(IComponentContext context,
             IElement e,
             String entryCid,
             HTTPAcceptor acceptor) {

         IAttributeSet das = null;
         String elemType = null;
         String mode = null;
         Long timeout = null;
         String url = null;
         String user = null;
         Boolean duplicateDetect = null;
         Boolean httpHeader = null;
         Boolean httpBasic = null;
         Boolean sslCertificate = null;
         Boolean configUser =  null;

         das = e.getAttributes();
         IElementIdentity id = e.getIdentity();
         elemType = id.getType();

         //extract values of common parameters
         url = (String)das.getAttribute("URL");
         user = (String)das.getAttribute("USER");
         // The JMS path reads AUTHENTICATION directly, so the element is expected to carry that
         // set; only CONFIG_USER gets a default (true) here, the other flags stay null when
         // absent.
         IAttributeSet as = (IAttributeSet)das.getAttribute("AUTHENTICATION");
         httpHeader = (Boolean)as.getAttribute("HTTP_HEADER");
         httpBasic = (Boolean)as.getAttribute("HTTP_BASIC");
         sslCertificate = (Boolean)as.getAttribute("SSL_CERTIFICATE");
         configUser = (Boolean)as.getAttribute("CONFIG_USER");
         if (configUser == null)
             configUser = new Boolean (true);

         //check element type
         mode = null;

         if (elemType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_ONEWAY")) {
             mode   = "Oneway";
             //extract values of parameters specific to one way
             duplicateDetect = (Boolean)das.getAttribute("DUPLICATE_DETECT");
         }

         else if (elemType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_REPLY")) {
             mode   = "ContentReply";
             //extract values of parameters specific to send/reply
             duplicateDetect = (Boolean)das.getAttribute("DUPLICATE_DETECT");
             // A missing send/reply TIMEOUT on a JMS URL defaults to 1, unlike the 60 used for the
             // SOAP send/reply URL.
             timeout = (Long)das.getAttribute("TIMEOUT");
             if (timeout == null)
                 timeout = new Long(1L);
         }

         else if (elemType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_RECEIVE")) {
             mode   = "Receive";
   }

         // JMS URL entries carry no destination, delivery, priority, TTL or password settings, so
         // those arguments are null; duplicate detection and the HTTP header flag are passed
         // instead.
         HTTPDirectInboundEntry inboundDirectProtocolEntry = new HTTPDirectInboundEntry(url,
                 null,
                 null,
                 null,
                 null,
                 null,
                 user,
                 null,
                 mode,
                 timeout,
                 null,
                 null,
                 duplicateDetect,
                 httpHeader,
                 httpBasic,
                 sslCertificate,
                 configUser);

         // Undelivered handling is configured before the change handler is bound, so the handler
         // starts from a fully built entry.
         configureHTTPDirectUndelivered(inboundDirectProtocolEntry, das);
         //register configuration change handler
         s_bindHelper.bindDirectURLConfigChangeHandler(das, inboundDirectProtocolEntry, entryCid, acceptor);
         if (!m_isLoadingFromDS)
             context.logMessage("HttpDirect JMS url entry \"" + url + "\" is created ", 3);
         return inboundDirectProtocolEntry;
     }


    /**
     * Fills sslOutProps from the acceptor's own SSL set, falling back attribute by attribute to
     * mainSSLProps; with no own set everything comes from mainSSLProps.
     */
    private static void getSSLAttributes(IAttributeSet sslPropSet,
             Properties sslOutProps,
             Properties mainSSLProps) {
         if (sslPropSet == null) {
             String sslClassVerInstance = (String)mainSSLProps.get("SSL_PROVIDER_CLASS");
             putSslProviderClass(sslClassVerInstance, sslOutProps);

             String sslCertChain = (String)mainSSLProps.get("SSL_CERTIFICATE_CHAIN");
             putSslCertificateChain(sslCertChain, sslOutProps);

             String sslCertChainFrm = (String)mainSSLProps.get("SSL_CERTIFICATE_CHAIN_FORM");
             putSslCertChainForm(sslCertChainFrm, sslOutProps);

             String sslPrivateKey = (String)mainSSLProps.get("SSL_PRIVATE_KEY");
             putSslPrivateKey(sslPrivateKey, sslOutProps);

             String sslPrvtKeyPwd = (String)mainSSLProps.get("SSL_PRIVATE_KEY_PASSWORD");
             putSslPrivateKeyPassword(sslPrvtKeyPwd, sslOutProps);

             String cipherSuites = (String) mainSSLProps.get("SSL_CIPHER_SUITES");
             putSslCipherSuites(cipherSuites, sslOutProps);

             String sslCACertsPath = (String)mainSSLProps.get("SSL_CA_CERTIFICATES_DIR");
             putSslCaCertsDir(sslCACertsPath, sslOutProps);

             String sslEnableClntAuth = (String)mainSSLProps.get("SSL_CLIENT_AUTHENTICATION");
             // Client authentication and debug are always written, so checkIsNull supplies a value
             // when the main properties lack them.
             sslEnableClntAuth = checkIsNull(sslEnableClntAuth);
             sslOutProps.put("SSL_CLIENT_AUTHENTICATION", sslEnableClntAuth);

             String sslDebug = (String)mainSSLProps.get("SSL_DEBUG");
             sslDebug = checkIsNull(sslDebug);
             sslOutProps.setProperty("SSL_DEBUG", sslDebug);
         }
         else {
             String sslClassVerInstance = (String)sslPropSet.getAttribute("SSL_PROVIDER_CLASS");
             if (sslClassVerInstance == null) {
                 sslClassVerInstance = (String)mainSSLProps.get("SSL_PROVIDER_CLASS");

             }
             putSslProviderClass(sslClassVerInstance, sslOutProps);

             String sslCertChain = (String)sslPropSet.getAttribute("SSL_CERTIFICATE_CHAIN");
             if (sslCertChain == null) {
                 sslCertChain = (String)mainSSLProps.get("SSL_CERTIFICATE_CHAIN");

             }
             putSslCertificateChain(sslCertChain, sslOutProps);


             String sslCertChainFrm = (String)sslPropSet.getAttribute("SSL_CERTIFICATE_CHAIN_FORM");
             if (sslCertChainFrm == null) {
                 sslCertChainFrm = (String)mainSSLProps.get("SSL_CERTIFICATE_CHAIN_FORM");

             }
             putSslCertChainForm(sslCertChainFrm, sslOutProps);

             String sslPrivateKey = (String)sslPropSet.getAttribute("SSL_PRIVATE_KEY");
             if (sslPrivateKey == null) {
                 sslPrivateKey = (String)mainSSLProps.get("SSL_PRIVATE_KEY");

             }
             putSslPrivateKey(sslPrivateKey, sslOutProps);

             String sslPrivateKeyPassword = (String)sslPropSet.getAttribute("SSL_PRIVATE_KEY_PASSWORD");
             if (sslPrivateKeyPassword == null) {
                 sslPrivateKeyPassword = (String)mainSSLProps.get("SSL_PRIVATE_KEY_PASSWORD");

             }
             putSslPrivateKeyPassword(sslPrivateKeyPassword, sslOutProps);

             String cipherSuites = (String)sslPropSet.getAttribute("SSL_CIPHER_SUITES");
             if (cipherSuites == null) {
                 cipherSuites = (String)mainSSLProps.get("SSL_CIPHER_SUITES");

             }
             putSslCipherSuites(cipherSuites, sslOutProps);

          // Preferred TLS protocols have no fallback to the main properties and are only written
          // when the acceptor sets them.
          String tlsPreferredProtocols = (String)sslPropSet.getAttribute("SSL_TLS_PREFERRED_PROTOCOLS");
          if (tlsPreferredProtocols != null) {
            sslOutProps.put("SSL_TLS_PREFERRED_PROTOCOLS", tlsPreferredProtocols);
          }

             String sslCACertsPath = (String)sslPropSet.getAttribute("SSL_CA_CERTIFICATES_DIR");
             if (sslCACertsPath == null) {
                 sslCACertsPath = (String)mainSSLProps.get("SSL_CA_CERTIFICATES_DIR");

             }
             putSslCaCertsDir(sslCACertsPath, sslOutProps);


             String sslEnableClntAuth = null;
             // In the acceptor's own set these two flags are Booleans, stored as their string form
             // "true" or "false"; the main properties already hold strings.
             Boolean bClientAuth = (Boolean)sslPropSet.getAttribute("SSL_CLIENT_AUTHENTICATION");
             if (bClientAuth != null) {
                 sslEnableClntAuth = bClientAuth.toString();
             }
             else {
               sslEnableClntAuth = (String)mainSSLProps.get("SSL_CLIENT_AUTHENTICATION");
               sslEnableClntAuth = checkIsNull(sslEnableClntAuth);
             }
             sslOutProps.put("SSL_CLIENT_AUTHENTICATION", sslEnableClntAuth);

             String sslDebug = null;
             Boolean bSslDebug = (Boolean)sslPropSet.getAttribute("SSL_DEBUG");
             if (bSslDebug != null) {
                 sslDebug = bSslDebug.toString();
             }
             else {
               sslDebug = (String)mainSSLProps.get("SSL_DEBUG");
               sslDebug = checkIsNull(sslDebug);
             }
             sslOutProps.setProperty("SSL_DEBUG", sslDebug);

             // JSSE parameters only come from the acceptor's own set and are added after the
             // fallback values.
             copyAttributeSetToProperties(sslPropSet, sslOutProps);
        }
     }

     /**
      * Copies each JSSE keystore, truststore and manager setting that is present; absent ones
      * leave any existing property untouched.
      */
     private static void copyAttributeSetToProperties(IAttributeSet sslPropSet, Properties sslOutProps) {
         IAttributeSet jsseParams = (IAttributeSet)sslPropSet.getAttribute("JSSE_PARAMETERS");
         if (jsseParams !=null) {
             String keyStoreAlias = (String)jsseParams.getAttribute("JSSE_KEYSTORE_ALIAS");
             if ( keyStoreAlias != null) {
                 sslOutProps.put("JSSE_KEYSTORE_ALIAS", keyStoreAlias);
             }
             String keyStoreKeyPassword = (String)jsseParams.getAttribute("JSSE_KEYSTORE_KEY_PASSWORD");
             if ( keyStoreKeyPassword != null) {
               sslOutProps.put("JSSE_KEYSTORE_KEY_PASSWORD", keyStoreKeyPassword);
             }
             String keyStore = (String)jsseParams.getAttribute("JSSE_KEYSTORE_LOCATION");
             if ( keyStore != null) {
                 sslOutProps.put("JSSE_KEYSTORE_LOCATION", keyStore);
             }
             String keyStorePassword = (String)jsseParams.getAttribute("JSSE_KEYSTORE_PASSWORD");
             if ( keyStorePassword != null) {
                 sslOutProps.put("JSSE_KEYSTORE_PASSWORD", keyStorePassword);
             }
             String keyStoreType = (String)jsseParams.getAttribute("JSSE_KEYSTORE_TYPE");
             if ( keyStoreType != null) {
             sslOutProps.put("JSSE_KEYSTORE_TYPE", keyStoreType);
             }
             String trustStore = (String)jsseParams.getAttribute("JSSE_TRUSTSTORE_LOCATION");
             if ( trustStore != null) {
                 sslOutProps.put("JSSE_TRUSTSTORE_LOCATION", trustStore);
             }
             String trustStorePassword = (String)jsseParams.getAttribute("JSSE_TRUSTSTORE_PASSWORD");
             if ( trustStorePassword != null) {
                 sslOutProps.put("JSSE_TRUSTSTORE_PASSWORD", trustStorePassword);
             }
             String trustStoreType = (String)jsseParams.getAttribute("JSSE_TRUSTSTORE_TYPE");
             if ( trustStoreType != null) {
             sslOutProps.put("JSSE_TRUSTSTORE_TYPE", trustStoreType);
             }
             String trustManager = (String)jsseParams.getAttribute("JSSE_TRUSTMANAGER");
             if ( trustManager != null) {
             sslOutProps.put("JSSE_TRUSTMANAGER", trustManager);
             }
             String keyManager = (String)jsseParams.getAttribute("JSSE_KEYMANAGER");
             if ( keyManager != null) {
             sslOutProps.put("JSSE_KEYMANAGER", keyManager);
             }
         }
     }

     /**
      * Each put helper skips null, since Properties rejects null values; a missing setting is
      * simply left out.
      */
     private static void putSslProviderClass(String sslClassVerInstance,
             Properties sslOutProps) {
         if ( sslClassVerInstance != null) {
             sslOutProps.put("SSL_PROVIDER_CLASS", sslClassVerInstance);
         }
     }

     private static void putSslCertificateChain(String sslCertChain,
             Properties sslOutProps) {
         if ( sslCertChain != null) {
             sslOutProps.put("SSL_CERTIFICATE_CHAIN", sslCertChain);
         }
     }

     private static void putSslCertChainForm(String sslCertChainFrm,
             Properties sslOutProps) {
         if ( sslCertChainFrm != null) {
             sslOutProps.put("SSL_CERTIFICATE_CHAIN_FORM", sslCertChainFrm);
         }
     }

     private static void putSslPrivateKey(String sslPrvteKey,
             Properties sslOutProps) {
         if (sslPrvteKey != null) {
             sslOutProps.put("SSL_PRIVATE_KEY", sslPrvteKey);

         }
     }

     private static void putSslPrivateKeyPassword(String sslPrivateKeyPassword,
             Properties sslOutProps) {
         if (sslPrivateKeyPassword != null) {
             sslOutProps.put("SSL_PRIVATE_KEY_PASSWORD", sslPrivateKeyPassword);

         }
     }

    private static void putSslCipherSuites(String cipherSuites, Properties sslOutProps) {
        if (cipherSuites != null) {
            sslOutProps.put("SSL_CIPHER_SUITES", cipherSuites);
        }
    }

     private static void putSslCaCertsDir(String sslCACertsPath,
             Properties sslOutProps) {
         if (sslCACertsPath != null) {
             sslOutProps.put("SSL_CA_CERTIFICATES_DIR", sslCACertsPath);

         }
     }


 }
