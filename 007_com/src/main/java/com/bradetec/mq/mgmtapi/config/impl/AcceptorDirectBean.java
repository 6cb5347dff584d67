/*
 * Holds a direct acceptor's configuration: a keyed protocol map, pass-through SSL and JSSE
 * parameter types, and factory methods for three kinds of protocol bean. Creating a bean and
 * adding it to the map are separate calls, and the map's addItem picks its duplicate check by bean
 * type. Once setParent links an acceptors bean, saving first has that parent validate this
 * acceptor.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorDirectBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorProtocolBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorProtocolJmsBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorProtocolSoapBean;
import com.bradetec.mq.mgmtapi.config.IWSProtocolBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAcceptorDirectBean;
import com.bradetec.mx.config.ConfigFactory;

import java.util.Iterator;
import java.util.List;

public class AcceptorDirectBean extends AbstractAcceptorDirectBean implements IAcceptorDirectBean {

    public static class AcceptorProtocolMapType extends AbstractAcceptorDirectBean.AbstractAcceptorProtocolMapType implements IAcceptorDirectBean.IAcceptorProtocolMapType {
        public AcceptorProtocolMapType(IMgmtBase base, String name, boolean isNew) throws MgmtException {
            super(base, name, isNew);
        }
        /* (non-Javadoc)
         * @see com.bradetec.mq.mgmtapi.config.IAcceptorDirectBean.IAcceptorProtocolMapType#addItem(java.lang.String, com.bradetec.ma.mgmtapi.config.IMgmtBeanBase)
         */
        public void addItem(String key, IMgmtBeanBase value) throws MgmtException {
            // Web-services beans are compared by config bean name, not by key, so one bean cannot
            // be listed twice under different keys.
            if(value instanceof IWSProtocolBean)
            {
                AcceptorDirectBean.isUniqueConfiguration(this, value.getConfigBeanName());
                super.addItem(key, value);
            }
            else
            {
                // True means a bean already sits at parentPath/key, so the add is refused before
                // the map changes.
                if (isNameUnique(key, value))
                {
                    throw new MgmtException("Acceptor's name is not unique: " + key);  
                }
                super.addItem(key, value);
            }
        }

        /**
         * Besides removing the map entry, this also deletes the bean through the factory; the bean
         * is fetched first so it can still be passed to deleteBean.
         */
        public void deleteItem(String key) throws MgmtException {
            IMgmtBeanBase value = getItem(key);
            super.delete(key);
            getMgmtBeanFactory().deleteBean(value);
        }

        /**
         * Returns true when the key is already taken. Example: a value named /cfg/acc/p1 with key
         * soapIn checks /cfg/acc/soapIn.
         */
        protected boolean isNameUnique(String key, IMgmtBeanBase value)
        {
            // get parent path to see if there are other beans with this name
            String path = value.getConfigBeanName();
            
            // A name without '/' gives -1 here, and substring(0, -1) throws
            // StringIndexOutOfBoundsException.
            int lastSlash = path.lastIndexOf('/');
            String parentPath = path.substring(0, lastSlash);
            String childName = parentPath + "/" + key;
                            
    
            // see if there is another acceptor with this name
            return this.getMgmtBeanFactory().pathExists(childName);
        }
    }
    
    public static class SslParametersType extends AbstractAcceptorDirectBean.AbstractSslParametersType implements IAcceptorDirectBean.ISslParametersType {
        public SslParametersType(IMgmtBase base, String name, boolean isNew) throws MgmtException {
            super(base, name, isNew);
        }
    }
    
    public static class JsseParametersType extends AbstractAcceptorDirectBean.AbstractJsseParametersType implements IAcceptorDirectBean.IJsseParametersType {
        public JsseParametersType(IMgmtBase base, String name, boolean isNew) throws MgmtException {
            super(base, name, isNew);
        }
    }
    
    public AcceptorDirectBean(MgmtBeanFactory factory) {
        super(factory);
    }

    /* (non-Javadoc)
     * @see com.bradetec.mq.mgmtapi.config.IAcceptorDirectBean#createProtocolBean()
     */
    public IAcceptorProtocolBean createProtocolBean() throws MgmtException {
        // Only builds and names the bean; the caller must add it to the protocol map, where the
        // duplicate check runs.
        AcceptorProtocolBean bean = new AcceptorProtocolBean(this.getMgmtBeanFactory());
        bean.createBean(this.createUniqueName(false), "MQ_ACCEPTOR_DIRECT_PROTOCOL", 
            "103", "7.6");
        return bean;
    }

    public IAcceptorProtocolJmsBean createProtocolJmsBean() throws MgmtException {
        // JMS variant; like the others, the bean is returned unattached.
        AcceptorProtocolJmsBean bean = new AcceptorProtocolJmsBean(this.getMgmtBeanFactory());
        bean.createBean(this.createUniqueName(false), "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS", 
            "103", "7.6");
        return bean;
    }
    
    public IAcceptorProtocolSoapBean createProtocolSoapBean() throws MgmtException {
        AcceptorProtocolSoapBean bean = new AcceptorProtocolSoapBean(this.getMgmtBeanFactory());
        bean.createBean(this.createUniqueName(false), "MQ_ACCEPTOR_DIRECT_PROTOCOL_SOAP", 
            "103", "7.6");
        return bean;
    }

    /**
     * Add a web services protocol bean as a child to this entity
     * @exception MgmtException
     */
    public void addWSProtocolBean(IMgmtBeanBase bean) throws MgmtException {

        // Keyed by a fresh GUID; a web-services bean is then checked by config bean name, and any
        // other bean by the sibling-path key check.
        this.getProtocols().addItem(ConfigFactory.createGUID(), bean);
    }
        
    /**
     * Signals a duplicate only by throwing; entries that are not web-services beans are skipped,
     * and an empty map passes.
     */
    private static void isUniqueConfiguration(IAcceptorProtocolMapType protocolMap, String value) throws MgmtException {
        List keyNames = protocolMap.getKeyNames();
        Iterator keyIter = keyNames.iterator();
        IMgmtBeanBase beanBase;
        String beanName;

        // Go through all protocols and make sure the same WS protocol is not already configured
        while(keyIter.hasNext())
        {
            beanBase = protocolMap.getItem((String)keyIter.next());
            if(beanBase instanceof IWSProtocolBean)
            {
                // check for duplicate (same config bean name)
                beanName = beanBase.getConfigBeanName();
                // equals is called on each listed bean's name, so that name must be non-null.
                if(beanName.equals(value))
                    throw new com.bradetec.ma.mgmtapi.config.MgmtException("Duplicate, already in protocols list.");
            }
        }
    }


    /**
     * Until this is called, saveBean skips parent validation.
     */
    void setParent(AcceptorsBean parent)
    {
        m_parentBean = parent;
    }

    /**
     * An exception from the parent's validation stops the save before super.saveBean runs.
     */
    protected void saveBean() throws Exception {
        if(m_parentBean!=null)
            m_parentBean.validateAcceptorBean(this);
        super.saveBean();
    }

    private AcceptorsBean m_parentBean = null;
}
