package com.bradetec.mq.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractCertificatesStoreBean;
import java.util.List;

/**
 * Public interface of the configuration bean for a store of CA certificates; implemented by
 * impl.CertificatesStoreBean over gen.impl.AbstractCertificatesStoreBean.
 */
public interface ICertificatesStoreBean extends IAbstractCertificatesStoreBean {

    public interface ICertificatesType extends IAbstractCertificatesStoreBean.IAbstractCertificatesType { }

    /**
     * Certificates are named by file path; the array form adds several paths in one call.
     */
    public void addCertificates(String[] certificatesPath) throws MgmtException;

    public void addCertificate(String certificatePath) throws MgmtException;

    /**
     * Removal also goes by path, so the path given must match the one the certificate was added
     * under.
     */
    public void removeCertificate(String certificatePath) throws MgmtException;

    /**
     * Raw List; no element type is declared here.
     */
    public List getCertificatesLocations() throws MgmtException;

}
