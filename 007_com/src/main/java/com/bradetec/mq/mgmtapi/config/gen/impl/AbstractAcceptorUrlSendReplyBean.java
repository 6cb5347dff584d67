package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IAcceptorUrlSendReplyBean;
import com.bradetec.mq.mgmtapi.config.constants.IAcceptorUrlSendReplyConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorUrlSendReplyBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorUrlSendReplyBean;

/**
 * Base for the request/reply URL-send acceptor bean. It matches the oneway bean except that it
 * adds TIMEOUT. The string keys must match IAcceptorUrlSendReplyConstants and the schema.
 */
public abstract class AbstractAcceptorUrlSendReplyBean extends MgmtBeanBase 
   implements IAcceptorUrlSendReplyConstants, IAcceptorUrlSendReplyBean
{
	/**
	 * Creates the bean using the given bean factory.
	 */
    public AbstractAcceptorUrlSendReplyBean(MgmtBeanFactory beanFactory)
    {
        // The factory is handed straight to the base class, which owns attribute storage; this
        // class holds no state of its own.
        super(beanFactory);
    }

    /** 
     * Get the bean's type.
     * <DL>
     *  <DT>Attribute:</DT><DD><CODE>TYPE</CODE> (string)</DD>
     * </DL>
     * @return bean's type
     * @throws MgmtException
     */
    public String getType() throws MgmtException
    {
        // TYPE has a getter but no setter here, so callers cannot change it through this bean.
        return getStringAttribute("TYPE");
    }
    
    /**
     * This method helps determine if the type attribute is optional.
     * @see #getType()
     * @return meta data
     * @throws MgmtException 
     */
    public IMgmtAttributeMetaData getTypeMetaData() throws MgmtException
    {
        // The metadata tells callers whether TYPE may be absent before they rely on getType.
        return getAttributeMetaData("TYPE");
    }
    
    /**
	 * Get the bean's destination type.
	 * <DL>
	 * <DT>Destination Type (DESTINATION_TYPE)</DT><DD>Queue or Topic.</DD>
	 * </DL>
	 * @return bean's destinationType
	 * @throws MgmtException
	 */
	public String getDestinationType() throws MgmtException
	{
		// The value is a free string; nothing here enforces that it names a queue or a topic.
		return getStringAttribute("DESTINATION_TYPE");
	}
    
	/**
	 * Set the bean's destination type.
	 * <DL>
	 * <DT>Destination Type (DESTINATION_TYPE)</DT><DD>Queue or Topic.</DD>
	 * <DT>Attribute:</DT><DD><CODE>DESTINATION_TYPE</CODE> (string)</DD>
	 * </DL>
	 * @param destinationType bean's new destination type
	 * @throws MgmtException
	 */
	public void setDestinationType(String destinationType) throws MgmtException
	{
		// Any string is passed through unchecked, including null; validation, if any, happens in
		// the base class or schema.
		setStringAttribute("DESTINATION_TYPE",destinationType);
	}
	
	/**
	 * This method helps determine if the destinationType attribute is optional.
	 * @see #getDestinationType()
	 * @see #setDestinationType(String)
	 * @return meta data
	 * @throws MgmtException 
	 */
	public IMgmtAttributeMetaData getDestinationTypeMetaData() throws MgmtException
	{
		return getAttributeMetaData("DESTINATION_TYPE");
	}
        
	/**
	 * Get the bean's destination name.
	 * <DL>
	 * <DT>Destination Name (DESTINATION_NAME)</DT><DD>Queue or Topic Name.</DD>
	 * </DL>
	 * @return bean's destinationName
	 * @throws MgmtException
	 */
	public String getDestinationName() throws MgmtException
	{
		return getStringAttribute("DESTINATION_NAME");
	}
    
	/**
	 * Set the bean's destination name.
	 * <DL>
	 * <DT>Destination Name (DESTINATION_NAME)</DT><DD>Queue or Topic Name.</DD>
	 * <DT>Attribute:</DT><DD><CODE>DESTINATION_NAME</CODE> (string)</DD>
	 * </DL>
	 * @param destinationName bean's new destination name
	 * @throws MgmtException
	 */
	public void setDestinationName(String destinationName) throws MgmtException
	{
		setStringAttribute("DESTINATION_NAME",destinationName);
	}
	
	/**
	 * This method helps determine if the destinationName attribute is optional.
	 * @see #getDestinationName()
	 * @see #setDestinationName(String)
	 * @return meta data
	 * @throws MgmtException 
	 */
	public IMgmtAttributeMetaData getDestinationNameMetaData() throws MgmtException
	{
		return getAttributeMetaData("DESTINATION_NAME");
	}
        
	/**
	 * Get the bean's notifyUndelivered.
	 * <DL>
	 * <DT>NotifyUndelivered (NOTIFY_UNDELIVERED)</DT><DD>Notify Undelivered Messages.</DD>
	 * </DL>
	 * @return bean's notifyUndelivered
	 * @throws MgmtException
	 */
	public boolean getNotifyUndelivered() throws MgmtException
	{
		// A missing attribute throws rather than reading as false, because a primitive boolean has
		// no "unset" value.
		return getBooleanAttribute("NOTIFY_UNDELIVERED");
	}
    
		/**
	 * Get the bean's notifyUndelivered, or the given default if the attribute is not found.
	 * <DL>
	 * <DT>NotifyUndelivered (NOTIFY_UNDELIVERED)</DT><DD>Notify Undelivered Messages.</DD>
	 * </DL>
	 * @param notifyUndeliveredDefault value returned when the attribute is not found
	 * @return bean's notifyUndelivered
	 * @throws MgmtException
	 */
	public boolean getNotifyUndelivered(boolean notifyUndeliveredDefault ) throws MgmtException
	{
		// Only AttributeNotFoundException is turned into the default; any other MgmtException
		// still reaches the caller.
		try {
			return getBooleanAttribute("NOTIFY_UNDELIVERED");
		} catch(AttributeNotFoundException e) {
			// The caller's default is returned as given, and nothing is written back to the bean.
			return notifyUndeliveredDefault;
		}
	}
    
	/**
	 * Set the bean's notifyUndelivered.
	 * <DL>
	 * <DT>NotifyUndelivered (NOTIFY_UNDELIVERED)</DT><DD>Notify Undelivered Messages.</DD>
	 * <DT>Attribute:</DT><DD><CODE>NOTIFY_UNDELIVERED</CODE> (boolean)</DD>
	 * </DL>
	 * @param notifyUndelivered bean's new notifyUndelivered
	 * @throws MgmtException
	 */
	public void setNotifyUndelivered(boolean notifyUndelivered) throws MgmtException
	{
		setBooleanAttribute("NOTIFY_UNDELIVERED",notifyUndelivered);
	}
	
	/**
	 * This method helps determine if the notifyUndelivered attribute is optional.
	 * @see #getNotifyUndelivered()
	 * @see #setNotifyUndelivered(boolean)
	 * @return meta data
	 * @throws MgmtException 
	 */
	public IMgmtAttributeMetaData getNotifyUndeliveredMetaData() throws MgmtException
	{
		return getAttributeMetaData("NOTIFY_UNDELIVERED");
	}
        
		/**
	 * Get the bean's undeliveredDestinationName.
	 * <DL>
	 * <DT>UndeliveredDestinationName (UNDELIVERED_DESTINATION_NAME)</DT><DD>UndeliveredDestinationName.</DD>
	 * </DL>
	 * @return bean's undeliveredDestinationName
	 * @throws MgmtException
	 */
	public String getUndeliveredDestinationName() throws MgmtException
	{
		// This throws AttributeNotFoundException when unset; the overload below returns a default
		// instead.
		return getStringAttribute("UNDELIVERED_DESTINATION_NAME");
	}
    
		/**
	 * Get the bean's undeliveredDestinationName, or the given default if the attribute is not found.
	 * <DL>
	 * <DT>UndeliveredDestinationName (UNDELIVERED_DESTINATION_NAME)</DT><DD>UndeliveredDestinationName.</DD>
	 * </DL>
	 * @param undeliveredDestinationNameDefault value returned when the attribute is not found
	 * @return bean's undeliveredDestinationName
	 * @throws MgmtException
	 */
	public String getUndeliveredDestinationName(String undeliveredDestinationNameDefault ) throws MgmtException
	{
		try {
			// Only a missing attribute falls back to the default; other failures propagate.
			return getStringAttribute("UNDELIVERED_DESTINATION_NAME");
		} catch(AttributeNotFoundException e) {
			// The default is returned unchanged, even if it is null.
			return undeliveredDestinationNameDefault;
		}
	}
    
	/**
	 * Set the bean's undeliveredDestinationName.
	 * <DL>
	 * <DT>UndeliveredDestinationName (UNDELIVERED_DESTINATION_NAME)</DT><DD>UndeliveredDestinationName.</DD>
	 * <DT>Attribute:</DT><DD><CODE>UNDELIVERED_DESTINATION_NAME</CODE> (string)</DD>
	 * </DL>
	 * @param undeliveredDestinationName bean's new undeliveredDestinationName
	 * @throws MgmtException
	 */
	public void setUndeliveredDestinationName(String undeliveredDestinationName) throws MgmtException
	{
		// This sets the name only; UNDELIVERED_DESTINATION_TYPE is a separate attribute and is not
		// updated here.
		setStringAttribute("UNDELIVERED_DESTINATION_NAME",undeliveredDestinationName);
	}
	
	/**
	 * This method helps determine if the undeliveredDestinationName attribute is optional.
	 * @see #getUndeliveredDestinationName()
	 * @see #setUndeliveredDestinationName(String)
	 * @return meta data
	 * @throws MgmtException 
	 */
	public IMgmtAttributeMetaData getUndeliveredDestinationNameMetaData() throws MgmtException
	{
		return getAttributeMetaData("UNDELIVERED_DESTINATION_NAME");
	}
        
	/**
	 * Get the bean's priority.
	 * <DL>
	 * <DT>Priority (PRIORITY)</DT><DD>Message Priority.</DD>
	 * </DL>
	 * @return bean's priority
	 * @throws MgmtException
	 */
	public int getPriority() throws MgmtException
	{
		// This is read as an int and returned without a range check.
		return getIntegerAttribute("PRIORITY");
	}
    
	/**
	 * Set the bean's priority.
	 * <DL>
	 * <DT>Priority (PRIORITY)</DT><DD>Message Priority.</DD>
	 * <DT>Attribute:</DT><DD><CODE>PRIORITY</CODE> (int)</DD>
	 * </DL>
	 * @param priority bean's new priority
	 * @throws MgmtException
	 */
	public void setPriority(int priority) throws MgmtException
	{
		// No range check is applied, so any int value is passed on to the base class.
		setIntegerAttribute("PRIORITY",priority);
	}
	
	/**
	 * This method helps determine if the priority attribute is optional.
	 * @see #getPriority()
	 * @see #setPriority(int)
	 * @return meta data
	 * @throws MgmtException 
	 */
	public IMgmtAttributeMetaData getPriorityMetaData() throws MgmtException
	{
		return getAttributeMetaData("PRIORITY");
	}
        
	/**
	 * Get the bean's timeout.
	 * <DL>
	 * <DT>Timeout (TIMEOUT)</DT><DD>Timeout.</DD>
	 * </DL>
	 * @return bean's timeout
	 * @throws MgmtException
	 */
	public long getTimeout() throws MgmtException
	{
		// TIMEOUT exists only on the reply bean, since the oneway bean has no reply to wait for.
		// It is stored as a long with no unit conversion here.
		return getLongAttribute("TIMEOUT");
	}
    
	/**
	 * Set the bean's timeout.
	 * <DL>
	 * <DT>Timeout (TIMEOUT)</DT><DD>Timeout.</DD>
	 * <DT>Attribute:</DT><DD><CODE>TIMEOUT</CODE> (long)</DD>
	 * </DL>
	 * @param timeout bean's new timeout
	 * @throws MgmtException
	 */
	public void setTimeout(long timeout) throws MgmtException
	{
		// The value is stored as given; zero or negative values are not rejected here.
		setLongAttribute("TIMEOUT",timeout);
	}
	
	/**
	 * This method helps determine if the timeout attribute is optional.
	 * @see #getTimeout()
	 * @see #setTimeout(long)
	 * @return meta data
	 * @throws MgmtException 
	 */
	public IMgmtAttributeMetaData getTimeoutMetaData() throws MgmtException
	{
		return getAttributeMetaData("TIMEOUT");
	}
        
	/**
	 * Get the bean's user.
	 * <DL>
	 * <DT>User (USER)</DT><DD>The user associated with this URL call.</DD>
	 * </DL>
	 * @return bean's user
	 * @throws MgmtException
	 */
	public String getUser() throws MgmtException
	{
		// This returns only the user name stored on the bean; whether it is used depends on the
		// AUTHENTICATION sub-bean flags.
		return getStringAttribute("USER");
	}
    
	/**
	 * Set the bean's user.
	 * <DL>
	 * <DT>User (USER)</DT><DD>The user associated with this URL call.</DD>
	 * <DT>Attribute:</DT><DD><CODE>USER</CODE> (string)</DD>
	 * </DL>
	 * @param user bean's new user
	 * @throws MgmtException
	 */
	public void setUser(String user) throws MgmtException
	{
		setStringAttribute("USER",user);
	}
	
	/**
	 * This method helps determine if the user attribute is optional.
	 * @see #getUser()
	 * @see #setUser(String)
	 * @return meta data
	 * @throws MgmtException 
	 */
	public IMgmtAttributeMetaData getUserMetaData() throws MgmtException
	{
		return getAttributeMetaData("USER");
	}
        
		
	//////////////////////////////
	// <SubBean>authentication </SubBean>
	/**
	 * Base implementation of the authentication sub-bean.
	 * @see AcceptorUrlSendReplyBean.AcceptorDirectAuthenticationType
	 */
    public static class AbstractAcceptorDirectAuthenticationType extends MgmtSubBeanBase implements IAbstractAcceptorUrlSendReplyBean.IAbstractAcceptorDirectAuthenticationType
    {
        /**
         * The parent supplies the attribute storage; name picks the nested element, and isOptional
         * is handed to the base class.
         */
        public AbstractAcceptorDirectAuthenticationType(IMgmtBase parent, String name, boolean isOptional) throws MgmtException
        {
            super(parent,name,isOptional);
        }

        /**
		 * Get the bean's httpHeader.
		 * <DL>
		 * <DT>HTTP Header Authentication (HTTP_HEADER)</DT><DD>Use HTTP Header Authentication.</DD>
		 * </DL>
		 * @return bean's httpHeader
		 * @throws MgmtException
		 */
		public boolean getHttpHeader() throws MgmtException
		{
			// This flag and the three beside it are independent booleans; nothing here makes them
			// mutually exclusive.
			return getBooleanAttribute("HTTP_HEADER");
		}
	    
		/**
		 * Set the bean's httpHeader.
		 * <DL>
		 * <DT>HTTP Header Authentication (HTTP_HEADER)</DT><DD>Use HTTP Header Authentication.</DD>
		 * <DT>Attribute:</DT><DD><CODE>HTTP_HEADER</CODE> (boolean)</DD>
		 * </DL>
		 * @param httpHeader bean's new httpHeader
		 * @throws MgmtException
		 */
		public void setHttpHeader(boolean httpHeader) throws MgmtException
		{
			setBooleanAttribute("HTTP_HEADER",httpHeader);
		}
		
		/**
		 * This method helps determine if the httpHeader attribute is optional.
		 * @see #getHttpHeader()
		 * @see #setHttpHeader(boolean)
		 * @return meta data
		 * @throws MgmtException 
		 */
		public IMgmtAttributeMetaData getHttpHeaderMetaData() throws MgmtException
		{
			return getAttributeMetaData("HTTP_HEADER");
		}
        /**
		 * Get the bean's configUser.
		 * <DL>
		 * <DT>Configuration User (CONFIG_USER)</DT><DD>Look up authentication user in the Configuration User List.</DD>
		 * </DL>
		 * @return bean's configUser
		 * @throws MgmtException
		 */
		public boolean getConfigUser() throws MgmtException
		{
			return getBooleanAttribute("CONFIG_USER");
		}
	    
		/**
		 * Set the bean's configUser.
		 * <DL>
		 * <DT>Configuration User (CONFIG_USER)</DT><DD>Look up authentication user in the Configuration User List.</DD>
		 * <DT>Attribute:</DT><DD><CODE>CONFIG_USER</CODE> (boolean)</DD>
		 * </DL>
		 * @param configUser bean's new configUser
		 * @throws MgmtException
		 */
		public void setConfigUser(boolean configUser) throws MgmtException
		{
			// Writing CONFIG_USER has no effect on the USER attribute on the parent bean.
			setBooleanAttribute("CONFIG_USER",configUser);
		}
		
		/**
		 * This method helps determine if the configUser attribute is optional.
		 * @see #getConfigUser()
		 * @see #setConfigUser(boolean)
		 * @return meta data
		 * @throws MgmtException 
		 */
		public IMgmtAttributeMetaData getConfigUserMetaData() throws MgmtException
		{
			return getAttributeMetaData("CONFIG_USER");
		}
        /**
		 * Get the bean's httpBasic.
		 * <DL>
		 * <DT>Basic Authentication (HTTP_BASIC)</DT><DD>Use HTTP Basic Authentication.</DD>
		 * </DL>
		 * @return bean's httpBasic
		 * @throws MgmtException
		 */
		public boolean getHttpBasic() throws MgmtException
		{
			return getBooleanAttribute("HTTP_BASIC");
		}
	    
		/**
		 * Set the bean's httpBasic.
		 * <DL>
		 * <DT>Basic Authentication (HTTP_BASIC)</DT><DD>Use HTTP Basic Authentication.</DD>
		 * <DT>Attribute:</DT><DD><CODE>HTTP_BASIC</CODE> (boolean)</DD>
		 * </DL>
		 * @param httpBasic bean's new httpBasic
		 * @throws MgmtException
		 */
		public void setHttpBasic(boolean httpBasic) throws MgmtException
		{
			setBooleanAttribute("HTTP_BASIC",httpBasic);
		}
		
		/**
		 * This method helps determine if the httpBasic attribute is optional.
		 * @see #getHttpBasic()
		 * @see #setHttpBasic(boolean)
		 * @return meta data
		 * @throws MgmtException 
		 */
		public IMgmtAttributeMetaData getHttpBasicMetaData() throws MgmtException
		{
			return getAttributeMetaData("HTTP_BASIC");
		}
        /**
		 * Get the bean's sslCertificate.
		 * <DL>
		 * <DT>SSL Certificate Authentication (SSL_CERTIFICATE)</DT><DD>Use SSL Certificate Authentication.</DD>
		 * </DL>
		 * @return bean's sslCertificate
		 * @throws MgmtException
		 */
		public boolean getSslCertificate() throws MgmtException
		{
			return getBooleanAttribute("SSL_CERTIFICATE");
		}
	    
		/**
		 * Set the bean's sslCertificate.
		 * <DL>
		 * <DT>SSL Certificate Authentication (SSL_CERTIFICATE)</DT><DD>Use SSL Certificate Authentication.</DD>
		 * <DT>Attribute:</DT><DD><CODE>SSL_CERTIFICATE</CODE> (boolean)</DD>
		 * </DL>
		 * @param sslCertificate bean's new sslCertificate
		 * @throws MgmtException
		 */
		public void setSslCertificate(boolean sslCertificate) throws MgmtException
		{
			setBooleanAttribute("SSL_CERTIFICATE",sslCertificate);
		}
		
		/**
		 * This method helps determine if the sslCertificate attribute is optional.
		 * @see #getSslCertificate()
		 * @see #setSslCertificate(boolean)
		 * @return meta data
		 * @throws MgmtException 
		 */
		public IMgmtAttributeMetaData getSslCertificateMetaData() throws MgmtException
		{
			return getAttributeMetaData("SSL_CERTIFICATE");
		}
            }

    /**
     * Get the authentication sub-bean.
     * @return sub-bean's authentication
     * @throws MgmtException
     */
	public IAcceptorUrlSendReplyBean.IAcceptorDirectAuthenticationType getAuthentication() throws MgmtException
	{
		// Each call builds a new wrapper over the same "AUTHENTICATION" element, so do not compare
		// the results by identity. The element is passed as not optional (false).
		return new AcceptorUrlSendReplyBean.AcceptorDirectAuthenticationType(this,"AUTHENTICATION",false);
	}

    /**
     * Get the meta data of the authentication sub-bean.
     * @return meta data
     * @throws MgmtException
     */
    public IMgmtAttributeMetaData getAuthenticationMetaData() throws MgmtException
    {
        // This reads the metadata from the parent bean by the sub-bean's attribute name.
        return getAttributeMetaData("AUTHENTICATION");
    }
        /**
	 * Get the bean's timeToLive.
	 * <DL>
	 * <DT>Time to Live (TIME_TO_LIVE)</DT><DD>Time to Live.</DD>
	 * </DL>
	 * @return bean's timeToLive
	 * @throws MgmtException
	 */
	public long getTimeToLive() throws MgmtException
	{
		// This is read as a long and returned as stored; no unit conversion or bounds check is
		// done here.
		return getLongAttribute("TIME_TO_LIVE");
	}
    
	/**
	 * Set the bean's timeToLive.
	 * <DL>
	 * <DT>Time to Live (TIME_TO_LIVE)</DT><DD>Time to Live.</DD>
	 * <DT>Attribute:</DT><DD><CODE>TIME_TO_LIVE</CODE> (long)</DD>
	 * </DL>
	 * @param timeToLive bean's new timeToLive
	 * @throws MgmtException
	 */
	public void setTimeToLive(long timeToLive) throws MgmtException
	{
		setLongAttribute("TIME_TO_LIVE",timeToLive);
	}
	
	/**
	 * This method helps determine if the timeToLive attribute is optional.
	 * @see #getTimeToLive()
	 * @see #setTimeToLive(long)
	 * @return meta data
	 * @throws MgmtException 
	 */
	public IMgmtAttributeMetaData getTimeToLiveMetaData() throws MgmtException
	{
		return getAttributeMetaData("TIME_TO_LIVE");
	}
        
		/**
	 * Get the bean's url.
	 * <DL>
	 * <DT>URL (URL)</DT><DD>URL to send to.</DD>
	 * </DL>
	 * @return bean's url
	 * @throws MgmtException
	 */
	public String getUrl() throws MgmtException
	{
		// This returns the raw string; it is not parsed or checked as a URL here.
		return getStringAttribute("URL");
	}
    
	/**
	 * Set the bean's url.
	 * <DL>
	 * <DT>URL (URL)</DT><DD>URL to send to.</DD>
	 * <DT>Attribute:</DT><DD><CODE>URL</CODE> (string)</DD>
	 * </DL>
	 * @param url bean's new url
	 * @throws MgmtException
	 */
	public void setUrl(String url) throws MgmtException
	{
		setStringAttribute("URL",url);
	}
	
	/**
	 * This method helps determine if the url attribute is optional.
	 * @see #getUrl()
	 * @see #setUrl(String)
	 * @return meta data
	 * @throws MgmtException 
	 */
	public IMgmtAttributeMetaData getUrlMetaData() throws MgmtException
	{
		return getAttributeMetaData("URL");
	}
        
		/**
	 * Get the bean's deliveryMode.
	 * <DL>
	 * <DT>Delivery Mode (DELIVERY_MODE)</DT><DD>Message Delivery Mode.</DD>
	 * </DL>
	 * @return bean's deliveryMode
	 * @throws MgmtException
	 */
	public String getDeliveryMode() throws MgmtException
	{
		// DELIVERY_MODE is kept as a string, so callers must use the string values the schema
		// expects.
		return getStringAttribute("DELIVERY_MODE");
	}
    
	/**
	 * Set the bean's deliveryMode.
	 * <DL>
	 * <DT>Delivery Mode (DELIVERY_MODE)</DT><DD>Message Delivery Mode.</DD>
	 * <DT>Attribute:</DT><DD><CODE>DELIVERY_MODE</CODE> (string)</DD>
	 * </DL>
	 * @param deliveryMode bean's new deliveryMode
	 * @throws MgmtException
	 */
	public void setDeliveryMode(String deliveryMode) throws MgmtException
	{
		setStringAttribute("DELIVERY_MODE",deliveryMode);
	}
	
	/**
	 * This method helps determine if the deliveryMode attribute is optional.
	 * @see #getDeliveryMode()
	 * @see #setDeliveryMode(String)
	 * @return meta data
	 * @throws MgmtException 
	 */
	public IMgmtAttributeMetaData getDeliveryModeMetaData() throws MgmtException
	{
		return getAttributeMetaData("DELIVERY_MODE");
	}
        
		/**
	 * Get the bean's undeliveredDestinationType.
	 * <DL>
	 * <DT>UndeliveredDestinationType (UNDELIVERED_DESTINATION_TYPE)</DT><DD>UndeliveredDestinationType.</DD>
	 * </DL>
	 * @return bean's undeliveredDestinationType
	 * @throws MgmtException
	 */
	public String getUndeliveredDestinationType() throws MgmtException
	{
		return getStringAttribute("UNDELIVERED_DESTINATION_TYPE");
	}
    
	/**
	 * Set the bean's undeliveredDestinationType.
	 * <DL>
	 * <DT>UndeliveredDestinationType (UNDELIVERED_DESTINATION_TYPE)</DT><DD>UndeliveredDestinationType.</DD>
	 * <DT>Attribute:</DT><DD><CODE>UNDELIVERED_DESTINATION_TYPE</CODE> (string)</DD>
	 * </DL>
	 * @param undeliveredDestinationType bean's new undeliveredDestinationType
	 * @throws MgmtException
	 */
	public void setUndeliveredDestinationType(String undeliveredDestinationType) throws MgmtException
	{
		setStringAttribute("UNDELIVERED_DESTINATION_TYPE",undeliveredDestinationType);
	}
	
	/**
	 * This method helps determine if the undeliveredDestinationType attribute is optional.
	 * @see #getUndeliveredDestinationType()
	 * @see #setUndeliveredDestinationType(String)
	 * @return meta data
	 * @throws MgmtException 
	 */
	public IMgmtAttributeMetaData getUndeliveredDestinationTypeMetaData() throws MgmtException
	{
		return getAttributeMetaData("UNDELIVERED_DESTINATION_TYPE");
	}
        /** Preserve Undelivered Messages
     * @return bean's preserveUndelivered
     * @throws MgmtException
     */
    public boolean getPreserveUndelivered() throws MgmtException
    {
        // This throws when PRESERVE_UNDELIVERED is unset; use the overload with a default to avoid
        // that.
        return getBooleanAttribute("PRESERVE_UNDELIVERED");
    }
    
    /** Preserve Undelivered Messages, or the given default if the attribute is not found.
     * @param preserveUndeliveredDefault value returned when the attribute is not found
     * @return bean's preserveUndelivered
     * @throws MgmtException
     */
    public boolean getPreserveUndelivered(
    	boolean preserveUndeliveredDefault)
        throws MgmtException
    {
    	try 
    	{
            // Only a missing attribute yields preserveUndeliveredDefault; other MgmtExceptions
            // propagate.
            return getBooleanAttribute("PRESERVE_UNDELIVERED");
    	}
        catch(AttributeNotFoundException e) 
        {
        	return preserveUndeliveredDefault;
        }
    }
    
    /**
     * Set the bean's preserve_undelivered.
     * <DL>
     * <DT>Attribute:</DT><DD><CODE>PRESERVE_UNDELIVERED</CODE> (boolean)</DD>
     * </DL>
     * @param preserveUndelivered bean's new preserve_undelivered
     * @throws MgmtException
     */
    
    public void setPreserveUndelivered( 
    	boolean preserveUndelivered ) 
        throws MgmtException
    {
        setBooleanAttribute("PRESERVE_UNDELIVERED",preserveUndelivered);
    }
    
    /**
     * This method helps determine if the bean's preserve_undelivered is optional.
     * @return meta data
     * @throws MgmtException 
     */
    public IMgmtAttributeMetaData getPreserveUndeliveredMetaData() throws MgmtException
    {
        return getAttributeMetaData("PRESERVE_UNDELIVERED");
    }
}
