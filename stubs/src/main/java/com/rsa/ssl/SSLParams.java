// Stand-in for the crypto toolkit's SSLParams (outside code we do not have).
package com.rsa.ssl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_SecureRandom;
import com.rsa.ssl.external.Truster;

/**
 * The settings of an SSL endpoint: its certificate chains with their private keys, the CA
 * certificates it trusts, the Truster that judges a peer's chain, the cipher suites and protocol
 * versions (768 SSL 3.0, 769 TLS 1.0, 770 TLS 1.1, 771 TLS 1.2, 772 TLS 1.3) it may use, and its
 * random generator. Keys and certificates are read and checked with the JDK's java.security.
 */
public class SSLParams
{
    private final JSAFE_SecureRandom m_random;
    private final List m_chains = new ArrayList(); // X509Certificate[]
    private final List m_keys = new ArrayList();   // PrivateKey, one per chain
    private final List m_caCerts = new ArrayList();
    private CipherSuite[] m_cipherSuites;
    private int[] m_versions = { 768, 769 };
    private Truster m_truster;
    private int m_debug;
    private PrintStream m_debugOut = System.out;

    public SSLParams() throws SSLException
    {
        m_random = new JSAFE_SecureRandom();
        m_cipherSuites = CipherSuiteLists.All_Ciphers();
        if (m_cipherSuites.length == 0)
            throw new SSLException("The JDK offers no SSL cipher suites");
    }

    public JSAFE_SecureRandom getRandom()
    {
        return m_random;
    }

    // ------------------------------------------------------------------ own certificates and keys

    /**
     * Adds a chain (own certificate first) with the private key of its first certificate.
     */
    public synchronized void addCertificateChainAndKey(X509Certificate[] chain, JSAFE_PrivateKey key)
        throws SSLException
    {
        add(chain, key.getKey());
    }

    /**
     * Adds a chain with its private key given as DER bytes: PKCS #8 (encrypted with password, or
     * not) or PKCS #1 (RSA).
     */
    public synchronized void addCertificateChainAndKey(X509Certificate[] chain, byte[] key, char[] password)
        throws SSLException
    {
        add(chain, readKey(key, password));
    }

    /**
     * Adds a chain given as encoded certificates (DER or PEM), with its private key as DER bytes.
     */
    public synchronized void addCertificateChainAndKey(byte[][] chain, byte[] key, char[] password)
        throws SSLException
    {
        X509Certificate[] certs = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            try {
                certs[i] = new X509Certificate(chain[i], 0, 0);
            } catch (CertificateException e) {
                throw new SSLException("Certificate " + i + " of the chain: " + e.getMessage());
            }
        }
        add(certs, readKey(key, password));
    }

    private void add(X509Certificate[] chain, PrivateKey key) throws SSLException
    {
        if (chain == null || chain.length == 0)
            throw new SSLException("Empty certificate chain");
        checkPair(chain[0].getJavaCertificate().getPublicKey(), key);
        m_chains.add(chain.clone());
        m_keys.add(key);
        debug("added certificate chain of " + chain[0].getSubjectName() + " (" + chain.length
              + " certificates) with its " + key.getAlgorithm() + " key");
    }

    /** Checks that the key signs what the certificate's public key verifies. */
    private static void checkPair(PublicKey pub, PrivateKey key) throws SSLException
    {
        String alg = key.getAlgorithm();
        String sigAlg = alg.equals("RSA") ? "SHA256withRSA"
                      : alg.equals("EC") ? "SHA256withECDSA"
                      : alg.equals("DSA") ? "SHA256withDSA" : null;
        if (sigAlg == null)
            throw new SSLException("Unsupported private key algorithm " + alg);
        try {
            byte[] probe = "key check".getBytes("US-ASCII");
            Signature s = Signature.getInstance(sigAlg);
            s.initSign(key);
            s.update(probe);
            byte[] sig = s.sign();
            Signature v = Signature.getInstance(sigAlg);
            v.initVerify(pub);
            v.update(probe);
            if (!v.verify(sig))
                throw new SSLException("The private key does not belong to the certificate");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new SSLException(e.toString());
        } catch (GeneralSecurityException e) {
            throw new SSLException("The private key does not belong to the certificate: " + e.getMessage());
        }
    }

    private static PrivateKey readKey(byte[] der, char[] password) throws SSLException
    {
        if (der == null || der.length == 0)
            throw new SSLException("No private key");
        byte[] pkcs8 = der;
        try {
            EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(der);
            pkcs8 = decrypt(epki, password);
        } catch (java.io.IOException e) {
            // not encrypted
        }
        PrivateKey key = fromPkcs8(pkcs8);
        if (key == null)
            key = fromPkcs8(rsaPkcs1ToPkcs8(pkcs8));
        if (key == null)
            throw new SSLException("Unrecognised private key format");
        return key;
    }

    private static byte[] decrypt(EncryptedPrivateKeyInfo epki, char[] password) throws SSLException
    {
        if (password == null)
            throw new SSLException("The private key is encrypted and no password was given");
        try {
            AlgorithmParameters params = epki.getAlgParameters();
            String alg = epki.getAlgName();
            if (params != null && (alg.equalsIgnoreCase("PBES2") || alg.startsWith("1.")))
                alg = params.toString();
            SecretKeyFactory skf = SecretKeyFactory.getInstance(alg);
            Key pbeKey = skf.generateSecret(new PBEKeySpec(password));
            Cipher cipher = Cipher.getInstance(alg);
            cipher.init(Cipher.DECRYPT_MODE, pbeKey, params);
            return epki.getKeySpec(cipher).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new SSLException("Cannot decrypt the private key (wrong password?): " + e.getMessage());
        }
    }

    private static PrivateKey fromPkcs8(byte[] pkcs8)
    {
        String[] algs = { "RSA", "EC", "DSA" };
        for (int i = 0; i < algs.length; i++) {
            try {
                return KeyFactory.getInstance(algs[i]).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            } catch (GeneralSecurityException e) {
                // try the next algorithm
            }
        }
        return null;
    }

    /** Wraps a PKCS #1 RSAPrivateKey in a PKCS #8 PrivateKeyInfo. */
    private static byte[] rsaPkcs1ToPkcs8(byte[] pkcs1)
    {
        byte[] version = { 0x02, 0x01, 0x00 };
        byte[] algId = { 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d,
                         0x01, 0x01, 0x01, 0x05, 0x00 };
        byte[] octets = der(0x04, pkcs1);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(version, 0, version.length);
        body.write(algId, 0, algId.length);
        body.write(octets, 0, octets.length);
        return der(0x30, body.toByteArray());
    }

    private static byte[] der(int tag, byte[] content)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 6);
        out.write(tag);
        int len = content.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--)
                out.write((len >>> (8 * i)) & 0xff);
        }
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ trust

    public synchronized void addCACertificate(X509Certificate cert)
    {
        if (!m_caCerts.contains(cert))
            m_caCerts.add(cert);
        debug("trusting CA " + cert.getSubjectName());
    }

    public synchronized X509Certificate[] getCACertificates()
    {
        return (X509Certificate[]) m_caCerts.toArray(new X509Certificate[m_caCerts.size()]);
    }

    public synchronized void setTruster(Truster truster)
    {
        m_truster = truster;
    }

    // ------------------------------------------------------------------ protocol

    /** Sets the cipher suites to offer, in order of preference. */
    public synchronized void setCipherSuites(CipherSuite[] suites) throws SSLException
    {
        if (suites == null || suites.length == 0)
            throw new SSLException("No cipher suites given");
        m_cipherSuites = suites.clone();
    }

    public synchronized CipherSuite[] getCipherSuites() throws SSLException
    {
        return m_cipherSuites.clone();
    }

    /** Sets the protocol versions allowed (768 SSL 3.0 ... 772 TLS 1.3). */
    public synchronized void setVersions(int[] versions) throws SSLException
    {
        if (versions == null || versions.length == 0)
            throw new SSLException("No protocol versions given");
        for (int i = 0; i < versions.length; i++)
            if (versions[i] < 768 || versions[i] > 772)
                throw new SSLException("Unknown protocol version " + versions[i]);
        m_versions = versions.clone();
    }

    // ------------------------------------------------------------------ debugging

    /** Debug level; above 0 the settings made are written to the debug output. */
    public synchronized void setDebug(int level)
    {
        m_debug = level;
    }

    public synchronized void setDebugOutput(PrintStream out)
    {
        m_debugOut = out;
    }

    private void debug(String s)
    {
        if (m_debug > 0 && m_debugOut != null)
            m_debugOut.println("SSLParams: " + s);
    }

    public synchronized String toString()
    {
        StringBuilder b = new StringBuilder("SSLParams: ");
        b.append(m_chains.size()).append(" certificate chain(s), ");
        b.append(m_caCerts.size()).append(" CA certificate(s), ");
        b.append(m_cipherSuites.length).append(" cipher suite(s), versions");
        for (int i = 0; i < m_versions.length; i++)
            b.append(' ').append(m_versions[i]);
        b.append(", truster ").append(m_truster == null ? "none" : m_truster.getClass().getName());
        return b.toString();
    }
}
