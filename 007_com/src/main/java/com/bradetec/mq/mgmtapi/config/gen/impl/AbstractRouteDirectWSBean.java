/*
 * Exposes the settings of a direct web-service route as typed accessors over an attribute store
 * inherited from MgmtBeanBase. Nested bean classes cover the WSS, credentials, WSRM and
 * content-map sections. Scalar accessors pass a fixed attribute key to getStringAttribute,
 * getIntegerAttribute or getBooleanAttribute, or to the matching setter, and every key also has a
 * metadata lookup through getAttributeMetaData. Structured sections are reached by building a new
 * wrapper from RouteDirectWSBean, giving it the current bean as parent, the section key as name
 * and a create flag. No fields are declared anywhere in this file, so all values are held and
 * resolved by the inherited base classes.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IRouteDirectWSBean;
import com.bradetec.mq.mgmtapi.config.constants.IRouteDirectWSConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractRouteDirectWSBean;
import com.bradetec.mq.mgmtapi.config.impl.RouteDirectWSBean;

/**
 * Declared abstract, so it is only used through a subclass; the IRouteDirectWSBean contract is met
 * by accessor groups that each name one attribute key.
 */
public abstract class AbstractRouteDirectWSBean extends MgmtBeanBase implements IRouteDirectWSConstants, IRouteDirectWSBean
{
    //Constructor
    public AbstractRouteDirectWSBean(MgmtBeanFactory fact)
    {
        // The factory goes straight to MgmtBeanBase; no reference is kept here, so anything that
        // depends on the factory happens in the base class.
        super(fact);
    }

        //CONTENT_REPLY_USER_NAME
        public String getContentReplyUserName() throws MgmtException
        {
             // Plain getter with no fallback: any exception from getStringAttribute, including
             // AttributeNotFoundException, reaches the caller, unlike the overload below.
             return getStringAttribute("CONTENT_REPLY_USER_NAME");
        }

        /**
         * Only AttributeNotFoundException is turned into def; any other exception still
         * propagates. For example, getContentReplyUserName("guest") returns "guest" when the
         * lookup throws AttributeNotFoundException, and otherwise returns the stored string.
         */
        public String getContentReplyUserName(String def) throws MgmtException
        {
            try{return getStringAttribute("CONTENT_REPLY_USER_NAME");}
            catch (AttributeNotFoundException e){return def;}
        }

        
        /**
         * Writes under the same literal key that both getters read, so the key text must stay
         * identical across all four accessors of the group.
         */
        public void setContentReplyUserName( String val ) throws MgmtException
        {
            setStringAttribute( "CONTENT_REPLY_USER_NAME", val);
        }

        
        /**
         * Metadata is looked up by the same literal key as the value accessors; a mismatch here
         * would describe a different attribute than the one read and written above.
         */
        public IMgmtAttributeMetaData getContentReplyUserNameMetaData() throws MgmtException {
            return getAttributeMetaData("CONTENT_REPLY_USER_NAME");
        }
        

        //PROXY_PASSWORD
        public String getProxyPassword() throws MgmtException
        {
             // Same no-fallback read as the other plain string getters.
             return getStringAttribute("PROXY_PASSWORD");
        }

        /**
         * Returns def only when the PROXY_PASSWORD lookup throws AttributeNotFoundException; other
         * failures are not caught.
         */
        public String getProxyPassword(String def) throws MgmtException
        {
            try{return getStringAttribute("PROXY_PASSWORD");}
            catch (AttributeNotFoundException e){return def;}
        }

        
        /**
         * Stores the value under PROXY_PASSWORD, which both getters above read back.
         */
        public void setProxyPassword( String val ) throws MgmtException
        {
            setStringAttribute( "PROXY_PASSWORD", val);
        }

        
        public IMgmtAttributeMetaData getProxyPasswordMetaData() throws MgmtException {
            return getAttributeMetaData("PROXY_PASSWORD");
        }
        

        //WSS_PARAMETERS
        public IRouteDirectWSBean.IWssType getWssParameters() throws MgmtException
        {
            // A new wrapper is built on every call, with this bean as parent, WSS_PARAMETERS as
            // its name and create set to false. That contrasts with createItem in the content map,
            // which passes true, and it means two calls do not return the same object.
            return new RouteDirectWSBean.WssType(this, "WSS_PARAMETERS",false);
        }
        /**
         * Describes the WSS_PARAMETERS section as a whole; its inner attributes have their own
         * metadata methods on AbstractWssType.
         */
        public IMgmtAttributeMetaData getWssParametersMetaData() throws MgmtException {
            return getAttributeMetaData("WSS_PARAMETERS");
        }
        

        //CONTENT_REPLY_TIMEOUT
        public int getContentReplyTimeout() throws MgmtException
        {
             // Integer keys get no default-taking overload, so a failed CONTENT_REPLY_TIMEOUT
             // lookup surfaces as whatever getIntegerAttribute throws.
             return getIntegerAttribute("CONTENT_REPLY_TIMEOUT");
        }

        
        /**
         * Takes a primitive int, so this setter can never store null.
         */
        public void setContentReplyTimeout( int val ) throws MgmtException
        {
            setIntegerAttribute( "CONTENT_REPLY_TIMEOUT", val);
        }

        
        public IMgmtAttributeMetaData getContentReplyTimeoutMetaData() throws MgmtException {
            return getAttributeMetaData("CONTENT_REPLY_TIMEOUT");
        }
        

        //PROXY_USER_NAME
        public String getProxyUserName() throws MgmtException
        {
             // No-fallback read of PROXY_USER_NAME; the overload below offers a default.
             return getStringAttribute("PROXY_USER_NAME");
        }

        /**
         * For example, getProxyUserName(null) yields null when the lookup throws
         * AttributeNotFoundException, so callers can test for absence without a try block.
         */
        public String getProxyUserName(String def) throws MgmtException
        {
            try{return getStringAttribute("PROXY_USER_NAME");}
            catch (AttributeNotFoundException e){return def;}
        }

        
        public void setProxyUserName( String val ) throws MgmtException
        {
            setStringAttribute( "PROXY_USER_NAME", val);
        }

        
        public IMgmtAttributeMetaData getProxyUserNameMetaData() throws MgmtException {
            return getAttributeMetaData("PROXY_USER_NAME");
        }
        

        //DIRECT_CONTENT_MAP
        public IRouteDirectWSBean.IRoutingDirectContentMapType getDirectContentMap() throws MgmtException
        {
            // Returns a new map wrapper on each call. Entries are reached through its getItem,
            // createItem, addItem and deleteItem methods, not through this bean.
            return new RouteDirectWSBean.RoutingDirectContentMapType(this, "DIRECT_CONTENT_MAP",false);
        }
        public IMgmtAttributeMetaData getDirectContentMapMetaData() throws MgmtException {
            return getAttributeMetaData("DIRECT_CONTENT_MAP");
        }
        

        //CONTENT_REPLY
        public boolean getContentReply() throws MgmtException
        {
             // Boolean keys, like integer ones, have no default overload; the primitive return
             // means the call either yields a value or throws.
             return getBooleanAttribute("CONTENT_REPLY");
        }

        
        public void setContentReply( boolean val ) throws MgmtException
        {
            setBooleanAttribute( "CONTENT_REPLY", val);
        }

        
        public IMgmtAttributeMetaData getContentReplyMetaData() throws MgmtException {
            return getAttributeMetaData("CONTENT_REPLY");
        }
        

        //GROUP_BY_URL
        public boolean getGroupByUrl() throws MgmtException
        {
             // Reads GROUP_BY_URL under the same key that the setter and metadata method below
             // use.
             return getBooleanAttribute("GROUP_BY_URL");
        }

        
        public void setGroupByUrl( boolean val ) throws MgmtException
        {
            setBooleanAttribute( "GROUP_BY_URL", val);
        }

        
        public IMgmtAttributeMetaData getGroupByUrlMetaData() throws MgmtException {
            return getAttributeMetaData("GROUP_BY_URL");
        }
        

        //ONEWAY_RETRY_COUNT
        public int getOnewayRetryCount() throws MgmtException
        {
             // ONEWAY_RETRY_COUNT is a separate key from CONTENT_REPLY_RETRY_COUNT, so the two
             // counts are stored and read independently.
             return getIntegerAttribute("ONEWAY_RETRY_COUNT");
        }

        
        public void setOnewayRetryCount( int val ) throws MgmtException
        {
            setIntegerAttribute( "ONEWAY_RETRY_COUNT", val);
        }

        
        public IMgmtAttributeMetaData getOnewayRetryCountMetaData() throws MgmtException {
            return getAttributeMetaData("ONEWAY_RETRY_COUNT");
        }
        

        //PROXY_URL
        public String getProxyUrl() throws MgmtException
        {
             // No-fallback read; use the overload below when PROXY_URL may be absent.
             return getStringAttribute("PROXY_URL");
        }

        /**
         * For example, getProxyUrl("") returns the empty string when the lookup throws
         * AttributeNotFoundException, and otherwise the stored URL.
         */
        public String getProxyUrl(String def) throws MgmtException
        {
            try{return getStringAttribute("PROXY_URL");}
            catch (AttributeNotFoundException e){return def;}
        }

        
        public void setProxyUrl( String val ) throws MgmtException
        {
            setStringAttribute( "PROXY_URL", val);
        }

        
        public IMgmtAttributeMetaData getProxyUrlMetaData() throws MgmtException {
            return getAttributeMetaData("PROXY_URL");
        }
        

        //ONEWAY_TIMEOUT
        public int getOnewayTimeout() throws MgmtException
        {
             // ONEWAY_TIMEOUT is separate from CONTENT_REPLY_TIMEOUT; setting one leaves the other
             // unchanged.
             return getIntegerAttribute("ONEWAY_TIMEOUT");
        }

        
        public void setOnewayTimeout( int val ) throws MgmtException
        {
            setIntegerAttribute( "ONEWAY_TIMEOUT", val);
        }

        
        public IMgmtAttributeMetaData getOnewayTimeoutMetaData() throws MgmtException {
            return getAttributeMetaData("ONEWAY_TIMEOUT");
        }
        

        //BROKER
        public String getBroker() throws MgmtException
        {
             // Plain read of BROKER; any lookup exception propagates.
             return getStringAttribute("BROKER");
        }

        /**
         * Falls back to def only on AttributeNotFoundException, the same pattern as the other
         * string defaults.
         */
        public String getBroker(String def) throws MgmtException
        {
            try{return getStringAttribute("BROKER");}
            catch (AttributeNotFoundException e){return def;}
        }

        
        public void setBroker( String val ) throws MgmtException
        {
            setStringAttribute( "BROKER", val);
        }

        
        public IMgmtAttributeMetaData getBrokerMetaData() throws MgmtException {
            return getAttributeMetaData("BROKER");
        }
        

        //NODE_NAME
        public String getNodeName() throws MgmtException
        {
             // NODE_NAME has a setter but no default-taking getter, so callers reading it must
             // handle the exception path themselves.
             return getStringAttribute("NODE_NAME");
        }

        
        /**
         * Writes NODE_NAME, which only the single getter above reads back.
         */
        public void setNodeName( String val ) throws MgmtException
        {
            setStringAttribute( "NODE_NAME", val);
        }

        
        public IMgmtAttributeMetaData getNodeNameMetaData() throws MgmtException {
            return getAttributeMetaData("NODE_NAME");
        }
        

        //CONTENT_REPLY_RETRY_COUNT
        public int getContentReplyRetryCount() throws MgmtException
        {
             // Read with no fallback, like the other integer keys in this class.
             return getIntegerAttribute("CONTENT_REPLY_RETRY_COUNT");
        }

        
        public void setContentReplyRetryCount( int val ) throws MgmtException
        {
            setIntegerAttribute( "CONTENT_REPLY_RETRY_COUNT", val);
        }

        
        public IMgmtAttributeMetaData getContentReplyRetryCountMetaData() throws MgmtException {
            return getAttributeMetaData("CONTENT_REPLY_RETRY_COUNT");
        }
        

        //ROUTING_ACCEPTOR
        public String getRoutingAcceptor() throws MgmtException
        {
             // Plain read of ROUTING_ACCEPTOR; the overload below supplies a default instead.
             return getStringAttribute("ROUTING_ACCEPTOR");
        }

        /**
         * Returns def only when the lookup throws AttributeNotFoundException.
         */
        public String getRoutingAcceptor(String def) throws MgmtException
        {
            try{return getStringAttribute("ROUTING_ACCEPTOR");}
            catch (AttributeNotFoundException e){return def;}
        }

        
        public void setRoutingAcceptor( String val ) throws MgmtException
        {
            setStringAttribute( "ROUTING_ACCEPTOR", val);
        }

        
        public IMgmtAttributeMetaData getRoutingAcceptorMetaData() throws MgmtException {
            return getAttributeMetaData("ROUTING_ACCEPTOR");
        }
        

        //DIRECT_TYPE
        public String getDirectType() throws MgmtException
        {
             // DIRECT_TYPE is read-only in this class: there is a getter and a metadata lookup,
             // but no setter.
             return getStringAttribute("DIRECT_TYPE");
        }

        
        /**
         * Metadata remains available even though no setter is declared for this key.
         */
        public IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException {
            return getAttributeMetaData("DIRECT_TYPE");
        }
        

        //URL
        public String getUrl() throws MgmtException
        {
             // URL has no default-taking overload, so a failed lookup reaches the caller as an
             // exception.
             return getStringAttribute("URL");
        }

        
        public void setUrl( String val ) throws MgmtException
        {
            setStringAttribute( "URL", val);
        }

        
        public IMgmtAttributeMetaData getUrlMetaData() throws MgmtException {
            return getAttributeMetaData("URL");
        }
        

        //DIRECT_FACTORY
        public String getDirectFactory() throws MgmtException
        {
             // DIRECT_FACTORY is also read-only here, with no setter declared.
             return getStringAttribute("DIRECT_FACTORY");
        }

        
        public IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException {
            return getAttributeMetaData("DIRECT_FACTORY");
        }
        

        //USER_NAME
        public String getUserName() throws MgmtException
        {
             // Plain read of USER_NAME; the overload below substitutes def on
             // AttributeNotFoundException.
             return getStringAttribute("USER_NAME");
        }

        /**
         * For example, getUserName("anonymous") returns "anonymous" when the lookup throws
         * AttributeNotFoundException.
         */
        public String getUserName(String def) throws MgmtException
        {
            try{return getStringAttribute("USER_NAME");}
            catch (AttributeNotFoundException e){return def;}
        }

        
        public void setUserName( String val ) throws MgmtException
        {
            setStringAttribute( "USER_NAME", val);
        }

        
        public IMgmtAttributeMetaData getUserNameMetaData() throws MgmtException {
            return getAttributeMetaData("USER_NAME");
        }
        

        //RETRY_INTERVAL
        public int getRetryInterval() throws MgmtException
        {
             // RETRY_INTERVAL is a single key, with no oneway or content-reply variant in this
             // class.
             return getIntegerAttribute("RETRY_INTERVAL");
        }

        
        public void setRetryInterval( int val ) throws MgmtException
        {
            setIntegerAttribute( "RETRY_INTERVAL", val);
        }

        
        public IMgmtAttributeMetaData getRetryIntervalMetaData() throws MgmtException {
            return getAttributeMetaData("RETRY_INTERVAL");
        }
        

        //USER_PASSWORD
        public String getUserPassword() throws MgmtException
        {
             // No-fallback read of USER_PASSWORD.
             return getStringAttribute("USER_PASSWORD");
        }

        /**
         * Catches only AttributeNotFoundException; any other exception from the lookup still
         * propagates.
         */
        public String getUserPassword(String def) throws MgmtException
        {
            try{return getStringAttribute("USER_PASSWORD");}
            catch (AttributeNotFoundException e){return def;}
        }

        
        public void setUserPassword( String val ) throws MgmtException
        {
            setStringAttribute( "USER_PASSWORD", val);
        }

        
        public IMgmtAttributeMetaData getUserPasswordMetaData() throws MgmtException {
            return getAttributeMetaData("USER_PASSWORD");
        }
        

        //WSRM_PARAMETERS
        public IRouteDirectWSBean.IWsrmType getWsrmParameters() throws MgmtException
        {
            // Same wrapper pattern as getWssParameters: a new WsrmType on each call, with this
            // bean as parent and create set to false.
            return new RouteDirectWSBean.WsrmType(this, "WSRM_PARAMETERS",false);
        }
        /**
         * Describes the WSRM_PARAMETERS section itself; its inner keys have metadata methods on
         * AbstractWsrmType.
         */
        public IMgmtAttributeMetaData getWsrmParametersMetaData() throws MgmtException {
            return getAttributeMetaData("WSRM_PARAMETERS");
        }
        

    /**
     * Static nested, so instances hold no implicit link to an enclosing route bean; the parent
     * arrives explicitly as base.
     */
    public static class AbstractWssType extends MgmtSubBeanBase implements IAbstractRouteDirectWSBean.IAbstractWssType
    {
        /**
         * Passes parent, section name and create flag straight to MgmtSubBeanBase; the accessors
         * below go through the inherited methods of this sub-bean, not those of the route bean.
         */
        public AbstractWssType(IMgmtBase base,String name,boolean create) throws MgmtException {super(base,name,create);}

        //DESTINATION_CERTIFICATE_ISSUER_NUMBER
        public String getDestinationCertificateIssuerNumber() throws MgmtException
        {
             // Held as a String, so no numeric parsing or range check happens in this accessor.
             return getStringAttribute("DESTINATION_CERTIFICATE_ISSUER_NUMBER");
        }

        /**
         * Returns def when the lookup throws AttributeNotFoundException; other failures propagate.
         */
        public String getDestinationCertificateIssuerNumber(String def) throws MgmtException
        {
            try{return getStringAttribute("DESTINATION_CERTIFICATE_ISSUER_NUMBER");}
            catch (AttributeNotFoundException e){return def;}
        }

        
        public void setDestinationCertificateIssuerNumber( String val ) throws MgmtException
        {
            setStringAttribute( "DESTINATION_CERTIFICATE_ISSUER_NUMBER", val);
        }

        
        public IMgmtAttributeMetaData getDestinationCertificateIssuerNumberMetaData() throws MgmtException {
            return getAttributeMetaData("DESTINATION_CERTIFICATE_ISSUER_NUMBER");
        }
        

        //DESTINATION_CERTIFICATE_ISSUER_NAME
        public String getDestinationCertificateIssuerName() throws MgmtException
        {
             // Plain read of the issuer name; the overload below supplies a default.
             return getStringAttribute("DESTINATION_CERTIFICATE_ISSUER_NAME");
        }

        public String getDestinationCertificateIssuerName(String def) throws MgmtException
        {
            try{return getStringAttribute("DESTINATION_CERTIFICATE_ISSUER_NAME");}
            catch (AttributeNotFoundException e){return def;}
        }

        
        public void setDestinationCertificateIssuerName( String val ) throws MgmtException
        {
            setStringAttribute( "DESTINATION_CERTIFICATE_ISSUER_NAME", val);
        }

        
        public IMgmtAttributeMetaData getDestinationCertificateIssuerNameMetaData() throws MgmtException {
            return getAttributeMetaData("DESTINATION_CERTIFICATE_ISSUER_NAME");
        }
        

        //CREDENTIALS
        public IRouteDirectWSBean.ICredentialsType getCredentials() throws MgmtException
        {
            // Nests one level deeper: the credentials wrapper gets this WSS section as its parent,
            // giving the chain route bean, WSS_PARAMETERS, CREDENTIALS.
            return new RouteDirectWSBean.CredentialsType(this, "CREDENTIALS",false);
        }
        public IMgmtAttributeMetaData getCredentialsMetaData() throws MgmtException {
            return getAttributeMetaData("CREDENTIALS");
        }
        

    }
    /**
     * Reached only through AbstractWssType.getCredentials in this file, which passes the WSS
     * section as base.
     */
    public static class AbstractCredentialsType extends MgmtSubBeanBase implements IAbstractRouteDirectWSBean.IAbstractCredentialsType
    {
        /**
         * The constructor only forwards its arguments; the create flag from getCredentials is
         * false.
         */
        public AbstractCredentialsType(IMgmtBase base,String name,boolean create) throws MgmtException {super(base,name,create);}

        //X509TOKEN_PASSWORD
        public String getX509tokenPassword() throws MgmtException
        {
             // Plain read with no fallback; the one-argument overload below gives a default.
             return getStringAttribute("X509TOKEN_PASSWORD");
        }

        /**
         * For example, getX509tokenPassword(null) returns null when the lookup throws
         * AttributeNotFoundException.
         */
        public String getX509tokenPassword(String def) throws MgmtException
        {
            try{return getStringAttribute("X509TOKEN_PASSWORD");}
            catch (AttributeNotFoundException e){return def;}
        }

        
        public void setX509tokenPassword( String val ) throws MgmtException
        {
            setStringAttribute( "X509TOKEN_PASSWORD", val);
        }

        
        public IMgmtAttributeMetaData getX509tokenPasswordMetaData() throws MgmtException {
            return getAttributeMetaData("X509TOKEN_PASSWORD");
        }
        

        //USERNAMETOKEN_USERNAME
        public String getUsernametokenUsername() throws MgmtException
        {
             return getStringAttribute("USERNAMETOKEN_USERNAME");
        }

        /**
         * Same default pattern: only AttributeNotFoundException is turned into def.
         */
        public String getUsernametokenUsername(String def) throws MgmtException
        {
            try{return getStringAttribute("USERNAMETOKEN_USERNAME");}
            catch (AttributeNotFoundException e){return def;}
        }

        
        public void setUsernametokenUsername( String val ) throws MgmtException
        {
            setStringAttribute( "USERNAMETOKEN_USERNAME", val);
        }

        
        public IMgmtAttributeMetaData getUsernametokenUsernameMetaData() throws MgmtException {
            return getAttributeMetaData("USERNAMETOKEN_USERNAME");
        }
        

        //USERNAMETOKEN_PASSWORD
        public String getUsernametokenPassword() throws MgmtException
        {
             return getStringAttribute("USERNAMETOKEN_PASSWORD");
        }

        /**
         * Returns def only for AttributeNotFoundException; other exceptions reach the caller.
         */
        public String getUsernametokenPassword(String def) throws MgmtException
        {
            try{return getStringAttribute("USERNAMETOKEN_PASSWORD");}
            catch (AttributeNotFoundException e){return def;}
        }

        
        public void setUsernametokenPassword( String val ) throws MgmtException
        {
            setStringAttribute( "USERNAMETOKEN_PASSWORD", val);
        }

        
        public IMgmtAttributeMetaData getUsernametokenPasswordMetaData() throws MgmtException {
            return getAttributeMetaData("USERNAMETOKEN_PASSWORD");
        }
        

        //X509TOKEN_ALIAS
        public String getX509tokenAlias() throws MgmtException
        {
             return getStringAttribute("X509TOKEN_ALIAS");
        }

        /**
         * Falls back to def when the X509TOKEN_ALIAS lookup throws AttributeNotFoundException.
         */
        public String getX509tokenAlias(String def) throws MgmtException
        {
            try{return getStringAttribute("X509TOKEN_ALIAS");}
            catch (AttributeNotFoundException e){return def;}
        }

        
        public void setX509tokenAlias( String val ) throws MgmtException
        {
            setStringAttribute( "X509TOKEN_ALIAS", val);
        }

        
        public IMgmtAttributeMetaData getX509tokenAliasMetaData() throws MgmtException {
            return getAttributeMetaData("X509TOKEN_ALIAS");
        }
        

    }
    /**
     * Unlike the other nested types, this one extends MgmtMapBase and holds keyed entries of
     * RoutingDirectContentMapItemType rather than fixed named attributes.
     */
    public static class AbstractRoutingDirectContentMapType
        extends MgmtMapBase
        implements IAbstractRouteDirectWSBean.IAbstractRoutingDirectContentMapType
    {
        /**
         * Built by getDirectContentMap with the route bean as base and create set to false.
         */
        public AbstractRoutingDirectContentMapType(IMgmtBase base,String name,boolean create) throws MgmtException {super(base,name,create);}
        /**
         * Wraps the entry named key, with create set to false; a new wrapper is made on each call.
         */
        public IRouteDirectWSBean.IRoutingDirectContentMapItemType getItem(String key) throws MgmtException  { return new RouteDirectWSBean.RoutingDirectContentMapItemType(this, key,false);}
        /**
         * Always uses the fixed name item with create set to true. The storage key is chosen
         * later, when the caller passes it to addItem, so the usual sequence is createItem
         * followed by addItem(key, item).
         */
        public IRouteDirectWSBean.IRoutingDirectContentMapItemType createItem() throws MgmtException { return new RouteDirectWSBean.RoutingDirectContentMapItemType(this, "item", true);}
        //add Item to Map
        public void addItem(String name, IRouteDirectWSBean.IRoutingDirectContentMapItemType item)throws MgmtException{ super.add(name,item);}
        //delete Item from Map
        public void deleteItem(String key) throws MgmtException{ super.delete(key);}
        /**
         * Reads metadata under the literal name item, the same name createItem uses, so it
         * describes entries in general rather than any one key.
         */
        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException { return getAttributeMetaData("item"); }


    }
    /**
     * Each map entry carries two string values, JMS_TYPE and HTTP_TYPE, which are read and written
     * independently.
     */
    public static class AbstractRoutingDirectContentMapItemType extends MgmtSubBeanBase implements IAbstractRouteDirectWSBean.IAbstractRoutingDirectContentMapItemType
    {
        public AbstractRoutingDirectContentMapItemType(IMgmtBase base,String name,boolean create) throws MgmtException {super(base,name,create);}

        //JMS_TYPE
        public String getJmsType() throws MgmtException
        {
             // No default-taking overload, so a failed JMS_TYPE lookup propagates to the caller.
             return getStringAttribute("JMS_TYPE");
        }

        
        public void setJmsType( String val ) throws MgmtException
        {
            setStringAttribute( "JMS_TYPE", val);
        }

        
        public IMgmtAttributeMetaData getJmsTypeMetaData() throws MgmtException {
            return getAttributeMetaData("JMS_TYPE");
        }
        

        //HTTP_TYPE
        public String getHttpType() throws MgmtException
        {
             // HTTP_TYPE is read the same way as JMS_TYPE, with no fallback.
             return getStringAttribute("HTTP_TYPE");
        }

        
        public void setHttpType( String val ) throws MgmtException
        {
            setStringAttribute( "HTTP_TYPE", val);
        }

        
        public IMgmtAttributeMetaData getHttpTypeMetaData() throws MgmtException {
            return getAttributeMetaData("HTTP_TYPE");
        }
        

    }
    /**
     * Reached through getWsrmParameters with the route bean as base and create set to false.
     */
    public static class AbstractWsrmType extends MgmtSubBeanBase implements IAbstractRouteDirectWSBean.IAbstractWsrmType
    {
        public AbstractWsrmType(IMgmtBase base,String name,boolean create) throws MgmtException {super(base,name,create);}

        //SEQUENCE_EXPIRATION
        public int getSequenceExpiration() throws MgmtException
        {
             // Integer read with no default overload; any lookup exception reaches the caller.
             return getIntegerAttribute("SEQUENCE_EXPIRATION");
        }

        
        public void setSequenceExpiration( int val ) throws MgmtException
        {
            setIntegerAttribute( "SEQUENCE_EXPIRATION", val);
        }

        
        public IMgmtAttributeMetaData getSequenceExpirationMetaData() throws MgmtException {
            return getAttributeMetaData("SEQUENCE_EXPIRATION");
        }
        

        //IDLE_TIMEOUT
        public int getIdleTimeout() throws MgmtException
        {
             // IDLE_TIMEOUT is stored under its own key in this section, separate from the
             // route-level timeouts.
             return getIntegerAttribute("IDLE_TIMEOUT");
        }

        
        public void setIdleTimeout( int val ) throws MgmtException
        {
            setIntegerAttribute( "IDLE_TIMEOUT", val);
        }

        
        public IMgmtAttributeMetaData getIdleTimeoutMetaData() throws MgmtException {
            return getAttributeMetaData("IDLE_TIMEOUT");
        }
        

    }

}
