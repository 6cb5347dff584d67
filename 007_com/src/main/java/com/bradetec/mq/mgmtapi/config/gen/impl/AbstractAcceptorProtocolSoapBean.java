/*
 * Maps a SOAP acceptor-protocol configuration bean onto named attributes kept by MgmtBeanBase:
 * each getter, setter and metadata call passes a fixed key such as DIRECT_NAME to the inherited
 * attribute methods. Two attributes are keyed maps. getDirectContentMap and getDirectUrlMap wrap
 * DIRECT_CONTENT_MAP and DIRECT_URL_MAP in nested map types, building them from concrete classes
 * in AcceptorProtocolSoapBean. Content-map entries are item wrappers that each pair a JMS_TYPE
 * string with an HTTP_TYPE string. URL-map entries are returned as whatever IMgmtBeanBase was
 * stored. No method here catches anything, so every MgmtException reaches the caller.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IAcceptorProtocolSoapBean;
import com.bradetec.mq.mgmtapi.config.constants.IAcceptorProtocolSoapConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorProtocolSoapBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorProtocolSoapBean;

/**
 * Holds no fields of its own, so every value is read and written through the inherited attribute
 * methods under the literal keys below.
 */
public abstract class AbstractAcceptorProtocolSoapBean
    extends MgmtBeanBase
    implements IAcceptorProtocolSoapConstants, IAcceptorProtocolSoapBean
{
        
    /**
     * The factory is only handed on to MgmtBeanBase; nothing in this class reads it.
     */
    public AbstractAcceptorProtocolSoapBean( MgmtBeanFactory factory )
    {
        super( factory );
    }
    
    public String getDirectName() throws MgmtException
    {
        return getStringAttribute( "DIRECT_NAME" );
    }
    
    public void setDirectName(String aStringValue) throws MgmtException
    {
        setStringAttribute( "DIRECT_NAME", aStringValue );
    }
    
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getDirectNameMetaData() throws MgmtException
    {
        return getAttributeMetaData( "DIRECT_NAME" );
    }
    
    /**
     * DIRECT_TYPE has a getter and a metadata accessor but no setter in this class.
     */
    public String getDirectType() throws MgmtException
    {
        return getStringAttribute( "DIRECT_TYPE" );
    }
    
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException
    {
        return getAttributeMetaData( "DIRECT_TYPE" );
    }
    
    public IAcceptorDirectContentMapType getDirectContentMap() throws MgmtException
    {
        // Passes false for addToParent, unlike createItem further down, and returns a new wrapper
        // object on each call, so two calls never give the same reference.
        return new AcceptorProtocolSoapBean.AcceptorDirectContentMapType( this, "DIRECT_CONTENT_MAP", false );
    }
    
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getDirectContentMapMetaData() throws MgmtException
    {
        return getAttributeMetaData( "DIRECT_CONTENT_MAP" );
    }
    
    /**
     * DIRECT_FACTORY, like DIRECT_TYPE, can be read and described here but not set.
     */
    public String getDirectFactory() throws MgmtException
    {
        return getStringAttribute( "DIRECT_FACTORY" );
    }
    
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException
    {
        return getAttributeMetaData( "DIRECT_FACTORY" );
    }
    
    public IHttpDirectURLMapType getDirectUrlMap() throws MgmtException
    {
        // Built the same way as the content map, with addToParent false, but from the
        // HttpDirectURLMapType class, whose entries are untyped beans.
        return new AcceptorProtocolSoapBean.HttpDirectURLMapType( this, "DIRECT_URL_MAP", false );
    }
    
    public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getDirectUrlMapMetaData() throws MgmtException
    {
        return getAttributeMetaData( "DIRECT_URL_MAP" );
    }
    
    
    /**
     * Map whose keys are caller-chosen strings and whose values are
     * AcceptorDirectContentMapItemType wrappers.
     */
    public static class AbstractAcceptorDirectContentMapType
        extends MgmtMapBase
        implements IAbstractAcceptorProtocolSoapBean.IAbstractAcceptorDirectContentMapType
    {
    
        public AbstractAcceptorDirectContentMapType( IMgmtBase parent, String name, boolean addToParent )
            throws MgmtException
        {
            super( parent, name, addToParent );
        }
    
        public IAcceptorDirectContentMapItemType getItem( String key ) throws MgmtException
        {
            // Builds a fresh item wrapper named by the key with addToParent false, the same flag
            // the bean-level getters use.
            return new AcceptorProtocolSoapBean
                .AcceptorDirectContentMapItemType( this, key, false );
        }
    
        public IAcceptorDirectContentMapItemType createItem() throws MgmtException
        {
            // Uses the fixed name "item" with addToParent true. The key the entry is stored under
            // is given separately when addItem is called.
            return new AcceptorProtocolSoapBean.AcceptorDirectContentMapItemType( this, "item", true );
        }
    
        public void addItem( String key, IAcceptorDirectContentMapItemType item ) throws MgmtException
        {
            // The caller's key goes straight to MgmtMapBase.add; what a duplicate key does is
            // decided there.
            super.add( key, item );
        }
    
        public void deleteItem( String key ) throws MgmtException
        {
            super.delete( key );
        }
        
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getItemMetaData() throws MgmtException 
        {
            // Metadata is looked up under "item", the name createItem gives new entries, and not
            // under any single map key.
            return getAttributeMetaData( "item" );
        }
    }
    /**
     * Unlike the content map, this map has no createItem and no typed item class; entries are any
     * IMgmtBeanBase.
     */
    public static class AbstractHttpDirectURLMapType
        extends MgmtMapBase
        implements IAbstractAcceptorProtocolSoapBean.IAbstractHttpDirectURLMapType
    {
    
        public AbstractHttpDirectURLMapType( IMgmtBase parent, String name, boolean addToParent )
            throws MgmtException
        {
            super( parent, name, addToParent );
        }
    
        public IMgmtBeanBase getItem( String key ) throws MgmtException
        {
            // The stored value is cast to IMgmtBeanBase, so an entry of any other type raises
            // ClassCastException here.
            return (IMgmtBeanBase) super.getAttribute( key );
        }
    
        public void addItem( String key, IMgmtBeanBase item ) throws MgmtException
        {
            super.add( key, item );
        }
    
        public void deleteItem( String key ) throws MgmtException
        {
            super.delete( key );
        }
        
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getItemMetaData() throws MgmtException 
        {
            return getAttributeMetaData( "item" );
        }
    }
    /**
     * One entry of the direct content map, holding a JMS_TYPE string and an HTTP_TYPE string, each
     * with a getter, a setter and a metadata accessor.
     */
    public static class AbstractAcceptorDirectContentMapItemType
        extends MgmtSubBeanBase
        implements IAbstractAcceptorProtocolSoapBean.IAbstractAcceptorDirectContentMapItemType
    {
    
        public AbstractAcceptorDirectContentMapItemType( IMgmtBase parent, String name, boolean addToParent )
            throws MgmtException
        {
            super( parent, name, addToParent );
        }
    
        public String getJmsType() throws MgmtException
        {
            return getStringAttribute( "JMS_TYPE" );
        }
    
        public void setJmsType(String aStringValue) throws MgmtException
        {
            setStringAttribute( "JMS_TYPE", aStringValue );
        }
    
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getJmsTypeMetaData() throws MgmtException
        {
            return getAttributeMetaData( "JMS_TYPE" );
        }
    
        public String getHttpType() throws MgmtException
        {
            return getStringAttribute( "HTTP_TYPE" );
        }
    
        public void setHttpType(String aStringValue) throws MgmtException
        {
            setStringAttribute( "HTTP_TYPE", aStringValue );
        }
    
        public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getHttpTypeMetaData() throws MgmtException
        {
            return getAttributeMetaData( "HTTP_TYPE" );
        }
    }
}
