/*
 * Decides whether an X.509 certificate is revoked by checking CRLs from its issuer, as a
 * certificate-status provider for the CertJ library. CertJ calls instantiate, which builds the
 * inner Implementation bound to that CertJ instance and this provider's name. checkCertRevocation
 * selects CRLs by issuer and validation time from the path context's database. It returns on the
 * first CRL that is either an expired cached marker or not yet past its next update, and uses a
 * helper to search that CRL's revoked serial numbers. The outer instance's debug flag is shared
 * with the implementation and turns on console tracing.
 */
package progress.message.net.ssl.jsafe.providers;

import com.rsa.certj.CertJ;
import com.rsa.certj.CertJUtils;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.NotSupportedException;
import com.rsa.certj.Provider;
import com.rsa.certj.ProviderImplementation;
import com.rsa.certj.ProviderManagementException;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.RevokedCertificates;
import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.certj.spi.revocation.CertRevocationInfo;
import com.rsa.certj.spi.revocation.CertStatusException;
import com.rsa.certj.spi.revocation.CertStatusInterface;

import java.util.Date;
import java.util.Vector;

import progress.message.net.ssl.prAccessor;
import progress.message.zclient.SessionConfig;

public final class CRLCertStatus extends Provider {

  /**
   * The inner Implementation is a non-static inner class, so it reads this flag from its enclosing
   * provider; setDebug takes effect on later checks.
   */
  private boolean DEBUG = false;
  public void setDebug(boolean b) {DEBUG = b;}

  public CRLCertStatus() throws InvalidParameterException {
    super(2, "CRLStatus");
  }

  /**
   * The InvalidParameterException is wrapped in a ProviderManagementException with the message
   * prefixed, so callers see only a management failure.
   */
  public ProviderImplementation instantiate(CertJ certJ)
                                 throws ProviderManagementException {
    try {
      return new Implementation(certJ, getName());
    } catch (InvalidParameterException e) {
      throw new ProviderManagementException
        ("CRLCertStatus.instantiate: "+e.getMessage());
    }
  }

  private final class Implementation extends ProviderImplementation
      implements CertStatusInterface {

    private Implementation(CertJ certJ, String name)
                           throws InvalidParameterException {
      super(certJ, name);
    }

    public CertRevocationInfo checkCertRevocation(CertPathCtx ctx,
                                                  Certificate cert)
      throws NotSupportedException, CertStatusException {
    // Other certificate types are rejected before the database is touched.
    if (!(cert instanceof X509Certificate)) {
      throw new NotSupportedException
        ("CRLCertStatus$Implementation.checkCertRevocation: " +
         "does not support certificat types other than X509Certificate.");
    }
    X509Certificate x509Cert = (X509Certificate) cert;
    if (DEBUG){
      System.out.println("CRL checking for " + x509Cert.getSubjectName() + " by CA " +
                         x509Cert.getIssuerName());
    }

    Date validationTime = null;    

    try {
      Vector vCrls = new Vector();
      // With no validation time in the context, the current clock time is used, so CRL selection
      // and the obsolescence test share one instant.
      validationTime = ctx.getValidationTime() == null?
                       new java.util.Date() : ctx.getValidationTime();
      // The order of vCrls matters because the loop below returns on the first usable CRL.
      ctx.getDatabase().selectCRLByIssuerAndTime
        (x509Cert.getIssuerName(), validationTime , vCrls);
      if (DEBUG)System.out.println(vCrls.size() + " CRL(s) found.");
      Object evidence = null;
      for (int i = 0; i < vCrls.size(); i++) {
        X509CRL crl = (X509CRL) vCrls.elementAt(i);
        // The evidence is set before the checks, so any returned info carries the CRL that decided
        // it.
        evidence = crl;
        if (DEBUG)
          System.out.println( "Checking against CRL issued by " +
                              crl.getIssuerName() + " on " +
                              crl.getThisUpdate());
        // An expired cached CRL gives the same status values as a revoked match and logs a warning
        // with the subject name.
        if (crl instanceof MemoryDB.ExpiredCachedCRL) {
          if (DEBUG)System.out.println("Connection rejected: cached CRL expired");
          SessionConfig.logMessage(prAccessor.getString("CACHED_CRL_EXPIRED") + x509Cert.getSubjectName(), SessionConfig.getLevelWarning());
          return new CertRevocationInfo(
                         1,
                         1,
                         evidence);
        }
        // A CRL past its next update is skipped; for example, with nextUpdate at 12:00 and
        // validation at 13:00 the loop moves on to the next CRL.
        if (!isCRLObsolete(crl, validationTime)) {
          if (DEBUG)System.out.println("CRL is valid (not obsolete).");
          if (findSerialNumberInCrl(x509Cert.getSerialNumber(), crl)) {
            SessionConfig.logMessage(prAccessor.getString("CERTIFICATE_REVOKED") + x509Cert.getSubjectName(),
                                        SessionConfig.getLevelWarning());                                                          
            return new CertRevocationInfo(
                             1,
                             1,
                             evidence);
          } else {
            if (DEBUG)System.out.println("Target certificate NOT revoked!!!");
            return new CertRevocationInfo(
                             0,
                             1,
                             evidence);
          }
        }
      }
      // This is reached when no CRL was found or every one was obsolete, so no evidence is
      // attached.
      if (DEBUG)System.out.println("Target certificate revocation unknown - no CRL!!!");
      return new CertRevocationInfo(
                                  2,
                                  0,
                                  null);
    } catch (Exception e) {
      // Any failure, including a cast error if the database returns a non-X509CRL object, becomes
      // a CertStatusException that keeps the original message.
      if(DEBUG)e.printStackTrace();
      throw new CertStatusException
        ("CRLCertStatus$Implementation.checkCertRevocation: "+e.getMessage());
    }
  }

  /**
   * This scans the revoked entries in order, comparing raw serial bytes. A null revoked list
   * counts as no match.
   */
  private boolean findSerialNumberInCrl(byte[] serialNumber,
                                        X509CRL crl) {
    RevokedCertificates revokedCerts = crl.getRevokedCertificates();
    if (revokedCerts == null) {
      return false;
    } else
    for (int i = 0; i < revokedCerts.getCertificateCount(); i++) {
      // An entry whose serial number cannot be read is skipped, and the scan continues with the
      // next index.
      try {
        byte[] crlSerialNumber = revokedCerts.getSerialNumber(i);
        if (CertJUtils.byteArraysEqual(serialNumber, crlSerialNumber)) {
          return true;
        }
      } catch (CertificateException ce) {
      }
    }
    return false;
  }

  /**
   * A CRL without a next-update time is never obsolete. A date equal to nextUpdate is not after
   * it, so the CRL still counts as current.
   */
  private boolean isCRLObsolete(X509CRL crl, Date date) {
    Date nextUpdate = crl.getNextUpdate();
    if (nextUpdate != null) {
      if (date.after(nextUpdate)) {
        return true;
      }
    }
    return false;
  }

  public String toString() {
    return "CRL Certificate Status provider named: " + super.getName();
  }

  } // end of inner class
}
