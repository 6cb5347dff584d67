/*
 * Manages a web-service protocol configuration bean whose data is kept under a "_Default" child of
 * the given config path. Creating it records the last path segment as its direct name and fills
 * the content map with three default HTTP-to-JMS type pairs; loading uses the same suffixed path.
 * URL endpoint beans are created as children and linked back to this bean. The URL map restores
 * that link on every lookup, so endpoints can check their URL against their siblings. Deletion is
 * handed to the MQ bean factory.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IWSProtocolBean;
import com.bradetec.mq.mgmtapi.config.IWSProtocolUrlEndpointBean;
import com.bradetec.mq.mgmtapi.config.MQMgmtBeanFactory;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractWSProtocolBean;
import com.bradetec.mx.config.ConfigFactory;

public class WSProtocolBean extends 
        AbstractWSProtocolBean 
                implements IWSProtocolBean
{
    
    /**
     * HTTP content type patterns paired with the JMS message type each maps to; createBean copies
     * each pair into a new content map item.
     */
    private static final String[][] DEFAULT_CONTENT_MAP = {
            {"text/xml", "XML"}, 
            {"text/*", "TEXT"},
            {"multipart/*", "MULTIPART"}
    };
    
    public WSProtocolBean(
            MgmtBeanFactory aMgmtBeanFactory) 
    {
        super(aMgmtBeanFactory);
    }

// methods


    public void createBean(
            final String aConfigBeanName, 
            final String aBeanTypeName, 
            final String aPersistSet, 
            final String aVersion) 
                    throws MgmtException 
    {
        // Create and load both append "_Default", so "protocols/ws1" is stored at
        // "protocols/ws1/_Default" and both methods address the same path.
        String name = aConfigBeanName + "/" + "_Default";
        super.createBean(name, aBeanTypeName, aPersistSet, aVersion);
        
        //set directName
        String beanName = aConfigBeanName
                .substring(aConfigBeanName.lastIndexOf('/') + 1);
        // The direct name is the text after the last slash, e.g. "ws1" for "protocols/ws1"; with
        // no slash, lastIndexOf gives -1 and the whole name is used. This must happen during
        // creation, because setDirectName below refuses any change once isNewBean() is false.
        setDirectName(beanName);
        
        //set default ContentMap
        IWsProtocolContentMapType cm = getDirectContentMap();
        for(int i = 0 ; i < DEFAULT_CONTENT_MAP.length; i++)
        {
            IWsContentMapItemType item = cm.createItem();
            item.setHttpType(DEFAULT_CONTENT_MAP[i][0]);
            item.setJmsType(DEFAULT_CONTENT_MAP[i][1]);
            
            // Each default item is keyed by a freshly generated GUID rather than by its type
            // string.
            cm.addItem(ConfigFactory.createGUID(), item);
        }
        
        createFolderElement();
    }


    
    public void loadBean(
            final String aConfigBeanName, 
            final String aVersion) 
                    throws MgmtException 
    {
        String name = aConfigBeanName + "/" + "_Default";
        super.loadBean(name, aVersion);
    }


    
    protected void saveBean() throws Exception
    {
        super.saveBean();
    }


    
    protected void deleteBean() throws Exception
    {
        MQMgmtBeanFactory factory = (MQMgmtBeanFactory)getMgmtBeanFactory();
        // The factory is cast to MQMgmtBeanFactory, so any other factory type raises
        // ClassCastException here.
        factory.deleteWSProtocolBean(this);
    }


    
    public IWSProtocolUrlEndpointBean createWSProtocolUrlEndpointBean()
            throws MgmtException
    {
        String name = createUniqueName(false);
        WSProtocolUrlEndpointBean bean = new WSProtocolUrlEndpointBean(getMgmtBeanFactory());
        // The parent link is set before creation so that setUrl on the new endpoint checks its URL
        // against this protocol's URL map.
        bean.setParent(this);
        bean.createBean(name, "MQ_WS_PROTOCOL_URL_ENDPOINT",
            "103",
            "7.6");
        return bean;
    }

    public void setDirectName(String aDIRECT_NAME) 
        throws MgmtException 
    {
        // The direct name may only be set while the bean is new; any later call throws.
        if ( ! isNewBean() ) {
            throw new MgmtException(
                "Changing DIRECT_NAME attribute isn't supported.");
        }
        super.setDirectName(aDIRECT_NAME);
    }
    
// nested classes

    public static class WsProtocolContentMapType 
            extends 
                    AbstractWSProtocolBean.AbstractWsProtocolContentMapType	
                            implements 
                                    IWSProtocolBean.IWsProtocolContentMapType 
    {
        public WsProtocolContentMapType(
                IMgmtBase aParent, 
                String aName,
                boolean aIsGroupContainer) 
                        throws MgmtException 
        {
            super(aParent, aName, aIsGroupContainer);
        }
    }

    public static class WsProtocolURLMapType 
            extends 
                    AbstractWSProtocolBean.AbstractWsProtocolURLMapType	
                            implements 
                                    IWSProtocolBean.IWsProtocolURLMapType 
    {
        public WsProtocolURLMapType(
                IMgmtBase aParent, 
                String aName,
                boolean aIsGroupContainer) 
                        throws MgmtException 
        {
            super(aParent, aName, aIsGroupContainer);
        }
        
    //methods
        public void addItem(final String aKeyName, final IMgmtBeanBase aBeanObext)
            throws MgmtException
        {
            // isNameUnique returns true when a sibling path with this key already exists, and in
            // that case the item is refused.
            if ( isNameUnique(aKeyName, aBeanObext) ) {
                throw new MgmtException("Name is not unique: " + aKeyName);
            }
            super.addItem(aKeyName, aBeanObext);
        }


        public IMgmtBeanBase getItem(final String aName) throws MgmtException
        {
            IMgmtBeanBase bb = super.getItem(aName);
            if (bb == null) {
                return null;
            }
            WSProtocolUrlEndpointBean bean = (WSProtocolUrlEndpointBean)bb;
            WSProtocolBean wspBean = (WSProtocolBean)getParent();
            // The parent link is reattached on every lookup so that the returned endpoint's setUrl
            // performs the uniqueness check; an item that is not a WSProtocolUrlEndpointBean fails
            // the cast.
            bean.setParent(wspBean);
            return bean;
        }

        
        public void deleteItem(final String aName) throws MgmtException
        {
            // get the bean to delete. super().delete() doesn't return item.
            IMgmtBeanBase bean = getItem(aName);
            // this removes bean from JMQ tree
            super.delete(aName);

            // Removal from the map comes first, then the factory deletes the endpoint's own
            // configuration using the bean fetched above.
            getMgmtBeanFactory().deleteBean(bean);
        }
        
    // utilities
        
        /**
         * Returns true if a bean named aName already exists next to
         * the given bean's config path.
         */
        protected boolean isNameUnique(String name, final IMgmtBeanBase aBeanObext)
        {
            String name1 = aBeanObext.getConfigBeanName();
            int i = name1.lastIndexOf('/');
            // For a bean at "ws/ep1" and key "ep2", this checks "ws/ep2"; a config name without a
            // slash makes substring(0, -1) throw StringIndexOutOfBoundsException.
            name1 = name1.substring(0, i);
            name1 += '/' + name;
            return getMgmtBeanFactory().pathExists(name1);
        }
        
    }

    
    public static class WsContentMapItemType 
            extends 
                    AbstractWSProtocolBean.AbstractWsContentMapItemType 
                            implements 
                                    IWSProtocolBean.IWsContentMapItemType 
    {
        public WsContentMapItemType(
                IMgmtBase aParent, 
                String aName,
                boolean aIsGroupContainer) 
                        throws MgmtException 
        {
            super(aParent, aName, aIsGroupContainer);
        }
    }

}
