package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IWSProtocolBean;

/**
 * Generated interface of the WSProtocol configuration bean: the accessors that
 * AbstractWSProtocolBean implements. The nested sub-bean and map types are reached through
 * IWSProtocolBean's nested types, which extend these.
 */
public interface IAbstractWSProtocolBean extends IMgmtBeanBase {

    /**
     * Content map keyed by string. It has createItem, and the key is given to addItem.
     */
    public interface IAbstractWsProtocolContentMapType extends IMgmtMapBase {

        public IWSProtocolBean.IWsContentMapItemType getItem(String key) throws MgmtException;

        public IWSProtocolBean.IWsContentMapItemType createItem() throws MgmtException;

        public void addItem(String key, IWSProtocolBean.IWsContentMapItemType value) throws MgmtException;

        public void deleteItem(String key) throws MgmtException;

        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * URL map whose values are whole beans. Unlike the content map, it has no createItem.
     */
    public interface IAbstractWsProtocolURLMapType extends IMgmtMapBase {

        public IMgmtBeanBase getItem(String key) throws MgmtException;

        public void addItem(String key, IMgmtBeanBase value) throws MgmtException;

        public void deleteItem(String key) throws MgmtException;

        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * Has the same JmsType and HttpType accessors as the route beans' content items, but is a
     * distinct type, so those items are not interchangeable with this one.
     */
    public interface IAbstractWsContentMapItemType extends IMgmtSubBeanBase {

        public String getJmsType() throws MgmtException;

        public void setJmsType(String val) throws MgmtException;

        public IMgmtAttributeMetaData getJmsTypeMetaData() throws MgmtException;

        public String getHttpType() throws MgmtException;

        public void setHttpType(String val) throws MgmtException;

        public IMgmtAttributeMetaData getHttpTypeMetaData() throws MgmtException;

    }

    /**
     * DirectName has a setter, while DirectType and DirectFactory have only getters.
     */
    public String getDirectName() throws MgmtException;

    public void setDirectName(String val) throws MgmtException;

    public IMgmtAttributeMetaData getDirectNameMetaData() throws MgmtException;

    public String getDirectType() throws MgmtException;

    public IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException;

    /**
     * Both maps are getter-only. Entries change through the maps themselves.
     */
    public IWSProtocolBean.IWsProtocolContentMapType getDirectContentMap() throws MgmtException;

    public IMgmtAttributeMetaData getDirectContentMapMetaData() throws MgmtException;

    public String getDirectFactory() throws MgmtException;

    public IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException;

    public IWSProtocolBean.IWsProtocolURLMapType getDirectUrlMap() throws MgmtException;

    public IMgmtAttributeMetaData getDirectUrlMapMetaData() throws MgmtException;

}
