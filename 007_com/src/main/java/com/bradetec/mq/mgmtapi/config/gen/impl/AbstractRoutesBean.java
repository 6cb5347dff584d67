/*
 * Gives a bean access to its ROUTES attribute as a keyed map of entries. getRoutes wraps this bean
 * and the name ROUTES in a new RoutesBean.RoutingMapType with the create flag set to false. That
 * map type, built on AbstractRoutingMapType, reads, adds and deletes entries by key through
 * MgmtMapBase.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.mq.mgmtapi.config.IRoutesBean;
import com.bradetec.mq.mgmtapi.config.constants.IRoutesConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractRoutesBean;
import com.bradetec.mq.mgmtapi.config.impl.RoutesBean;

public abstract class AbstractRoutesBean extends MgmtBeanBase implements IRoutesConstants, IRoutesBean {

    public AbstractRoutesBean(MgmtBeanFactory factory) {
        super(factory);
    }

    /**
     * A new wrapper is built on every call rather than being cached. It holds this bean as its
     * parent, with the create flag set to false.
     */
    public IRoutesBean.IRoutingMapType getRoutes() throws MgmtException {
        return new RoutesBean.RoutingMapType(this, "ROUTES", false);
    }

    public IMgmtAttributeMetaData getRoutesMetaData() throws MgmtException {
        return getAttributeMetaData("ROUTES");
    }


    /**
     * This is the keyed map of route entries. Entries are untyped IMgmtBeanBase values, so callers
     * must know the concrete bean type of what they store and fetch.
     */
    public static class AbstractRoutingMapType extends MgmtMapBase implements IAbstractRoutesBean.IAbstractRoutingMapType {
        public AbstractRoutingMapType(IMgmtBase parent, String name, boolean create) throws MgmtException {
            super(parent, name, create);
        }

        public IMgmtBeanBase getItem(String key) throws MgmtException {
            // The stored attribute is cast to IMgmtBeanBase, so a value of any other type fails
            // here with a ClassCastException.
            return (IMgmtBeanBase)super.getAttribute(key);
        }

        public void addItem(String key, IMgmtBeanBase value) throws MgmtException {
            super.add(key, value);
        }

        public void deleteItem(String key) throws MgmtException {
            super.delete(key);
        }

        /**
         * Metadata is looked up under the fixed name "item" whatever keys the map holds, so it
         * does not vary per entry.
         */
        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException {
            return getAttributeMetaData("item");
        }
    }
}
