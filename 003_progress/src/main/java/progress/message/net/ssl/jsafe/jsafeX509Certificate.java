package progress.message.net.ssl.jsafe;

import com.rsa.certj.pkcs7.ContentInfo;
import com.rsa.certj.pkcs7.Data;
import com.rsa.certj.pkcs7.PKCS7Exception;
import com.rsa.certj.pkcs7.SignedData;
import com.rsa.ssl.SSLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;
import java.util.Vector;

import progress.message.security.cert.ECertificateException;
import progress.message.security.cert.X509Certificate;
import progress.message.zclient.ProgressPasswordUser;

/**
 * JSAFE implementation for X509 certificate
 *
 */

public final class jsafeX509Certificate extends X509Certificate
{
    // Internal implementation
    private com.rsa.certj.cert.X509Certificate m_impl = null;

    /**
     * A null certificate is accepted here; every accessor then throws ECertificateException
     * instead of a NullPointerException.
     */
    protected jsafeX509Certificate(com.rsa.certj.cert.X509Certificate x509cert) {
        m_impl = x509cert;
    }

    protected com.rsa.certj.cert.X509Certificate getX509CertificateImpl() {
        return m_impl;
    }

    /**
     * Gets the Issuer of the certificate.
     */
    public Principal getIssuerDN() throws ECertificateException {
        // The same guard opens every accessor, so a null m_impl is reported with the method name
        // passed in.
        if (m_impl == null)
            throw getECertificateException("getIssuerDN");
        try {
            String uid =  m_impl.getIssuerName().toString();
            // The DN string becomes a ProgressPasswordUser with an empty password, so it can be
            // used where a Principal is expected.
            return new ProgressPasswordUser(uid,new byte[0]);
        } catch (Exception ex) {
            throw new ECertificateException(ex.getMessage(),ex);
        }
    }

    /**
     * Gets the Issuer Common Name of the certificate.
     */
    public String getIssuerCommonName() throws ECertificateException {
        if (m_impl == null)
            throw getECertificateException("getIssuerCommonName");
        try {
            // This assumes the first RDN name contains "CN" name.
            return m_impl.getIssuerName().getAttribute(0).getStringAttribute(); 
        } catch (Exception ex) {
            throw new ECertificateException(ex.getMessage(),ex);
        }
    }

    /**
     * Gets the Subject of the certificate.
     */
    public Principal getSubjectDN() throws ECertificateException {
        if (m_impl == null)
            throw getECertificateException("getSubjectDN");
        try {
            String uid =  m_impl.getSubjectName().toString();
            return new ProgressPasswordUser(uid,new byte[0]);
        } catch (Exception ex) {
            throw new ECertificateException(ex.getMessage(),ex);
        }
    }

    /**
     * Gets the Subject Common Name of the certificate.
     */
    public String getSubjectCommonName() throws ECertificateException {
        if (m_impl == null)
            throw getECertificateException("getSubjectCommonName");
        try {
            // This assumes the first RDN name contains "CN" name.
            return m_impl.getSubjectName().getAttribute(0).getStringAttribute(); 
        } catch (Exception ex) {
            throw new ECertificateException(ex.getMessage(),ex);
        }

    }

    /**
     * Gets the Version of the internal impl.
     */
    public int getVersion() throws ECertificateException {
        if (m_impl == null)
            throw getECertificateException("getVersion");
        try {
            return m_impl.getVersion();
        } catch (Exception ex) {
            throw new ECertificateException(ex.getMessage(),ex);
        }

    }

    /**
     * Gets the SerialNumber of the certificate.
     */
    public BigInteger getSerialNumber() throws ECertificateException {
        if (m_impl == null)
            throw getECertificateException("getSerialNumber");
        try {
            // The serial bytes are read as a signed two's-complement value, so a leading byte of
            // 0x80 or above gives a negative number.
            return new BigInteger(m_impl.getSerialNumber());
        } catch (Exception e) {
            throw new ECertificateException(e.getMessage(), e);
        }
    }

    /**
     * Gets the StartDate of the certificate.
     */
    public Date getNotBefore() throws ECertificateException {
        if (m_impl == null)
            throw getECertificateException("getNotBefore");
        try {
            return m_impl.getStartDate();
        } catch (Exception ex) {
            throw new ECertificateException(ex.getMessage(),ex);
        }

    }

    /**
     * Gets the EndDate of the certificate.
     */
    public Date getNotAfter() throws ECertificateException {
        if (m_impl == null)
            throw getECertificateException("getNotAfter");
        try {
            return m_impl.getEndDate();
        } catch (Exception ex) {
            throw new ECertificateException(ex.getMessage(),ex);
        }
    }

    /**
     * Get DER encoded cert data for signing algorithm.
     */
    public byte[] getTBSCertificate()
        throws ECertificateException, CertificateEncodingException {
        if (m_impl == null)
            throw getECertificateException("getTBSCertificate");
        try {
            // The buffer is sized to exactly getInnerDERLen(), so the encoding fills it starting
            // at offset 0 with nothing left over.
            byte[] ret = new byte[m_impl.getInnerDERLen()];
            m_impl.getInnerDER(ret,0);
            return ret;
        } catch (Exception ex) {
            throw new ECertificateException(ex.getMessage(),ex);
        }
    }

    /**
     * Gets the signature of the certificate.
     */
    public byte[] getSignature() throws ECertificateException {
        if (m_impl == null)
            throw getECertificateException("getSignature");
        try {
            return m_impl.getSignature();
        } catch (Exception ex) {
            throw new ECertificateException(ex.getMessage(),ex);
        }
    }

    /**
     * Not supported
     */
    public String getSigAlgName() throws ECertificateException {
        // Each "not supported" method throws unconditionally, whether or not m_impl is set.
        throw getECertificateException("getSigAlgName");
    }

    /**
     * Not supported
     */
    public String getSigAlgOID() throws ECertificateException {
        throw getECertificateException("getSigAlgOID");
    }

    /**
     * Not supported
     */
    public boolean[] getIssuerUniqueID() throws ECertificateException {
        throw getECertificateException("getIssuerUniqueID");
    }

    /**
     * Not supported
     */
    public boolean[] getSubjectUniqueID() throws ECertificateException {
        throw getECertificateException("getSubjectUniqueID");
    }

    /**
     * Not supported
     */
    public boolean[] getKeyUsage() throws ECertificateException {
        throw getECertificateException("getKeyUsage");
    }

    /**
     * Not supported
     */
    public int getBasicConstraints() throws ECertificateException {
        throw getECertificateException("getBasicConstraints");
    }

    /**
     * Checks whether the certificate is valid for the current date.
     */
    public void checkValidity()
        throws ECertificateException, 
               CertificateExpiredException,
               CertificateNotYetValidException
    {
        if (m_impl == null)
            throw getECertificateException("checkValidity");
        try {
            // Every failure, expiry included, comes back wrapped as ECertificateException, so the
            // declared CertificateExpiredException and CertificateNotYetValidException are never
            // thrown directly.
            m_impl.checkValidityDate(new Date());
        } catch (Exception e) {
            throw new ECertificateException(e.getMessage(), e);
        }
    }

    /**
     * Not supported
     */
    public byte[] getSigAlgParams() throws ECertificateException {
        throw getECertificateException("getSigAlgParams");
    }

    /**
     * Checks whether the certificate is valid for a given date.
     */
    public void checkValidity(Date date)
        throws ECertificateException, 
               CertificateExpiredException,
               CertificateNotYetValidException {
        if (m_impl == null)
            throw getECertificateException("checkValidity");
        try {
            m_impl.checkValidityDate(date);
        } catch (Exception e) {
            throw new ECertificateException(e.getMessage(), e);
        }
    }

    /**
     * Not supported
     */
    public byte[] getEncoded()
        throws ECertificateException, CertificateEncodingException {
        throw getECertificateException("getEncoded");
    }

    /**
     * Returns the string representation of the certificate. Uses internal
     * representation.
     */
    public String toString() throws ECertificateException {
        if (m_impl == null)
            throw getECertificateException("toString");
        try {
            return m_impl.toString();
        }
        catch(Exception e) {
            throw new ECertificateException(e.getMessage(), e);
        }
    }

    /**
     * Not supported
     */
    public PublicKey getPublicKey() throws ECertificateException {
        throw getECertificateException("getPublicKey");
    }

    /**
     * Not supported
     */
    public void verify(PublicKey pk)
        throws ECertificateException, CertificateException,
               NoSuchAlgorithmException, InvalidKeyException,
               NoSuchProviderException, SignatureException {
        throw getECertificateException("verify");
    }

    /**
     * Not supported
     */
    public void verify(PublicKey pk, String sigProvider)
        throws ECertificateException, CertificateException,
               NoSuchAlgorithmException, InvalidKeyException,
               NoSuchProviderException, SignatureException {
        throw getECertificateException("verify");
    }

    /**
     * Not supported
     */
    public boolean hasUnsupportedCriticalExtension() 
        throws ECertificateException {
        throw getECertificateException("hasUnsupportedCriticalExtension");
    }

    /**
     * Not supported
     */
    public byte[] getExtensionValue(String s) throws ECertificateException {
        throw getECertificateException("getExtensionValue");
    }

    /**
     * Not supported
     */
    public Set getCriticalExtensionOIDs() throws ECertificateException {
        throw getECertificateException("getCriticalExtensionOIDs");
    }

    /**
     * Not supported
     */
    public Set getNonCriticalExtensionOIDs() throws ECertificateException {
        throw getECertificateException("getNonCriticalExtensionOIDs");
    }

    /**
     * Loads cert chain from a file.
     * @param file name of the file to load the cert chain
     * @exception com.rsa.certj.pkcs7.PKCS7Exception when certs cannot be parsed.
     * @exception java.io.IOException when the file cannot be read
     */
    public static Vector loadCertificateChain(String file) 
        throws PKCS7Exception, IOException
    {
        // The stream is closed in finally, so it is released even when parsing throws
        // PKCS7Exception.
        FileInputStream fis = new FileInputStream(file);
        try {
            return loadCertificateChain(fis);
        } finally {
            fis.close();
        }
    }

    /**
     * Loads cert chain from a stream.
     * @param file stream to load the cert chain from
     * @exception com.rsa.certj.pkcs7.PKCS7Exception when certs cannot be parsed.
     * @exception java.io.IOException when the stream cannot be read
     */
    public static Vector loadCertificateChain(InputStream file) 
        throws PKCS7Exception, IOException
    {
        int len;
        ByteArrayOutputStream bos =new ByteArrayOutputStream(2048);
        byte[] filedata = new byte[1024];
        // Fold the whole input into one buffer first so it can be parsed twice: once as PEM text
        // and, if that fails, as raw bytes.
        ByteArrayInputStream bufis=null;;
        while ((len = file.read(filedata)) >= 0) {
            bos.write(filedata, 0, len);
        }
        filedata = bos.toByteArray();
        bos.close();
           
        // Check to see if the file contains PEM-encoding (base64), and try to decompose.
        try {
            bufis = new ByteArrayInputStream(filedata);
            byte[] pembuf = jsafeKeyStore.doReadPEM(bufis);
            filedata = pembuf;
        }
        catch (IOException e)
        { }

        // Content type 2 is cast to SignedData and type 1 to Data below, so each number must stay
        // paired with its cast or a ClassCastException follows.
        SignedData pkcs7data
            = (SignedData)ContentInfo.getInstance
            (2, null, null);
        
        // A placeholder Data content is attached before reading, so the SignedData has a content
        // info when readInit and readFinal run.
        String contentstr = "No content.";
        
        ContentInfo content = ContentInfo.getInstance(1, null, null);
        ((Data)content).setContent(contentstr.getBytes(), 0, contentstr.length());
        
        pkcs7data.setContentInfo(content);
        
        int filelen = filedata.length;
        // readInit must come before readFinal; the certificates are read only after readFinal has
        // completed.
        pkcs7data.readInit(filedata, 0, filelen);
        pkcs7data.readFinal();
        
        // The Vector holds com.rsa.certj.cert.X509Certificate objects, which loadX509Certificate
        // casts directly.
        return pkcs7data.getCertificates();
    }
    
    /**
     * Loads a single X509 certificate from a cert file.
     * @param file name of the file to load the cert from
     */
    public static jsafeX509Certificate loadX509Certificate(String file)
    {
        // First try the file as a single certificate; any exception falls through to reading it as
        // a PKCS#7 chain.
        try {
            return new jsafeX509Certificate(SSLUtils.loadCertificate(file));
        } catch (Exception ex) {
            // Errors are never thrown from here: a file that is neither format, or a chain with no
            // certificates, gives null, so callers must check for null.
            try {
                Vector certVector = loadCertificateChain(file);
                if (certVector.isEmpty())
                    return null;
                else
                    return new jsafeX509Certificate((com.rsa.certj.cert.X509Certificate)(certVector.elementAt(0)));
            } catch (Exception e) { return null; }
        }
    }

    /**
     * Loads a single X509 certificate from a cert file.
     * @param file the file to load the cert from
     */
    public static jsafeX509Certificate loadX509Certificate(File file)
    {
        // The absolute path is used so that a relative File resolves the same way in both loading
        // attempts.
        return loadX509Certificate(file.getAbsolutePath());
    }

}
