package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorUrlReceiveBean;
import com.bradetec.mq.mgmtapi.config.constants.IAcceptorUrlReceiveConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorUrlReceiveBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorUrlReceiveBean;

/**
 * Base class for the URL receive acceptor bean. It stores user, destination, URL, timeout and a
 * nested authentication sub-bean, each under an upper-case key.
 */
public abstract class AbstractAcceptorUrlReceiveBean extends com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase implements IAcceptorUrlReceiveConstants, IAcceptorUrlReceiveBean {
   
    /**
     * Hands the factory to MgmtBeanBase, which does all the setup.
     */
    public AbstractAcceptorUrlReceiveBean(com.bradetec.ma.mgmtapi.config.MgmtBeanFactory factory)
    {
        super(factory);
    }
    
    // user
    
    /**
     * get attribute user.
     * @return the value of the attribute.
     */
    public String getUser() throws MgmtException
    {
        return getStringAttribute("USER");
    }

    /**
     * Set the value of attribute user.
     * @param value The new value of the attribute.
     * @see getUser
     */
    public void  setUser(String value) throws MgmtException
    {
        setStringAttribute("USER", value);
    }

    /**
     * Get meta-data for attribute user.
     * @see getUser
     * @see setUser
     */
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getUserMetaData() throws MgmtException
    {
        return getAttributeMetaData("USER");
    }
    
    // type
    
    /**
     * get attribute type.
     * <p>Read-only parameter.
     * @return the value of the attribute.
     */
    public String getType() throws MgmtException
    {
        // Read-only: there is no setter, so the type can be read here but not changed.
        return getStringAttribute("TYPE");
    }

    /**
     * Get meta-data for attribute type.
     * @see getType
     */
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getTypeMetaData() throws MgmtException
    {
        return getAttributeMetaData("TYPE");
    }
    
    // destination_type
    
    /**
     * get attribute destination_type.
     * @return the value of the attribute.
     */
    public String getDestinationType() throws MgmtException
    {
        return getStringAttribute("DESTINATION_TYPE");
    }

    /**
     * Set the value of attribute destination_type.
     * @param value The new value of the attribute.
     * @see getDestinationType
     */
    public void  setDestinationType(String value) throws MgmtException
    {
        setStringAttribute("DESTINATION_TYPE", value);
    }

    /**
     * Get meta-data for attribute destination_type.
     * @see getDestinationType
     * @see setDestinationType
     */
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getDestinationTypeMetaData() throws MgmtException
    {
        return getAttributeMetaData("DESTINATION_TYPE");
    }
    
    // destination_name
    
    /**
     * get attribute destination_name.
     * @return the value of the attribute.
     */
    public String getDestinationName() throws MgmtException
    {
        return getStringAttribute("DESTINATION_NAME");
    }

    /**
     * Set the value of attribute destination_name.
     * @param value The new value of the attribute.
     * @see getDestinationName
     */
    public void  setDestinationName(String value) throws MgmtException
    {
        setStringAttribute("DESTINATION_NAME", value);
    }

    /**
     * Get meta-data for attribute destination_name.
     * @see getDestinationName
     * @see setDestinationName
     */
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getDestinationNameMetaData() throws MgmtException
    {
        return getAttributeMetaData("DESTINATION_NAME");
    }
    
    // authentication
    
    /**
     * get attribute authentication.
     * @return the value of the attribute.
     */
    public IAcceptorUrlReceiveBean.IAcceptorDirectAuthenticationType  getAuthentication() throws MgmtException
    {
        // A new view of the existing AUTHENTICATION sub-bean, with create set to false. This class
        // has no setter or create method for it.
        return new AcceptorUrlReceiveBean.AcceptorDirectAuthenticationType(this, "AUTHENTICATION", false);
    }

    /**
     * Get meta-data for attribute authentication.
     * @see getAuthentication
     */
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getAuthenticationMetaData() throws MgmtException
    {
        return getAttributeMetaData("AUTHENTICATION");
    }
    
    // url
    
    /**
     * get attribute url.
     * @return the value of the attribute.
     */
    public String getUrl() throws MgmtException
    {
        return getStringAttribute("URL");
    }

    /**
     * Set the value of attribute url.
     * @param value The new value of the attribute.
     * @see getUrl
     */
    public void  setUrl(String value) throws MgmtException
    {
        setStringAttribute("URL", value);
    }

    /**
     * Get meta-data for attribute url.
     * @see getUrl
     * @see setUrl
     */
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getUrlMetaData() throws MgmtException
    {
        return getAttributeMetaData("URL");
    }
    
    // timeout
    
    /**
     * get attribute timeout.
     * @return the value of the attribute.
     */
    public long getTimeout() throws MgmtException
    {
        // Stored as a long, so the full 64-bit range round-trips through setTimeout.
        return getLongAttribute("TIMEOUT");
    }

    /**
     * Set the value of attribute timeout.
     * @param value The new value of the attribute.
     * @see getTimeout
     */
    public void  setTimeout(long value) throws MgmtException
    {
        setLongAttribute("TIMEOUT", value);
    }

    /**
     * Get meta-data for attribute timeout.
     * @see getTimeout
     * @see setTimeout
     */
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getTimeoutMetaData() throws MgmtException
    {
        return getAttributeMetaData("TIMEOUT");
    }
    
    /**
     * Sub-bean under AUTHENTICATION holding four independent boolean flags. None of them has a
     * default-value getter, so a missing flag surfaces as an exception.
     */
    public static class AbstractAcceptorDirectAuthenticationType extends com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase implements IAbstractAcceptorUrlReceiveBean.IAbstractAcceptorDirectAuthenticationType
    {
        public AbstractAcceptorDirectAuthenticationType(com.bradetec.ma.mgmtapi.config.IMgmtBase owner, String attrName, boolean create)
            throws com.bradetec.ma.mgmtapi.config.MgmtException
        {
            // The owner and attribute name tie this view to the parent's AUTHENTICATION entry, and
            // create chooses between making a new entry and attaching to an existing one.
            super(owner, attrName, create);
        }

        // http_header
        
        /**
         * get attribute http_header.
         * @return the value of the attribute.
         */
        public boolean getHttpHeader() throws MgmtException
        {
            return getBooleanAttribute("HTTP_HEADER");
        }

        /**
         * Set the value of attribute http_header.
         * @param value The new value of the attribute.
         * @see getHttpHeader
         */
        public void  setHttpHeader(boolean value) throws MgmtException
        {
            setBooleanAttribute("HTTP_HEADER", value);
        }

        /**
         * Get meta-data for attribute http_header.
         * @see getHttpHeader
         * @see setHttpHeader
         */
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getHttpHeaderMetaData() throws MgmtException
        {
            return getAttributeMetaData("HTTP_HEADER");
        }
        
        // config_user
        
        /**
         * get attribute config_user.
         * @return the value of the attribute.
         */
        public boolean getConfigUser() throws MgmtException
        {
            // Boolean like the other flags. Nothing in this class makes the flags exclusive, so
            // any combination can be stored.
            return getBooleanAttribute("CONFIG_USER");
        }

        /**
         * Set the value of attribute config_user.
         * @param value The new value of the attribute.
         * @see getConfigUser
         */
        public void  setConfigUser(boolean value) throws MgmtException
        {
            setBooleanAttribute("CONFIG_USER", value);
        }

        /**
         * Get meta-data for attribute config_user.
         * @see getConfigUser
         * @see setConfigUser
         */
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getConfigUserMetaData() throws MgmtException
        {
            return getAttributeMetaData("CONFIG_USER");
        }
        
        // http_basic
        
        /**
         * get attribute http_basic.
         * @return the value of the attribute.
         */
        public boolean getHttpBasic() throws MgmtException
        {
            return getBooleanAttribute("HTTP_BASIC");
        }

        /**
         * Set the value of attribute http_basic.
         * @param value The new value of the attribute.
         * @see getHttpBasic
         */
        public void  setHttpBasic(boolean value) throws MgmtException
        {
            setBooleanAttribute("HTTP_BASIC", value);
        }

        /**
         * Get meta-data for attribute http_basic.
         * @see getHttpBasic
         * @see setHttpBasic
         */
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getHttpBasicMetaData() throws MgmtException
        {
            return getAttributeMetaData("HTTP_BASIC");
        }
        
        // ssl_certificate
        
        /**
         * get attribute ssl_certificate.
         * @return the value of the attribute.
         */
        public boolean getSslCertificate() throws MgmtException
        {
            return getBooleanAttribute("SSL_CERTIFICATE");
        }

        /**
         * Set the value of attribute ssl_certificate.
         * @param value The new value of the attribute.
         * @see getSslCertificate
         */
        public void  setSslCertificate(boolean value) throws MgmtException
        {
            setBooleanAttribute("SSL_CERTIFICATE", value);
        }

        /**
         * Get meta-data for attribute ssl_certificate.
         * @see getSslCertificate
         * @see setSslCertificate
         */
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getSslCertificateMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_CERTIFICATE");
        }
    }
}
