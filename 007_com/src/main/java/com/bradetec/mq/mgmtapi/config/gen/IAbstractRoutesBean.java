package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IRoutesBean;

/**
 * Generated interface of the Routes configuration bean: the accessors that AbstractRoutesBean
 * implements. The nested sub-bean and map types are reached through IRoutesBean's nested types,
 * which extend these.
 */
public interface IAbstractRoutesBean extends IMgmtBeanBase {

    /**
     * Items are whole beans (IMgmtBeanBase), not sub-beans, and there is no createItem. Every
     * entry added must therefore be a bean obtained elsewhere.
     */
    public interface IAbstractRoutingMapType extends IMgmtMapBase {

        public IMgmtBeanBase getItem(String key) throws MgmtException;

        public void addItem(String key, IMgmtBeanBase value) throws MgmtException;

        public void deleteItem(String key) throws MgmtException;

        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * No setter. The routes map is changed only through its own addItem and deleteItem.
     */
    public IRoutesBean.IRoutingMapType getRoutes() throws MgmtException;

    public IMgmtAttributeMetaData getRoutesMetaData() throws MgmtException;

}
