package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IRouteDirectWSBean;

/**
 * Generated interface of the RouteDirectWS configuration bean: the accessors that
 * AbstractRouteDirectWSBean implements. The nested sub-bean and map types are reached through
 * IRouteDirectWSBean's nested types, which extend these.
 */
public interface IAbstractRouteDirectWSBean extends IMgmtBeanBase {

    /**
     * Sub-bean returned by getWssParameters. The route bean offers only a getter for it, with no
     * setter or create method, unlike the sub-beans on the WSProtocolUrlEndpoint bean.
     */
    public interface IAbstractWssType extends IMgmtSubBeanBase {

        /**
         * Each issuer attribute is a string with a fallback overload, a setter and metadata.
         */
        public String getDestinationCertificateIssuerNumber() throws MgmtException;

        public String getDestinationCertificateIssuerNumber(String def) throws MgmtException;

        public void setDestinationCertificateIssuerNumber( String val ) throws MgmtException;

        public IMgmtAttributeMetaData getDestinationCertificateIssuerNumberMetaData() throws MgmtException;

        public String getDestinationCertificateIssuerName() throws MgmtException;

        public String getDestinationCertificateIssuerName(String def) throws MgmtException;

        public void setDestinationCertificateIssuerName( String val ) throws MgmtException;

        public IMgmtAttributeMetaData getDestinationCertificateIssuerNameMetaData() throws MgmtException;

        /**
         * Credentials sit one level down, inside this sub-bean, not directly on the route bean.
         * Reach them with getWssParameters().getCredentials().
         */
        public IRouteDirectWSBean.ICredentialsType getCredentials() throws MgmtException;

        public IMgmtAttributeMetaData getCredentialsMetaData() throws MgmtException;

    }

    /**
     * This has the same simple name and the same accessors as IAbstractCredentialsType on the
     * WSProtocolUrlEndpoint bean. It is still a separate Java type, and neither is assignable to
     * the other.
     */
    public interface IAbstractCredentialsType extends IMgmtSubBeanBase {

        /**
         * All four credential strings have a fallback overload.
         */
        public String getX509tokenPassword() throws MgmtException;

        public String getX509tokenPassword(String def) throws MgmtException;

        public void setX509tokenPassword( String val ) throws MgmtException;

        public IMgmtAttributeMetaData getX509tokenPasswordMetaData() throws MgmtException;

        public String getUsernametokenUsername() throws MgmtException;

        public String getUsernametokenUsername(String def) throws MgmtException;

        public void setUsernametokenUsername( String val ) throws MgmtException;

        public IMgmtAttributeMetaData getUsernametokenUsernameMetaData() throws MgmtException;

        public String getUsernametokenPassword() throws MgmtException;

        public String getUsernametokenPassword(String def) throws MgmtException;

        public void setUsernametokenPassword( String val ) throws MgmtException;

        public IMgmtAttributeMetaData getUsernametokenPasswordMetaData() throws MgmtException;

        public String getX509tokenAlias() throws MgmtException;

        public String getX509tokenAlias(String def) throws MgmtException;

        public void setX509tokenAlias( String val ) throws MgmtException;

        public IMgmtAttributeMetaData getX509tokenAliasMetaData() throws MgmtException;

    }

    /**
     * Follows the same pattern as the Soap bean's content map: createItem takes no key, and
     * addItem takes the key. Its item type belongs to IRouteDirectWSBean and is distinct from the
     * Soap bean's.
     */
    public interface IAbstractRoutingDirectContentMapType extends IMgmtMapBase {

        public IRouteDirectWSBean.IRoutingDirectContentMapItemType getItem(String key) throws MgmtException;

        public IRouteDirectWSBean.IRoutingDirectContentMapItemType createItem() throws MgmtException;

        public void addItem(String name, IRouteDirectWSBean.IRoutingDirectContentMapItemType item)throws MgmtException;

        public void deleteItem(String key) throws MgmtException;

        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * Holds the same two strings as the Soap and WSProtocol content items, but as a separate type.
     * Neither attribute has a fallback overload.
     */
    public interface IAbstractRoutingDirectContentMapItemType extends IMgmtSubBeanBase {

        public String getJmsType() throws MgmtException;

        public void setJmsType( String val ) throws MgmtException;

        public IMgmtAttributeMetaData getJmsTypeMetaData() throws MgmtException;

        public String getHttpType() throws MgmtException;

        public void setHttpType( String val ) throws MgmtException;

        public IMgmtAttributeMetaData getHttpTypeMetaData() throws MgmtException;

    }

    /**
     * Sub-bean returned by getWsrmParameters. Its two attributes are ints with only a plain
     * getter, and the route bean has no setter for the sub-bean itself.
     */
    public interface IAbstractWsrmType extends IMgmtSubBeanBase {

        public int getSequenceExpiration() throws MgmtException;

        public void setSequenceExpiration( int val ) throws MgmtException;

        public IMgmtAttributeMetaData getSequenceExpirationMetaData() throws MgmtException;

        public int getIdleTimeout() throws MgmtException;

        public void setIdleTimeout( int val ) throws MgmtException;

        public IMgmtAttributeMetaData getIdleTimeoutMetaData() throws MgmtException;

    }

    /**
     * String attributes here follow the Soap bean's pattern: a plain getter, a fallback overload,
     * a setter and metadata. The int and boolean attributes lack the fallback overload.
     */
    public String getContentReplyUserName() throws MgmtException;

    public String getContentReplyUserName(String def) throws MgmtException;

    public void setContentReplyUserName( String val ) throws MgmtException;

    public IMgmtAttributeMetaData getContentReplyUserNameMetaData() throws MgmtException;

    public String getProxyPassword() throws MgmtException;

    public String getProxyPassword(String def) throws MgmtException;

    public void setProxyPassword( String val ) throws MgmtException;

    public IMgmtAttributeMetaData getProxyPasswordMetaData() throws MgmtException;

    /**
     * Getter only. Change WSS settings through the returned sub-bean's setters.
     */
    public IRouteDirectWSBean.IWssType getWssParameters() throws MgmtException;

    public IMgmtAttributeMetaData getWssParametersMetaData() throws MgmtException;

    public int getContentReplyTimeout() throws MgmtException;

    public void setContentReplyTimeout( int val ) throws MgmtException;

    public IMgmtAttributeMetaData getContentReplyTimeoutMetaData() throws MgmtException;

    public String getProxyUserName() throws MgmtException;

    public String getProxyUserName(String def) throws MgmtException;

    public void setProxyUserName( String val ) throws MgmtException;

    public IMgmtAttributeMetaData getProxyUserNameMetaData() throws MgmtException;

    /**
     * No setter. Entries change through the map's addItem and deleteItem.
     */
    public IRouteDirectWSBean.IRoutingDirectContentMapType getDirectContentMap() throws MgmtException;

    public IMgmtAttributeMetaData getDirectContentMapMetaData() throws MgmtException;

    public boolean getContentReply() throws MgmtException;

    public void setContentReply( boolean val ) throws MgmtException;

    public IMgmtAttributeMetaData getContentReplyMetaData() throws MgmtException;

    public boolean getGroupByUrl() throws MgmtException;

    public void setGroupByUrl( boolean val ) throws MgmtException;

    public IMgmtAttributeMetaData getGroupByUrlMetaData() throws MgmtException;

    public int getOnewayRetryCount() throws MgmtException;

    public void setOnewayRetryCount( int val ) throws MgmtException;

    public IMgmtAttributeMetaData getOnewayRetryCountMetaData() throws MgmtException;

    public String getProxyUrl() throws MgmtException;

    public String getProxyUrl(String def) throws MgmtException;

    public void setProxyUrl( String val ) throws MgmtException;

    public IMgmtAttributeMetaData getProxyUrlMetaData() throws MgmtException;

    public int getOnewayTimeout() throws MgmtException;

    public void setOnewayTimeout( int val ) throws MgmtException;

    public IMgmtAttributeMetaData getOnewayTimeoutMetaData() throws MgmtException;

    public String getBroker() throws MgmtException;

    public String getBroker(String def) throws MgmtException;

    public void setBroker( String val ) throws MgmtException;

    public IMgmtAttributeMetaData getBrokerMetaData() throws MgmtException;

    /**
     * NodeName and Url have no fallback overload, unlike the other string attributes on this bean.
     */
    public String getNodeName() throws MgmtException;

    public void setNodeName( String val ) throws MgmtException;

    public IMgmtAttributeMetaData getNodeNameMetaData() throws MgmtException;

    public int getContentReplyRetryCount() throws MgmtException;

    public void setContentReplyRetryCount( int val ) throws MgmtException;

    public IMgmtAttributeMetaData getContentReplyRetryCountMetaData() throws MgmtException;

    /**
     * RoutingAcceptor is declared on this bean and on the RouteSonic bean, but not on the
     * RouteDirectSoap bean.
     */
    public String getRoutingAcceptor() throws MgmtException;

    public String getRoutingAcceptor(String def) throws MgmtException;

    public void setRoutingAcceptor( String val ) throws MgmtException;

    public IMgmtAttributeMetaData getRoutingAcceptorMetaData() throws MgmtException;

    /**
     * DirectType and DirectFactory are read-only through this interface, with no setter.
     */
    public String getDirectType() throws MgmtException;

    public IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException;

    public String getUrl() throws MgmtException;

    public void setUrl( String val ) throws MgmtException;

    public IMgmtAttributeMetaData getUrlMetaData() throws MgmtException;

    public String getDirectFactory() throws MgmtException;

    public IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException;

    public String getUserName() throws MgmtException;

    public String getUserName(String def) throws MgmtException;

    public void setUserName( String val ) throws MgmtException;

    public IMgmtAttributeMetaData getUserNameMetaData() throws MgmtException;

    public int getRetryInterval() throws MgmtException;

    public void setRetryInterval( int val ) throws MgmtException;

    public IMgmtAttributeMetaData getRetryIntervalMetaData() throws MgmtException;

    public String getUserPassword() throws MgmtException;

    public String getUserPassword(String def) throws MgmtException;

    public void setUserPassword( String val ) throws MgmtException;

    public IMgmtAttributeMetaData getUserPasswordMetaData() throws MgmtException;

    /**
     * Getter only, like getWssParameters.
     */
    public IRouteDirectWSBean.IWsrmType getWsrmParameters() throws MgmtException;

    public IMgmtAttributeMetaData getWsrmParametersMetaData() throws MgmtException;

}
