package com.bradetec.security.ssl;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A helper class to create in-memory keystore from private key and certificate(s).
 * 
 * <p>
 * 
 * The private keys are stored in PKCS#8 format and the certificate(s) are in PKCS#7 format.
 */
public class KeyStoreHelper
{
    private static boolean DEBUG = false;
    /**
     * A zero-length array used only as the type argument to toArray, which then allocates a new
     * array of the right size, so this shared instance is never written to.
     */
    private static X509Certificate[] CerticateArray = new X509Certificate[0];

    public KeyStoreHelper() {}
    
    /**
    * Create a KeyStore from a PKCS#7 certificate chain file and a private key in an encrypted PKCS8 file.
    */
    public static KeyStore keyStoreFromPKCS7AndEncryptedPKCS8(String pkcs7, String pkcs8, String keyPass, String alias)
    throws KeyStoreException, CertificateException, IOException, InvalidKeyException
    {
    	return keyStoreFromPKCS7AndPKCS8(pkcs7, pkcs8, true, keyPass, alias, getKeyStore(null));
    }

    /**
    * Create a KeyStore from a PKCS#7 certificate chain file and a private key in an unencrypted PKCS8 file.
    */
    public static KeyStore keyStoreFromPKCS7AndUnencryptedPKCS8(String pkcs7, String pkcs8, String keyPass, String alias)
    throws KeyStoreException, CertificateException, IOException, InvalidKeyException
    {
    	return keyStoreFromPKCS7AndPKCS8(pkcs7, pkcs8, false, keyPass, alias, getKeyStore(null));
    }

    public static KeyStore keyStoreFromPKCS7AndPKCS8(String pkcs7, String pkcs8, boolean isKeyEncrypted, String keyPass, String alias, KeyStore ks) 
        throws KeyStoreException, CertificateException, IOException, InvalidKeyException
    {
        Certificate[] chain = null;
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        FileInputStream fis = new FileInputStream(pkcs7);
        // The certificates come from the file in whatever order it holds them; CertChain's result
        // is what ends up stored, and loadKeyStoreFromCertificatesAndPKCS8 takes the key algorithm
        // from its first element.
        chain = new CertChain(cf.generateCertificates(fis).toArray(CerticateArray)).getCertificateChain();
        fis.close();

        if(DEBUG)
        {
            // debug
            System.out.println("keyStoreFromPKCS7AndPKCS8(): certificate chain loaded from " + pkcs7 + "...");
            for(int i = 0; i < chain.length; i++)
            {
                System.out.println("cert[" + i + "]:\n" + chain[i]);
            }
        }
        
        // load the private key & certificate chain into KeyStore
        return loadKeyStoreFromCertificatesAndPKCS8(chain, pkcs8, isKeyEncrypted, keyPass, alias, ks);
    }

    /**
     * Create a KeyStore instance from PC12 file. It is assumed that there is only ONE private entry
     * in this file and the alias used for this entry is replaced by the given alias if it is not null.
     * 
     * @param pkcs12        path of the PKCS12 file.
     * @param password      protection password used by the PKCS12 file.
     * @param alias         to be used by the private key entry. A null value means no change in alias.
     * 
     * @return              a KeyStore instance of type PKCS12.
     * 
     * @throws KeyStoreException            failed to access/create keystore or trust store.
     * @throws CertificateException         failed to process the certificate(s).
     * @throws java.io.IOException          failed to read file(s) specified in the arguments.
     * @throws InvalidKeyException          an invalid key was processed.
     */
    public static KeyStore keyStoreFromPKCS12(String pkcs12, String password, String alias) 
        throws KeyStoreException, CertificateException, IOException, InvalidKeyException
    {
        // load the PKCS12 file into the keystore
        KeyStore ks = KeyStore.getInstance("PKCS12");
        if (DEBUG)
            System.out.println("keyStoreFromPKCS12(): type = " + ks.getType() + ", path = " + pkcs12);
        try 
        {
            FileInputStream fis = new FileInputStream(pkcs12);
            try
            {
                ks.load(fis, password.toCharArray());
            }
            finally
            {
                fis.close();
            }
        }
        catch(Exception ex)
        {
            throw createExceptionCreateInMemory(ex);
        }
        // Only zero or one entry is accepted. With zero entries, nextElement below throws
        // NoSuchElementException, which is not wrapped.
        if (ks.size() > 1)
            throw new KeyStoreException("More than one pair of certificate & private key found in PKCS12 " + pkcs12);
        
        // replace alias?
        if (alias != null)
        {
            // Relies on the size check above: the single alias is the entry to rename.
            String oldAlias = ks.aliases().nextElement();
            if (!oldAlias.equals(alias))
            {
                try
                {
                    // The new entry is written before the old one is deleted, so a failure leaves
                    // the original entry in place. The key is protected again with the PKCS12 file
                    // password.
                    ks.setKeyEntry(alias, 
                                   ks.getKey(oldAlias, password.toCharArray()),
                                   password.toCharArray(),
                                   ks.getCertificateChain(oldAlias));
                    // remove old entry
                    ks.deleteEntry(oldAlias);
                }
                catch(Exception ex)
                {
                    throw createExceptionUnableAddKeyCertificate(alias, ex);
                }
            }
        }

        return ks;
    }
    
    /**
     * Add a key (with certificate(s)) stored in PKCS12 to an existing KeyStore instance.
     * It is assumed that there is only ONE private entry
     * in this file and the alias used for this entry is replaced by the given alias.
     * 
     * @param pkcs12            path of the PKCS12 file.
     * @param password          protection password used by the PKCS12 file.
     * @param alias             to be used by the private key entry. A null value will cause an exception.
     * @param keyStoreParam     instance of the keystore to which the key is added to; a new JKS keystore
     *                          is created if null.
     * 
     * @return                  the KeyStore instance the key entry was added to.
     * 
     * @throws KeyStoreException            failed to access/create keystore or trust store.
     * @throws CertificateException         failed to process the certificate(s).
     * @throws IOException                  failed to read file(s) specified in the arguments.
     * @throws InvalidKeyException          an invalid key was processed.
     */
    public static KeyStore loadKeyStoreFromPKCS12(String pkcs12, String password, String alias, KeyStore keyStoreParam) 
        throws KeyStoreException, CertificateException, IOException, InvalidKeyException
    {
        KeyStore keyStore = keyStoreParam;
        
        // load the PKCS12 file into the keystore
        KeyStore pkcs12Store = null;
        try
        {
            // create a pkcs12 keystore
            pkcs12Store = KeyStore.getInstance("PKCS12");

            // load the pkcs12 file
            FileInputStream fis = new FileInputStream(pkcs12);
            try
            {
                pkcs12Store.load(fis, password.toCharArray());
            }
            finally
            {
                fis.close();
            }
        }
        catch(Exception ex)
        {
            if (DEBUG)
                ex.printStackTrace();
            throw new KeyStoreException("Failed to load PKCS12 from " + pkcs12 + " : " + ex.getMessage(), ex);
        }
        
        // check out the destination keyStore
        if (keyStore == null)
        {
            // create a JKS keystore
            try
            {
                keyStore = KeyStore.getInstance("JKS");
                // Loading with a null stream initializes an empty store, which setKeyEntry needs
                // before it can be used.
                keyStore.load(null, password.toCharArray());
            }
            catch(Exception ex)
            {
                throw new KeyStoreException("Failed to create a new JKS keystore: " + ex.getMessage(), ex);
            }
        }
        
        // check arguments
        if (alias == null)
            throw new KeyStoreException("Key entry alias not specified.");
        // This check runs after the destination store exists, so a new JKS store may already have
        // been created before the call is rejected.
        if (pkcs12Store.size() > 1)
            throw new KeyStoreException("More than one pair of certificate & private key found in PKCS12 " + pkcs12);
        
        // add the retrieved key entry
        String oldAlias = pkcs12Store.aliases().nextElement();
        try
        {
            // An entry with this alias already in keyStore is replaced. The key keeps the PKCS12
            // password as its protection password in the destination store.
            keyStore.setKeyEntry(alias, 
                           pkcs12Store.getKey(oldAlias, password.toCharArray()),
                           password.toCharArray(),
                           pkcs12Store.getCertificateChain(oldAlias));
        }
        catch(Exception ex)
        {
            throw createExceptionUnableAddKeyCertificate(alias, ex);
        }
        
        return keyStore;
    }
    
    private static KeyStoreException createExceptionUnableAddKeyCertificate(String alias, Exception ex)
    {
        if (DEBUG)
            ex.printStackTrace();
        return new KeyStoreException("Unable to add key & certificate(s) using alias " + alias + ": " + ex.getMessage(), ex);
    }

    public static KeyStore keyStoreFromCertificatesAndPKCS8(String[] certs, String pkcs8, boolean isKeyEncrypted, String keyPass, String alias, String keyStoreType) 
        throws KeyStoreException, CertificateException, IOException, InvalidKeyException
    {
        Certificate[] chain = null;
        if(certs.length > 0)
        {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            chain = new Certificate[certs.length];
            for(int i = 0; i < certs.length; i++)
            {
                FileInputStream fis = new FileInputStream(certs[i]);
                try
                {
                    chain[i] = cf.generateCertificate(fis);
                }
                finally
                {
                    fis.close();
                }
            }
        }
        
        // load the private key & certificate chain into KeyStore
        return loadKeyStoreFromCertificatesAndPKCS8(chain, pkcs8, isKeyEncrypted, keyPass, alias, getKeyStore(keyStoreType));
    }
    
    public static KeyStore getKeyStore(String keyStoreTypeParam) 
        throws KeyStoreException, CertificateException, IOException, InvalidKeyException
    {
        String keyStoreType = keyStoreTypeParam;
        if (keyStoreType == null)
            keyStoreType = KeyStore.getDefaultType();

        KeyStore ks = KeyStore.getInstance(keyStoreType);
        if (DEBUG)
        {
            // debug
            System.out.println("loadKeyStoreFromPKCS7AndPKCS8(): key store created, type = " + ks.getType());
        }
        
        // create an in-memory keystore
        try
        {
            // A KeyStore must be loaded before any entry can be added. A null stream gives an
            // empty in-memory store, and a null type falls back to the platform default type.
            ks.load(null, null);
        }
        catch(Exception ex)
        {
            throw createExceptionCreateInMemory(ex);
        }
        
        return ks;
    }
    
    private static KeyStoreException createExceptionCreateInMemory(Exception ex)
    {
        if (DEBUG)
            ex.printStackTrace();
        return new KeyStoreException("Failed to create in-memory key store: " + ex.getMessage(), ex);
    }
    
    public static KeyStore loadKeyStoreFromCertificatesAndPKCS8(Certificate[] chain, String pkcs8, boolean isKeyEncrypted, String keyPass, String alias, KeyStore ks)
            throws KeyStoreException, CertificateException, IOException, InvalidKeyException
    {
        try
        {
            FileInputStream fis = new FileInputStream(pkcs8);
            DataInputStream dis = new DataInputStream(fis);
            byte[] key = new byte[dis.available()];
            dis.readFully(key);
            dis.close();
            fis.close();
        
            PKCS8EncodedKeySpec pkcs8Spec = null;
            if(isKeyEncrypted)
            {
                EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(key);
                if(DEBUG)
                {
                    // debug
                    System.out.println("loadKeyStoreFromPKCS7AndPKCS8(): encrypted private key info...\n" +
                            "encryption algorithm name = "+ epki.getAlgName() + "\n" +
                            "encryption algorithm parameter = "+ epki.getAlgParameters());
                }
                // keyPass does two jobs: it derives the PBE key that decrypts the PKCS#8 data, and
                // it protects the entry stored below. The PBE algorithm is the one named inside
                // the encrypted key info.
                PBEKeySpec pbeSpec = new PBEKeySpec(keyPass.toCharArray());
                SecretKeyFactory pbeKF = SecretKeyFactory.getInstance(epki.getAlgName());
                SecretKey decryptKey = pbeKF.generateSecret(pbeSpec);
                pkcs8Spec = epki.getKeySpec(decryptKey);
            }
            else
                pkcs8Spec = new PKCS8EncodedKeySpec(key);
            
            // generate a private key instance from a KeySpec
            KeyFactory rsaKF = KeyFactory.getInstance(chain[0].getPublicKey().getAlgorithm());
            PrivateKey pk = rsaKF.generatePrivate(pkcs8Spec);
            if(DEBUG)
            {
                // debug
                System.out.println("loadKeyStoreFromPKCS7AndPKCS8(): private key info...\n" +
                        "algorithm name = "+ pk.getAlgorithm() + "\n" +
                        "encoding format = "+ pk.getFormat());
            }
            
            // setKeyEntry replaces any existing entry with the same alias in ks.
            ks.setKeyEntry(alias, pk, keyPass.toCharArray(), chain);
        }
        catch(Exception ex)
        {
            if (DEBUG)
                ex.printStackTrace();
            // Every failure in this method surfaces as an InvalidKeyException, including file read
            // errors and bad passwords, with the original exception kept as the cause.
            throw new InvalidKeyException("Failed to load the private key from " + pkcs8 + ":" + ex.getMessage(), ex);
        }

        return ks;
    }
    
   /**
    * Load certificates from all the files in a directory. Skip those files that does not contain
    * a X.509 certificate.
    *
    * @param    path    a directory path.
    *
    * @return    an array of X509Certificate.
    *
    * @exception    CertificateException    thrown if encountered any error while reading certificates
    *                                    from the directory.
    */
    public static X509Certificate[] loadCertificatesFromDirectory(String path)
        throws CertificateException
    {
        // A null or blank path, or one that is not a directory, returns null rather than an empty
        // array.
        if (path == null || path.trim().length() <= 0)
            return null;

        File dir = new File(path.trim());
        if (!dir.isDirectory())
            return null;

        if(DEBUG)
        {
            System.out.println("Loading certificate(s) from directory " + path);
        }

        X509Certificate[]    certs = null;
        File[]    files = dir.listFiles();
        // An empty directory also returns null. A directory whose files are all unreadable as
        // certificates returns a zero-length array instead.
        if (files != null && files.length > 0)
        {
            Vector         certVec = new Vector();
            CertificateFactory    cf = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < files.length; i++)
            {
                try
                {
                    FileInputStream         fis = new FileInputStream(files[i]);
                    // Files that do not parse as X.509 are skipped silently unless DEBUG is on.
                    // The order of the result follows listFiles, which sets no particular order.
                    certVec.addElement((X509Certificate)cf.generateCertificate(fis));
                    fis.close();
                }
                catch(Exception ex)
                {
                    if(DEBUG)
                    {
                        System.out.println(ex + " : Unable to load X.509 certificate from " + files[i].getName());
                    }
                }
            }
            
            certs = new X509Certificate[certVec.size()];
            certVec.copyInto(certs);
        }
        return certs;
    }
    
    /**
    * Create a trust store containing trusted CA certificate(s) specified in the
    * given DER encoded files (X509 instances).
    *
    * @param caCertificates CA certificate(s).
    *
    * @exception KeyStoreException failed to access/create keystore or trust store.
    */
    public static KeyStore trustStoreFromCertificates(X509Certificate[] caCertificates, KeyStore trustStore)
        throws KeyStoreException
    {
        if(DEBUG)
            System.out.println("Populating a trust store with trusted " + caCertificates.length +
                            " certificates, store = " + trustStore);    

        // Null or empty input returns null and leaves any given trustStore unchanged.
        if(caCertificates == null || caCertificates.length == 0) return null;

        KeyStore ts = trustStore;
        try
        {
            // With no store given, a new empty store of the default type is created and returned.
            if(ts == null)
            {
                ts = KeyStore.getInstance(KeyStore.getDefaultType());
                ts.load(null, null);
            }
            for(int i = 0; i < caCertificates.length; i++)
            {
                // The subject DN serves as the alias, so two certificates with the same subject
                // leave only the later one in the store.
                ts.setCertificateEntry(caCertificates[i].getSubjectDN().getName(), caCertificates[i]);
            }
            return ts;
        }
        catch(Exception ex)
        {
            if (DEBUG)
                ex.printStackTrace();
            throw new KeyStoreException("Failed to add CA certificate(s) into a trust store: " + ex.getMessage(), ex);
        }
    }

    public static void dumpProviderInfo()
    {
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++)
        {
            Provider provider = providers[i];
            // retrieve the properties and sort as per Provider.list
            SortedSet sortedListing = new TreeSet();
            System.out.println(provider.getName());
            System.out.println("ver. " + provider.getVersion());
            System.out.println(provider.getInfo());
            Iterator entrySet = provider.entrySet().iterator();
            while (entrySet.hasNext()) 
            {
                Map.Entry entry = (Map.Entry)entrySet.next();
                String description = entry.getKey().toString();
                // Keys starting with "Alg.Alias." are printed as alias mappings, and all other
                // keys as name = value pairs.
                description += (entry.getKey().
                                toString().startsWith("Alg.Alias.") ? 
                                        " is aliased to " : " = ");
                sortedListing.add(description + entry.getValue().toString());
            }
            Iterator listing = sortedListing.iterator();
            while (listing.hasNext()) 
            {
                System.out.println((String)listing.next());
            }
        }
    }

    // test
    public static void main(String[] argv)
    {
        String baseDir = "C:/sandbox/MQ/";
        boolean testPKCS7 = true;
        boolean testPKCS12 = true;
        for(int i = 0; i < argv.length; i++)
        {
            if("-dir".equalsIgnoreCase(argv[i])) 
            { 
                i++; 
                // The directory is joined directly to the file names, so it must end with a
                // separator.
                baseDir = argv[i]; 
            }
            else
            if("-type".equalsIgnoreCase(argv[i])) 
            { 
                i++; 
                String type = argv[i];
                // Any type other than pkcs7 or pkcs12 leaves both tests enabled.
                if ("pkcs7".equalsIgnoreCase(type))
                    testPKCS12 = false;
                else
                if ("pkcs12".equalsIgnoreCase(type))
                    testPKCS7 = false;
            }
        }
        
        // PKCS7
        String serverp7c    = baseDir + "server.p7c";
        String serverpkcs8    = baseDir + "serverKey.pkcs8";
        String clientp7c    = baseDir + "client.p7c";
        String clientpkcs8    = baseDir + "clientKey.pkcs8";

        // PKCS12
        String serverp12 = baseDir + "server.p12";
        String clientp12 = baseDir + "client.p12";

        // password common for all
        String keypass        = "password";
        
        boolean status        = true;
        KeyStoreHelper    ksh    = new KeyStoreHelper();

        if (testPKCS7)
        {
            if(status)
            {
                // Each test runs only while status is still true, so the first failure skips the
                // remaining tests.
                if (status && !ksh.testPKCS7AndEncryptedPKCS8(serverp7c, serverpkcs8, keypass, "server", null)) status = false;
                if (status && !ksh.testPKCS7AndEncryptedPKCS8(clientp7c, clientpkcs8, keypass, "client", "JKS")) status = false;
                // The same server files are loaded into a default, a JKS and a PKCS12 store to
                // exercise each store type.
                if (status && !ksh.testPKCS7AndEncryptedPKCS8(serverp7c, serverpkcs8, keypass, "server", "PKCS12")) status = false;
            }
        }
        
        if (testPKCS12)
        {
            if(status)
            {
                // keyStoreFromPKCS12 renames the single entry, so the alias check inside
                // testPKCS12 confirms the rename took effect.
                if (status && !ksh.testPKCS12(serverp12, keypass, "server")) status = false;
                if (status && !ksh.testPKCS12(clientp12, keypass, "client")) status = false;
            }
        }

        // dump
        if (!status)
        {
            System.out.println("\nTest [v3] failed, provider info:\n");
            dumpProviderInfo();
        }
        else
            System.out.println("\nTest [v3] passed.");
    }
    
    private boolean testPKCS7AndEncryptedPKCS8(String pkcs7, String pkcs8, String keyPass, String alias, String storeType)
    {
        boolean status = true;
        try
        {
            KeyStore ks = keyStoreFromPKCS7AndPKCS8(pkcs7, pkcs8, true, keyPass, alias, getKeyStore(storeType));
            printCertificateAndKeys(ks, alias, keyPass);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            status = false;
        }
        return status;
    }
    
    private boolean testPKCS12(String pkcs12, String password, String alias)
    {
        boolean status = true;
        try
        {
            KeyStore ks = keyStoreFromPKCS12(pkcs12, password, alias);
            int i = 0;
            {
                // Only the first alias is checked; keyStoreFromPKCS12 guarantees at most one
                // entry.
                String aliasFound = ks.aliases().nextElement();
                if (!aliasFound.equals(alias))
                {
                    System.out.println("ERROR: unable to retrieve key & certificate(s) from entry \"" + alias + "\", found \"" + aliasFound + "\"");
                    return false;
                }
                System.out.println("retrieving key & certificate(s) from key entry[" + i + "] " + alias);
                printCertificateAndKeys(ks, alias, password);
                i++;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            status = false;
        }
        return status;
    }
    
    private void printCertificateAndKeys(KeyStore ks, String alias, String password)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // getCertificateChain returns null when the alias is not a key entry.
        Certificate[] certs = ks.getCertificateChain(alias);
        for(int j = 0; j < certs.length; j++)
            System.out.println("cert[" + j + "]:\n" + certs[j]);
        // The password given must match the entry's protection password, which for these stores is
        // the same password used to load or decrypt the key.
        Key pk = ks.getKey(alias, password.toCharArray());
        printPrivateKeyDetails(pk);            
    }
    
    private static void printPrivateKeyDetails(Key pk)
    {
        System.out.println("private key is of instance of " + pk.getClass());
        System.out.println("private key info:\n" +
            "algorithm name = " + pk.getAlgorithm() + "\n" +
            "encoding format = " + pk.getFormat() + "\n");
    }
}
