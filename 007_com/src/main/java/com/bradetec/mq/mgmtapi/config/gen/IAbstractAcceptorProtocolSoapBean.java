package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorProtocolSoapBean;

/**
 * Generated interface of the AcceptorProtocolSoap configuration bean: the accessors that
 * AbstractAcceptorProtocolSoapBean implements. The nested sub-bean and map types are reached
 * through IAcceptorProtocolSoapBean's nested types, which extend these.
 */
public interface IAbstractAcceptorProtocolSoapBean extends IMgmtBeanBase {

    /**
     * Content map keyed by string. Unlike the URL map it offers createItem, so an item of the
     * nested type can be obtained from the map and then added under a key.
     */
    public interface IAbstractAcceptorDirectContentMapType extends IMgmtMapBase {

        public IAcceptorProtocolSoapBean.IAcceptorDirectContentMapItemType getItem( String key ) throws MgmtException;

        public IAcceptorProtocolSoapBean.IAcceptorDirectContentMapItemType createItem() throws MgmtException;

        public void addItem( String key, IAcceptorProtocolSoapBean.IAcceptorDirectContentMapItemType item ) throws MgmtException;

        public void deleteItem( String key ) throws MgmtException;

        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * URL map with untyped IMgmtBeanBase items and no createItem. Callers supply a bean built
     * elsewhere.
     */
    public interface IAbstractHttpDirectURLMapType extends IMgmtMapBase {

        public IMgmtBeanBase getItem( String key ) throws MgmtException;

        public void addItem( String key, IMgmtBeanBase item ) throws MgmtException;

        public void deleteItem( String key ) throws MgmtException;

        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * Content map item pairing a JMS type with an HTTP type. Both have setters and neither has a
     * default-value overload.
     */
    public interface IAbstractAcceptorDirectContentMapItemType extends IMgmtSubBeanBase {

        public String getJmsType() throws MgmtException;

        public void setJmsType(String aStringValue) throws MgmtException;

        public IMgmtAttributeMetaData getJmsTypeMetaData() throws MgmtException;

        public String getHttpType() throws MgmtException;

        public void setHttpType(String aStringValue) throws MgmtException;

        public IMgmtAttributeMetaData getHttpTypeMetaData() throws MgmtException;

    }

    public String getDirectName() throws MgmtException;

    public void setDirectName(String aStringValue) throws MgmtException;

    public IMgmtAttributeMetaData getDirectNameMetaData() throws MgmtException;

    /**
     * Direct type has no setter on this interface. The same holds for the direct factory.
     */
    public String getDirectType() throws MgmtException;

    public IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException;

    /**
     * Neither map has a setter. Entries change through the map's own add and delete methods.
     */
    public IAcceptorProtocolSoapBean.IAcceptorDirectContentMapType getDirectContentMap() throws MgmtException;

    public IMgmtAttributeMetaData getDirectContentMapMetaData() throws MgmtException;

    public String getDirectFactory() throws MgmtException;

    public IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException;

    public IAcceptorProtocolSoapBean.IHttpDirectURLMapType getDirectUrlMap() throws MgmtException;

    public IMgmtAttributeMetaData getDirectUrlMapMetaData() throws MgmtException;

}
