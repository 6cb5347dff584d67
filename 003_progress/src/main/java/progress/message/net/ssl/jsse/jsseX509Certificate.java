/*
 * Wraps a javax.security.cert.X509Certificate, kept in m_impl, as the progress X509Certificate
 * type by forwarding calls to it. Each forwarding accessor first checks that a certificate is
 * wrapped, then calls the matching method on it and rethrows any exception as
 * ECertificateException with the original as cause. The two common-name accessors pass the DN's
 * string form through parseCN. The raw TBS bytes, signature, unique IDs, key usage, basic
 * constraints, extension queries and loading from a file are not supported, and those methods
 * throw ECertificateException instead of returning a value.
 */
package progress.message.net.ssl.jsse;

import java.io.File;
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
import java.util.StringTokenizer;

import progress.message.security.cert.ECertificateException;
import progress.message.security.cert.X509Certificate;

/**
 * Being final, the class has no subclasses, so the protected constructor can only be reached from
 * this package.
 */
final public class jsseX509Certificate extends X509Certificate {

	/**
	 * The wrapped certificate. It may be null because the constructor accepts any value, and every
	 * public accessor tests it before use.
	 */
	private javax.security.cert.X509Certificate m_impl;

	// ===============  Constructors / Factory Methods =========================

	protected jsseX509Certificate(final javax.security.cert.X509Certificate x509cert) {
		// Stored as given, with no copy and no null check.
		m_impl = x509cert;
	}


	/**
	 * Loading a X.509 certificate from a file is not supported by this
	 * implementation.
	 * 
	 * @param file The path of the certificate file.
	 * 
	 * @throws ECertificateException Always.
	 */
	public static jsseX509Certificate loadX509Certificate(final String file)
	throws ECertificateException {
		// Always throws, using the exception getECertificateException builds from the operation
		// name. ECertificateException must be unchecked, because the File overload and checkImpl
		// throw it without declaring it.
		throw getECertificateException("loadX509Certificate");
	}

	public static jsseX509Certificate loadX509Certificate(final File file) {
		// Passes on the absolute path, so this overload throws the same way. A null file fails
		// with NullPointerException before that.
		return loadX509Certificate(file.getAbsolutePath());
	}

	/**
	 * Hands code in this package the wrapped certificate directly, without the null checks the
	 * accessors apply.
	 */
	protected javax.security.cert.X509Certificate getX509CertificateImpl() {return m_impl;}

	public Principal getSubjectDN() throws ECertificateException {
		if (m_impl == null) throw getECertificateException("getSubjectDN");
		// All the forwarding accessors share this pattern: a null m_impl yields an exception named
		// after the method, and any exception from the wrapped call, checked or not, is rethrown
		// as ECertificateException keeping its message and cause.
		try {
			return m_impl.getSubjectDN();
		} catch (Exception e) {
			throw new ECertificateException(e.getMessage(), e);
		}
	}


	public Principal getIssuerDN() throws ECertificateException {
		if (m_impl == null) throw getECertificateException("getIssuerDN");
		try {
			return m_impl.getIssuerDN();
		} catch (Exception e) {
			throw new ECertificateException(e.getMessage(), e);
		}
	}


	public int getVersion() throws ECertificateException {
		if (m_impl == null) throw getECertificateException("getVersion");
		try {
			return m_impl.getVersion();
		} catch (Exception e) {
			throw new ECertificateException(e.getMessage(), e);
		}
	}


	public BigInteger getSerialNumber() throws ECertificateException {
		if (m_impl == null) throw getECertificateException("getSerialNumber");
		try {
			return m_impl.getSerialNumber();
		} catch (Exception e) {
			throw new ECertificateException(e.getMessage(), e);
		}
	}


	public String getIssuerCommonName() throws ECertificateException {
		if (m_impl == null) throw getECertificateException("getIssuerCommonName");
		try {
			// Returns the value of the first CN= component of the issuer name, or null if there is
			// none. For example, issuer "CN=Test CA, O=Org" gives "Test CA".
			return parseCN(m_impl.getIssuerDN().getName());
		} catch (Exception e) {
			throw new ECertificateException(e.getMessage(), e);
		}
	}


	public String getSubjectCommonName() throws ECertificateException {
		if (m_impl == null) throw getECertificateException("getSubjectCommonName");
		try {
			return parseCN(m_impl.getSubjectDN().getName());
		} catch (Exception ex) {
			throw new ECertificateException(ex.getMessage(), ex);
		}
	}


	public Date getNotBefore() throws ECertificateException {
		if (m_impl == null) throw getECertificateException("getNotBefore");
		try {
			return m_impl.getNotBefore();
		} catch (Exception ex) {
			throw new ECertificateException(ex.getMessage(), ex);
		}
	}


	public Date getNotAfter() throws ECertificateException {
		if (m_impl == null) throw getECertificateException("getNotAfter");
		try {
			return m_impl.getNotAfter();
		} catch (Exception ex) {
			throw new ECertificateException(ex.getMessage(), ex);
		}
	}


	public byte[] getTBSCertificate()
	throws ECertificateException, CertificateEncodingException {
		if (m_impl == null) throw getECertificateException("getTBSCertificate");
		// Not supported: the call throws whether or not a certificate is wrapped.
		throw getECertificateException("getTBSCertificate");
	}


	public byte[] getSignature() throws ECertificateException {
		if (m_impl == null) throw getECertificateException("getSignature");
		throw getECertificateException("getSignature");
	}


	public String getSigAlgName() throws ECertificateException {
		if (m_impl == null) throw getECertificateException("getSigAlgName");
		try {
			return m_impl.getSigAlgName();
		} catch (Exception ex) {
			throw new ECertificateException(ex.getMessage(), ex);
		}
	}


	public String getSigAlgOID() throws ECertificateException {
		if (m_impl == null) throw getECertificateException("getSigAlgOID");
		try {
			return m_impl.getSigAlgOID();
		} catch (Exception ex) {
			throw new ECertificateException(ex.getMessage(), ex);
		}
	}


	/**
	 * Unique IDs are not exposed either, and both branches throw.
	 */
	public boolean[] getIssuerUniqueID() throws ECertificateException {
		if (m_impl == null) throw getECertificateException("getIssuerUniqueID");
		throw getECertificateException("getIssuerUniqueID");
	}


	public boolean[] getSubjectUniqueID() throws ECertificateException {
		if (m_impl == null) throw getECertificateException("getSubjectUniqueID");
		throw getECertificateException("getSubjectUniqueID");
	}


	/**
	 * Key usage, like basic constraints below, always ends in an exception.
	 */
	public boolean[] getKeyUsage() throws ECertificateException {
		if (m_impl == null) throw getECertificateException("getKeyUsage");
		throw getECertificateException("getKeyUsage");
	}


	public int getBasicConstraints() throws ECertificateException {
		if (m_impl == null) throw getECertificateException("getBasicConstraints");
		throw getECertificateException("getBasicConstraints");
	}


	public void checkValidity()
	throws ECertificateException, CertificateExpiredException,
	CertificateNotYetValidException {
		if (m_impl == null) throw getECertificateException("checkValidity");
		try {
			// Checks against the current time. An expired or not-yet-valid certificate reaches the
			// caller as ECertificateException, with the wrapped certificate's exception as its
			// cause.
			m_impl.checkValidity();
		} catch (Exception ex) {
			throw new ECertificateException(ex.getMessage(), ex);
		}
	}


	public byte[] getSigAlgParams() throws ECertificateException {
		if (m_impl == null) throw getECertificateException("getSigAlgParams");
		try {
			return m_impl.getSigAlgParams();
		} catch (Exception ex) {
			throw new ECertificateException(ex.getMessage(), ex);
		}
	}


	public void checkValidity(final Date date)
	throws ECertificateException, CertificateExpiredException,
	CertificateNotYetValidException {
		if (m_impl == null) throw getECertificateException("checkValidity");
		try {
			// Same check against the given date. A date outside notBefore..notAfter makes the
			// wrapped call throw, and that exception is rewrapped here.
			m_impl.checkValidity(date);
		} catch (Exception ex) {
			throw new ECertificateException(ex.getMessage(), ex);
		}
	}


	public byte[] getEncoded()
	throws ECertificateException, CertificateEncodingException {
		if (m_impl == null) throw getECertificateException("getEncoded");
		try {
			return m_impl.getEncoded();
		} catch (Exception ex) {
			throw new ECertificateException(ex.getMessage(), ex);
		}
	}


	public String toString() throws ECertificateException {
		if (m_impl == null) throw getECertificateException("toString");
		try {
			// As an override, toString cannot declare a checked exception, which again shows
			// ECertificateException is unchecked. With no certificate wrapped, printing this
			// object throws.
			return m_impl.toString();
		} catch (Exception ex) {
			throw new ECertificateException(ex.getMessage(), ex);
		}
	}


	public PublicKey getPublicKey() throws ECertificateException {
		if (m_impl == null) throw getECertificateException("getPublicKey");
		try {
			return m_impl.getPublicKey();
		} catch (Exception ex) {
			throw new ECertificateException(ex.getMessage(), ex);
		}
	}


   public void verify(final PublicKey key)
   throws
   ECertificateException,
   CertificateException,
   NoSuchAlgorithmException,
   InvalidKeyException,
   NoSuchProviderException,
   SignatureException {
		// Raises the null-certificate error, which names the operation "verify" for both
		// overloads.
		checkImpl();
		try {
			m_impl.verify(key);
		} catch (Exception ex) {
			throw new ECertificateException(ex.getMessage(), ex);
		}
   }


	public void verify(final PublicKey key, final String sigProvider)
	throws
	ECertificateException,
	CertificateException,
   NoSuchAlgorithmException,
   InvalidKeyException,
   NoSuchProviderException,
   SignatureException {
		checkImpl();
		try {
			// sigProvider names the security provider to use for the signature check. A bad
			// signature or an unknown provider surfaces as ECertificateException.
			m_impl.verify(key, sigProvider);
		} catch (Exception ex) {
			throw new ECertificateException(ex.getMessage(), ex);
		}
	}


    /**
     * Called only by the two verify methods, which is why the operation name is fixed.
     */
    private void checkImpl() {
		if (m_impl == null) throw getECertificateException("verify");
	}


	/**
	 * This extension query and the three below all throw, so callers cannot inspect extensions
	 * through this class.
	 */
	public boolean hasUnsupportedCriticalExtension() throws ECertificateException {
		if (m_impl == null) throw getECertificateException("hasUnsupportedCriticalExtension");		
		throw getECertificateException("hasUnsupportedCriticalExtension");
	}


	public byte[] getExtensionValue(final String oid) throws ECertificateException {
		if (m_impl == null) throw getECertificateException("getExtensionValue");		
		throw getECertificateException("getExtensionValue");
	}


	public Set getCriticalExtensionOIDs() throws ECertificateException {
		if (m_impl == null) throw getECertificateException("getCriticalExtensionOIDs");		
		throw getECertificateException("getCriticalExtensionOIDs");
	}


	public Set getNonCriticalExtensionOIDs() throws ECertificateException {
		if (m_impl == null) throw getECertificateException("getNonCriticalExtensionOIDs");		
		throw getECertificateException("getNonCriticalExtensionOIDs");
	}



	// ======================= Private Helpers =================================

	private String parseCN(final String rdn) {
		// Returns null for a null name, and also for a name with no component that starts with
		// CN=.
		if (rdn == null) return null;
		// Splits on every comma, with the delimiters dropped from the tokens.
		StringTokenizer tknizer = new StringTokenizer(rdn, ",", false);
		String token;
		while (tknizer.hasMoreElements()) {
			token = (String) tknizer.nextElement();
			// Trimming lets "O=Org, CN=Host" match at its second token. The match is
			// case-sensitive, so "cn=Host" is not found.
			token = token.trim();
			// The first match wins: "CN=A, CN=B" gives "A", and a bare "CN=" gives an empty
			// string.
			if (token.startsWith("CN=")) {
				// strip the "CN=" prefix
				return token.substring(3, token.length());
			}
		}
		return null;
	}

}
