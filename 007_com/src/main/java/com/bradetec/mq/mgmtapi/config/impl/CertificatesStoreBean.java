package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.ICertificatesStoreBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractCertificatesStoreBean;
import com.bradetec.mx.config.ConfigTypeException;
import com.bradetec.mx.config.IConfigBeanFile;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.security.ssl.CertUtil;

import java.util.List;

public class CertificatesStoreBean extends AbstractCertificatesStoreBean implements ICertificatesStoreBean {

    private static final String SONICFS_PREFIX = "sonicfs:///";

    public CertificatesStoreBean(MgmtBeanFactory mgmtBeanFactory) {
        super(mgmtBeanFactory);
    }

    public void addCertificates(String[] certificatesPath) throws  MgmtException {
        // Paths are added one at a time, so if one fails the loop stops and the paths before it
        // stay in the list.
        for (int i=0; i<certificatesPath.length; i++) {
            addCertificate(certificatesPath[i]);
        }
    }

    public void addCertificate(String certificatePath) throws  MgmtException {
        // The checks run in this order, prefix then certificate validation, so no invalid path
        // reaches the list.
        if (!certificatePath.startsWith(SONICFS_PREFIX)) {
            throw new MgmtException("Invalid sonicfs URL. URL should start with 'sonicfs:///'");
        }

        validateCertificate(certificatePath);

        getCertificates().addItem(certificatePath, certificatePath);
    }

    public void removeCertificate(String certificatePath) throws MgmtException {
        getCertificates().deleteItem(certificatePath);
    }

    public List getCertificatesLocations() throws MgmtException {
        return getCertificates().getKeyNames();
    }

    void validateCertificate(String certificatePath) throws MgmtException {
        IConfigServer configServer = getMgmtBeanFactory().getConfigServer();

        try {
                if(certificatePath.startsWith(SONICFS_PREFIX)) {
                        certificatePath = certificatePath.substring(SONICFS_PREFIX.length()-1);
                }
                // If the element is not a file bean, the cast throws and the generic catch reports
                // it as "Invalid certificate".
                IConfigBeanFile certCfgBean
                    = (IConfigBeanFile) configServer.loadConfigElement(certificatePath);

                // Parsing the file contents as an X.509 certificate is the actual validity check;
                // any parse failure also becomes "Invalid certificate".
                CertUtil.loadX509Certificate(certCfgBean.getContents());

        } catch (ConfigTypeException ex) {
            throw new MgmtException("Can't load certificate file: "+certificatePath, ex);
        } catch (Exception e) {
            throw new MgmtException("Invalid certificate", e);
        }
    }

    public static class CertificatesType extends AbstractCertificatesType implements ICertificatesType {
        public CertificatesType(IMgmtBase mgmtBase, String propertyShortName, boolean isNewBean) throws MgmtException {
            super(mgmtBase, propertyShortName, isNewBean);
        }

        public void addItem(String key, String value) throws MgmtException {
            // if only a filename is given, prepend the sonicfs:/// URL scheme to it;
            // a full URL such as sonicfs:///folder/file is kept as is
            if (!key.startsWith("sonicfs:///")) {
                key = "sonicfs:///" + key;
            }
            
            if (!value.startsWith("sonicfs:///")) {
                value = "sonicfs:///" + value;
            }
            
            if (super.getKeyNames().contains(key)) {
                 throw new MgmtException("Can't add certificate file: "+ key +". Duplicate file path is specified.");
            }

            super.add(key, value);
        }
    }
}
