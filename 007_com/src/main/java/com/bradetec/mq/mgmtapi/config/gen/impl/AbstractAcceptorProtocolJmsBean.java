/*
 * Exposes the configuration of a JMS acceptor protocol as typed accessors over attributes stored
 * by MgmtBeanBase under fixed key strings. Scalar keys go straight to the inherited string or
 * metadata helpers. DIRECT_CONTENT_MAP and DIRECT_URL_MAP are reached through map wrappers that
 * each getter constructs afresh with this bean as parent. The content map hands out typed items
 * holding JMS_TYPE and HTTP_TYPE strings. The URL map stores untyped IMgmtBeanBase entries, keyed
 * by string ID through MgmtMapBase.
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
import com.bradetec.mq.mgmtapi.config.IAcceptorProtocolJmsBean;
import com.bradetec.mq.mgmtapi.config.constants.IAcceptorProtocolJmsConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorProtocolJmsBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorProtocolJmsBean;

/**
 * Abstract, so only a concrete subclass is created. Keys below are string literals, although the
 * constants interface is implemented.
 */
public abstract class AbstractAcceptorProtocolJmsBean extends MgmtBeanBase implements
        IAcceptorProtocolJmsConstants, IAcceptorProtocolJmsBean
{

    /**
     * Forwards the factory to MgmtBeanBase and keeps no state here.
     */
    public AbstractAcceptorProtocolJmsBean(MgmtBeanFactory mgmtBeanFactory)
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
     * DIRECT_TYPE and DIRECT_FACTORY are readable with metadata but have no setter in this class.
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
     * Constructs a new content map wrapper per call, with this bean as parent, the
     * DIRECT_CONTENT_MAP key and the flag false. Nothing is cached, and entries change through the
     * returned wrapper.
     */
    public IAcceptorProtocolJmsBean.IAcceptorDirectContentMapType getDirectContentMap()
            throws MgmtException
    {
        return new AcceptorProtocolJmsBean.AcceptorDirectContentMapType(this, "DIRECT_CONTENT_MAP", false);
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
     * Builds a fresh DIRECT_URL_MAP wrapper per call, with the flag false, following the same
     * pattern as the content map getter.
     */
    public IAcceptorProtocolJmsBean.IHttpDirectURLMapType getDirectUrlMap() throws MgmtException
    {
        return new AcceptorProtocolJmsBean.HttpDirectURLMapType(this, "DIRECT_URL_MAP", false);
    }

    public IMgmtAttributeMetaData getDirectUrlMapMetaData() throws MgmtException
    {
        return getAttributeMetaData("DIRECT_URL_MAP");
    }

    /**
     * Keyed map of typed content items. It builds item objects itself and forwards add and delete
     * by ID to MgmtMapBase.
     */
    public static class AbstractAcceptorDirectContentMapType extends MgmtMapBase implements
            IAbstractAcceptorProtocolJmsBean.IAbstractAcceptorDirectContentMapType
    {

        public AbstractAcceptorDirectContentMapType(IMgmtBase mgmtBase, String attr, boolean isSet)
                throws MgmtException
        {
            super(mgmtBase, attr, isSet);
        }

        /**
         * Creates a new item object for strID with the flag false on each call. It looks up no
         * cached instance, so two calls with one ID return distinct objects.
         */
        public IAcceptorProtocolJmsBean.IAcceptorDirectContentMapItemType getItem(String strID)
                throws MgmtException
        {
            return new AcceptorProtocolJmsBean.AcceptorDirectContentMapItemType(this, strID, false);
        }

        /**
         * Differs from getItem in two ways: the name is the literal "item" and the flag is true.
         * The caller's ID only comes in through addItem.
         */
        public IAcceptorProtocolJmsBean.IAcceptorDirectContentMapItemType createItem()
                throws MgmtException
        {
            return new AcceptorProtocolJmsBean.AcceptorDirectContentMapItemType(this, "item", true);
        }

        /**
         * Passes the ID and item to MgmtMapBase.add, which alone decides how duplicates or nulls
         * are treated.
         */
        public void addItem(String strID,
                            IAcceptorProtocolJmsBean.IAcceptorDirectContentMapItemType item)
                throws MgmtException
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
     * Map of untyped IMgmtBeanBase entries. It offers no createItem, so the entry passed to
     * addItem comes from the caller.
     */
    public static class AbstractHttpDirectURLMapType extends MgmtMapBase implements
            IAbstractAcceptorProtocolJmsBean.IAbstractHttpDirectURLMapType
    {

        public AbstractHttpDirectURLMapType(IMgmtBase mgmtBase, String attr, boolean isSet)
                throws MgmtException
        {
            super(mgmtBase, attr, isSet);
        }

        /**
         * Fetches the stored value through MgmtMapBase.getAttribute and casts it. The cast throws
         * ClassCastException if the value is not an IMgmtBeanBase.
         */
        public IMgmtBeanBase getItem(String strID) throws MgmtException
        {
            return (IMgmtBeanBase) super.getAttribute(strID);
        }

        /**
         * Forwards to MgmtMapBase.add under the caller's ID, with no type or ID check in this
         * class.
         */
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
     * A single content map entry holding the JMS_TYPE and HTTP_TYPE strings in this sub-bean
     * through the inherited string helpers.
     */
    public static class AbstractAcceptorDirectContentMapItemType extends MgmtSubBeanBase implements
            IAbstractAcceptorProtocolJmsBean.IAbstractAcceptorDirectContentMapItemType
    {

        public AbstractAcceptorDirectContentMapItemType(IMgmtBase mgmtBase, String attr,
                                                        boolean isSet) throws MgmtException
        {
            super(mgmtBase, attr, isSet);
        }

        /**
         * Accepts any string, null included, without validation here. Any checking is up to
         * setStringAttribute.
         */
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
