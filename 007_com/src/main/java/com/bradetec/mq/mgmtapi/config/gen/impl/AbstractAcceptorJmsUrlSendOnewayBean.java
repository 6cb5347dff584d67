/*
 * Exposes the configuration of a one-way JMS URL send acceptor as typed getters and setters over
 * named attributes that live in MgmtBeanBase, not in fields here. Each accessor passes a fixed key
 * string to the inherited string, boolean or metadata helper. The AUTHENTICATION attribute is a
 * nested group. It is reached through a sub-bean object that getAuthentication builds with this
 * bean as parent, and its four boolean flags are read and written through MgmtSubBeanBase.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IAcceptorJmsUrlSendOnewayBean;
import com.bradetec.mq.mgmtapi.config.constants.IAcceptorJmsUrlSendOnewayConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorJmsUrlSendOnewayBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorJmsUrlSendOnewayBean;

/**
 * Abstract, so it is only instantiated through a concrete subclass. The constants interface is
 * implemented, but every attribute key below is written as a string literal.
 */
public abstract class AbstractAcceptorJmsUrlSendOnewayBean extends MgmtBeanBase implements
        IAcceptorJmsUrlSendOnewayConstants, IAcceptorJmsUrlSendOnewayBean
{

    /**
     * The factory is handed straight to MgmtBeanBase; this class keeps no state of its own.
     */
    public AbstractAcceptorJmsUrlSendOnewayBean(MgmtBeanFactory mgmtBeanFactory)
    {
        super(mgmtBeanFactory);
    }

    public String getUser() throws MgmtException
    {
        return getStringAttribute("USER");
    }

    /**
     * Unlike getUser(), a missing USER attribute yields strDefault instead of an
     * AttributeNotFoundException. Any other exception from the lookup still propagates, and a null
     * strDefault is returned as is.
     */
    public String getUser(String strDefault) throws MgmtException
    {
        try
        {
            return getStringAttribute("USER");
        }
        catch (AttributeNotFoundException e)
        {
            return strDefault;
        }
    }

    public void setUser(String user) throws MgmtException
    {
        setStringAttribute("USER", user);
    }

    public IMgmtAttributeMetaData getUserMetaData() throws MgmtException
    {
        return getAttributeMetaData("USER");
    }

    /**
     * TYPE has a getter and metadata accessor but no setter in this class, so it cannot be changed
     * through this class.
     */
    public String getType() throws MgmtException
    {
        return getStringAttribute("TYPE");
    }

    public IMgmtAttributeMetaData getTypeMetaData() throws MgmtException
    {
        return getAttributeMetaData("TYPE");
    }

    /**
     * Builds a new sub-bean object on every call, bound to this bean and the AUTHENTICATION key
     * with the flag false. Two calls give two distinct objects, since nothing is cached here.
     * There is no setter; the group is changed through the returned object.
     */
    public IAcceptorJmsUrlSendOnewayBean.IAcceptorDirectAuthenticationType getAuthentication()
            throws MgmtException
    {
        return new AcceptorJmsUrlSendOnewayBean.AcceptorDirectAuthenticationType(this, "AUTHENTICATION", false);
    }

    public IMgmtAttributeMetaData getAuthenticationMetaData() throws MgmtException
    {
        return getAttributeMetaData("AUTHENTICATION");
    }

    public String getUrl() throws MgmtException
    {
        return getStringAttribute("URL");
    }

    public void setUrl(String url) throws MgmtException
    {
        setStringAttribute("URL", url);
    }

    public IMgmtAttributeMetaData getUrlMetaData() throws MgmtException
    {
        return getAttributeMetaData("URL");
    }

    public boolean getDuplicateDetect() throws MgmtException
    {
        return getBooleanAttribute("DUPLICATE_DETECT");
    }

    public void setDuplicateDetect(boolean duplicateDetect) throws MgmtException
    {
        setBooleanAttribute("DUPLICATE_DETECT", duplicateDetect);
    }

    public IMgmtAttributeMetaData getDuplicateDetectMetaData() throws MgmtException
    {
        return getAttributeMetaData("DUPLICATE_DETECT");
    }

    /**
     * Views the AUTHENTICATION group. The constructor passes the parent bean, the attribute name
     * and the set flag to MgmtSubBeanBase, and each flag accessor then uses the inherited boolean
     * helpers on this sub-bean, not on the parent.
     */
    public static class AbstractAcceptorDirectAuthenticationType extends MgmtSubBeanBase implements
            IAbstractAcceptorJmsUrlSendOnewayBean.IAbstractAcceptorDirectAuthenticationType
    {

        public AbstractAcceptorDirectAuthenticationType(IMgmtBase mgmtBase, String attr,
                                                        boolean isSet) throws MgmtException
        {
            super(mgmtBase, attr, isSet);
        }

        /**
         * Four independent boolean flags follow, each with getter, setter and metadata accessor.
         * Nothing here stops several of them from being true at once.
         */
        public boolean getHttpHeader() throws MgmtException
        {
            return getBooleanAttribute("HTTP_HEADER");
        }

        public void setHttpHeader(boolean flag) throws MgmtException
        {
            setBooleanAttribute("HTTP_HEADER", flag);
        }

        public IMgmtAttributeMetaData getHttpHeaderMetaData() throws MgmtException
        {
            return getAttributeMetaData("HTTP_HEADER");
        }

        public boolean getConfigUser() throws MgmtException
        {
            return getBooleanAttribute("CONFIG_USER");
        }

        public void setConfigUser(boolean flag) throws MgmtException
        {
            setBooleanAttribute("CONFIG_USER", flag);
        }

        public IMgmtAttributeMetaData getConfigUserMetaData() throws MgmtException
        {
            return getAttributeMetaData("CONFIG_USER");
        }

        public boolean getHttpBasic() throws MgmtException
        {
            return getBooleanAttribute("HTTP_BASIC");
        }

        public void setHttpBasic(boolean flag) throws MgmtException
        {
            setBooleanAttribute("HTTP_BASIC", flag);
        }

        public IMgmtAttributeMetaData getHttpBasicMetaData() throws MgmtException
        {
            return getAttributeMetaData("HTTP_BASIC");
        }

        public boolean getSslCertificate() throws MgmtException
        {
            return getBooleanAttribute("SSL_CERTIFICATE");
        }

        public void setSslCertificate(boolean flag) throws MgmtException
        {
            setBooleanAttribute("SSL_CERTIFICATE", flag);
        }

        public IMgmtAttributeMetaData getSslCertificateMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_CERTIFICATE");
        }
    }
}
