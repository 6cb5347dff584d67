package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.Reference;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundEntry;
import progress.message.broker.HTTPDirectInboundHolder;
import progress.message.broker.HTTPDirectInboundProtocolHolder;
import progress.message.broker.HTTPSAcceptor;
import progress.message.net.ssl.CRLCachePolicy;
import progress.message.net.ssl.CRLStore;
import progress.message.net.ssl.LDAPCRLStore;
import progress.message.net.ssl.LDAPCRLStoreParameters;

public abstract class ConfigPropertiesPopulator
{
    /**
     * Every change-handler binding below dereferences this helper, so it must be set before any
     * populate method runs. Volatile makes a value set on one thread visible to the others.
     */
    private static volatile ConfigurationChangeBindHelper s_bindHelper = null;

    /**
     * Starts true, so the "is created" log messages are written only after this flag has been
     * cleared.
     */
    private static boolean m_isLoadingFromDS    = true;
    
    //
    // Copy the SSL settings into the broker properties and, when CRL checking
    // is enabled, set up the CRL cache policies and the LDAP CRL store.
    //
    private static void getBrokerSSLAttributes(
                                   IAttributeSet spas, 
                                   Properties    mainProps)
    {
        // Provider class precedence: the dataset value first, then an existing broker property,
        // then the JSSE implementation default.
        String sslProviderClass = (String)spas.getAttribute("SSL_PROVIDER_CLASS");
        if (sslProviderClass == null) 
        {
            // if it is not in dataset, see if it is in Broker property
            sslProviderClass = (String)mainProps.get("SSL_PROVIDER_CLASS");

            // if neither, set to the default
            if (sslProviderClass == null)
                sslProviderClass = "progress.message.net.ssl.jsse.jsseSSLImpl";
        }    
        mainProps.put("SSL_PROVIDER_CLASS",sslProviderClass); 

        String  certificateChain  = (String)spas.getAttribute("SSL_CERTIFICATE_CHAIN");
        // Null or whitespace-only values are skipped, so any value already in mainProps is kept.
        // The same rule applies to the chain form, key, password, CA directory and preferred
        // protocols.
        if ((certificateChain != null) && (certificateChain.trim().length() > 0)) 
        {
            mainProps.put("SSL_CERTIFICATE_CHAIN", certificateChain); 
        } 

        String  certificateChainForm  = (String)spas.getAttribute("SSL_CERTIFICATE_CHAIN_FORM");
        if ((certificateChainForm != null) && (certificateChainForm.trim().length() > 0)) 
        {
            mainProps.put("SSL_CERTIFICATE_CHAIN_FORM", certificateChainForm); 
        } 

        String  privateKey        = (String)spas.getAttribute("SSL_PRIVATE_KEY");
        if ((privateKey != null) && (privateKey.trim().length() > 0)) 
        {
            mainProps.put("SSL_PRIVATE_KEY", privateKey); 
        }

        String  privateKeyPassword        = (String)spas.getAttribute("SSL_PRIVATE_KEY_PASSWORD");
        if ((privateKeyPassword != null) && (privateKeyPassword.trim().length() > 0)) 
        {
            mainProps.put("SSL_PRIVATE_KEY_PASSWORD", privateKeyPassword); 
        }
        
        String  cipherSuites      = (String)spas.getAttribute("SSL_CIPHER_SUITES");
        // Unlike the other strings, cipher suites are copied even when blank; only null is
        // skipped.
        if (cipherSuites != null) 
        {
            mainProps.put("SSL_CIPHER_SUITES", cipherSuites); 
        }

        String  caCertificatesDir      = (String)spas.getAttribute("SSL_CA_CERTIFICATES_DIR");
        if ((caCertificatesDir != null) && (caCertificatesDir.trim().length() > 0)) 
        {
            mainProps.put("SSL_CA_CERTIFICATES_DIR", caCertificatesDir); 
        }

        String  sslTlsPrefProtocols = (String)spas.getAttribute("SSL_TLS_PREFERRED_PROTOCOLS");
        if ((sslTlsPrefProtocols != null) && (sslTlsPrefProtocols.trim().length() > 0)) 
        {
            mainProps.put("SSL_TLS_PREFERRED_PROTOCOLS", sslTlsPrefProtocols); 
        }

        
        
        Boolean sslTLSV1Only      = (Boolean)spas.getAttribute("ENABLE_TLSV1_ONLY");
        if (sslTLSV1Only != null) 
        {
            mainProps.put("ENABLE_TLSV1_ONLY", sslTLSV1Only.toString());
        }    

        Boolean sslSSLV3Only      = (Boolean)spas.getAttribute("ENABLE_SSLV3_ONLY");
        if (sslSSLV3Only != null) 
        {
            mainProps.put("ENABLE_SSLV3_ONLY", sslSSLV3Only.toString());
        }    

        Boolean bClientAuth       = (Boolean)spas.getAttribute("SSL_CLIENT_AUTHENTICATION");
        if (bClientAuth != null) 
        {
            mainProps.put("SSL_CLIENT_AUTHENTICATION",bClientAuth.toString());
        }        

        Boolean  bSslDebug = (Boolean)spas.getAttribute("SSL_DEBUG");
        if (bSslDebug != null) 
        {
            mainProps.setProperty("SSL_DEBUG", bSslDebug.toString());
        } 
        else
        {
            // SSL_DEBUG is always present afterwards, as the string "true" or "false".
            mainProps.put("SSL_DEBUG","false");
        }     

        Boolean  bCRLChecking = (Boolean)spas.getAttribute("DO_CRL_CHECKING");
        if (bCRLChecking != null) 
        {
            mainProps.setProperty("DO_CRL_CHECKING", bCRLChecking.toString());
        } 
        else
        {
            // DO_CRL_CHECKING is likewise always set, defaulting to "false".
            mainProps.put("DO_CRL_CHECKING","false");
        }
        
        // Debug is only ever switched on here; a false or missing SSL_DEBUG leaves the earlier
        // debug state of these classes as it was.
        if ((bSslDebug != null) && bSslDebug)
        {
            CRLStore.setDebug(true);
            CRLCachePolicy.setDebug(true);
            LDAPCRLStoreParameters.setDebug(true);
        }        

        if ((bCRLChecking != null) && bCRLChecking)
        {
            IAttributeSet       as;
            as = (IAttributeSet)spas.getAttribute("CA_LIST");
            if (as != null)
            {
                // One handler is bound for the CA list as a whole; each policy created in the loop
                // gets its own handler bound to its CA attribute set.
                s_bindHelper.bindAddNewCRLCachePolicyChangeHandler(as);
                HashMap caList = as.getAttributes();
                for (Iterator iter = caList.values().iterator(); iter.hasNext(); )
                {
                    IAttributeSet ca = (IAttributeSet)iter.next();          
                    String        dn = (String)ca.getAttribute("LDAP_DN");
                    Long          interval = (Long)ca.getAttribute("PERIODIC_CACHE_REFRESH_TIME");
                    // Default refresh interval when the CA gives none: 24 * 3600L = 86400.
                    long          refreshInterval = 24 * 3600L;
                    if(interval != null)
                    {
                    	refreshInterval = interval;
                    }
                    
                    Long lifetime = (Long)ca.getAttribute("MAX_CACHE_LIFETIME");
                    // -1 is passed through unchanged when MAX_CACHE_LIFETIME is absent.
                    long cacheLifeTime = -1;
                    if(lifetime != null)
                    {
                    	cacheLifeTime = lifetime;
                    }

                    CRLCachePolicy policy =
                    	CRLCachePolicy.addPolicy(null, dn, refreshInterval, cacheLifeTime);
                    s_bindHelper.bindCRLCachePolicyChangeHandler(policy, ca);
                }            
            }
            // The store returned here is cast to LDAPCRLStore, so CRL checking requires the
            // configured store to be an LDAP store, or a ClassCastException follows.
            LDAPCRLStore crlStore = (LDAPCRLStore)CRLStore.getStore();
            as = (IAttributeSet)spas.getAttribute("PRIMARY_LDAP_SERVER_CONNECTION_PROPERTIES");
            if (as != null)
            {
                LDAPCRLStoreParameters primary = creeateParameters(as);
                crlStore.setPrimaryCRLStoreParameters(primary);
            }
            as = (IAttributeSet)spas.getAttribute("BACKUP_LDAP_SERVER_CONNECTION_PROPERTIES");
            if (as != null)
            {
                LDAPCRLStoreParameters backup = creeateParameters(as);
                crlStore.setBackupCRLStoreParameters(backup);
            }
        }
            
        //
        // Copy the attribute set into the broker properties.
        //
        copyAttributeSetToProperties (spas, mainProps);
    }

    /**
     * LDAP_SERVER_URL must be non-null, because toLowerCase is called on it. The returned object
     * serves both the primary and the backup connection, whatever the local name says.
     */
    private static LDAPCRLStoreParameters creeateParameters(IAttributeSet     as)
    {
        String                 url    = (String)as.getAttribute("LDAP_SERVER_URL");
        LDAPCRLStoreParameters backup = new LDAPCRLStoreParameters(url);
        // The "ldaps" prefix is matched case-insensitively; for any other scheme the SSL
        // parameters are not read.
        if (url.toLowerCase().startsWith("ldaps"))
        {
            IAttributeSet sslParams = (IAttributeSet)as.getAttribute("LDAP_SSL_PARAMETERS");
            if (sslParams != null)
            {
                backup.setTrustStore((String)sslParams.getAttribute("JSSE_TRUSTSTORE_LOCATION"));
                backup.setTrustStorePassword((String)sslParams.getAttribute("JSSE_TRUSTSTORE_PASSWORD"));
                backup.setKeyStoreType((String)sslParams.getAttribute("JSSE_KEYSTORE_TYPE"));
                backup.setKeyStore((String)sslParams.getAttribute("JSSE_KEYSTORE_LOCATION"));
                backup.setKeyStorePassword((String)sslParams.getAttribute("JSSE_KEYSTORE_PASSWORD"));
            }
        }
        String authType = (String)as.getAttribute("LDAP_AUTH_MECHANISM");
        // Only SIMPLE and EXTERNAL, in any case, change the auth mode; other values and null leave
        // the parameters at their defaults.
        if (authType != null)
        {
            if (authType.equalsIgnoreCase("SIMPLE"))
            {
                String user = (String)as.getAttribute("LDAP_SERVER_USER");
                String pwd  = (String)as.getAttribute("LDAP_SERVER_PASSWORD");
                backup.setSimpleAuth();
                backup.setPrincipal(user);
                backup.setCredentials(pwd);
            } else if (authType.equalsIgnoreCase("EXTERNAL"))
            {
                backup.setExternalAuth();
            }
        }
        return backup;
    }

    private static void getHTTPDirectParams(
                                IComponentContext   context,
                                IAttributeSet 		hdas, 
                                HTTPAcceptor		httpAcceptor)
    {
        // A null set leaves the acceptor's current inbound holder untouched.
        if (hdas == null)
        {
            return;
        }
        // The holder is keyed by the acceptor's config ID and replaces the acceptor's holder only
        // after every protocol has been processed.
        HTTPDirectInboundHolder	inboundHolder = new HTTPDirectInboundHolder(httpAcceptor.getAcceptorConfigID());

        Reference ref = null;
        for(Iterator iterator = hdas.getAttributes().values().iterator(); iterator.hasNext(); )
        {
            ref = (Reference)iterator.next();
            String hdceCID = ref.getElementName();
            // Each reference is resolved by its element name to the full configuration element of
            // one protocol.
            IElement hdce = context.getConfiguration(hdceCID, true);  
            HTTPDirectInboundProtocolHolder idph = processHTTPDirectProtocol(context, hdce, httpAcceptor);
            inboundHolder.addHTTPDirectInboundProtocolHolder(idph);
        }
        
        httpAcceptor.setHTTPDirectInboundHolder(inboundHolder);
    }
    
    /**
     * handlerType must be non-null, since equals is called on it. When a URL map exists, the type
     * must be DIRECT, SOAP, JMS or WS; otherwise idph stays null and a NullPointerException is
     * thrown below.
     */
    static HTTPDirectInboundProtocolHolder processHTTPDirectProtocol
        (IComponentContext 		 context, 
         IElement 			     element, 
         HTTPAcceptor		     httpAcceptor)
    {
        Hashtable                        contentMaps = null;
        HTTPDirectInboundProtocolHolder  idph        = null;
        IAttributeSet das = element.getAttributes();
        String        handlerName      = (String)das.getAttribute("DIRECT_NAME");
        String        handlerType      = (String)das.getAttribute("DIRECT_TYPE");
        String        handlerFactory   = (String)das.getAttribute("DIRECT_FACTORY");
        
        IAttributeSet contentSet = (IAttributeSet)das.getAttribute("DIRECT_CONTENT_MAP");
        if (contentSet != null) 
        {
            contentMaps = getDirectContentMapInfo(contentSet);
        }

        // no change handler binding for the FT peer acceptor.
        if (!httpAcceptor.isFTPeerAcceptor())
        {
            s_bindHelper.bindDirectProtocolConfigChangeHandler(das, handlerName, httpAcceptor);
        }        
        
        //Log the creation of this transport
        // if it is not loading from DS
        if (!m_isLoadingFromDS)
        {
            context.logMessage("HttpDirect protocol entry \"" + handlerName + "\" is created ",
                                3);
            
        }
        
        IAttributeSet urlSet = (IAttributeSet)das.getAttribute("DIRECT_URL_MAP");

        // no change handler binding for the FT peer acceptor.
        if (!httpAcceptor.isFTPeerAcceptor())
        {
            s_bindHelper.bindAddNewAcceptorDirectURLHandler(urlSet, handlerName, handlerType, httpAcceptor);
        }        
        
        // With no URL map, an empty holder is still created, so the protocol exists with no URL
        // entries.
        if (urlSet == null)
        {
            idph = new HTTPDirectInboundProtocolHolder(httpAcceptor.getAcceptorConfigID());
        } 
        else if (handlerType.equals("DIRECT"))
        {
            idph = getDirectURLEntries(context, handlerName, urlSet, httpAcceptor);        
        }
        else if (handlerType.equals("SOAP"))
        {
            idph = getSOAPURLEntries(context, handlerName, urlSet, httpAcceptor);        
        }
        else if (handlerType.equals("JMS"))
        {
            idph = getJMSURLEntries(context, handlerName, urlSet, httpAcceptor);
        }
        else if (handlerType.equals("WS"))  // create Sonic WS protocol.
        {
            // WS entries are parsed like SOAP entries but get their own protocol name and factory
            // below.
            idph = getSOAPURLEntries(context, handlerName, urlSet, httpAcceptor);
        }
        
        if (contentMaps != null) 
        {
            // Content mappings can only be attached once a holder exists; this check fires before
            // the final null check further down.
            if(idph == null)
            {
                throw new NullPointerException("HTTPDirectInboundProtocolHolder idph is null.");
            }
            idph.setContentMappings(contentMaps);
        }
        String protocol = null;
        if (handlerType.equals("DIRECT"))
        {
            // DIRECT reports HTTPS or HTTP according to the acceptor class; the other types use
            // their own name whatever the transport.
            if (httpAcceptor instanceof HTTPSAcceptor)
                protocol = "HTTPS";
            else
                protocol = "HTTP";

            // A factory given in configuration always wins; the per-type default class is used
            // only when it is absent.
            if (handlerFactory == null)
                handlerFactory = "com.bradetec.net.http.direct.DirectHttpProtocolHandlerFactory";
        }
        else if (handlerType.equals("SOAP"))
        {
            if (handlerFactory == null)
                handlerFactory = "com.bradetec.net.http.soap.SoapHttpProtocolHandlerFactory";
            protocol = "SOAP";
        }
        else if (handlerType.equals("JMS"))
        {
            protocol = "JMS";
            if (handlerFactory == null)
                handlerFactory = "com.bradetec.net.http.jms.JmsHttpProtocolHandlerFactory";                
        }
        // handle the sonic web service handler.
        else if (handlerType.equals("WS"))
        {
            protocol = "WS";
            if (handlerFactory == null)
                handlerFactory = "com.bradetec.net.http.ws.WSHttpProtocolHandlerFactory";
        }
        if(idph == null)
        {
            throw new NullPointerException("HTTPDirectInboundProtocolHolder idph is null.");
        }
        idph.setInboundProps(handlerName, protocol, handlerFactory);
        return idph;
    }

    //
    // Generate a hash table for the received HTTP content types and their corresponding
    // JMS message type.
    //
    private static Hashtable getDirectContentMapInfo(IAttributeSet		contentSet)
    {
        // An empty content map gives null, so no mappings are set on the holder.
        HashMap map = contentSet.getAttributes();
        int count = map.size();
        if (count == 0) 
            return null;
        
        Hashtable mappings = new Hashtable(count);

        IAttributeSet cmas = null;
        String httpType = null;
        String jmsType  = null;
        Iterator iterator = map.values().iterator();
        while(iterator.hasNext())
        {
            cmas = (IAttributeSet)iterator.next();
            httpType = (String)cmas.getAttribute("HTTP_TYPE");
            jmsType  = (String)cmas.getAttribute("JMS_TYPE");
            // Entries missing either side are dropped. When two entries share an HTTP type, the
            // one iterated last wins.
            if ((httpType != null) && (jmsType != null))
                mappings.put(httpType, jmsType);
        }
        
        return mappings;
    }

    //
    // Generate a list of HTTPDirectInboundEntry based on the received urls and 
    // hold them in a HTTPDirectInboundProtocolHolder instance.
    //
    private static HTTPDirectInboundProtocolHolder getDirectURLEntries(
                                                       IComponentContext  context, 
                                                       String             handlerName,
                                                       IAttributeSet      urlSet, 
                                                       HTTPAcceptor       httpAcceptor)
    {                                
        Reference urlRef = null;
        String 	  urlceCID = null;
        IElement  urlCE = null;		 

        HTTPDirectInboundProtocolHolder inboundDirectProtocolHolder = 
        	new HTTPDirectInboundProtocolHolder(httpAcceptor.getAcceptorConfigID() );

        // Each value in the URL map is a Reference to a separate configuration element that holds
        // one URL.
        HashMap map = urlSet.getAttributes();        
        for (Iterator iterator = map.values().iterator(); iterator.hasNext(); )
        {
            urlRef = (Reference)iterator.next();
            urlceCID = urlRef.getElementName();
            urlCE = context.getConfiguration(urlceCID, true);            
            HTTPDirectInboundEntry entry = processDirectURLEntry(
                    context,
                    urlCE, 
                    handlerName,
                    httpAcceptor
                    );                    	
            inboundDirectProtocolHolder.addHTTPDirectInboundEntry(entry);								
         }
        return inboundDirectProtocolHolder;
    }

    //
    // Generate HTTPDirectInboundEntry object for one url.
    //
    static HTTPDirectInboundEntry processDirectURLEntry(
                                          IComponentContext 		context,
                                          IElement 			        element,
                                          String             		handlerName,
                                          HTTPAcceptor 				httpAcceptor)
    {
        IAttributeSet das = null;
        String  elementType = null;		
        String  requestMode = null;
        Long  timeout = null;
        String  user  = null;
        String  pwd   = null;
        String  deliveryMode = null;
        String  destinationType = null;
        String  destinationName = null;		 
        Integer priority = null;		
        Long    ttl = null;
        Boolean notifyUndelivered = null;
        Boolean preserveUndelivered = null;		
        String  url = null;
        Boolean httpBasic = null;
        Boolean configUser = null;
        Boolean sslCertificate   = null;

        das = element.getAttributes();
        IElementIdentity id = element.getIdentity();
        elementType = id.getType();		
        
        requestMode = null;
        // The element type decides the request mode. Oneway and reply read TTL and priority
        // through different helpers, Receive reads only a timeout, and any other type leaves
        // requestMode, TTL, priority and timeout null.
        if (elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_ONEWAY"))
        {
            requestMode = "Oneway";
            ttl = retrieveTimeToLive(das);
            priority = initPriorityAttrOrDefault(das);		    				
            notifyUndelivered = (Boolean)das.getAttribute("NOTIFY_UNDELIVERED");				
            preserveUndelivered = (Boolean)das.getAttribute("PRESERVE_UNDELIVERED");			 				
        }
        else if (elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_REPLY"))
        {
            requestMode = "ContentReply";
            ttl = retrieveTtl(das);
            priority = retrievePriority(das);
            timeout = retrieveTimeoutSendReply(das);
            notifyUndelivered = (Boolean)das.getAttribute("NOTIFY_UNDELIVERED");				
            preserveUndelivered = (Boolean)das.getAttribute("PRESERVE_UNDELIVERED");			 				
        }
        else if (elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_RECEIVE"))
        {
            requestMode = "Receive";
            timeout = retrieveTimeoutReceive(das);		    				
        }					

        
        //extracting attributes.... 
        url  = (String)das.getAttribute("URL");

        user   = (String)das.getAttribute("USER");
        pwd    = (String)das.getAttribute("PASSWORD");

        deliveryMode = (String)das.getAttribute("DELIVERY_MODE");
        destinationType = (String)das.getAttribute("DESTINATION_TYPE");
        destinationName = (String)das.getAttribute("DESTINATION_NAME");

        //Read the authentication properties.
        IAttributeSet as = (IAttributeSet)das.getAttribute("AUTHENTICATION");
        httpBasic = (Boolean)as.getAttribute("HTTP_BASIC");
        sslCertificate = (Boolean)as.getAttribute("SSL_CERTIFICATE");
        configUser = retrieveConfigUser(as);

        HTTPDirectInboundEntry entry = new HTTPDirectInboundEntry(
                url,
                deliveryMode,
                destinationType,
                destinationName,
                priority,
                ttl,
                user,
                pwd,
                requestMode,
                timeout,
                preserveUndelivered,
                notifyUndelivered,
                null,
                null,
                httpBasic,
                sslCertificate,
                configUser);
        
        // This has to run after the entry is built, since it reads the preserve-undelivered flag
        // back from the entry.
        configureHTTPDirectUndelivered(entry, das);
        // Unlike the protocol-level bindings, this binding is made for FT peer acceptors too.
        s_bindHelper.bindDirectURLConfigChangeHandler(das, entry, handlerName, httpAcceptor);

        //Log the creation of this transport
        //if it is not loading from DS.
        if (!m_isLoadingFromDS)
        {
            context.logMessage("HttpDirect url entry \"" + url + "\" is created ",
                                3);
        }
        
        return entry;								 
    }
    
    private static void configureHTTPDirectUndelivered(
                                 HTTPDirectInboundEntry		entry,
                                 IAttributeSet                  das)
    {
        if (entry.getPreserveUndelivered() == true) 
        {		    			 
            String uDestinationType 
                    = (String)das.getAttribute("UNDELIVERED_DESTINATION_TYPE");
            // Undelivered destination defaults: type QUEUE and name SonicMQ.deadMessage. They are
            // applied only when preserve-undelivered is set.
            if (uDestinationType == null) 
                uDestinationType = "QUEUE";

            String uDestinationName 
                    = (String)das.getAttribute("UNDELIVERED_DESTINATION_NAME");
            if (uDestinationName == null) 
                uDestinationName = "SonicMQ.deadMessage"; 

            entry.configureUndelivered(uDestinationType, uDestinationName);
        }       
    }


    //
    // Generate a list of HTTPDirectInboundEntry based on the received urls and 
    // hold them in a HTTPDirectInboundProtocolHolder instance.
    //
    private static HTTPDirectInboundProtocolHolder getSOAPURLEntries(
                                                       IComponentContext    context, 
                                                       String               handlerName,
                                                       IAttributeSet        urlSet, 
                                                       HTTPAcceptor         httpAcceptor)
    {                                
        Reference urlRef = null;
        String 	  urlceCID = null;
        IElement  urlCE = null;		 

        HTTPDirectInboundProtocolHolder inboundDirectProtocolHolder = 
        	new HTTPDirectInboundProtocolHolder(httpAcceptor.getAcceptorConfigID() );

        HashMap map = urlSet.getAttributes();        
        // This mirrors getDirectURLEntries but builds each entry through processSOAPURLEntry. It
        // also serves the WS handler type.
        for (Iterator iterator = map.values().iterator(); iterator.hasNext(); )
        {
            urlRef = (Reference)iterator.next();
            urlceCID = urlRef.getElementName();
            urlCE = context.getConfiguration(urlceCID, true);            
            HTTPDirectInboundEntry entry = processSOAPURLEntry(
                context,
                urlCE, 
                handlerName,
                httpAcceptor
                );                    	
            inboundDirectProtocolHolder.addHTTPDirectInboundEntry(entry);								
         }
        
        return inboundDirectProtocolHolder;
    }

    
}
