/*
 * Configuration bean for the SOAP form of a direct acceptor protocol, with pass-through content
 * map types and a URL map that rejects keys already present as sibling paths in the bean factory
 * and removes deleted beans from the factory. Its create methods build URL receive, one-way send
 * and request-reply send beans using the same classes and type strings as the plain protocol bean,
 * and leave them unattached.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorProtocolSoapBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorUrlReceiveBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorUrlSendOnewayBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorUrlSendReplyBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAcceptorProtocolSoapBean;

public class AcceptorProtocolSoapBean extends AbstractAcceptorProtocolSoapBean implements IAcceptorProtocolSoapBean {

    /**
     * Map of URL beans; add and delete both consult the bean factory, not only the map itself.
     */
    public static class HttpDirectURLMapType extends AbstractAcceptorProtocolSoapBean.AbstractHttpDirectURLMapType implements IAcceptorProtocolSoapBean.IHttpDirectURLMapType {
        public HttpDirectURLMapType(IMgmtBase base, String name, boolean isNew) throws MgmtException {
            super(base, name, isNew);
        }

        public void addItem(String key, IMgmtBeanBase value) throws MgmtException {
            // Rejects the key when the factory already has a bean at the same sibling path; the
            // map is unchanged on failure.
            if (isNameUnique(key, value))
            {
                throw new MgmtException("Acceptor's name is not unique: " + key);  
            }
            super.addItem(key, value);
        }

        public void deleteItem(String key) throws MgmtException {
            // Kept in a local so the factory can still delete the bean after its entry leaves the
            // map.
            IMgmtBeanBase value = getItem(key);
            super.delete(key);
            getMgmtBeanFactory().deleteBean(value);
        }

        /**
         * True when the key is taken. Example: config bean name /s/proto/a1 with key recv checks
         * /s/proto/recv.
         */
        protected boolean isNameUnique(String key, IMgmtBeanBase value)
        {
            // get parent path to see if there are other beans with this name
            String path = value.getConfigBeanName();
            
            // No '/' in the name means lastSlash is -1, and substring throws
            // StringIndexOutOfBoundsException.
            int lastSlash = path.lastIndexOf('/');
            String parentPath = path.substring(0, lastSlash);
            String childName = parentPath + "/" + key;
                            
    
            // see if there is another acceptor with this name
            return this.getMgmtBeanFactory().pathExists(childName);
        }
    }
    
    public static class AcceptorDirectContentMapType extends AbstractAcceptorProtocolSoapBean.AbstractAcceptorDirectContentMapType implements IAcceptorProtocolSoapBean.IAcceptorDirectContentMapType {
        public AcceptorDirectContentMapType(IMgmtBase base, String name, boolean isNew) throws MgmtException {
            super(base, name, isNew);
        }
    }
    
    public static class AcceptorDirectContentMapItemType extends AbstractAcceptorProtocolSoapBean.AbstractAcceptorDirectContentMapItemType implements IAcceptorProtocolSoapBean.IAcceptorDirectContentMapItemType {
        public AcceptorDirectContentMapItemType(IMgmtBase base, String name, boolean isNew) throws MgmtException {
            super(base, name, isNew);
        }
    }
    
    public AcceptorProtocolSoapBean(MgmtBeanFactory factory) {
        super(factory);
    }

    public IAcceptorUrlReceiveBean createAcceptorUrlReceiveBean() throws MgmtException {
        // Named via createUniqueName on this bean; the caller still has to add the result to the
        // URL map.
        AcceptorUrlReceiveBean bean = new AcceptorUrlReceiveBean(this.getMgmtBeanFactory());
        bean.createBean(this.createUniqueName(false), "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_RECEIVE", 
            "103", "7.6");
        return bean;
    }

    public IAcceptorUrlSendOnewayBean createAcceptorUrlSendOnewayBean() throws MgmtException {
        AcceptorUrlSendOnewayBean bean = new AcceptorUrlSendOnewayBean(this.getMgmtBeanFactory());
        bean.createBean(this.createUniqueName(false), "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_ONEWAY", 
            "103", "7.6");
        return bean;
    }

    public IAcceptorUrlSendReplyBean createAcceptorUrlSendReplyBean() throws MgmtException {
        // Same steps as the other create methods, with the request-reply class and type string.
        AcceptorUrlSendReplyBean bean = new AcceptorUrlSendReplyBean(this.getMgmtBeanFactory());
        bean.createBean(this.createUniqueName(false), "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_REPLY", 
            "103", "7.6");
        return bean;
    }
}
