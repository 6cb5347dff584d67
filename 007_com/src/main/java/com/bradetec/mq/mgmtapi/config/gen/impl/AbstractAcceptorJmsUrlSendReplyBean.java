/*
 * Exposes the configuration of a request-reply JMS URL send acceptor as typed accessors over named
 * attributes kept by MgmtBeanBase. Each method forwards a fixed key string to the inherited
 * string, boolean, long or metadata helper. Besides USER, TYPE, URL and DUPLICATE_DETECT, it
 * carries a long TIMEOUT attribute. Its nested AUTHENTICATION group is reached through a sub-bean
 * built on each getAuthentication call, whose boolean flags go through MgmtSubBeanBase with this
 * bean as parent.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IAcceptorJmsUrlSendReplyBean;
import com.bradetec.mq.mgmtapi.config.constants.IAcceptorJmsUrlSendReplyConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorJmsUrlSendReplyBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorJmsUrlSendReplyBean;

/**
 * Abstract, so only a concrete subclass is instantiated. Keys are string literals, even though the
 * constants interface is implemented.
 */
public abstract class AbstractAcceptorJmsUrlSendReplyBean extends MgmtBeanBase implements
        IAcceptorJmsUrlSendReplyConstants, IAcceptorJmsUrlSendReplyBean
{

    /**
     * Passes the factory to MgmtBeanBase unchanged; no fields are set here.
     */
    public AbstractAcceptorJmsUrlSendReplyBean(MgmtBeanFactory mgmtBeanFactory)
    {
        super(mgmtBeanFactory);
    }

    public String getUser() throws MgmtException
    {
        return getStringAttribute("USER");
    }

    /**
     * Catches only AttributeNotFoundException, so an absent USER returns strDefault, possibly
     * null. Other failures from the lookup reach the caller exactly as they would from getUser().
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
     * Only a getter and a metadata accessor exist for TYPE here. This class gives no way to set
     * it.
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
     * A fresh AUTHENTICATION sub-bean is constructed on every call, with this bean as parent and
     * the flag false. No instance is cached, so callers must not rely on getting the same object
     * twice.
     */
    public IAcceptorJmsUrlSendReplyBean.IAcceptorDirectAuthenticationType getAuthentication()
            throws MgmtException
    {
        return new AcceptorJmsUrlSendReplyBean.AcceptorDirectAuthenticationType(this, "AUTHENTICATION", false);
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
     * TIMEOUT is read and written as a Java long through the long helpers. This code applies no
     * range check or unit conversion, so zero or negative values pass straight to
     * setLongAttribute.
     */
    public long getTimeout() throws MgmtException
    {
        return getLongAttribute("TIMEOUT");
    }

    public void setTimeout(long timeout) throws MgmtException
    {
        setLongAttribute("TIMEOUT", timeout);
    }

    public IMgmtAttributeMetaData getTimeoutMetaData() throws MgmtException
    {
        return getAttributeMetaData("TIMEOUT");
    }

    /**
     * Wraps the AUTHENTICATION group. The parent bean, attribute name and set flag go to
     * MgmtSubBeanBase, and the flag accessors below call the inherited boolean helpers on this
     * sub-bean.
     */
    public static class AbstractAcceptorDirectAuthenticationType extends MgmtSubBeanBase implements
            IAbstractAcceptorJmsUrlSendReplyBean.IAbstractAcceptorDirectAuthenticationType
    {

        public AbstractAcceptorDirectAuthenticationType(IMgmtBase mgmtBase, String attr,
                                                        boolean isSet) throws MgmtException
        {
            super(mgmtBase, attr, isSet);
        }

        /**
         * Four separate boolean flags follow, HTTP_HEADER, CONFIG_USER, HTTP_BASIC and
         * SSL_CERTIFICATE. Each is set on its own, with no mutual exclusion in this class.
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
