/*
 * Exposes the settings of a protocol bean. These are the DIRECT_NAME, DIRECT_TYPE and
 * DIRECT_FACTORY strings, plus two keyed maps, DIRECT_CONTENT_MAP and DIRECT_URL_MAP. Scalar
 * attributes are read and written through MgmtBeanBase helpers. Each map getter wraps this bean in
 * a new WSProtocolBean map type with the create flag false. The content map hands out typed
 * WsContentMapItemType entries, each a sub-bean pairing a JMS type with an HTTP type string. The
 * URL map stores untyped IMgmtBeanBase values and casts them on read.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IWSProtocolBean;
import com.bradetec.mq.mgmtapi.config.constants.IWSProtocolConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractWSProtocolBean;
import com.bradetec.mq.mgmtapi.config.impl.WSProtocolBean;

public abstract class AbstractWSProtocolBean extends MgmtBeanBase implements IWSProtocolConstants, IWSProtocolBean {

    public AbstractWSProtocolBean(MgmtBeanFactory factory) {
        super(factory);
    }

    public String getDirectName() throws MgmtException {
        return getStringAttribute("DIRECT_NAME");
    }

    public void setDirectName(String val) throws MgmtException {
        setStringAttribute("DIRECT_NAME", val);
    }

    public IMgmtAttributeMetaData getDirectNameMetaData() throws MgmtException {
        return getAttributeMetaData("DIRECT_NAME");
    }

    /**
     * DIRECT_TYPE and DIRECT_FACTORY have getters and metadata accessors but no setters in this
     * class, unlike DIRECT_NAME.
     */
    public String getDirectType() throws MgmtException {
        return getStringAttribute("DIRECT_TYPE");
    }

    public IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException {
        return getAttributeMetaData("DIRECT_TYPE");
    }

    /**
     * Each call builds a new content-map wrapper over DIRECT_CONTENT_MAP with the create flag
     * false. getDirectUrlMap does the same for DIRECT_URL_MAP.
     */
    public IWSProtocolBean.IWsProtocolContentMapType getDirectContentMap() throws MgmtException {
        return new WSProtocolBean.WsProtocolContentMapType(this, "DIRECT_CONTENT_MAP", false);
    }

    public IMgmtAttributeMetaData getDirectContentMapMetaData() throws MgmtException {
        return getAttributeMetaData("DIRECT_CONTENT_MAP");
    }

    public String getDirectFactory() throws MgmtException {
        return getStringAttribute("DIRECT_FACTORY");
    }

    public IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException {
        return getAttributeMetaData("DIRECT_FACTORY");
    }

    public IWSProtocolBean.IWsProtocolURLMapType getDirectUrlMap() throws MgmtException {
        return new WSProtocolBean.WsProtocolURLMapType(this, "DIRECT_URL_MAP", false);
    }

    public IMgmtAttributeMetaData getDirectUrlMapMetaData() throws MgmtException {
        return getAttributeMetaData("DIRECT_URL_MAP");
    }


    /**
     * This is the map of content entries. Unlike the URL map, it returns typed entry wrappers
     * rather than casting stored attributes.
     */
    public static class AbstractWsProtocolContentMapType extends MgmtMapBase implements IAbstractWSProtocolBean.IAbstractWsProtocolContentMapType {
        public AbstractWsProtocolContentMapType(IMgmtBase parent, String name, boolean create) throws MgmtException {
            super(parent, name, create);
        }

        /**
         * Builds a new WsContentMapItemType for the given key with create set to false, with this
         * map as its parent.
         */
        public IWSProtocolBean.IWsContentMapItemType getItem(String key) throws MgmtException {
            return new WSProtocolBean.WsContentMapItemType(this, key, false);
        }

        /**
         * Builds an entry with create set to true under the name "item", which is the same name
         * getItemMetaData uses. addItem is what stores an entry under a chosen key.
         */
        public IWSProtocolBean.IWsContentMapItemType createItem() throws MgmtException {
        return new WSProtocolBean.WsContentMapItemType(this, "item", true);
        }

        /**
         * Accepts only the typed entry interface, so anything added here can later be read back
         * through getItem as a WsContentMapItemType.
         */
        public void addItem(String key, IWSProtocolBean.IWsContentMapItemType value) throws MgmtException {
            super.add(key, value);
        }

        public void deleteItem(String key) throws MgmtException {
            super.delete(key);
        }

        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException {
            return getAttributeMetaData("item");
        }
    }


    /**
     * This is the map of URL entries. Its values stay untyped IMgmtBeanBase, and getItem casts
     * what MgmtMapBase returns, so a value of another type fails with a ClassCastException.
     */
    public static class AbstractWsProtocolURLMapType extends MgmtMapBase implements IAbstractWSProtocolBean.IAbstractWsProtocolURLMapType {
        public AbstractWsProtocolURLMapType(IMgmtBase parent, String name, boolean create) throws MgmtException {
            super(parent, name, create);
        }

        public IMgmtBeanBase getItem(String key) throws MgmtException {
            return (IMgmtBeanBase)super.getAttribute(key);
        }

        public void addItem(String key, IMgmtBeanBase value) throws MgmtException {
            super.add(key, value);
        }

        public void deleteItem(String key) throws MgmtException {
            super.delete(key);
        }

        /**
         * Metadata is looked up under the fixed name "item", the same as in the content map.
         */
        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException {
            return getAttributeMetaData("item");
        }
    }


    /**
     * Sub-bean for one content-map entry. It holds a JMS_TYPE string and an HTTP_TYPE string, and
     * each can be read, written and described through its own metadata accessor.
     */
    public static class AbstractWsContentMapItemType extends MgmtSubBeanBase implements IAbstractWSProtocolBean.IAbstractWsContentMapItemType {
        public AbstractWsContentMapItemType(IMgmtBase parent, String name, boolean create) throws MgmtException {
            super(parent, name, create);
        }

        public String getJmsType() throws MgmtException {
            return getStringAttribute("JMS_TYPE");
        }

        public void setJmsType(String val) throws MgmtException {
            setStringAttribute("JMS_TYPE", val);
        }

        public IMgmtAttributeMetaData getJmsTypeMetaData() throws MgmtException {
            return getAttributeMetaData("JMS_TYPE");
        }

        public String getHttpType() throws MgmtException {
            return getStringAttribute("HTTP_TYPE");
        }

        public void setHttpType(String val) throws MgmtException {
            setStringAttribute("HTTP_TYPE", val);
        }

        public IMgmtAttributeMetaData getHttpTypeMetaData() throws MgmtException {
            return getAttributeMetaData("HTTP_TYPE");
        }
    }
}
