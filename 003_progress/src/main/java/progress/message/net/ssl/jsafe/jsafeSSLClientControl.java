/*
 * Builds and fills one RSA SSL parameter set for the client side of a connection, and hands it out
 * through getContext. The constructor creates the parameter set and seeds its random source. The
 * configure methods then add the client certificate chain and private key, the enabled cipher
 * suites, the CA certificates and a trust checker; on failure each one logs a warning or returns
 * false rather than throwing. Certificates and keys can come from PKCS12 files, PKCS7 files,
 * comma-separated lists of files or URLs, or a CA directory. A static cache shared by all
 * instances maps upper-cased cipher names to cipher suite objects.
 */
package progress.message.net.ssl.jsafe;

import com.rsa.certj.CertJ;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.pkcs12.PKCS12;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.ssl.AlertException;
import com.rsa.ssl.CipherSuite;
import com.rsa.ssl.CipherSuiteLists;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.SSLParams;
import com.rsa.ssl.SSLUtils;
import com.rsa.ssl.external.CertVerifier;
import com.rsa.ssl.external.Truster;
import com.bradetec.security.ssl.SSLUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import progress.message.net.ESocketConfigException;
import progress.message.net.ssl.ISSLControl;
import progress.message.zclient.SessionConfig;

public class jsafeSSLClientControl implements ISSLControl
{
  /**
   * Parameter set that every configure and set method writes into and that getContext returns.
   */
  protected SSLParams context = null; 
  
  /**
   * When true, progress is printed to standard output; setDebug also turns on the library's own
   * debug output.
   */
  protected boolean DEBUG = false;
  
  /**
   * Shared across all instances and keyed by the upper-cased name passed to verifyCiphers, so a
   * name already seen is not instantiated again.
   */
  private static Hashtable cipherSuites = new Hashtable();

  /**
   * Default trust checker, installed by configureTrustDecider when no trust decider class is
   * named.
   */
  class SonicCertVerifier extends CertVerifier
  {
    public int verifyCertificate(SSLParams paramList,
                                  X509Certificate[] certChain,
                                  CipherSuite cipherSuite)
    throws AlertException, SSLException
    {
      // only verify the server certificate when CA certificates are configured; none are
      // loaded only when the CA setting is NONE, since a failed load refuses the trust decider
      
      X509Certificate[] CAs = paramList.getCACertificates();
      // A null list and an empty list are treated alike: 0 is returned without running the
      // library's chain check.
      if( CAs == null || CAs.length == 0 )
      {        
        return 0;
      }
      
      // With CAs present, the server chain is checked by the inherited library logic against those
      // CAs.
      return super.verifyCertificate(paramList, certChain, cipherSuite); 
    }
  }

  public jsafeSSLClientControl()
  throws ESocketConfigException
   {     
     try {
       if (context == null)
         context = new SSLParams();

       // Seeds the parameter set's random generator; an SSLException from this or from creating
       // the parameters is rethrown as ESocketConfigException with the same message.
       context.getRandom().autoseed();
     } catch (SSLException ex) {
       if( DEBUG )       
         ex.printStackTrace();
       ESocketConfigException sce 
                   = new ESocketConfigException(ex.getMessage());
       sce.fillInStackTrace();
       throw sce;
     }
  }
  
  public Object getContext()
  {
    return context;
  }
  
  /**
   * Loads the client identity in one of three ways, chosen by certForm and compared
   * case-insensitively, so certForm must be non-null. A thrown exception is logged as a warning
   * and gives false, while some missing inputs give false with no log entry.
   */
  public boolean configureKeyAndCertificate(String certificates,
                                               String certForm,
                                               String key,
                                               String keyForm,
                                               String password)
  {
    if( context == null ) return false;
            
    boolean loaded = true;
      
    if (certForm.equalsIgnoreCase("PKCS12"))
    {            
      if( certificates == null || password == null ) return false;
      
      try
      {
        // In this form the PKCS12 file named by certificates holds both the chain and the keys,
        // opened with the password; the key argument is not read here.
        PKCS12 p12 = new PKCS12( new CertJ(), null, password.toCharArray(), certificates);
				
        Certificate [] certChain = p12.getCertificates();
				
        if( certChain == null ) return false;
				
        X509Certificate [] chain = new X509Certificate [certChain.length];
        // Each entry is cast to X509Certificate; a non-X509 entry raises ClassCastException, which
        // the catch below turns into false.
        for( int k=0; k < certChain.length; k++ )
          chain[k] = (X509Certificate)certChain[k];
                				
        if (DEBUG) {
          System.out.println("Loading certificate chain from PKCS12 :");
          for (int i=0; i<chain.length; i++)
            System.out.println("certificate["+ i +"] = "+chain[i].getSubjectName().toString());
        }
        
        JSAFE_PrivateKey[] keys = p12.getKeys();
                				        
        // Any key count other than one throws, zero included, so the catch logs the message and
        // returns false.
        if( keys.length != 1 )
          throw new Exception( "More than one key exists in the specified PKCS12 object" );	  
	  	  	  
        if( keys == null || keys[0] == null )
          return false;
				
        context.addCertificateChainAndKey(chain,keys[0]);
      } catch( Exception  ex ) {
        SessionConfig.logMessage(ex.getMessage(), ex, SessionConfig.getLevelWarning());
        loaded = false;
      }
      
      return loaded;
    } else if (certForm.equalsIgnoreCase("PKCS7") ) {      
        
        FileInputStream fin = null;
        ByteArrayOutputStream bos = null;
        
        if( certificates  == null 
            ||  key == null 
            ||  password == null )
            return false;
            
        try
        {
            // x509 certs are pkcs#7 encoded and stored in a file
          X509Certificate[] chain = null;
          
          // certificates is passed unchanged to the PKCS7 loader; a null or empty result gives
          // false.
          Vector certs = jsafeX509Certificate.loadCertificateChain(certificates);
          if( certs == null || certs.isEmpty() ) return false;
          
          chain = new X509Certificate[certs.size()];
          certs.copyInto(chain);
            
          if (DEBUG) {
            System.out.println("Loading certificate chain from PKCS7 :");
            for (int i=0; i<chain.length; i++)
              System.out.println("certificate["+ i +"] = "+chain[i].getSubjectName().toString());
            System.out.println("Loading private key from "+ key +", pwd = ********");
          }    

          // The key file name is trimmed and its raw bytes are handed to the library together with
          // the password when the chain and key are added.
          byte[] privateKey = SSLUtils.loadKey(key.trim());

          if( privateKey == null || privateKey.length == 0 ) return false;
		
          context.addCertificateChainAndKey(chain, privateKey, password.toCharArray());
        } catch( Exception ex ) {
          SessionConfig.logMessage(ex.getMessage(), ex, SessionConfig.getLevelWarning());
          loaded = false;
        } finally {
          try {
            if( fin != null )
                 fin.close();
            if( bos != null )
                 bos.close();
          } catch( IOException ioex ) { }
        }
        return loaded;
    
      } else {

        try {
          // Any other certForm: certificates is a comma-separated list of files, each read as raw
          // bytes, and key names one file. No null checks run first, so a null key or password
          // surfaces as an exception that is logged and gives false.
          byte[][] certChain = loadCertificateChain(certificates);
	  	  
          byte[] privateKey = SSLUtils.loadKey(key.trim());
	  	
          context.addCertificateChainAndKey(certChain, privateKey, password.toCharArray());
        } catch( Exception ex ) {
          SessionConfig.logMessage(ex.getMessage(), ex, SessionConfig.getLevelWarning());
          loaded = false;
        }
      }
      return loaded;
  }
  
  /**
   * A null list selects every suite in the library's full list; otherwise only names that
   * verifyCiphers resolves are kept, so a list of unknown names sets an empty suite array.
   */
  public boolean configureCipherSuites(Vector ciphers)
  {
    if( context == null ) return false;
    
    CipherSuite [] cs = null;

    if( ciphers == null )
      cs = CipherSuiteLists.All_Ciphers();
    else
      cs = verifyCiphers(ciphers);

    try {
      context.setCipherSuites(cs);
    } catch( SSLException ex ) {
      SessionConfig.logMessage(ex.getMessage(), ex, SessionConfig.getLevelWarning());
      return false;
    }
    
    if( DEBUG )
    {
      try {
        // Reads the suites back from the parameters, so the printout shows what the library holds
        // rather than what was requested.
        cs = context.getCipherSuites();
        
        System.out.println("Enabling cipher suite(s) :");
        for( int i=0; i < cs.length; i++ )
          System.out.println(cs[i]);
      } catch( SSLException ex ) {
        SessionConfig.logMessage(ex.getMessage(), ex, SessionConfig.getLevelWarning());
      }
    }
    return true;
  }

  /**
   * Returns false when caCerts is null, when CA loading fails or finds nothing, or when the named
   * trust decider cannot be created. The literal NONE skips CA loading, so no CAs are added. CAs
   * are handled before the truster, so a CA failure returns before any truster is set.
   */
  public boolean configureTrustDecider(String caCerts, String trustDecider)
  throws ESocketConfigException
  {
    if( context == null ) return false;
    
    if( caCerts == null  )
      {
        SessionConfig.logMessage(prAccessor.getString("STR001"),
                      SessionConfig.getLevelInfo());  //$NON-NLS-1$
        return false;
      }
    
    if( !(caCerts.equals("NONE")) )
      {
        
        X509Certificate[] certs = null;
        
        try {
          certs = loadCACertificates(caCerts);
          
          if( certs == null || certs.length == 0 ) return false;
          if( DEBUG )                 				
            System.out.println("total CA certificate count = "+certs.length);
          
          // These added CAs are what SonicCertVerifier later reads through getCACertificates.
          for(int i=0; i < certs.length; i++)
            context.addCACertificate(certs[i]);
        } catch( Exception ex ) {
          SessionConfig.logMessage(ex.getMessage(), ex, SessionConfig.getLevelWarning());
          return false;
        }
      }
    
    if( trustDecider != null   )
    {
      try {        
        // The trust decider is a class name loaded by reflection and built with its public
        // no-argument constructor; an object that does not implement Truster is rejected, and the
        // error is logged through the STR004 template.
        Class trustClass = Class.forName(trustDecider);
        Object truster = trustClass.newInstance();
        
        if( !(truster instanceof Truster) )
        throw new Exception( trustDecider+" is not an instance of com.rsa.ssl.external.Truster" );
        
        context.setTruster((Truster)truster);
      } catch( Exception ex ) {
        String errorTemplate = prAccessor.getString("STR004"); //$NON-NLS-1$
        Object[] errorArgs  = {trustDecider, ex + ex.getMessage()};
        SessionConfig.logMessage(MessageFormat.format(errorTemplate, errorArgs),
                        ex, SessionConfig.getLevelWarning());
        return false;
      }
    } else {  // verify against the configured CA certificates, if any
      
      // When NONE was configured no CAs were added, so this verifier skips the chain check.
      context.setTruster(new SonicCertVerifier());
    }		
    return true;
  }

 /**
  * Returns the parameter set's own text, or null when there is no parameter set.
  */
 public String toString() {
   return context == null ? null : context.toString();
 }

  /*
   * Get data from a URL object.  This works with whatever
   * URL protocol you have registered.
   *
   * If the URL is malformed, a java.net.MalformedURLException
   * is thrown.
   * If the stream cannot be opened or an I/O error occurs
   * while reading data, java.io.IOException is thrown.
   */
  private static byte[] getUrlData(String urlName) throws MalformedURLException, IOException {
    URL url;
    url = new URL(urlName);
    InputStream stream = url.openStream();
    int nbytes, len;
    byte[] bytes;
		
    /*
     * We aren't sure of the length of the data to be read.
     * So we start with this buffer, and enlarge it later if needed.
     */
    bytes = new byte[512];
    // Reads the whole stream into a growing buffer. It starts at 512 bytes and doubles whenever it
    // fills, so a 1300-byte stream grows it to 1024 and then 2048, and the result is trimmed to
    // 1300 bytes.
    len=0;
    while ((nbytes=stream.read(bytes,len,bytes.length-len)) > 0) {
      len+=nbytes;
      /*
       * If there's less than 1 byte of free buffer,
       * double the size of the buffer.
       */
      if (bytes.length-len < 1) {
        byte[] bigger;
				
        // Create a new buffer twice the given size
        bigger = new byte[bytes.length*2];
        // Copy the old buffer into the new one
        System.arraycopy(bytes,0,bigger,0,len);
        //Replace the old buffer with the new bigger one
        bytes = bigger;
      }
    }
    stream.close();

    // If the returned buffer doesn't fill exactly, copy the right 
    // number of bytes into a smaller, returned buffer.
    if (len != bytes.length) {
      byte[] ret;
      ret = new byte[len];
      System.arraycopy(bytes,0,ret,0,len);
      bytes=ret;
    }
    return bytes;
  }

  protected byte[][] loadCertificateChain(String certChain)
  throws Exception
  {		
    // The list is split on commas, empty tokens are skipped and each token is trimmed. An input
    // such as a lone comma passes this length check but yields no tokens, so the size check below
    // throws.
    if( certChain == null || certChain.trim().length() == 0 )
      throw new Exception("Certificate chain is not specified");
    
    StringTokenizer tok = new StringTokenizer(certChain, ",");
    Vector certs = new Vector();

    // One 2048-byte read buffer is reused for every file, while each file's bytes are collected on
    // their own, so the returned chain keeps the order of the list.
    byte[] buffer = new byte[2048];

    if (DEBUG)
      System.out.println("Loading certificate chain from a list of files/urls :");
	  
    for(int i=0; tok.hasMoreElements(); i++)
    {
      String next = tok.nextToken();
      next = next.trim();
      
      if (DEBUG)
        System.out.println("reading certificate["+ i +"] from "+ next);

      InputStream in = (InputStream)new FileInputStream(new File(next));
	  
      int len;
      ByteArrayOutputStream out = new ByteArrayOutputStream(2048);

      try {
        while ((len = in.read(buffer)) >= 0) 
          out.write(buffer, 0, len);
      } catch (EOFException eofe) {
	  // just catch this exception
      }
      certs.addElement(out.toByteArray());
      in.close();
      out.close();
    }


    if( certs.size()  == 0 )	  
      throw new Exception( "Unable to load the cert chain "+certChain );

    byte [][] chain = new byte[certs.size()][];
    certs.copyInto(chain);
    return chain;
  }

  protected X509Certificate[] loadCACertificates(String caCerts)
  {
    File certDir = new File(caCerts);
    // A directory path is handed as a whole to the library loader. A failure there is logged and
    // returns null, which configureTrustDecider treats as failure.
    if( certDir.isDirectory() )
    {
      try {
        if( DEBUG )
          System.out.println("Loading CA Certificates from directory "+ caCerts +" :");
        return SSLUtils.loadCertificateDirectory(caCerts);
      } catch( Exception ex ) {
        SessionConfig.logMessage(ex.getMessage(), ex, SessionConfig.getLevelWarning());
        return null;
      }
    }
    
    // Otherwise caCerts is a comma-separated list. Each entry is first read as a URL, and an entry
    // that is not a valid URL, such as a bare file path, is retried as a file through
    // SSLUtils.loadCertificate.
    StringTokenizer st = new StringTokenizer(caCerts, ",");
    
      int count =  st.countTokens() == 0 ? 1 : st.countTokens();
        int trustedCA = 0;
        Vector temp = new Vector();
        
        // An entry that fails both ways is logged through the STR003 template and skipped, so the
        // returned array may be shorter than the list, or empty.
        for( int i=0; i < count; i++ )
        {
          String cert = st.nextToken();
          
          try
          {        
            temp.addElement(new X509Certificate(getUrlData(cert),0,0));
            trustedCA++;
          } catch( MalformedURLException ex ) {
          try {
                temp.addElement(SSLUtils.loadCertificate(cert));
            trustedCA++;
          } catch( SSLException se ) {
            String errorTemplate = prAccessor.getString("STR003"); //$NON-NLS-1$
            Object[] errorArgs  = {cert, se.getMessage()};
            SessionConfig.logMessage(MessageFormat.format(errorTemplate, errorArgs),
                                     SessionConfig.getLevelWarning());
          }
          } catch( Exception ex ) {
            String errorTemplate = prAccessor.getString("STR003"); //$NON-NLS-1$
            Object[] errorArgs  = {cert, ex + ex.getMessage()};
            SessionConfig.logMessage(MessageFormat.format(errorTemplate, errorArgs),
                                     ex, SessionConfig.getLevelWarning());
          }
        }
        
        X509Certificate[] certs = new X509Certificate[temp.size()];
        temp.copyInto(certs);
        return certs;
  }
  
  protected CipherSuite[] verifyCiphers(Vector ciphers)
  {
    // csTemp is sized for every name, but unknown names are skipped, so only the first i slots are
    // filled and copied out. For three names with one unknown, i ends at 2 and a two-element array
    // is returned.
    CipherSuite[] csTemp = new CipherSuite[ciphers.size()];
    int i=0;
    CipherSuite cipher;

    Enumeration csNames = ciphers.elements();
    while( csNames.hasMoreElements() ) {
      String className = (String)csNames.nextElement();
      // The cache lookup ignores case because the key is upper-cased. A cache miss loads the class
      // from the com.rsa.ssl.ciphers package using the name exactly as given, so that spelling
      // must match the class name.
      cipher = (CipherSuite)cipherSuites.get(className.toUpperCase());

      if( cipher == null )
      {
        try {
          cipher = (CipherSuite)Class.forName("com.rsa.ssl.ciphers."+className).newInstance();
          cipherSuites.put(className.toUpperCase(), cipher);
        } catch( Exception ex ) {
          if( DEBUG )
            System.out.println("Unknown cipher specified: "+className);
        }
      }

      if( cipher != null )
        csTemp[i++] = cipher;
    }
    CipherSuite [] cs = new CipherSuite[i];
    System.arraycopy(csTemp, 0, cs, 0, i);
    return cs;
  }
  
  /**
   * Turning debug on also sets the parameter set's debug level to 1 with output to standard
   * output. Turning it off only clears the flag here and leaves the library setting unchanged.
   */
  public void setDebug(boolean on)
  {
    DEBUG = on;
    
    if( DEBUG )
    {
        context.setDebug(1);
        context.setDebugOutput(System.out);
    }
  }
  
  /**
   * Reads ENABLE_TLSV1_ONLY and ENABLE_SSLV3_ONLY from properties; each defaults to false and is
   * parsed case-insensitively after trimming, so only the text true sets a flag. The SSL V3 flag
   * set on its own selects the SSL V3 value. No flags, the TLS flag alone, or both flags together
   * (which also logs a warning) all select the TLS value.
   */
  protected void setProtocolVersions(Object properties)
  {
    try  //see if we're restricting our protocol versions
    {
        // This local shadows the field but is the same parameter set, returned by getContext.
        SSLParams context = (SSLParams) getContext();

        //first extract the properties
        String tlsV1Property = SSLUtil.getProperty(properties,
                                                   "ENABLE_TLSV1_ONLY",
                                                   "false");
        boolean tlsV1Only = Boolean.valueOf(tlsV1Property.trim()).booleanValue();
        
        String sslV3Property = SSLUtil.getProperty(properties,
                                                   "ENABLE_SSLV3_ONLY",
                                                   "false");
        boolean sslV3Only = Boolean.valueOf(sslV3Property.trim()).booleanValue();

        //now, determine which protocol versions are enabled
        int[] versions = null;
        
        if(!sslV3Only && !tlsV1Only)              //no restrictions: TLS, as SSL V3 is broken
        {
            versions = new int[] 
             { 
               769 
             };
        }
        else if(sslV3Only && !tlsV1Only)          //just SSL V3
        {
            versions = new int[] 
             { 
               768
             };
        }
        else if(!sslV3Only && tlsV1Only)          //just TLS
        {
            versions = new int[] 
             { 
               769 
             };
        }
        else     //conflicting properties - log an error and fall through to default
        {
            SessionConfig.logMessage(
                "Conflicting values set for ENABLE_SSLV3_ONLY and ENABLE_TLSV1_ONLY properties.  Ignoring both",
                SessionConfig.getLevelWarning());
            
            versions = new int[] 
            { 
              769 
            };
        }
        // If setting the versions fails, the exception is only logged; nothing is thrown out of
        // this method.
        context.setVersions(versions);
    }
    catch(SSLException ex) 
    {
        if( DEBUG )       
            ex.printStackTrace();
        
        SessionConfig.logMessage("Unable to set specified protocol versions.  Using default - both SSLV3 and TLSV1 enabled.", 
                                 SessionConfig.getLevelWarning());
    }
  }

}
