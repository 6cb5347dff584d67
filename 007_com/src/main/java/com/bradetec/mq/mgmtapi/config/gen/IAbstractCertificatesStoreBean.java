package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.ICertificatesStoreBean;

/**
 * Generated interface of the CertificatesStore configuration bean: the accessors that
 * AbstractCertificatesStoreBean implements. The nested sub-bean and map types are reached
 * through ICertificatesStoreBean's nested types, which extend these.
 */
public interface IAbstractCertificatesStoreBean extends IMgmtBeanBase {

    /**
     * Certificate map keyed by string whose items are plain strings rather than sub-beans, so it
     * has no create method and addItem takes the value directly.
     */
    public interface IAbstractCertificatesType extends IMgmtMapBase {

        public String getItem(String key) throws MgmtException;

        public void addItem(String key, String attrValue) throws MgmtException;

        public void deleteItem(String key) throws MgmtException;

        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * Returns the ICertificatesStoreBean subtype of the map, so callers get the full nested
     * interface rather than this generated one.
     */
    public ICertificatesStoreBean.ICertificatesType getCertificates() throws MgmtException;

    public IMgmtAttributeMetaData getCertificatesMetaData() throws MgmtException;

}
