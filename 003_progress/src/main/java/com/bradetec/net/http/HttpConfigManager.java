/*
 * Builds and holds the per-path HTTP direct configuration for one direction of the broker. The
 * constructor reads a holder object from the supplied properties. For inbound, it turns each entry
 * into an HttpConfigInfo keyed by URL through addInboundEntry, whose request mode selects
 * sendOnewayConfig, sendReplyConfig, wsConfig or receiveConfig. For outbound, it keeps only
 * protocol holders matching the given protocol and keys their entries by node name through
 * addOutboundEntry. Both directions share m_table, and content-type maps pass through
 * processWildcardContentTypes before being attached. Later add, update and remove calls change the
 * same table, and onDeleted unregisters from the acceptor and makes isActive report false.
 */
package com.bradetec.net.http;

import com.bradetec.net.http.ws.WSHttpConfigInfo;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import progress.message.broker.AcceptorHolder;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundEntry;
import progress.message.broker.HTTPDirectInboundProtocolHolder;
import progress.message.broker.HTTPDirectOutboundEntry;
import progress.message.broker.HTTPDirectOutboundHolder;
import progress.message.broker.HTTPDirectOutboundProtocolHolder;
import progress.message.resources.prMessageFormat;

/**
 * Manages the configuration of paths
 */
public class HttpConfigManager
{
    // this is the name of this configManagers
    private String m_managerName = null;

    /** HttpConfigInfo objects keyed by url (inbound) or node name (outbound) */
    private Hashtable/*<url,HttpConfigInfo>*/ m_table = new Hashtable();
    
    /**
     * Set true at the end of construction, both when no holder is found and after all entries have
     * been loaded.
     */
    private boolean m_initialized = false;

    private AcceptorHolder m_acceptorHolder = null;
    /**
     * Only assigned on the inbound path from the holder's acceptor ID; wsConfig hands it to each
     * web-service entry and onDeleted unregisters this manager through it.
     */
    private HTTPAcceptor m_acceptor         = null;

    // contains the configuration for content-type->Broker destination mapping
    private Hashtable m_inboundContentMap = null;

    /** Constructor */ 
    public HttpConfigManager( Properties props, String direction, String protocol ) {
        m_acceptorHolder = AcceptorHolder.getAcceptorHolder();

        Object configObj = null;

        // get the appropriate HTTPDirectHolder object based on the direction
        if (props != null && direction.equals("INBOUND"))
        {
            // When props is null or the direction is neither value, configObj stays null and the
            // constructor ends below with an empty table and a null manager name.
            configObj = props.get( "HTTP_INBOUND_HOLDER" );

            if (Config.DS_DEBUG)
            {
                System.out.println("HttpConfigManager.ctor: inbound config, vector of inbound entries = " + configObj);
            }
        }
        else if (props != null && direction.equals("OUTBOUND"))
        {
            configObj = props.get( "HTTP_OUTBOUND_HOLDER" );

            if (Config.DS_DEBUG)
            {
                System.out.println("HttpConfigManager.ctor: outbound config, outbound holder = " + configObj);
            }
        }
        else if (Config.DS_DEBUG)
        {
            System.out.println("HttpConfigManager.ctor: either props null or not inbound/outbound, type = " + direction +
                               ", props = " + props + ", returning from ctor...");
        }

        
        
        // Runs before the early return, so the global debug flag is switched on even for managers
        // without configuration; the flag is static and shared by every manager.
        if (Config.HTTP_DEBUG != null && "TRUE".equalsIgnoreCase(Config.HTTP_DEBUG)){
            HttpConstants.DEBUG = true;
        }
    
        // With no holder the table stays empty and m_managerName stays null, so isActive returns
        // false for this manager.
        if (configObj == null){
            // no HTTP configuration information exists
            m_initialized = true;    
            return;
        }

        // configObj can only be non-null for INBOUND or OUTBOUND, so the else branch handles
        // outbound.
        if (direction.equals("INBOUND")) {
            HTTPDirectInboundProtocolHolder inboundHolder =
                                    (HTTPDirectInboundProtocolHolder)configObj;
   
            m_acceptor = (HTTPAcceptor)m_acceptorHolder.getAcceptor(inboundHolder.getAcceptorID());
   
            m_managerName = inboundHolder.getEntryName();
            Hashtable h = inboundHolder.getContentMappings();
            if ( h != null )
            {
                // The holder-level map is processed here first, so addInboundEntry never replaces
                // it with a per-entry map while it is non-null.
                m_inboundContentMap = processWildcardContentTypes( h );
            }
            Vector vec = inboundHolder.getHTTPDirectInboundEntries();
            Enumeration enm = vec.elements();

            String url = null;
            Properties httpProps = null;
            HttpConfigInfo hci = null;            
            HTTPDirectInboundEntry inboundConfig = null;
            
            while (enm.hasMoreElements()){

                inboundConfig = (HTTPDirectInboundEntry)enm.nextElement();
                
                // A null content map makes each entry share the holder-level map set above; if two
                // entries have the same URL, the first one is kept.
                addInboundEntry(inboundConfig, null);
                if (Config.DS_DEBUG){
                    System.out.println("HttpConfigManager.ctor: added new inbound entry for url = " + url);
                }
            }
            // Runs only after every entry has been copied into m_table, so clearing the vector
            // does not lose configuration held here.
            vec.clear();
        } else {

            // The name is derived from the protocol, e.g. protocol "HTTP" gives
            // "HttpConfigManagerOutBound_HTTP".
            m_managerName = "HttpConfigManagerOutBound_" + protocol;

            HTTPDirectOutboundHolder entryHolder = (HTTPDirectOutboundHolder)configObj;
            
            Enumeration enm = entryHolder.getHTTPDirectOutboundProtocolHolders();
            while ( enm.hasMoreElements() ) {

                HTTPDirectOutboundProtocolHolder holder = (HTTPDirectOutboundProtocolHolder)enm.nextElement();
                String protocolType = holder.getProtocol();
                // The protocol comparison ignores case, so "http" and "HTTP" holders are both
                // loaded into a manager built for "HTTP".
                if ( !protocolType.equalsIgnoreCase( protocol ) ) {
                    continue;
                }
                holder.getOutboundFactory();
                Vector vec = holder.getHTTPDirectOutboundEntries();
                Enumeration enum1 = vec.elements();
    
                String node = null;
                Properties httpProps = null;
                HttpConfigInfo hci = null;            
                HTTPDirectOutboundEntry outboundConfig = null;
                
                while (enum1.hasMoreElements())
                {
                    outboundConfig = (HTTPDirectOutboundEntry)enum1.nextElement();
                    
                    // Node names already present in m_table are skipped, so across matching
                    // holders the first entry for a node wins.
                    addOutboundEntry(outboundConfig);
                }
            }
        }

        m_initialized = true;
    }


    /**
     * Exact lookup by URL (inbound) or node name (outbound); returns null when the key is absent.
     */
    public HttpConfigInfo getByName( String name ) {
        return (HttpConfigInfo)m_table.get(name);
    }

    
    /**
     * Splits the name on both '/' and '\' and drops empty segments, e.g. "/a/b\\c" gives
     * {"a","b","c"}. Each entry is scored by checkBestMatch. Only a score strictly above the best
     * so far replaces it, starting from 0. So entries scoring 0 are never chosen, null is returned
     * when nothing scores above 0, and ties keep whichever entry the Hashtable enumerates first.
     */
    public HttpConfigInfo getBestByName(String wName) {
        
        HttpConfigInfo returnConfigInfo = null;
        int maxFilled = 0;
        int tempFilled = 0;

        // explode it into a string[]
        StringTokenizer tok = new StringTokenizer(wName, "/\\");
        int size = tok.countTokens();
        String[] wildcardToken = new String[size];
        for(int i = 0; i < size; i++) {
            wildcardToken[i] = tok.nextToken();
        }

        Enumeration e = m_table.elements();
        
        while (e.hasMoreElements()) {
            HttpConfigInfo hci = (HttpConfigInfo)e.nextElement();
            tempFilled = hci.checkBestMatch(wildcardToken);
            
            if (tempFilled > maxFilled) {
                maxFilled = tempFilled;
                returnConfigInfo = hci;
            }
        }       

        return returnConfigInfo;
    }
    
    public void printAllUrl(){
        // Debug dump of the manager name followed by every key in m_table.
        System.out.println("Contents in the HttpConfigManger: " + m_managerName);
        Enumeration e = m_table.keys();
        
        while (e.hasMoreElements()) {
            String url = (String)e.nextElement();
            System.out.println("\turl = " + url);
        }
    }
    
    /**
     * Creates the reader used to parse the XML configuration. When a configuration URL
     * is set, the reader class named by HTTP_CONFIGURATION_READER is loaded with Class.forName;
     * otherwise the file reader is used.
     */
    public XmlConfigReader createReader(String https) throws ConfigurationException
    {
        XmlConfigReader reader = null;
        String url = Config.getProperty("HTTP_CONFIGURATION_URL");

        // An unset or empty configuration URL selects the file reader; a set URL with an empty or
        // unset reader class name leaves reader null, and null is returned.
        if (url != null && !"".equals(url)) {
            HttpConstants.DEBUG("Reading configuration from UMF", 1);
            
            //UMF is avaliable, instantiate acccess class
            String classname = Config.getProperty("HTTP_CONFIGURATION_READER");
            if (classname != null && !"".equals(classname)) {
                try {
                    Class targetClass = Class.forName(classname);
                    // newInstance needs an accessible no-argument constructor. A class that does
                    // not implement XmlConfigReader fails the cast, and that ClassCastException is
                    // caught by the generic handler below.
                    reader = (XmlConfigReader) targetClass.newInstance();
                }
                catch (ClassNotFoundException cnfe) {
                    // Message arguments are the class name and the current time formatted with the
                    // thread-local date formatter; the resource text is looked up by key and then
                    // filled in.
                    Object args[] = { classname, 
                                      HttpHelper.DATE_PARSER_THREAD_LOCAL.get().format( new Date(System.currentTimeMillis()) ) };
                    
                    String key = "HTTP_DIRECT_CLASS_NOT_FOUND";
                    String msg = prAccessor.getString(key);
                    msg = prMessageFormat.format(msg, args);
                    // no log message for this
                    throw new ConfigurationException(msg);
                } catch (Exception e) {
                    Object args[] = { classname,
                                      HttpHelper.DATE_PARSER_THREAD_LOCAL.get().format( new Date(System.currentTimeMillis()) ) };
                    String key = "HTTP_DIRECT_CLASS_LOAD_ERROR";
                    String msg = prAccessor.getString(key);                    
                    msg = prMessageFormat.format(msg, args);
                    // no log message for this
                    throw new ConfigurationException(msg);
                }
            }
        } else {
            reader = new XmlConfigFileReader();
        }

        return reader;
    }

    /**
     * Collects the settings shared by all send modes. A destination is written only when both type
     * and name are set: QUEUE maps to DestinationQueue, TOPIC to DestinationTopic, and any other
     * type to DestinationURL, ignoring case. For example, type "topic" with name "T1" gives
     * DestinationTopic=T1.
     */
    public Properties getSendProperties(HTTPDirectInboundEntry inboundConfig) {

        Properties props = new Properties();
        
        String dest_type = inboundConfig.getDestinationType();
        String dest_name = inboundConfig.getDestinationName();
        if (dest_type != null && dest_name != null) {
            if ( "QUEUE".equalsIgnoreCase(dest_type)){
                props.put("DestinationQueue", dest_name);
            } else if ( "TOPIC".equalsIgnoreCase(dest_type)) {
                props.put("DestinationTopic", dest_name);
            } else {
                props.put("DestinationURL", dest_name);
            }
        }

  
        String username = inboundConfig.getUsername();
        if (username != null) {
            props.put("User", inboundConfig.getUsername());
        }
        

        String deliveryMode = inboundConfig.getDeliveryMode();
        if (deliveryMode != null) {
            props.put("DeliveryMode", deliveryMode );
        }
        
        // put this as a string
        props.put("TimeToLive", Long.toString( inboundConfig.getTTL() ) );
        props.put("Priority", Integer.toString( inboundConfig.getPriority() ));

        String type = inboundConfig.getType();
        if (type != null) {
            props.put("Type", type );
        }

        props.put("NotifyUndelivered", Boolean.valueOf(inboundConfig.getNotifyUndelivered()).toString());
       
        props.put("PreserveUndelivered", Boolean.valueOf(inboundConfig.getPreserveUndelivered()).toString());

        // Properties rejects null values, so when preserve-undelivered is on, both undelivered
        // destination type and name must be non-null or put throws NullPointerException.
        if (inboundConfig.getPreserveUndelivered()) {
            props.put("UNDELIVERED_DESTINATION_TYPE", inboundConfig.getUndeliveredDestinationType());
            props.put("UNDELIVERED_DESTINATION_NAME", inboundConfig.getUndeliveredDestinationName());                                                     
        }

        // Adds the four authentication flags before the duplicate-detection flag.
        configAuthentication( props, inboundConfig );
        props.put("DuplicateDetect", Boolean.valueOf(inboundConfig.getDuplicateDetect()).toString());
        
        return props;
    }
    
    /**
     * Shared send settings plus RequestMode=Oneway, wrapped with the URL into a new
     * HttpConfigInfo.
     */
    public HttpConfigInfo sendOnewayConfig(String url, HTTPDirectInboundEntry inboundConfig) {
        Properties props = getSendProperties(inboundConfig);

        props.put("RequestMode", "Oneway" );

        HttpConfigInfo hci = new HttpConfigInfo( url, props );
        
        return hci;
    }

    /**
     * Like the one-way case, but marks the request mode as ContentReply and adds the entry's
     * timeout as a string.
     */
    public HttpConfigInfo sendReplyConfig(String url, HTTPDirectInboundEntry inboundConfig) {
        Properties props = getSendProperties(inboundConfig);

        props.put("RequestMode", "ContentReply" );
        props.put("ContentReplyTimeout", Long.toString( inboundConfig.getTimeout() ));

        HttpConfigInfo hci = new HttpConfigInfo( url, props );

        return hci;
    }

    /**
     * Web-service entries get the shared send settings, the reply timeout, and optional SOAP roles
     * and WSDL location. They are built as WSHttpConfigInfo, which also receives the raw entry and
     * this manager's acceptor.
     */
    public HttpConfigInfo wsConfig(String url, HTTPDirectInboundEntry inboundConfig) {
        Properties props = getSendProperties(inboundConfig);

        props.put("RequestMode", "WS" );
        props.put("ContentReplyTimeout", Long.toString( inboundConfig.getTimeout() ));
        if (inboundConfig.getSOAPRoles() != null) {
            props.put( "SOAP_ROLES", inboundConfig.getSOAPRoles());            
        }

        putWsdlLocation(inboundConfig, props);

        WSHttpConfigInfo wsConfigInfo = new WSHttpConfigInfo(url, props, inboundConfig);

        wsConfigInfo.setHTTPAccptor(m_acceptor);

        AgentRegistrar.getWSDLCache();

        return wsConfigInfo;
    }

    /**
     * Does not use getSendProperties, so TTL, priority, delivery mode and undelivered settings are
     * absent. Only QUEUE maps to ReceiveQueue; any other type, including TOPIC, becomes
     * ReceiveURL.
     */
    public HttpConfigInfo receiveConfig(String url, HTTPDirectInboundEntry inboundConfig) {
        // this is a 'receive' config data
        Properties props = new Properties();

        props.put("RequestMode", "Receive");
        
        String dest_type = inboundConfig.getDestinationType();
        String dest_name = inboundConfig.getDestinationName();
        if (dest_type != null && dest_name != null) {
            if ( "QUEUE".equalsIgnoreCase(dest_type)){
                props.put("ReceiveQueue", dest_name);
            } else {
                props.put("ReceiveURL", dest_name);
            }
        }

        String username = inboundConfig.getUsername();
        if (username != null) {
            props.put("User", username );
        }
        configAuthentication( props, inboundConfig );
        props.put("ContentReplyTimeout", Long.toString(inboundConfig.getTimeout()));
        putWsdlLocation(inboundConfig, props);

        return new HttpConfigInfo( url, props );
    }

    /**
     * The null check is needed because Properties.put throws on a null value.
     */
    private static void putWsdlLocation(HTTPDirectInboundEntry inboundConfig, Properties props) {
        if (inboundConfig.getWSDLLocation() != null) {
            props.put( "WSDL_LOCATION", inboundConfig.getWSDLLocation() );
        }
    }

    /**
     * Stores the four authentication switches as "true"/"false" strings.
     */
    private void configAuthentication( Properties props, HTTPDirectInboundEntry inboundConfig ) {
                props.put("HTTP_BASIC", Boolean.valueOf(inboundConfig.getBasicAuthentication()).toString());
                props.put("SSL_CERTIFICATE", Boolean.valueOf(inboundConfig.getCertificateAuthentication()).toString());
                props.put("CONFIG_USER", Boolean.valueOf(inboundConfig.getUserPreconfigured()).toString());
                props.put("HTTP_HEADER", Boolean.valueOf(inboundConfig.getHeaderAuthentication()).toString());
    }
    
    /**
     * Adds a new inbound entry to the HttpConfigManager
     */ 
    public final void addInboundEntry(HTTPDirectInboundEntry inboundConfig, Hashtable contentMap) {
        
        if (inboundConfig == null)
            return;
            
        HttpConfigInfo hci = null;
        String url = inboundConfig.getURL();        
        if (Config.DS_DEBUG){
            System.out.println("HttpConfigManager.addInboundEntry: url = " + url + ", entry = " + inboundConfig);
        }
        // An existing URL is never replaced; the first entry registered for a URL stays until
        // removeInboundEntry.
        if (m_table.containsKey(url)){
            return;
        }
        
        // this is the mode specified in the config file for this path
        String requestMode = inboundConfig.getRequestMode();
        // The request mode must be non-null. Matching ignores case, and any other value, such as
        // "Receive" or an unknown mode, falls through to the receive configuration.
        if ( requestMode.equalsIgnoreCase("Oneway")){
            // this is a 'send, oneway' config data
            hci = sendOnewayConfig(url, inboundConfig);
        } else if ( requestMode.equalsIgnoreCase( "ContentReply")){
            // this is a 'send, content reply' config data
            hci = sendReplyConfig(url, inboundConfig);
        } else if ( requestMode.equalsIgnoreCase( "WS")){

            // this is a 'web service' config data
            hci = wsConfig(url, inboundConfig);
        }
        else {
            // this is a 'receive' config data
            hci = receiveConfig(url, inboundConfig);
        }

        // the content map is only taken over if none has been loaded yet
        if ( (m_inboundContentMap == null) && (contentMap != null)) {
            m_inboundContentMap = processWildcardContentTypes( contentMap );
        } 

        // Every inbound entry receives the same map instance, which may be null when no holder or
        // caller supplied one.
        hci.setContentMappings( m_inboundContentMap );

        m_table.put( url, hci);
    }

    
    /**
     * Moves the configuration of an inbound entry to a new URL and
     * updates the entry's URL.
     */ 
    public void updateInboundEntryURL(HTTPDirectInboundEntry inboundConfig, String newURL) {

        if (inboundConfig == null) {
            return;
        }
            
        String url = inboundConfig.getURL();        
        if (Config.DS_DEBUG){
            System.out.println("HttpConfigManager.updateInboundEntryURL: existing url = " + url + ", entry = " + inboundConfig + " new URL = " + newURL);
        }
        // Nothing happens unless the entry's current URL is already registered.
        if (!m_table.containsKey(url)){
            return;
        }

        HttpConfigInfo hci = (HttpConfigInfo)m_table.get(url);
        if (hci == null) {
            return;
        }
        
        // Removal comes before insertion under the new key. If newURL is already a key, that other
        // entry is overwritten. A null newURL makes Hashtable.put throw after the old key is gone.
        m_table.remove(url);
        hci.resetUrl( newURL );
        m_table.put(newURL, hci);

        // Updating the entry itself keeps later removeInboundEntry calls with this entry pointing
        // at the new key.
        inboundConfig.setURL( newURL );
    }

    
    
    /**
     * Removes an inbound entry from the HttpConfigManager
     */
    public void removeInboundEntry( HTTPDirectInboundEntry inboundConfig ) { 

        if (inboundConfig == null)
            return;
            
        // Removal uses the entry's current URL, so it must be called with the URL the table was
        // keyed under, after any updateInboundEntryURL.
        String url = inboundConfig.getURL();        
        if (Config.DS_DEBUG){
            System.out.println("HttpConfigManager.removeInboundEntry: url = " + url);
        }

        if (m_table.containsKey(url)){
            m_table.remove(url);
        }
    }


    /**
     * Removes an outbound entry from the HttpConfigManager
     */ 
    public void removeOutboundEntry( String nodeName) { 

        if (Config.DS_DEBUG){
            System.out.println("HttpConfigManager.removeOutboundEntry: node = " + nodeName + " this configManager : " + getManagerName() );
        }

        // Removes by node name only; an unknown name changes nothing.
        if (m_table.containsKey(nodeName)){
            m_table.remove(nodeName);
        }
    }


    /**
     * Returns a new table, leaving configMap as it was. Keys and values are cast to String, so
     * other types throw ClassCastException.
     */
    private Hashtable processWildcardContentTypes( Hashtable configMap ) {

        Hashtable res = new Hashtable();
        Enumeration enm = configMap.keys();

        while ( enm.hasMoreElements() ) {
            String key = (String) enm.nextElement();
            String value  = (String) configMap.get( key );

            // Entries with no value are dropped from the result.
            if ( value == null ) {
                continue;
            }

            // remove trailing "/*", except if "*/*" wildcard entry.
            if ( !key.equals( "*/*" ) ) {
                int index = key.indexOf( "/*" );
                if ( index > 0 ) {
                    key = key.substring( 0, index );
                }
            }

            res.put( key, value );
        }
        
        return res;
    }
        

    public void onDeleted() {
        // Unregistering must happen before the name is overwritten, because the acceptor is told
        // the current name.
        m_acceptor.unregisterConfigManager(m_managerName);
        m_table.clear();
        m_managerName = "DELETED";
        
    }


    public boolean isActive() {
        // Inactive when the table is empty, no name was set, or onDeleted has run.
        if ( m_table.isEmpty() || (m_managerName == null) || ("DELETED".equals(m_managerName)) ) {
            return false;
        }

        return true;
    }

    public String getManagerName() {
        return m_managerName;
        
    }

    /**
     * Adds an outbound entry to the HttpConfigManager
     */ 
    public final void addOutboundEntry(HTTPDirectOutboundEntry outboundConfig) {
        
        String node = outboundConfig.getNodeName();        
        if (Config.DS_DEBUG){
            System.out.println("HttpConfigManager.ctor: node = " + node + ", entry = " + outboundConfig);
        }
        // Only the first entry for a node name is stored; later ones with the same name are
        // ignored.
        if (!m_table.containsKey(node)){

            Properties props = new Properties();
            
            // Properties rejects null values, so the node name and protocol must be non-null here.
            props.put("NODE", node);
            props.put("PROTOCOL", outboundConfig.getProtocol());
            String requestMode = outboundConfig.getRequestMode();
            props.put("RequestMode", requestMode);
            // The mode is compared by value, so any other mode, including null, falls through to
            // the ContentReply settings.
            if ("Oneway".equals(requestMode)) {
                props.put("OnewayTimeout", Integer.toString( outboundConfig.getTimeout() ));
                props.put("OnewayRetries", Integer.toString( outboundConfig.getRetryCount() ));
            } else {
                String userName = outboundConfig.getContentReplyUserName();
                if (userName != null) {
                    props.put("ContentReplyUser", outboundConfig.getContentReplyUserName());
                }
                props.put("ContentReplyTimeout", Integer.toString( outboundConfig.getContentReplyTimeout() ));
                props.put("ContentReplyRetries", Integer.toString( outboundConfig.getContentReplyRetryCount() ));
            }
            // The retry interval is written for both mode branches.
            props.put("RetryInterval", Integer.toString( outboundConfig.getRetryInterval() ));
            
            HttpConfigInfo hci = new HttpConfigInfo( node, props );

            Hashtable contentMap = outboundConfig.getContentMappings();
            if ( contentMap != null )
            {
                // Unlike inbound entries, each outbound entry gets its own processed copy of its
                // own content map, or none at all.
                hci.setContentMappings( processWildcardContentTypes( contentMap ) );
            }

            m_table.put( node, hci );
            if (Config.DS_DEBUG){
                System.out.println("HttpConfigManager.ctor: added new outbound entry for node = " + node);
            }
        }
    }
}
