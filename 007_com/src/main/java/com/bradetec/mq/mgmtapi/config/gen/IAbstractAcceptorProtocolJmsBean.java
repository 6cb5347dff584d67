package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorProtocolJmsBean;

/**
 * Generated interface of the AcceptorProtocolJms configuration bean: the accessors that
 * AbstractAcceptorProtocolJmsBean implements. The nested sub-bean and map types are reached
 * through IAcceptorProtocolJmsBean's nested types, which extend these.
 */
public interface IAbstractAcceptorProtocolJmsBean extends IMgmtBeanBase {

    /**
     * Content map keyed by string ID. Unlike the URL map it offers createItem, so an item of the
     * nested type can be obtained from the map and then added under an ID.
     */
    public interface IAbstractAcceptorDirectContentMapType extends IMgmtMapBase {

        public IAcceptorProtocolJmsBean.IAcceptorDirectContentMapItemType getItem(String strID) throws MgmtException;

        public IAcceptorProtocolJmsBean.IAcceptorDirectContentMapItemType createItem() throws MgmtException;

        public void addItem(String strID, IAcceptorProtocolJmsBean.IAcceptorDirectContentMapItemType item) throws MgmtException;

        public void deleteItem(String strID) throws MgmtException;

        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * URL map with untyped IMgmtBeanBase items and no createItem. Callers supply a bean built
     * elsewhere.
     */
    public interface IAbstractHttpDirectURLMapType extends IMgmtMapBase {

        public IMgmtBeanBase getItem(String strID) throws MgmtException;

        public void addItem(String strID, IMgmtBeanBase item) throws MgmtException;

        public void deleteItem(String strID) throws MgmtException;

        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * Content map item pairing a JMS type with an HTTP type. Both have setters and neither has a
     * default-value overload.
     */
    public interface IAbstractAcceptorDirectContentMapItemType extends IMgmtSubBeanBase {

        public String getJmsType() throws MgmtException;

        public void setJmsType(String jmsType) throws MgmtException;

        public IMgmtAttributeMetaData getJmsTypeMetaData() throws MgmtException;

        public String getHttpType() throws MgmtException;

        public void setHttpType(String httpType) throws MgmtException;

        public IMgmtAttributeMetaData getHttpTypeMetaData() throws MgmtException;

    }

    public String getDirectName() throws MgmtException;

    public void setDirectName(String directName) throws MgmtException;

    public IMgmtAttributeMetaData getDirectNameMetaData() throws MgmtException;

    /**
     * Direct type has no setter on this interface. The same holds for the direct factory.
     */
    public String getDirectType() throws MgmtException;

    public IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException;

    /**
     * Neither map has a setter. Entries change through the map's own add and delete methods.
     */
    public IAcceptorProtocolJmsBean.IAcceptorDirectContentMapType getDirectContentMap() throws MgmtException;

    public IMgmtAttributeMetaData getDirectContentMapMetaData() throws MgmtException;

    public String getDirectFactory() throws MgmtException;

    public IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException;

    public IAcceptorProtocolJmsBean.IHttpDirectURLMapType getDirectUrlMap() throws MgmtException;

    public IMgmtAttributeMetaData getDirectUrlMapMetaData() throws MgmtException;

}
