/*
 * Applies configuration changes for one routing connection to its RoutingConnectionInfo, then
 * registers the updated object with the broker's routing config. itemModified receives a delta
 * attribute set and sends each new attribute, then each modified attribute, through setAttribute.
 * It then resets each deleted attribute to a fixed default and calls setRoutingConnection once
 * with the result. Nested WSS_PARAMETERS and WSRM_PARAMETERS deltas are walked the same way, and a
 * nested credentials delta goes to resetIdentity. itemDeleted removes the connection by node name
 * and clears the held info, so it must come after any itemModified call.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;

public class RouteConfigChangeHandler implements IAttributeChangeHandler {

    /**
     * The connection being edited. Every handler method changes this object in place rather than
     * building a new one. itemDeleted sets it to null, so itemModified may only be called before
     * deletion.
     */
    private RoutingConnectionInfo       m_rci;
    /**
     * Shared by all instances. The first constructor call that finds it null stores its argument
     * here. The field is volatile so that a reference published under the lock is visible to
     * threads that read it without the lock.
     */
    private static volatile AttributesHolder       s_attributesHolder = null;
    /**
     * Monitor used only for the one-time assignment of s_attributesHolder.
     */
    private static final Object ATTRIBUTEHOLDER_LOCK_OBJ = new Object();

    /**
     * Each instance keeps its own connection, but the attributes holder is global. After the
     * static field is non-null, the attributesHolder argument of later constructions is ignored,
     * even if it differs. A null argument leaves the field null, so a later constructor may still
     * set it.
     */
    public RouteConfigChangeHandler(RoutingConnectionInfo rci, AttributesHolder attributesHolder) {
        m_rci = rci;
        if ( s_attributesHolder == null ) {
            synchronized( ATTRIBUTEHOLDER_LOCK_OBJ ) {
                // Checked again under the lock so that two threads that both passed the outer
                // check cannot both assign. The outer check lets constructions after the first
                // skip the lock entirely.
                if ( s_attributesHolder == null ) {
                    s_attributesHolder = attributesHolder;
                }
            }
        }
    }
    
    @Override
    public void itemDeleted() {
        // Removes the connection by the node name the object holds now, which includes any
        // NODE_NAME change applied by an earlier itemModified.
        AgentRegistrar.getAgentRegistrar().getRoutingConfig().deleteRoutingConnection(m_rci.getRoutingNodeName());
        // Drops the reference, so this handler has no connection left to edit or re-register.
        m_rci = null;
    }
    
    @Override
    public void itemModified(Object newValue) {
                
        // A null change carries nothing, so the method returns without re-registering the
        // connection.
        if (newValue == null) {
            return;
        }
        
        // Any value other than an IDeltaAttributeSet makes this cast throw ClassCastException.
        IDeltaAttributeSet delta = (IDeltaAttributeSet) newValue;
        
        // New and modified names are handled identically, because setAttribute reads each value
        // from the delta itself. Only deletions need the separate branch chain below.
        String[] newAttributes = delta.getNewAttributesNames();
        int len = newAttributes.length;
        String attributeName = null;
        for (int i = 0; i < len; i++) {
            attributeName = newAttributes[i];
            setAttribute(attributeName, delta);
        }
        
        String[] modifiedAttributes = delta.getModifiedAttributesNames();
        len = modifiedAttributes.length;
        attributeName = null;
        for (int i = 0; i < len; i++) {
            attributeName = modifiedAttributes[i];
            setAttribute(attributeName, delta);
        }
        
        // Deleted names have no new value, so each known name is reset to a fixed default: false
        // for the flags, 0 for the timeout and expiration values, null for the broker and
        // certificate fields, and an empty string for the user name, password and routing
        // acceptor. GROUP_BY_URL is the exception and resets to true. Names that are not listed
        // are ignored.
        String[] deletedAttributes = delta.getDeletedAttributesNames();
        len = deletedAttributes.length;
        attributeName = null;
        for (int i = 0; i < len; i++) {
            attributeName = deletedAttributes[i];
            if (attributeName.equals( "NODE_NAME" )) {
                // Do nothing, this key must exist.
            }
            else if (attributeName.equals("BROKER")) {
                m_rci.setOutboundBrokerName(null);
            }
            else if (attributeName.equals("ADVERTISE")) {
                m_rci.setForwardRoutings( false );
            }
            else if (attributeName.equals("GLOBAL_SUBSCRIPTION_EXPIRATION")) {
                m_rci.setGlobalSubscriptionExpiration( 0L );
            }
            else if (attributeName.equals("LOAD_BALANCING")) {
                m_rci.setLoadBalance( false );
            }
            else if (attributeName.equals("SEQUENTIAL")) {
                m_rci.setSequentialLoadBalancing( false );
            }
            else if (attributeName.equals( "STATIC_ROUTING" )) {
                m_rci.setStaticRouting( false );
            }
            else if (attributeName.equals("IDLE_TIMEOUT")) { 
                m_rci.setTimeout( 0 );
            }
            else if (attributeName.equals("URLS") || attributeName.equals("URL")) {
                // Nothing to reset for the connection URLs.
            }
            else if ( attributeName.equals("GROUP_BY_URL") ) {
                m_rci.setGroupByUrl(true);
            }
            else if (attributeName.equals("USER_NAME")) {
                m_rci.setUserName("");
            }
            else if (attributeName.equals("USER_PASSWORD")) {
                m_rci.setPassword("");
            }
            else if( attributeName.equals("PROXY_URL" )) {
                // Each proxy deletion rebuilds the config from the current one with only the
                // deleted part blanked. When no proxy config exists, nothing is changed.
                IHttpProxyConfig old_pConfig = m_rci.getProxyConfig();
                if ( old_pConfig != null) {
                    // Rebuilt with a null first argument. The old proxy user name and password are
                    // kept.
                    IHttpProxyConfig new_pConfig = new HttpProxyConfig(null, old_pConfig.getUserName(),old_pConfig.getUserPassword());
                    traceNode(new_pConfig);
                }
            }
            else if( attributeName.equals("PROXY_USER_NAME" )) {
                IHttpProxyConfig old_pConfig = m_rci.getProxyConfig();
                if ( old_pConfig != null) {
                    // Keeps the protocol, host, port and password. Only the user name becomes an
                    // empty string.
                    IHttpProxyConfig new_pConfig = new HttpProxyConfig(old_pConfig.getProtocol(), old_pConfig.getHost(), old_pConfig.getPort(), "",old_pConfig.getUserPassword());
                    traceNode(new_pConfig);
                }
            }
            else if( attributeName.equals("PROXY_PASSWORD" )) {
                IHttpProxyConfig old_pConfig = m_rci.getProxyConfig();
                if ( old_pConfig != null) {
                    // Keeps the protocol, host, port and user name. Only the password becomes an
                    // empty string.
                    IHttpProxyConfig new_pConfig = new HttpProxyConfig( old_pConfig.getProtocol(), old_pConfig.getHost(), old_pConfig.getPort(), old_pConfig.getUserName(),"");
                    traceNode(new_pConfig);
                }
            }
            else if (attributeName.equals("WSS_PARAMETERS")) {
                // Deleting the whole WSS group clears the issuer name and serial number first,
                // then all four credential fields.
                m_rci.setDestinationX509IssuerName(null);
                m_rci.setDestinationX509SerialNumber(null);
                // Removing the WSS parameters also removes the credentials,
                // so reset them to null.
                configRciCredentials();
            }
            else if (attributeName.equals("WSRM_PARAMETERS")) {
                // Both WSRM values go back to 0L, the same values that the nested WSRM deletion
                // path sets.
                m_rci.setRmIdleTimeout( 0L );
                m_rci.setRmSequenceExpiration( 0L );
            }
            else if (attributeName.equals("ROUTING_ACCEPTOR")) {
                m_rci.setRoutingAcceptor( "" );
            }
        }

        // Runs after all three lists are processed, so the routing config receives one update with
        // every change. It is also reached when all three lists are empty.
        AgentRegistrar.getAgentRegistrar().getRoutingConfig().setRoutingConnection(m_rci);
        
    }
    
        
    /**
     * Reads the new value for one attribute from the delta and copies it onto m_rci. Each simple
     * branch skips a null value, which leaves the previous setting in place. Each branch also
     * swallows NotModifiedAttException, which the delta raises when it has no new value for the
     * name. The casts assume the delta holds the matching boxed type, for example Integer for
     * IDLE_TIMEOUT; a mismatch throws ClassCastException. Names that match no branch do nothing.
     */
    private void setAttribute(String attributeName, IDeltaAttributeSet delta) {
        if (attributeName.equals("NODE_NAME")) {
            try {
                String nodeName = (String) delta.getNewValue( "NODE_NAME");
                if (nodeName != null) {
                    m_rci.setRoutingNodeName(nodeName );
                }
            } catch (NotModifiedAttException e) {
            }
        }
        else if (attributeName.equals("BROKER")) {
            try {
                String brokerName = (String) delta.getNewValue("BROKER");
                if (brokerName != null) {
                    m_rci.setOutboundBrokerName(brokerName );
                }
            } catch (NotModifiedAttException e) {
            }
        }
        else if (attributeName.equals("ADVERTISE")) {
            try {
                Boolean advertise = (Boolean) delta.getNewValue("ADVERTISE");
                if (advertise != null) {
                    m_rci.setForwardRoutings( advertise );
                }
            } catch (NotModifiedAttException e) {
            }
        }
        else if (attributeName.equals("GLOBAL_SUBSCRIPTION_EXPIRATION")) {
            try {
                Long globalSubscriptionExpiration = (Long) delta.getNewValue("GLOBAL_SUBSCRIPTION_EXPIRATION");
                if (globalSubscriptionExpiration != null) {
                    m_rci.setGlobalSubscriptionExpiration(globalSubscriptionExpiration );
                }
            } catch (NotModifiedAttException e) {
            }
        }
        else if (attributeName.equals("LOAD_BALANCING")) {
            try {
                Boolean loadBalance = (Boolean) delta.getNewValue( "LOAD_BALANCING");
                if (loadBalance != null) {
                    m_rci.setLoadBalance( loadBalance );
                }
            } catch (NotModifiedAttException e) {
            }
        }
        else if (attributeName.equals("SEQUENTIAL")) {
            try {
                Boolean sequential = (Boolean) delta.getNewValue( "SEQUENTIAL");
                if (sequential != null) {
                    m_rci.setSequentialLoadBalancing( sequential );
                }
            } catch (NotModifiedAttException e) {
            }
        }
        else if (attributeName.equals("STATIC_ROUTING")) {
            try {
                Boolean staticRouting = (Boolean) delta.getNewValue("STATIC_ROUTING");
                if (staticRouting != null) {
                    m_rci.setStaticRouting( staticRouting );
                }
            } catch (NotModifiedAttException e) {
            }
        }
        else if (attributeName.equals("IDLE_TIMEOUT")) {
            try {
                Integer idleTimeout = (Integer) delta.getNewValue( "IDLE_TIMEOUT");
                if (idleTimeout != null) {
                    m_rci.setTimeout( idleTimeout );
                }
            } catch (NotModifiedAttException e) {
            }
        }
        else if (attributeName.equals("URLS")) {
            try {
                String urls = (String) delta.getNewValue("URLS");
                // A null URLS value is filtered inside poplateConnectionUrls rather than here.
                poplateConnectionUrls( urls );
            } catch (NotModifiedAttException e) {
            }
        }
        else if (attributeName.equals("URL")) {
            try {
                String url = (String) delta.getNewValue("URL");
                // URL and URLS both replace the whole connection URL string through the same
                // setter, so whichever is processed last wins.
                poplateConnectionUrls( url );
            } catch (NotModifiedAttException e) {
            }
        }        
        else if ( attributeName.equals("GROUP_BY_URL") ) {
            try {
                Boolean groupByUrl = (Boolean) delta.getNewValue("GROUP_BY_URL");
                if (groupByUrl != null) {
                    m_rci.setGroupByUrl(groupByUrl);
                }
            } catch (NotModifiedAttException e) {
            }
            
        }
        else if (attributeName.equals("ROUTING_ACCEPTOR")) {
            try {
                String routingAcceptor = (String) delta.getNewValue("ROUTING_ACCEPTOR");
                if (routingAcceptor != null) {
                    m_rci.setRoutingAcceptor( routingAcceptor );
                }
            } catch (NotModifiedAttException e) {
            }            
        }        
        else if (attributeName.equals("USER_NAME")) {
            try {
                String username = (String) delta.getNewValue("USER_NAME");
                if (username != null) {
                    // For ROUTE_TYPE_SONIC routes, every dot in the user name becomes a dollar
                    // sign, so "a.b.c" is stored as "a$b$c". Other route types, and names without
                    // a dot, are stored unchanged.
                    if ( ( m_rci.getRouteType() == RoutingConnectionInfo.ROUTE_TYPE_SONIC ) && ( username.indexOf(".") != -1 ) ) {
                        username = username.replace('.','$');
                    }
                    m_rci.setUserName(username);
                }
            } catch (NotModifiedAttException e) {
            }
        }
        else if (attributeName.equals("USER_PASSWORD")) {
            try {
                String pwd = (String) delta.getNewValue("USER_PASSWORD");
                if (pwd != null) {
                    m_rci.setPassword(pwd);
                }
            } catch (NotModifiedAttException e) {
            }
        }
        else if( attributeName.equals("PROXY_URL" )) {
            try {
                IHttpProxyConfig old_pConfig = m_rci.getProxyConfig();
                // new_pConfig comes straight from a constructor, so it is not null. Which branch
                // runs depends only on whether a proxy config already exists.
                IHttpProxyConfig new_pConfig = new HttpProxyConfig(delta);
                // When no proxy config exists yet, the config built from the delta is installed as is.
                if ( ( old_pConfig != null) && ( new_pConfig != null ) ) {
                    // Takes the protocol, host and port from the new proxy URL but keeps the
                    // existing proxy user name and password, so changing the URL keeps the
                    // credentials.
                    new_pConfig = new HttpProxyConfig(new_pConfig.getProtocol(), new_pConfig.getHost(), new_pConfig.getPort(), old_pConfig.getUserName(),old_pConfig.getUserPassword());
                    traceNode(new_pConfig);
                }
                else if ( new_pConfig != null ) {
                    traceNode(new_pConfig);
                }
            } catch (NotModifiedAttException e) {
            }
        }
        else if( attributeName.equals("PROXY_USER_NAME" )) {
            try {
                IHttpProxyConfig old_pConfig = m_rci.getProxyConfig();
                IHttpProxyConfig new_pConfig = new HttpProxyConfig(delta);
                // Unlike PROXY_URL, a user name change is applied only when a proxy config already
                // exists. With no config, the value read from the delta is discarded.
                if ( ( old_pConfig != null) && ( new_pConfig != null ) ) {
                    new_pConfig = new HttpProxyConfig(old_pConfig.getProtocol(), old_pConfig.getHost(), old_pConfig.getPort(), new_pConfig.getUserName(),old_pConfig.getUserPassword());
                    traceNode(new_pConfig);
                }
            } catch (NotModifiedAttException e) {
            }
        }
        else if( attributeName.equals("PROXY_PASSWORD" )) {
            try {
                IHttpProxyConfig old_pConfig = m_rci.getProxyConfig();
                IHttpProxyConfig new_pConfig = new HttpProxyConfig(delta);
                if ( ( old_pConfig != null) && ( new_pConfig != null ) ) {
                    // As with the user name, only the password is taken from the delta. Every
                    // other field comes from the existing config, and nothing happens without one.
                    new_pConfig = new HttpProxyConfig( old_pConfig.getProtocol(), old_pConfig.getHost(), old_pConfig.getPort(), old_pConfig.getUserName(),new_pConfig.getUserPassword());
                    traceNode(new_pConfig);
                }
            } catch (NotModifiedAttException e) {
            }
        }
        else if (attributeName.equals("WSS_PARAMETERS")) {
            // WSS_PARAMETERS carries its own nested delta, walked in the order deleted, then
            // modified, then new. Because the new entries come last, they win over earlier changes
            // to the same name.
            IDeltaAttributeSet wssDelta = null;

            String[] deletedAttributes = null;
            String[] modifiedAttributes = null;
            String[] newAttributes = null;
            String wssAttributeName = null;
            
            try {
                wssDelta = (IDeltaAttributeSet) delta.getNewValue("WSS_PARAMETERS");

                deletedAttributes = wssDelta.getDeletedAttributesNames();
                modifiedAttributes = wssDelta.getModifiedAttributesNames();
                newAttributes = wssDelta.getNewAttributesNames();
            }
            catch( NotModifiedAttException nmae ){
            }
            // When the WSS group reports no new value, the three arrays stay null, and this line
            // throws NullPointerException with a message naming the method instead of walking the
            // lists.
            if ( deletedAttributes == null ) {
                throw new NullPointerException("String[] deletedAttributes is null at " + this.getClass().getName() + ".setAttribute( String attributeName, IDeltaAttributeSet delta )" );
            }
            
            for (int i = 0; i < deletedAttributes.length; i++) {
                wssAttributeName = deletedAttributes[i];
                if (wssAttributeName.equals("DESTINATION_CERTIFICATE_ISSUER_NAME")) {
                    m_rci.setDestinationX509IssuerName(null);
                }
                else if (wssAttributeName.equals("DESTINATION_CERTIFICATE_ISSUER_NUMBER")) {
                    m_rci.setDestinationX509SerialNumber(null);
                }
                else if (wssAttributeName.equals("CREDENTIALS")) {
                    // Deleting the CREDENTIALS subgroup clears all four token fields at once,
                    // rather than field by field.
                    configRciCredentials();
                }
            }
            
            for (int i = 0; i < modifiedAttributes.length; i++) {
                wssAttributeName = modifiedAttributes[i];
                try {
                    if (wssAttributeName.equals("DESTINATION_CERTIFICATE_ISSUER_NAME")) {
                        m_rci.setDestinationX509IssuerName((String) wssDelta.getNewValue(wssAttributeName));
                    }
                    else if (wssAttributeName.equals("DESTINATION_CERTIFICATE_ISSUER_NUMBER")) {
                        m_rci.setDestinationX509SerialNumber((String) wssDelta.getNewValue(wssAttributeName));
                    }
                    else if (wssAttributeName.equals("CREDENTIALS")) {
                        // A modified CREDENTIALS entry is a further nested delta. resetIdentity
                        // applies its new, modified and deleted names one by one.
                        IDeltaAttributeSet serviceCredentialsDelta = null;
                        String[] credentialsDeleted = null;
                        String[] credentialsModified = null;
                        String[] credentialsNew = null;
                        try {
                            serviceCredentialsDelta = (IDeltaAttributeSet) wssDelta.getNewValue("CREDENTIALS");
    
                            credentialsDeleted = serviceCredentialsDelta.getDeletedAttributesNames();
                            credentialsModified = serviceCredentialsDelta.getModifiedAttributesNames();
                            credentialsNew = serviceCredentialsDelta.getNewAttributesNames();
                        }
                        catch( NotModifiedAttException nmae ) {
                        }
                        
                        // If the credentials delta reported no new value, serviceCredentialsDelta
                        // stays null and resetIdentity returns at once.
                        resetIdentity( serviceCredentialsDelta, credentialsDeleted, credentialsModified, credentialsNew );
                    }
                }
                catch( NotModifiedAttException nmae ){
                }            
            }
            for (int i = 0; i < newAttributes.length; i++) {
                wssAttributeName = newAttributes[i];
                try {
                    if (wssAttributeName.equals("DESTINATION_CERTIFICATE_ISSUER_NAME")) {
                        m_rci.setDestinationX509IssuerName((String) wssDelta.getNewValue(wssAttributeName));
                    }
                    else if (wssAttributeName.equals("DESTINATION_CERTIFICATE_ISSUER_NUMBER")) {
                        m_rci.setDestinationX509SerialNumber((String) wssDelta.getNewValue(wssAttributeName));
                    }
                    else if (wssAttributeName.equals("CREDENTIALS")) {
                        try {
                            // A new CREDENTIALS group is read in full. All four values are set
                            // directly, null included, and passwords are converted to char arrays.
                            IDeltaAttributeSet serviceCredentialsDelta = (IDeltaAttributeSet) wssDelta.getNewValue("CREDENTIALS");
    
                            // If any getNewValue call here throws NotModifiedAttException, the
                            // fields set before it keep their new values and the remaining fields
                            // are left as they were.
                            m_rci.setUsernameTokenName((String) serviceCredentialsDelta.getNewValue("USERNAMETOKEN_USERNAME"));
    
                            String pwd = (String) serviceCredentialsDelta.getNewValue("USERNAMETOKEN_PASSWORD");
                            m_rci.setUsernameTokenPassword(pwd == null ? null : pwd.toCharArray());                    
    
                            m_rci.setX509Alias((String) serviceCredentialsDelta.getNewValue("X509TOKEN_ALIAS"));
                
                            pwd = (String) serviceCredentialsDelta.getNewValue("X509TOKEN_PASSWORD");
                            m_rci.setX509Password(pwd == null ? null : pwd.toCharArray());                    
                        }
                        catch( NotModifiedAttException nmae ){
                        }
                    }
                }
                catch( NotModifiedAttException nmae ){
                }        
            }
        }
        else if (attributeName.equals("WSRM_PARAMETERS")) {
            IDeltaAttributeSet wsrmDelta = null;
            String[] deletedAttributes = null;
            String[] modifiedAttributes = null;
            String[] newAttributes = null;
            
            try {
                // WSRM_PARAMETERS is also a nested delta, with only IDLE_TIMEOUT and
                // SEQUENCE_EXPIRATION recognised.
                wsrmDelta = (IDeltaAttributeSet) delta.getNewValue("WSRM_PARAMETERS");
    
                deletedAttributes = wsrmDelta.getDeletedAttributesNames();
                modifiedAttributes = wsrmDelta.getModifiedAttributesNames();
                newAttributes = wsrmDelta.getNewAttributesNames();
            }
            catch( NotModifiedAttException nmae ) {
            }
            

            String wsrmAttributeName = null;
            // A deleted WSRM value resets to 0L.
            for (int i = 0; i < deletedAttributes.length; i++) {
                wsrmAttributeName = deletedAttributes[i];
                if (wsrmAttributeName.equals("IDLE_TIMEOUT")) {
                    m_rci.setRmIdleTimeout(0L);
                }
                else if (wsrmAttributeName.equals("SEQUENCE_EXPIRATION")) {
                    m_rci.setRmSequenceExpiration(0L);
                }
            }
            // Modified and new WSRM entries both go through configRciTimeoutAndExpiration, so they
            // are treated identically.
            for (int i = 0; i < modifiedAttributes.length; i++) {
                wsrmAttributeName = modifiedAttributes[i];
                configRciTimeoutAndExpiration( wsrmAttributeName, wsrmDelta );
            }
            for (int i = 0; i < newAttributes.length; i++) {
                wsrmAttributeName = newAttributes[i];
                configRciTimeoutAndExpiration( wsrmAttributeName, wsrmDelta );
            }
        }
    }

    /**
     * A null value means there is no URL to apply, so the existing connection URLs are kept.
     */
    private void poplateConnectionUrls(String url) {
        if (url != null) {
            m_rci.setConnectionURLs( url );
        }
    }
    
    /**
     * Values arrive as Integer and are unboxed with intValue before being passed to the setters.
     * Names other than the two known ones are ignored, and a not-modified value is skipped
     * silently.
     */
    private void configRciTimeoutAndExpiration(String wsrmAttributeName, IDeltaAttributeSet wsrmDelta) {
        try {
            if (wsrmAttributeName.equals("IDLE_TIMEOUT")) {
                m_rci.setRmIdleTimeout( ((Integer) wsrmDelta.getNewValue(wsrmAttributeName)).intValue() );
            }
            else if (wsrmAttributeName.equals("SEQUENCE_EXPIRATION")) {
                m_rci.setRmSequenceExpiration( ((Integer) wsrmDelta.getNewValue(wsrmAttributeName)).intValue() );
            }
        }
        catch( NotModifiedAttException nmae ) {
        }            
    }
    
    /**
     * Clears both the username-token credentials and the X509 credentials. Called when the
     * credentials group is deleted, either directly or together with WSS_PARAMETERS.
     */
    private void configRciCredentials() {
        m_rci.setUsernameTokenName(null);
        m_rci.setUsernameTokenPassword(null);
        m_rci.setX509Alias(null);
        m_rci.setX509Password(null); 
    }
    
    /**
     * Only installs the given proxy config on the connection. Every proxy branch, whether from a
     * change or a deletion, goes through this method.
     */
    private void traceNode( IHttpProxyConfig new_pConfig ) {
        m_rci.setProxyConfig(new_pConfig);
    }
    
    /**
     * Applies a credentials delta: new entries first, then modified, then deleted, so a name
     * listed as both modified and deleted ends up null. Names are matched case-insensitively. A
     * null delta returns before the arrays are read.
     */
    private void resetIdentity( IDeltaAttributeSet delta, String[] deletedAttributes, String[] modifiedAttributes, String[] newAttributes ) {
        if( delta == null ) {
            return;
        }
        
        String pwd = null;
        
        for (int i = 0; i < newAttributes.length; i++) {
            pwd = populateRoutingConnectionInfoAndRetrievePassword( newAttributes, i, delta );
        }

        for (int i = 0; i < modifiedAttributes.length; i++) {
            pwd = populateRoutingConnectionInfoAndRetrievePassword( modifiedAttributes, i, delta );
        }

        // setting deleted values for service identity
        for (int i = 0; i < deletedAttributes.length; i++) {
            // Each deleted token name clears only its own field. The other credential fields keep
            // their values.
            if( ( deletedAttributes.length > i ) && (deletedAttributes[i].equalsIgnoreCase("USERNAMETOKEN_USERNAME")) ){
                m_rci.setUsernameTokenName( null );
            }
            else if( ( deletedAttributes.length > i ) && (deletedAttributes[i].equalsIgnoreCase("USERNAMETOKEN_PASSWORD")) ) {
                m_rci.setUsernameTokenPassword( null );
            }
            else if( ( deletedAttributes.length > i ) && (deletedAttributes[i].equalsIgnoreCase("X509TOKEN_ALIAS")) ) {
                m_rci.setX509Alias( null );
            }
            else if( ( deletedAttributes.length > i ) && (deletedAttributes[i].equalsIgnoreCase("X509TOKEN_PASSWORD")) ) {
                m_rci.setX509Password( null );
            }
        }
    }
    
    /**
     * Handles entry i of whichever name array is passed; it is called for the new list and the
     * modified list alike. Returns the password string read for a password entry, and null for any
     * other entry. A not-modified entry is skipped silently.
     */
    private String populateRoutingConnectionInfoAndRetrievePassword( String[] modifiedAttributes, int i, IDeltaAttributeSet delta) {
        String pwd = null;
        if( ( modifiedAttributes.length > i ) && (modifiedAttributes[i].equalsIgnoreCase( "USERNAMETOKEN_USERNAME" )) ){
            try {
                m_rci.setUsernameTokenName( (String) delta.getNewValue(modifiedAttributes[i]) );
            }
            catch( NotModifiedAttException nmae ) {
            }
        }
        else if( (modifiedAttributes.length > i ) && (modifiedAttributes[i].equalsIgnoreCase( "USERNAMETOKEN_PASSWORD")) ) {
            try {
                pwd = (String) delta.getNewValue(modifiedAttributes[i]);
                m_rci.setUsernameTokenPassword( pwd == null ? null : pwd.toCharArray() );
            }
            catch( NotModifiedAttException nmae ) {
            }
        }
        else if( ( modifiedAttributes.length > i ) && (modifiedAttributes[i].equalsIgnoreCase( "X509TOKEN_ALIAS")) ) {
            
            try {
                m_rci.setX509Alias( (String) delta.getNewValue(modifiedAttributes[i]) );
            }
            catch( NotModifiedAttException nmae ) {
            }            
        }
        else if( ( modifiedAttributes.length > i ) && (modifiedAttributes[i].equalsIgnoreCase( "X509TOKEN_PASSWORD")) ) {
            try {
                pwd = (String) delta.getNewValue(modifiedAttributes[i]);
                m_rci.setX509Password( pwd == null ? null : pwd.toCharArray() );
            }
            catch( NotModifiedAttException nmae ) {
            }            
        }
        
        return pwd;
    }
}
