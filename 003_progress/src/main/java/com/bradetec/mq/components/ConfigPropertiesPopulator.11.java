package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.security.cert.BrokerCertificateStore;
import com.bradetec.security.cert.BrokerKeyStore;
import com.bradetec.security.cert.BrokerTrustStore;
import com.bradetec.util.debug.Debug;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import progress.message.broker.FTPairPeerInfoHolder;
import progress.message.broker.HTTPDirectOutboundEntry;
import progress.message.broker.HTTPDirectOutboundHolder;
import progress.message.broker.HTTPDirectOutboundProtocolHolder;
import progress.message.broker.PeerInfoHolder;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;

/*
 * Builds broker peer, FT pair, proxy, HTTP direct outbound and
 * security store settings from configuration elements.
 */
public abstract class ConfigPropertiesPopulator
{

	/**
	 * Used by the certificate and WS security loaders without a null check, so it must be assigned
	 * before they run.
	 */
	private static volatile ConfigurationChangeBindHelper s_bindHelper = null;

	/**
	 * Populates the RoutingConnectionInfo object, sets its URL grouping
	 * (true when not configured) and adds it to the routes.
	 */
	private static void populateRoutingConnectionInfo(RoutingConnectionInfo r, 
			String brokerName, 
			String url, 
			String userName, 
			String userPwd, 
			Boolean groupByUrl, 
			IAttributeSet rdas, 
			String nodeName, 
			Vector routes) {

		populateRoutingConnectionInfo(r, brokerName, url, userName, userPwd);
		if (groupByUrl != null) {
			r.setGroupByUrl(groupByUrl.booleanValue());
		}
		else {
			// An unset grouping defaults to grouping by URL.
			r.setGroupByUrl(true);
		}
		// The route is added to routes only after the proxy settings are applied.
		populateAndAddRoutingConnectionInfo(rdas, nodeName, r, routes);
	}

	/**
	 * Populate the RoutingConnectionInfo object
	 * @param r
	 * @param brokerName
	 * @param urls
	 * @param userName
	 * @param userPwd
	 */
	private static void populateRoutingConnectionInfo(RoutingConnectionInfo r,
			String brokerName,
			String urls,
			String userName,
			String userPwd) { 
		r.setOutboundBrokerName(brokerName);
		r.setConnectionURLs(urls);
		r.setUserName(userName);
		r.setPassword(userPwd);
	}

	/**
	 * Populate and add routing connection info
	 * @param rdas
	 * @param nodeName
	 * @param r
	 * @param routes
	 */
	private static void populateAndAddRoutingConnectionInfo(IAttributeSet rdas, 
			String nodeName, 
			RoutingConnectionInfo r, 
			Vector routes ) { 
		populateProxyConfig(rdas, nodeName, r);					
		routes.addElement(r);
	}

	/**
	 * Populate the proxy config info
	 * @param rdas
	 * @param nodeName
	 * @param r
	 */
	private static void populateProxyConfig(IAttributeSet rdas, 
			String nodeName, 
			RoutingConnectionInfo r ) { 
		IHttpProxyConfig pConfig = new HttpProxyConfig(rdas);
		// pConfig is always non-null here, since it comes straight from a constructor. The proxy
		// is set only when the host is non-blank, so a blank host means no proxy.
		if (pConfig != null) {
			if ((pConfig.getHost() != null) &&
					(pConfig.getHost().trim().length() > 0)) {
				r.setProxyConfig(pConfig);
			}
		}
	}

	/**
	 * Helper create the HTTP Direct Outbound Protocol Holder
	 * @param odphParam
	 * @param rdas
	 */
	private static HTTPDirectOutboundProtocolHolder createHTTPDirectOutboundProtocolHolder(HTTPDirectOutboundProtocolHolder odphParam,
			IAttributeSet rdas) {
		HTTPDirectOutboundProtocolHolder odph = odphParam;
		// A passed-in holder is reused unchanged. The direct type and factory are read only when a
		// new holder is created.
		if (odph == null) { 
			odph = new HTTPDirectOutboundProtocolHolder();
			String directType = (String)rdas.getAttribute("DIRECT_TYPE");
			String directFactory = (String)rdas.getAttribute("DIRECT_FACTORY");
			odph.setOutboundProps(directType, directFactory); 
		}
		return odph;
	}


	/**
	 * Helper create the HTTP Direct Outbound Holder
	 * @param ohParam
	 */
	private static HTTPDirectOutboundHolder createHolderHttpOutboundConfig(HTTPDirectOutboundHolder ohParam) {
		HTTPDirectOutboundHolder oh = ohParam;
		if (oh == null) { 
			oh = new HTTPDirectOutboundHolder();
		}
		return oh;
	}


	/**
	 * Creates the HTTP direct outbound entry for a node and protocol.
	 * @param rdas
	 * @param nodeName
	 * @param protocol
	 */
	static HTTPDirectOutboundEntry createHttpDirectOutbouondEntry(IAttributeSet rdas, String nodeName, String protocol) { 
		boolean contentReply = getContentReply(rdas, protocol);
		String requestMode;
		String contentreplyUserName = null;
		Integer contentreplyTimeout = null;
		Integer contentreplyRetryCount = null;
		if (contentReply) {
			requestMode = "ContentReply";
			contentreplyUserName = (String)rdas.getAttribute("CONTENT_REPLY_USER_NAME");
			// convert "." to "$"
			if(contentreplyUserName != null)
			{
				if(contentreplyUserName.contains("."))
				{
					// Dots in the content-reply user name are stored as '$', so "a.b" becomes
					// "a$b".
					contentreplyUserName = contentreplyUserName.replace('.', '$');
				}
			}
			// Defaults apply only in content-reply mode: timeout 60, retry count 0. In one-way
			// mode the three content-reply values stay null.
			contentreplyTimeout = getIntegerWithDefaultValue(rdas, "CONTENT_REPLY_TIMEOUT", 60);
			contentreplyRetryCount = getIntegerWithDefaultValue(rdas, "CONTENT_REPLY_RETRY_COUNT", 0);
		} else {
			requestMode = "Oneway";
		}

		// One-way settings are always set, whatever the mode: timeout 30, retry count 0, retry
		// interval 3.
		int onewayTimeout = getIntegerWithDefaultValue(rdas, "ONEWAY_TIMEOUT", 30);
		int onewayRetryCount = getIntegerWithDefaultValue(rdas, "ONEWAY_RETRY_COUNT", 0);
		int retryInterval = getIntegerWithDefaultValue(rdas, "RETRY_INTERVAL", 3);


		//Map for the content entries

		IAttributeSet rdcas = (IAttributeSet)rdas.getAttribute("DIRECT_CONTENT_MAP");
		// Stays null when no direct content map is configured.
		Hashtable contentMaps = null;
		if (rdcas != null) {
			contentMaps = getDirectContentMapInfo(rdcas);
		}         

		return new HTTPDirectOutboundEntry(nodeName,
				protocol,
				requestMode,
				onewayTimeout,
				onewayRetryCount,
				retryInterval,
				contentreplyUserName,
				contentreplyTimeout,
				contentreplyRetryCount,
				contentMaps);
	}

	/**
	 * Reads an Integer attribute, falling back to the default when it is not set.
	 * @param rdas
	 * @param attributeName
	 * @param defaultValue
	 */
	private static int getIntegerWithDefaultValue(IAttributeSet rdas,
			String attributeName,
			int defaultValue) {
		// The attribute must hold an Integer or be absent; any other type throws
		// ClassCastException. The default is boxed, so the method never returns null.
		Integer value = (Integer)rdas.getAttribute(attributeName);
		if (value == null) { 
			value = defaultValue;
		}
		return value;
	}


	/**
	 * Content reply setting; always false for JMS or when not set.
	 * @param rdas
	 * @param protocol
	 */
	private static Boolean getContentReply(IAttributeSet rdas, String protocol) {
		Boolean contentReply = (Boolean)rdas.getAttribute("CONTENT_REPLY");
		// JMS never uses content reply, even when the attribute is true. A missing attribute also
		// means one-way.
		if ("JMS".equals(protocol)) { 
			contentReply = false;
		}
		if (contentReply == null) { 
			contentReply = false;
		}
		return contentReply;
	}


	/**
	 * Function to extract FT specific info from the broker ConfigElement
	 * 
	 * @param context
	 * @param bname use when creating PeerInfoHolder
	 * @param primarybce Primary in the pair
	 * @return FTPairPeerInfoHolder Returns null if neither primary nor backup peer info is available
	 */
	public static FTPairPeerInfoHolder getFTPairPeerInfoHolder(IComponentContext context, String bname, IElement primarybce)
	{
		FTPairPeerInfoHolder result = null;
		PeerInfoHolder primaryPeerInfo = null;
		PeerInfoHolder backupPeerInfo = null;

		// Primary in the pair
		primaryPeerInfo = getPeerInfoHolder(context, primarybce, bname, true);

		
		// Backup
		IAttributeSet primarybuas = primarybce.getAttributes();
		IAttributeSet primarycers = (IAttributeSet)primarybuas.getAttribute("CONFIG_ELEMENT_REFERENCES");
		// Without a backup reference the pair has only a primary. The backup configuration is
		// fetched without asking for updates, while the primary's acceptors are fetched with
		// updates.
		Reference backupref = (Reference)primarycers.getAttribute("BACKUP_CONFIG_ELEMENT_REF");
		if (backupref != null)
		{
			String backupCID = backupref.getElementName();
			boolean needsUpdates = false;
			IElement backupbce = context.getConfiguration(backupCID, needsUpdates);

			backupPeerInfo = getPeerInfoHolder(context, backupbce, bname, false);
		}

		
		// The pair holder is built if either peer is present. Each side's interbroker URL list is
		// null when that peer is missing.
		if (primaryPeerInfo != null || backupPeerInfo != null)
			result = new FTPairPeerInfoHolder(primaryPeerInfo, backupPeerInfo, primaryPeerInfo != null ? primaryPeerInfo.getIBAcceptorUrls() : null, backupPeerInfo != null ? backupPeerInfo.getIBAcceptorUrls() : null );

		return result;
	}

	/**
	 * getPeerInfoHolder - retrieve peer broker information for HA support from the configuration service
	 * @param context
	 * @param bce broker config element
	 * @param bname broker name
	 * @param isPrimary determines which of the fault tolerant broker pair role is being initialized
	 */

	private static PeerInfoHolder getPeerInfoHolder(IComponentContext context, IElement bce, String bname, boolean isPrimary)
	{ 
		IAttributeSet buas = bce.getAttributes();        

		// We will assume we got the CID of the primary or backup ...
		// extract the ACCEPTOR_CONFIG_ELEMENT_REF from attributes 
		// then use it to extract the config element for the acceptor that stores the IB and RA, and primary acceptor
		IAttributeSet cers = (IAttributeSet)buas.getAttribute("CONFIG_ELEMENT_REFERENCES");
		Reference aref = (Reference)cers.getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
		String aCID = aref.getElementName();
		boolean needsUpdate = true;
		IElement ace = context.getConfiguration(aCID, needsUpdate);
		// get the DEFAULT_ACCEPTORS attribute from the acceptor config element
		IAttributeSet adas = ace.getAttributes();
		IAttributeSet daas = (IAttributeSet)adas.getAttribute("DEFAULT_ACCEPTORS");

		// Interbroker first
		Reference interbrokerAcceptorRef = (Reference) daas.getAttribute("INTERBROKER_ACCEPTOR_REF");
		// Falls back to the primary acceptor when no interbroker acceptor is configured. If
		// neither is set, the next line throws a NullPointerException.
		if (interbrokerAcceptorRef == null) interbrokerAcceptorRef = (Reference) daas.getAttribute("PRIMARY_ACCEPTOR_REF");

		// get the acceptor URL:
		String iaCID = interbrokerAcceptorRef.getElementName();
		IElement iaCE = context.getConfiguration(iaCID, true);
		IAttributeSet iadas = iaCE.getAttributes();
		String iaURL = (String) iadas.getAttribute("ACCEPTOR_URL");
		String iaName = (String) iadas.getAttribute("ACCEPTOR_NAME");

		// Retrieve url
		iaURL = retrieveUrl(iaURL);

		// Load balancing info from the broker cluster parameters, primary or backup
		IAttributeSet bcas = (IAttributeSet)buas.getAttribute("BROKER_CLUSTER_PARAMETERS");

		Boolean pLB = (Boolean)bcas.getAttribute("ENABLE_LOAD_BALANCING");
		// Load balancing is on when not configured.
		if (pLB == null) pLB = new Boolean(true);

		Integer pWeight = (Integer)bcas.getAttribute("LOAD_BALANCING_WEIGHT");
		// With no weight configured, the weight follows the load-balancing flag: 1 when enabled, 0
		// when disabled. An explicit weight is kept even when balancing is off.
		if (pWeight == null)
		{
			if (pLB.booleanValue()) pWeight = new Integer(1);
			else pWeight = new Integer(0);
		}

		Reference pbaRef = (Reference)daas.getAttribute("PRIMARY_ACCEPTOR_REF");
		String pbaCID = pbaRef.getElementName();
		IElement pbaCE = context.getConfiguration(pbaCID, true);
		IAttributeSet pbadas = pbaCE.getAttributes();
		String primaryAcceptorURL = retrieveUpdateAcceptorUrl(pbadas);

		String peerDefaultRoutingURL = (String)daas.getAttribute("DEFAULT_ROUTING_URL");

		// Now, we need to extract all URLs and protocols from this acceptor...
		Hashtable peerURLTable = new Hashtable();
		Hashtable peerProtocolsTable = new Hashtable();

		// Fills peerURLTable and peerProtocolsTable in place. The lookup by acceptor name below
		// relies on the URL table being keyed by acceptor name.
		getPeerAcceptorInfo(context, ace, peerDefaultRoutingURL, peerURLTable, bname, isPrimary, peerProtocolsTable);

		ArrayList ibAcceptorUrls = new ArrayList();
		// Interbroker acceptor needs to be first in the list
		// as it may be needed by the broker;
		// others will be needed for remote broker redirects
		ibAcceptorUrls.add(iaURL);
		
		
		// No entry for the interbroker acceptor's name leaves only the single interbroker URL in
		// the list.
		Vector v = (Vector)peerURLTable.get(iaName);
		if (v != null)
		{
			for (int i=0; i<v.size(); i++)
			{
				String url = (String)v.elementAt(i);
				if (!url.equals(iaURL)) ibAcceptorUrls.add(url);
 		 	}
		}
		
		PeerInfoHolder holder = new PeerInfoHolder(bname, primaryAcceptorURL, pLB, pWeight, ibAcceptorUrls, peerURLTable, peerProtocolsTable);
		return holder;
	}


	/**
	 * Acceptor URL of the given acceptor attributes, without the bind-only suffix.
	 * @param pbadas
	 */
	private static String retrieveUpdateAcceptorUrl(IAttributeSet pbadas) {
		String acceptorURL = (String) pbadas.getAttribute("ACCEPTOR_URL");

		acceptorURL = retrieveUrl(acceptorURL);
		return acceptorURL;
	}

	/**
	 * Strips the bind-only suffix from the acceptor URL.
	 * @param acceptorURLParam
	 */
	private static String retrieveUrl(String acceptorURLParam) {

		String acceptorURL = acceptorURLParam;
		// Only a URL that ends with the bind-only marker is cut. The cut is at the last occurrence
		// of the marker, so a marker that also appears earlier in the URL stays in place. A null
		// URL throws here, so the attribute must be set on every acceptor that reaches this
		// method.
		if (acceptorURL.endsWith(progress.message.broker.Acceptor.BIND_TO_SPECIFIED_IP_OR_HOST_ONLY))
		{
			// Example: with a 4-character marker, a 24-character URL ending in it becomes the
			// first 20 characters. The result is the address peers use to connect, without the
			// bind-only flag.
			acceptorURL = acceptorURL.substring(0, acceptorURL.lastIndexOf(progress.message.broker.Acceptor.BIND_TO_SPECIFIED_IP_OR_HOST_ONLY));
		}

		return acceptorURL;
	}

	/**
	 *Loads the certificate store that has certificates accessed by
	 * the specified URLS. 
	 */
	private static void loadCertificateStore(IAttributeSet configElementRefs, Properties mainProps) 
	throws CertificateException, KeyStoreException {

		AttributeName name = new AttributeName("CERTIFICATE_STORE_ELEMENT_REF");
		Reference ref = (Reference) configElementRefs.getAttribute(name);
		if (ref == null) {
			return;
		}

		String cCID = ref.getElementName();
		IElement certStore = BrokerComponent.getComponentContext().getConfiguration(cCID, true);
		if (certStore == null) {
			BrokerComponent.getComponentContext().logMessage("Unable to retrieve the certificate store element from DS.", 2);
			return;
		}

		name = new AttributeName("CERTIFICATES");
		IAttributeSet certificates = (IAttributeSet) certStore.getAttribute(name);
		if (certificates == null) {
			BrokerComponent.getComponentContext().logMessage("Unable to retrieve the certificate store attributes from DS.", 2);
			return;

		}

		BrokerCertificateStore store = BrokerCertificateStore.getInstance();
		// The shared store instance goes into mainProps before its certificates load. Any exit
		// after this point still leaves the entry in mainProps.
		mainProps.put("CERTIFICATE_STORE_ELEMENT_REF", store);

		BrokerComponent.getComponentContext().logMessage("Loading broker certificate store", 3);
		// The change handler is bound before loading, so it is in place whether or not any
		// certificate loads.
		s_bindHelper.bindCertStoreChangeHandler(certificates, store);

		// First load it into a map so it can be passed into the certificate store.
		int size = certificates.getAttributes().size();
		HashMap x509certs = null;

		// An empty certificate set leaves x509certs null, and the store is still initialised with
		// that null.
		if (size > 0) {
			x509certs = new HashMap(size);
			Iterator iter = certificates.getAttributes().values().iterator();
			CertificateFactory certFactory = null;
			try {
				certFactory = CertificateFactory.getInstance("X.509");
			}
			catch(java.security.cert.CertificateException ex) {
				BrokerComponent.getComponentContext().logMessage("Unable to populate broker certificate store : " + ex.getMessage(), 
						ex, 
						2);
				// If no X.509 factory is available, the method returns before store.init, so the
				// store is never initialised.
				return;
			}
			while (iter.hasNext()) {

				String certURL = (String) iter.next();

				try {
					// Blank entries are skipped. A certificate that fails to load is logged and
					// skipped, so the store gets whatever loaded.
					if ((certURL == null) ||
							(certURL.trim().length() == 0)) {
						continue;
					}
					URL url = new URL(certURL);
					URLConnection connection = url.openConnection();
					// The input stream is not closed after the certificate is parsed.
					InputStream is = connection.getInputStream();
					Object o = certFactory.generateCertificate(is);
					// Only X.509 results are kept, keyed by their source URL.
					if(o instanceof X509Certificate) {
						X509Certificate cert = (X509Certificate) o;
						x509certs.put(certURL, cert);
					}
				}

				catch(Exception ex) {
					BrokerComponent.getComponentContext().logMessage("Unable to load certificate from " + 
							certURL + 
							" : " + 
							ex.getMessage(), ex, 
							2);
				}
			}
		}

		store.init(x509certs);
	}

	private static void getWSSecurityAttributes(IAttributeSet wsas, Properties mainProps) 
	throws CertificateException {

		// BROKER_KEYSTORE element
		BrokerKeyStore keyStore = null;
		IAttributeSet ksas = (IAttributeSet)wsas.getAttribute("BROKER_KEYSTORE");
		if (ksas != null) {
			// The store is created and its handler bound even when no location is set. Without a
			// location it is not loaded or put into mainProps.
			keyStore = BrokerKeyStore.getInstance("JKS");
			s_bindHelper.bindBrokerKeyStoreChangeHandler(ksas, keyStore);
			String keyStoreFormat = (String)ksas.getAttribute("KEYSTORE_FORMAT");
			String keyStoreURL = (String)ksas.getAttribute("KEYSTORE_LOCATION");
			String keyStorePassword = (String)ksas.getAttribute("KEYSTORE_PASSWORD");
			if(keyStoreURL != null) {
				BrokerComponent.getComponentContext().logMessage("Loading broker key store", 3);
				try {
					// A null password is passed as null, not as an empty char array. On a load
					// failure the error is logged and mainProps gets no key store.
					keyStore.load(keyStoreURL,(keyStorePassword==null)?null:keyStorePassword.toCharArray());
					mainProps.put("BROKER_KEYSTORE", keyStore);
				} catch(Exception ex) {
					BrokerComponent.getComponentContext().logMessage("Unable to load broker key store "+"\""+keyStoreURL+"\"" + "; reason: " + ex.getMessage(), 
							ex, 
							2);
				}
			}
		}

		// BROKER_TRUSTSTORE element
		BrokerTrustStore trustStore = null;
		IAttributeSet tsas = (IAttributeSet)wsas.getAttribute("BROKER_TRUSTSTORE");
		if (tsas != null) {
			trustStore = BrokerTrustStore.getInstance("JKS");
			s_bindHelper.bindBrokerTrustStoreChangeHandler(tsas, trustStore);
			String trustStoreFormat = (String)tsas.getAttribute("KEYSTORE_FORMAT");
			String trustStoreURL = (String)tsas.getAttribute("KEYSTORE_LOCATION");
			String trustStorePassword = (String)tsas.getAttribute("KEYSTORE_PASSWORD");
			if(trustStoreURL != null) {
				BrokerComponent.getComponentContext().logMessage("Loading broker trust store", 3);
				try {
					trustStore.load(trustStoreURL,(trustStorePassword==null)?null:trustStorePassword.toCharArray());
					mainProps.put("BROKER_TRUSTSTORE", trustStore);
				} catch(Exception ex) {
					BrokerComponent.getComponentContext().logMessage("Unable to load broker trust store "+"\""+trustStoreURL+"\"" + "; reason: " + ex.getMessage(), 
							ex, 
							2);
				}
			}
		}

		// BROKER_CREDENTIALS element
		IAttributeSet bcas = (IAttributeSet)wsas.getAttribute("BROKER_CREDENTIALS");
		if (bcas != null) {
			// The key store may be null here when the key store element is absent or has no
			// location.
			s_bindHelper.bindBrokerCredentialsChangeHandler(bcas, keyStore);
			String utName = (String)bcas.getAttribute("USERNAMETOKEN_USERNAME");
			if((utName != null) && (utName.length() > 0)) {
				String utPwd = (String)bcas.getAttribute("USERNAMETOKEN_PASSWORD");
				// The username token goes into mainProps only with a non-empty password. The
				// username and password are stored together or not at all.
				if((utPwd != null) && (utPwd.length() != 0)) {
					mainProps.put("USERNAMETOKEN_USERNAME", utName);
					mainProps.put("USERNAMETOKEN_PASSWORD", utPwd);
				} else {
					BrokerComponent.getComponentContext().logMessage("Password for the broker Username token cannot be null or empty string.", 
							2);
				}
			}
			String x509Alias = (String)bcas.getAttribute("X509TOKEN_ALIAS");
			// Unlike the username check, a whitespace-only alias or password counts as empty here.
			if((x509Alias != null) && (x509Alias.trim().length() > 0)) {
				String x509Pwd = (String)bcas.getAttribute("X509TOKEN_PASSWORD");
				if((x509Pwd != null) && (x509Pwd.trim().length() != 0)) {
					// Reads the key store from mainProps, so this step depends on the key store
					// having loaded earlier in this method. Without a loaded key store the X.509
					// token is silently skipped.
					BrokerKeyStore ks = (BrokerKeyStore) mainProps.get("BROKER_KEYSTORE");
					if(ks != null)
					{
						try {
							// Alias and password go into mainProps only after the key store
							// accepts them as the default certificate.
							ks.setDefaultCertificate(x509Alias, x509Pwd);
							mainProps.put("X509TOKEN_ALIAS", x509Alias);
							mainProps.put("X509TOKEN_PASSWORD", x509Pwd);
						}
						catch(KeyStoreException ex) {
							BrokerComponent.getComponentContext().logMessage(ex.getMessage(), ex, 2);
						}
					}
				} else {
					BrokerComponent.getComponentContext().logMessage("Private key password for the broker X.509 token cannot be null or empty string.", 
							2);
				}
			}
		}

		// WSSE ignorePrefixList setting
		Boolean dsigPrefixList = (Boolean)wsas.getAttribute("WS_SIGNATURE_PREFIXLIST_REQUIRED");
		// Set only when configured; an absent value leaves mainProps without this key.
		if (dsigPrefixList != null) {
			mainProps.put("WS_SIGNATURE_PREFIXLIST_REQUIRED", dsigPrefixList);
		}
	}

 
	private static void debugData(String trustStoreFormat, String trustStoreURL, String trustStorePassword) {
		Debug.trace("\tKEYSTORE_FORMAT: " + trustStoreFormat);
		Debug.trace("\tKEYSTORE_LOCATION: " + trustStoreURL);
		// the password itself is never traced
		Debug.trace("\tKEYSTORE_PASSWORD: " + (trustStorePassword == null ? null : "********"));
	}

	private static void getWSRMAttributes(IAttributeSet wras, Properties mainProps) {

		// Sequence control threads value
		Integer sequenceControlThreads = (Integer)wras.getAttribute("SEQUENCE_CONTROL_THREADS");
		// Set only when configured.
		if (sequenceControlThreads != null) {
			mainProps.put("SEQUENCE_CONTROL_THREADS", sequenceControlThreads);
		}	
	}
}
