/*
 * Configuration bean for a direct acceptor protocol, holding a URL map plus pass-through content
 * map types. Its three create methods each build a URL receive, one-way send or request-reply send
 * bean with a unique name and its own type string, and return it unattached. When the caller
 * inserts it into the URL map, a key already used by a sibling path in the bean factory is
 * refused.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorProtocolBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorUrlReceiveBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorUrlSendOnewayBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorUrlSendReplyBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAcceptorProtocolBean;

public class AcceptorProtocolBean extends AbstractAcceptorProtocolBean implements IAcceptorProtocolBean {

    /**
     * URL map keyed by name; unlike a plain map removal, deleteItem also deletes the bean from the
     * factory.
     */
    public static class HttpDirectURLMapType extends AbstractAcceptorProtocolBean.AbstractHttpDirectURLMapType implements IAcceptorProtocolBean.IHttpDirectURLMapType {
        public HttpDirectURLMapType(IMgmtBase base, String name, boolean isNew) throws MgmtException {
            super(base, name, isNew);
        }

        public void addItem(String key, IMgmtBeanBase value) throws MgmtException {
            // isNameUnique is true when the path is already taken, so this rejects duplicate keys,
            // and nothing is added when it throws.
            if (isNameUnique(key, value))
            {
                throw new MgmtException("Acceptor's name is not unique: " + key);  
            }
            super.addItem(key, value);
        }

        public void deleteItem(String key) throws MgmtException {
            // Looked up before the entry is removed, since the bean is still needed for
            // deleteBean.
            IMgmtBeanBase value = getItem(key);
            super.delete(key);
            getMgmtBeanFactory().deleteBean(value);
        }

        /**
         * Example: a value named /root/proto/u1 with key in1 checks /root/proto/in1; true means a
         * bean is already there.
         */
        protected boolean isNameUnique(String key, IMgmtBeanBase value)
        {
            // get parent path to see if there are other beans with this name
            String path = value.getConfigBeanName();
            
            // The name must contain '/'; otherwise lastSlash is -1 and substring throws
            // StringIndexOutOfBoundsException.
            int lastSlash = path.lastIndexOf('/');
            String parentPath = path.substring(0, lastSlash);
            String childName = parentPath + "/" + key;
                            
    
            // see if there is another acceptor with this name
            return this.getMgmtBeanFactory().pathExists(childName);
        }
    }
    
    public static class AcceptorDirectContentMapType extends AbstractAcceptorProtocolBean.AbstractAcceptorDirectContentMapType implements IAcceptorProtocolBean.IAcceptorDirectContentMapType {
        public AcceptorDirectContentMapType(IMgmtBase base, String name, boolean isNew) throws MgmtException {
            super(base, name, isNew);
        }
    }
    
    public static class AcceptorDirectContentMapItemType extends AbstractAcceptorProtocolBean.AbstractAcceptorDirectContentMapItemType implements IAcceptorProtocolBean.IAcceptorDirectContentMapItemType {
        public AcceptorDirectContentMapItemType(IMgmtBase base, String name, boolean isNew) throws MgmtException {
            super(base, name, isNew);
        }
    }
    
    public AcceptorProtocolBean(MgmtBeanFactory factory) {
        super(factory);
    }

    public IAcceptorUrlReceiveBean createAcceptorUrlReceiveBean() throws MgmtException {
        AcceptorUrlReceiveBean bean = new AcceptorUrlReceiveBean(this.getMgmtBeanFactory());
        // The returned bean stands alone until the caller adds it to the URL map.
        bean.createBean(this.createUniqueName(false), "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_RECEIVE", 
            "103", "7.6");
        return bean;
    }

    public IAcceptorUrlSendOnewayBean createAcceptorUrlSendOnewayBean() throws MgmtException {
    	AcceptorUrlSendOnewayBean bean = new AcceptorUrlSendOnewayBean(this.getMgmtBeanFactory());
        // The other two create methods differ from this one only in bean class and type string.
        bean.createBean(this.createUniqueName(false), "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_ONEWAY", 
            "103", "7.6");
        return bean;
    }

    public IAcceptorUrlSendReplyBean createAcceptorUrlSendReplyBean() throws MgmtException {
        AcceptorUrlSendReplyBean bean = new AcceptorUrlSendReplyBean(this.getMgmtBeanFactory());
        bean.createBean(this.createUniqueName(false), "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_REPLY", 
            "103", "7.6");
        return bean;
    }
}
