/*
 * Exposes the configuration of an acceptor protocol as typed accessors over attributes held by
 * MgmtBeanBase, each keyed by a fixed string. Two attributes are maps rather than values.
 * DIRECT_CONTENT_MAP holds typed items with JMS_TYPE and HTTP_TYPE strings, and DIRECT_URL_MAP
 * holds untyped IMgmtBeanBase entries. For each map, the bean's getter builds a new map wrapper
 * with this bean as parent. The wrapper then adds, deletes and looks up entries by string ID
 * through MgmtMapBase.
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
import com.bradetec.mq.mgmtapi.config.IAcceptorProtocolBean;
import com.bradetec.mq.mgmtapi.config.constants.IAcceptorProtocolConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorProtocolBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorProtocolBean;

/**
 * Abstract, so it is only used through a concrete subclass. Attribute keys appear as string
 * literals rather than through the constants interface.
 */
public abstract class AbstractAcceptorProtocolBean extends MgmtBeanBase implements
        IAcceptorProtocolConstants, IAcceptorProtocolBean
{

    public AbstractAcceptorProtocolBean(MgmtBeanFactory mgmtBeanFactory)
    {
        super(mgmtBeanFactory);
    }

    public String getDirectName() throws MgmtException
    {
        return getStringAttribute("DIRECT_NAME");
    }

    public void setDirectName(String directName) throws MgmtException
    {
        setStringAttribute("DIRECT_NAME", directName);
    }

    public IMgmtAttributeMetaData getDirectNameMetaData() throws MgmtException
    {
        return getAttributeMetaData("DIRECT_NAME");
    }

    /**
     * DIRECT_TYPE, like DIRECT_FACTORY below, has no setter in this class, only a getter and
     * metadata.
     */
    public String getDirectType() throws MgmtException
    {
        return getStringAttribute("DIRECT_TYPE");
    }

    public IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException
    {
        return getAttributeMetaData("DIRECT_TYPE");
    }

    /**
     * Returns a new map wrapper on each call, bound to this bean and DIRECT_CONTENT_MAP with the
     * flag false. Entries are changed through the returned object, not through a setter here.
     */
    public IAcceptorProtocolBean.IAcceptorDirectContentMapType getDirectContentMap()
            throws MgmtException
    {
        return new AcceptorProtocolBean.AcceptorDirectContentMapType(this, "DIRECT_CONTENT_MAP", false);
    }

    public IMgmtAttributeMetaData getDirectContentMapMetaData() throws MgmtException
    {
        return getAttributeMetaData("DIRECT_CONTENT_MAP");
    }

    public String getDirectFactory() throws MgmtException
    {
        return getStringAttribute("DIRECT_FACTORY");
    }

    public IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException
    {
        return getAttributeMetaData("DIRECT_FACTORY");
    }

    /**
     * Same pattern as getDirectContentMap: a fresh wrapper for DIRECT_URL_MAP per call, with the
     * flag false.
     */
    public IAcceptorProtocolBean.IHttpDirectURLMapType getDirectUrlMap() throws MgmtException
    {
        return new AcceptorProtocolBean.HttpDirectURLMapType(this, "DIRECT_URL_MAP", false);
    }

    public IMgmtAttributeMetaData getDirectUrlMapMetaData() throws MgmtException
    {
        return getAttributeMetaData("DIRECT_URL_MAP");
    }

    /**
     * Map of content items keyed by string ID. getItem and createItem build item objects, while
     * addItem and deleteItem forward to MgmtMapBase.add and delete.
     */
    public static class AbstractAcceptorDirectContentMapType extends MgmtMapBase implements
            IAbstractAcceptorProtocolBean.IAbstractAcceptorDirectContentMapType
    {

        public AbstractAcceptorDirectContentMapType(IMgmtBase mgmtBase, String attr, boolean isSet)
                throws MgmtException
        {
            super(mgmtBase, attr, isSet);
        }

        /**
         * Builds a new item object named by strID with the flag false, rather than fetching a
         * stored instance. Each call gives a distinct object for the same ID.
         */
        public IAcceptorProtocolBean.IAcceptorDirectContentMapItemType getItem(String strID)
                throws MgmtException
        {
            return new AcceptorProtocolBean.AcceptorDirectContentMapItemType(this, strID, false);
        }

        /**
         * The item is constructed under the name "item" with the flag true, not under a caller's
         * ID. An ID is only supplied later, when the item is passed to addItem.
         */
        public IAcceptorProtocolBean.IAcceptorDirectContentMapItemType createItem()
                throws MgmtException
        {
            return new AcceptorProtocolBean.AcceptorDirectContentMapItemType(this, "item", true);
        }

        /**
         * Delegates to MgmtMapBase.add with the caller's ID. Whatever happens on a duplicate or
         * null ID is decided there, not here.
         */
        public void addItem(String strID,
                            IAcceptorProtocolBean.IAcceptorDirectContentMapItemType item)
                throws MgmtException
        {
            super.add(strID, item);
        }

        public void deleteItem(String strID) throws MgmtException
        {
            super.delete(strID);
        }

        /**
         * Uses the same "item" name that createItem passes, so it returns the metadata stored
         * under that name.
         */
        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException
        {
            return getAttributeMetaData("item");
        }
    }

    /**
     * Holds untyped entries. Items are plain IMgmtBeanBase values, and there is no createItem, so
     * callers must obtain item objects elsewhere before calling addItem.
     */
    public static class AbstractHttpDirectURLMapType extends MgmtMapBase implements
            IAbstractAcceptorProtocolBean.IAbstractHttpDirectURLMapType
    {

        public AbstractHttpDirectURLMapType(IMgmtBase mgmtBase, String attr, boolean isSet)
                throws MgmtException
        {
            super(mgmtBase, attr, isSet);
        }

        /**
         * Looks the entry up through MgmtMapBase.getAttribute and casts it. A stored value that is
         * not an IMgmtBeanBase makes the cast throw ClassCastException.
         */
        public IMgmtBeanBase getItem(String strID) throws MgmtException
        {
            return (IMgmtBeanBase) super.getAttribute(strID);
        }

        public void addItem(String strID, IMgmtBeanBase item) throws MgmtException
        {
            super.add(strID, item);
        }

        public void deleteItem(String strID) throws MgmtException
        {
            super.delete(strID);
        }

        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException
        {
            return getAttributeMetaData("item");
        }
    }

    /**
     * One content map entry with two string attributes, JMS_TYPE and HTTP_TYPE. Both are read and
     * written through the inherited string helpers on this sub-bean.
     */
    public static class AbstractAcceptorDirectContentMapItemType extends MgmtSubBeanBase implements
            IAbstractAcceptorProtocolBean.IAbstractAcceptorDirectContentMapItemType
    {

        public AbstractAcceptorDirectContentMapItemType(IMgmtBase mgmtBase, String attr,
                                                        boolean isSet) throws MgmtException
        {
            super(mgmtBase, attr, isSet);
        }

        public String getJmsType() throws MgmtException
        {
            return getStringAttribute("JMS_TYPE");
        }

        public void setJmsType(String jmsType) throws MgmtException
        {
            setStringAttribute("JMS_TYPE", jmsType);
        }

        public IMgmtAttributeMetaData getJmsTypeMetaData() throws MgmtException
        {
            return getAttributeMetaData("JMS_TYPE");
        }

        public String getHttpType() throws MgmtException
        {
            return getStringAttribute("HTTP_TYPE");
        }

        public void setHttpType(String httpType) throws MgmtException
        {
            setStringAttribute("HTTP_TYPE", httpType);
        }

        public IMgmtAttributeMetaData getHttpTypeMetaData() throws MgmtException
        {
            return getAttributeMetaData("HTTP_TYPE");
        }
    }
}
