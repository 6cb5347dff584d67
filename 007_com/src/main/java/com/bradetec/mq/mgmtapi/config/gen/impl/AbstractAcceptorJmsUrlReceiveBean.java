package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IAcceptorJmsUrlReceiveBean;
import com.bradetec.mq.mgmtapi.config.constants.IAcceptorJmsUrlReceiveConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorJmsUrlReceiveBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorJmsUrlReceiveBean;

/**
 * AbstractAcceptorJmsUrlReceiveBean.java
 *
 */

abstract public class AbstractAcceptorJmsUrlReceiveBean
     extends MgmtBeanBase
     implements IAcceptorJmsUrlReceiveConstants, IAcceptorJmsUrlReceiveBean
{

    /**
     * Base bean for a JMS URL receive acceptor, built from a factory; attributes are looked up by
     * the string names used below.
     */
    public AbstractAcceptorJmsUrlReceiveBean(MgmtBeanFactory factory)
    {
        super(factory);
    }



    /**
     *  Get the value of USER attribute
     */
    public String getUser() throws MgmtException
    {
        return getStringAttribute("USER");
    }

    /**
     *  Get the value of USER attribute, if the attribute 
     *  is not set the default value is returned instead.
     */
    public String getUser(String defaultValue) throws MgmtException
    {
        // Only a missing USER attribute maps to the default; other MgmtExceptions still propagate.
        try
        {
            return getStringAttribute("USER");
        }
        catch (AttributeNotFoundException e)
        {
            return defaultValue;
        }
    }

    /**
     *  Set the value of USER attribute
     */
    public void setUser(String user) throws MgmtException
    {
        setStringAttribute("USER", user);

    }

    /**
     *  Get the metadata for the USER attribute
     */
    public IMgmtAttributeMetaData getUserMetaData() throws MgmtException
    {
        return getAttributeMetaData("USER");
    }



    /**
     *  Get the value of TYPE attribute
     */
    public String getType() throws MgmtException
    {
        // TYPE has a getter and metadata but no setter here, so it is read-only through this
        // class.
        return getStringAttribute("TYPE");
    }

    /**
     *  Get the metadata for the TYPE attribute
     */
    public IMgmtAttributeMetaData getTypeMetaData() throws MgmtException
    {
        return getAttributeMetaData("TYPE");
    }



    /**
     *  Get the value of AUTHENTICATION attribute
     */
    public IAcceptorJmsUrlReceiveBean.IAcceptorDirectAuthenticationType getAuthentication() throws MgmtException
    {
        // Each call wraps the existing AUTHENTICATION sub-bean with createIt false; there is no
        // setter or create method for it.
        return new AcceptorJmsUrlReceiveBean.AcceptorDirectAuthenticationType(this, "AUTHENTICATION", false);
    }

    /**
     *  Get the metadata for the AUTHENTICATION attribute
     */
    public IMgmtAttributeMetaData getAuthenticationMetaData() throws MgmtException
    {
        return getAttributeMetaData("AUTHENTICATION");
    }



    /**
     *  Get the value of URL attribute
     */
    public String getUrl() throws MgmtException
    {
        return getStringAttribute("URL");
    }

    /**
     *  Set the value of URL attribute
     */
    public void setUrl(String url) throws MgmtException
    {
        setStringAttribute("URL", url);

    }

    /**
     *  Get the metadata for the URL attribute
     */
    public IMgmtAttributeMetaData getUrlMetaData() throws MgmtException
    {
        return getAttributeMetaData("URL");
    }



    /**
     * Sub-bean holding boolean authentication flags; none has a default-value overload, so reading
     * an unset flag fails through getBooleanAttribute rather than falling back.
     */
    public static class AbstractAcceptorDirectAuthenticationType
         extends MgmtSubBeanBase
         implements IAbstractAcceptorJmsUrlReceiveBean.IAbstractAcceptorDirectAuthenticationType
    {

        public AbstractAcceptorDirectAuthenticationType(IMgmtBase parent, String attrName, boolean createIt)
            throws MgmtException
        {
            super(parent, attrName, createIt);
        }


        /**
         *  Get the value of HTTP_HEADER attribute
         */
        public boolean getHttpHeader() throws MgmtException
        {
            // Returns a primitive boolean, so an unset flag cannot come back as null.
            return getBooleanAttribute("HTTP_HEADER");
        }

        /**
         *  Set the value of HTTP_HEADER attribute
         */
        public void setHttpHeader(boolean httpHeader) throws MgmtException
        {
            setBooleanAttribute("HTTP_HEADER", httpHeader);

        }

        /**
         *  Get the metadata for the HTTP_HEADER attribute
         */
        public IMgmtAttributeMetaData getHttpHeaderMetaData() throws MgmtException
        {
            return getAttributeMetaData("HTTP_HEADER");
        }



        /**
         *  Get the value of CONFIG_USER attribute
         */
        public boolean getConfigUser() throws MgmtException
        {
            return getBooleanAttribute("CONFIG_USER");
        }

        /**
         *  Set the value of CONFIG_USER attribute
         */
        public void setConfigUser(boolean configUser) throws MgmtException
        {
            setBooleanAttribute("CONFIG_USER", configUser);

        }

        /**
         *  Get the metadata for the CONFIG_USER attribute
         */
        public IMgmtAttributeMetaData getConfigUserMetaData() throws MgmtException
        {
            return getAttributeMetaData("CONFIG_USER");
        }



        /**
         *  Get the value of HTTP_BASIC attribute
         */
        public boolean getHttpBasic() throws MgmtException
        {
            return getBooleanAttribute("HTTP_BASIC");
        }

        /**
         *  Set the value of HTTP_BASIC attribute
         */
        public void setHttpBasic(boolean httpBasic) throws MgmtException
        {
            setBooleanAttribute("HTTP_BASIC", httpBasic);

        }

        /**
         *  Get the metadata for the HTTP_BASIC attribute
         */
        public IMgmtAttributeMetaData getHttpBasicMetaData() throws MgmtException
        {
            return getAttributeMetaData("HTTP_BASIC");
        }



        /**
         *  Get the value of SSL_CERTIFICATE attribute
         */
        public boolean getSslCertificate() throws MgmtException
        {
            return getBooleanAttribute("SSL_CERTIFICATE");
        }

        /**
         *  Set the value of SSL_CERTIFICATE attribute
         */
        public void setSslCertificate(boolean sslCertificate) throws MgmtException
        {
            setBooleanAttribute("SSL_CERTIFICATE", sslCertificate);

        }

        /**
         *  Get the metadata for the SSL_CERTIFICATE attribute
         */
        public IMgmtAttributeMetaData getSslCertificateMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_CERTIFICATE");
        }
    }

}
