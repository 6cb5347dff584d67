/*
 * Holds the state for one operation, stored by OperationContextManager under a string key: the
 * response policy name, an optional signing certificate alias and password, and a JMS correlation
 * ID. A context is built either from plain values or, during recovery, from a logged add event,
 * which supplies its id, reply policy, keystore alias, key password and correlation ID.
 */
package com.bradetec.wsp;

import progress.message.broker.OperationContextAddEvt;

public class OperationContext 
{
  private String m_responsePolicy;
  private String m_key;
  private String m_signingCertAlias = null;
  private String m_signingCertPassword = null;  
  private String m_jmsCorrelationID = null;
  
  public OperationContext()
  {
	super();
  }

  /**
   * The key is the value that the manager uses to index and later remove this context.
   */
  public OperationContext(String key, String responsePolicy)
  {
    this();
    m_key = key;
    m_responsePolicy = responsePolicy;    
  }

  public OperationContext(String key, String responsePolicy, String alias, String password, String jmsCorrelationID)
  {
    this(key, responsePolicy);
    m_signingCertAlias = alias;
    m_signingCertPassword = password;
    m_jmsCorrelationID = jmsCorrelationID;
  }  
  
  /**
   * Rebuilds a context from a recovery-log add event; the event's getId value becomes the key.
   */
  public OperationContext(OperationContextAddEvt oce)
  {
    this(oce.getId(), oce.getReplyPolicy(), oce.getKeyStoreAlias(), oce.getKeyPassword(),oce.getJMSCorrelationID());
  }    
  
  public String getKey()
  {
    return m_key;    
  }
  
  public String getResponsePolicy()
  {
    return m_responsePolicy;
  }
  
  public void setKey(String key)
  {
    m_key = key;    
  }
  
  public void setResponsePolicy(String responsePolicy)
  {
    m_responsePolicy = responsePolicy;
  }
  
  public void setSigningCertAlias(String alias)
  {
    m_signingCertAlias = alias;
  }
  
  public void setSigningCertPassword(String password)
  {
    m_signingCertPassword = password;
  }
  
  public String getSigningCertAlias()
  {
    return m_signingCertAlias;
  }
  
  public String getSigningCertPassword()
  {
    return m_signingCertPassword;
  }
  
  public void setJMSCorrelationID(String cid)
  {
    m_jmsCorrelationID = cid;
  }
  
  public String getJMSCorrelationID()
  {
    return m_jmsCorrelationID;
  }  
}
