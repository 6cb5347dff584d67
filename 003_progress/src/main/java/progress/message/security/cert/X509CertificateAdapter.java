package progress.message.security.cert;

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

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * The product's X509Certificate over a JDK X509Certificate.
 */
final class X509CertificateAdapter extends X509Certificate
{
    /**
     * Never null when made by getInstance, which returns null for a null certificate instead.
     */
    private final java.security.cert.X509Certificate m_impl;

    X509CertificateAdapter(java.security.cert.X509Certificate impl)
    {
        m_impl = impl;
    }

    /**
     * Returns the value of the most specific CN in an RFC 2253 name, or null if there is none. For
     * "CN=host1,OU=ops,CN=root" it returns "host1"; for "O=Sales,C=US" it returns null.
     */
    private static String commonName(String dn)
    {
        try {
            LdapName name = new LdapName(dn);
            // LdapName numbers RDNs from the right end of the string, so counting down from the
            // last index checks the leftmost RDN first.
            for (int i = name.size() - 1; i >= 0; i--) {
                Rdn rdn = name.getRdns().get(i);
                // Types compare without regard to case, so "cn" matches as well.
                if ("CN".equalsIgnoreCase(rdn.getType()))
                    return String.valueOf(rdn.getValue());
            }
            return null;
        }
        catch (InvalidNameException e) {
            // Unchecked, so the getters below declare no parsing exception.
            throw new ECertificateException(e.getMessage(), e);
        }
    }

    /**
     * Uses the X500Principal name, which is in the RFC 2253 form that LdapName parses.
     */
    public String getSubjectCommonName() { return commonName(m_impl.getSubjectX500Principal().getName()); }
    public String getIssuerCommonName() { return commonName(m_impl.getIssuerX500Principal().getName()); }
    /**
     * The remaining methods forward to the wrapped certificate unchanged, exceptions included.
     */
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException { m_impl.checkValidity(); }
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException { m_impl.checkValidity(date); }
    public int getVersion() { return m_impl.getVersion(); }
    public BigInteger getSerialNumber() { return m_impl.getSerialNumber(); }
    public Principal getIssuerDN() { return m_impl.getIssuerDN(); }
    public Principal getSubjectDN() { return m_impl.getSubjectDN(); }
    public Date getNotBefore() { return m_impl.getNotBefore(); }
    public Date getNotAfter() { return m_impl.getNotAfter(); }
    public byte[] getTBSCertificate() throws CertificateEncodingException { return m_impl.getTBSCertificate(); }
    public byte[] getSignature() { return m_impl.getSignature(); }
    public String getSigAlgName() { return m_impl.getSigAlgName(); }
    public String getSigAlgOID() { return m_impl.getSigAlgOID(); }
    public byte[] getSigAlgParams() { return m_impl.getSigAlgParams(); }
    public boolean[] getIssuerUniqueID() { return m_impl.getIssuerUniqueID(); }
    public boolean[] getSubjectUniqueID() { return m_impl.getSubjectUniqueID(); }
    public boolean[] getKeyUsage() { return m_impl.getKeyUsage(); }
    public int getBasicConstraints() { return m_impl.getBasicConstraints(); }
    public byte[] getEncoded() throws CertificateEncodingException { return m_impl.getEncoded(); }
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException { m_impl.verify(key); }
    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException { m_impl.verify(key, sigProvider); }
    public String toString() { return m_impl.toString(); }
    public PublicKey getPublicKey() { return m_impl.getPublicKey(); }
    public boolean hasUnsupportedCriticalExtension() { return m_impl.hasUnsupportedCriticalExtension(); }
    public Set<String> getCriticalExtensionOIDs() { return m_impl.getCriticalExtensionOIDs(); }
    public Set<String> getNonCriticalExtensionOIDs() { return m_impl.getNonCriticalExtensionOIDs(); }
    public byte[] getExtensionValue(String oid) { return m_impl.getExtensionValue(oid); }
}
