/*
 * Exposes a certificates store as a bean with one attribute, "CERTIFICATES", handled as a
 * string-keyed map built on MgmtMapBase. getCertificates wraps that attribute in a new
 * CertificatesStoreBean.CertificatesType on each call, and the map's item methods pass keys and
 * values straight to the inherited getAttribute, add and delete.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.mq.mgmtapi.config.ICertificatesStoreBean;
import com.bradetec.mq.mgmtapi.config.constants.ICertificatesStoreConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractCertificatesStoreBean;
import com.bradetec.mq.mgmtapi.config.impl.CertificatesStoreBean;

public abstract class AbstractCertificatesStoreBean extends MgmtBeanBase
    implements
        ICertificatesStoreConstants,
        ICertificatesStoreBean
{
    
    public AbstractCertificatesStoreBean(MgmtBeanFactory theFactory) 
    { 
        super(theFactory); 
    
    }
    
    
    /**
     * Builds a new wrapper each call, so two calls return distinct objects bound to the same
     * "CERTIFICATES" map.
     */
    public ICertificatesStoreBean.ICertificatesType getCertificates() throws MgmtException
    { 
        return (ICertificatesStoreBean.ICertificatesType)new CertificatesStoreBean.CertificatesType(
                this, 
                "CERTIFICATES", 
                false);
        
        
    }
    public static class AbstractCertificatesType 
            extends MgmtMapBase 
            implements IAbstractCertificatesStoreBean.IAbstractCertificatesType 
    { 
        public AbstractCertificatesType(IMgmtBase ctx, String attrName, boolean bInitValues) 
            throws MgmtException 
        { 
            super(ctx, attrName, bInitValues); 
        }
        public String getItem(String key) 
            throws MgmtException
        { 
            // The cast needs the stored value to be a String; any other type raises
            // ClassCastException here.
            return (String)super.getAttribute(key); 
        }
        /**
         * Delegates to MgmtMapBase.add with the key and value unchanged.
         */
        public void addItem(String key, String attrValue) 
            throws MgmtException 
        { 
            super.add(key, attrValue); 
        }
        public void deleteItem(String key) 
            throws MgmtException 
        { 
            super.delete(key); 
        }
        
        /**
         * Uses the single key "item" and takes no key argument, so every entry shares one metadata
         * record.
         */
        public IMgmtAttributeMetaData getItemMetaData() 
            throws MgmtException 
        { 
            return getAttributeMetaData("item"); 
        }
        
    }
    
    /**
     * Returns metadata for the map as a whole, whereas getItemMetaData describes its entries.
     */
    public IMgmtAttributeMetaData getCertificatesMetaData() 
        throws MgmtException 
    { 
        return getAttributeMetaData("CERTIFICATES"); 
    }
    
}
