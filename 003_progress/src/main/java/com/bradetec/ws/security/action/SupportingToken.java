/*
 * Describes a supporting token that an action must carry: its type and issuer, the subject-name
 * and X.509 extension matching rules, a password and its type, an X.509 token reference and a
 * username token. The version-taking constructor sets the policy version. No part collection is
 * involved, and getType reports SUPPORTING_TOKEN.
 */
package com.bradetec.ws.security.action;

import com.bradetec.ws.security.policy.WSSPConstants;

import javax.xml.namespace.QName;

import org.apache.ws.security.policy.model.UsernameToken;

public class SupportingToken extends AbstractAction implements Action
{
  public SupportingToken()
  {
  }
  
  public SupportingToken(int spVersion)
  {
    super(spVersion);
  }
  
  public int getType()
  {
    return Action.SUPPORTING_TOKEN;
  }
  
  /**
   * Returns everything before the last colon; for example, "a:b:c" gives "a:b". A string with no
   * colon makes substring(0, -1) throw StringIndexOutOfBoundsException.
   */
  private static String getNSPrefix(String qname)
  {
    return qname.substring(0,qname.lastIndexOf(':'));
  }

  /**
   * Returns everything after the last colon; for example, "a:b:c" gives "c". With no colon,
   * lastIndexOf returns -1 and the whole string comes back.
   */
  private static String getLocalName(String qname)
  {
    return qname.substring(qname.lastIndexOf(':')+1);
  }

  private QName m_tokenType = null;

  public QName getTokenType()
  {
      return this.m_tokenType;
  }

  public void setTokenType(QName tokenType)
  {
      this.m_tokenType = tokenType;
  }

  private String m_tokenIssuer = null;

  public String getTokenIssuer()
  {
      return this.m_tokenIssuer;
  }

  public void setTokenIssuer(String tokenIssuer)
  {
      this.m_tokenIssuer = tokenIssuer;
  }

  /**
   * Subject-name and X.509 extension matching both start as WSSPConstants.QN_MATCHTYPE_PREFIX
   * rather than null, so a match type is present unless a setter passes null.
   */
  private QName m_subjectNameMatchType = WSSPConstants.QN_MATCHTYPE_PREFIX;

  public QName getSubjectNameMatchType()
  {
      return this.m_subjectNameMatchType;
  }

  public void setSubjectNameMatchType(QName matchType)
  {
      this.m_subjectNameMatchType = matchType;
  }

  private String m_subjectName = null;

  public String getSubjectName()
  {
      return this.m_subjectName;
  }

  public void setSubjectName(String subjectName)
  {
      this.m_subjectName = subjectName;
  }

  /**
   * The password type and password start null and are set independently.
   */
  private QName m_passwordType = null;

  private String m_password;

  public QName getPasswordType() {
    return this.m_passwordType;
  }
  public void setPasswordType(QName type) {
    this.m_passwordType = type;
  }
  public String getPassword() {
    return this.m_password;
  }
  public void setPassword(String password) {
      m_password = password;
  }

  private QName m_x509ExtensionMatchType = WSSPConstants.QN_MATCHTYPE_PREFIX;

  /**
   * @return Returns the x509ExtensionMatchType.
   */
  public QName getX509ExtensionMatchType()
  {
      return m_x509ExtensionMatchType;
  }

  /**
   * @param extensionMatchType The x509ExtensionMatchType to set.
   */
  public void setX509ExtensionMatchType(QName extensionMatchType)
  {
      m_x509ExtensionMatchType = extensionMatchType;
  }

  private String m_x509ExtensionOID = null;

  /**
   * @return Returns the x509ExtensionOID.
   */
  public String getX509ExtensionOID()
  {
      return m_x509ExtensionOID;
  }

  /**
   * @param extensionOID The x509ExtensionOID to set.
   */
  public void setX509ExtensionOID(String extensionOID)
  {
      m_x509ExtensionOID = extensionOID;
  }

  /**
   * The critical flag, OID and extension value are separate fields and are not checked against
   * each other.
   */
  private boolean m_x509ExtensionCritical = false;

  public boolean isX509ExtensionCritical()
  {
      return this.m_x509ExtensionCritical;
  }

  public void setX509ExtensionCritical(boolean critical)
  {
      this.m_x509ExtensionCritical = critical;
  }

  private String m_x509Extension = null;

  public String getX509Extension()
  {
      return this.m_x509Extension;
  }

  public void setX509Extension(String value)
  {
      this.m_x509Extension = value;
  }

  private QName m_X509TokenRef;
  /**
   * Kept as the policy model object itself; the setter does not copy it.
   */
  private UsernameToken m_usernameToken;

  public QName getX509TokenRef()
  {
    return m_X509TokenRef;
  }
  public void setX509TokenRef(QName X509TokenRef)
  {
    this.m_X509TokenRef = X509TokenRef;
  }

  public UsernameToken getUsernameToken()
  {
    return m_usernameToken;
  }
  public void setUsernameToken(UsernameToken token)
  {
    m_usernameToken = token;
  }

}
