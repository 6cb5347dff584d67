package com.bradetec.ws.security.policy.parser;

import org.apache.ws.security.policy.parser.SecurityPolicyToken;

/**
 * A class that contains tokens to support the Web Service Security policies.
 */
public class SecurityPolicy extends org.apache.ws.security.policy.parser.SecurityPolicy {
  // KeyStoreEntry tokens
  public static final SecurityPolicyToken keyStoreEntry = new SecurityPolicyToken("KeyStoreEntry", 1, null);

  /**
   * Alias and PrivateKeyPassword are leaf tokens registered under KeyStoreEntry by
   * KeyStoreEntryProcessor, which reads their string value into the KeyStoreEntry model.
   */
  public static final SecurityPolicyToken alias = new SecurityPolicyToken("Alias", 102,
      null);

  public static final SecurityPolicyToken privateKeyPassword = new SecurityPolicyToken("PrivateKeyPassword", 102,
      null);

  // X509 IssuerSerial
  public static final SecurityPolicyToken x509IssuerSerial = new SecurityPolicyToken("X509IssuerSerial", 1, null);

  /**
   * X509IssuerName and X509SerialNumber are children of X509IssuerSerial;
   * X509IssuerSerialProcessor copies each token's string value into the model.
   */
  public static final SecurityPolicyToken x509IssuerName = new SecurityPolicyToken("X509IssuerName", 102, null);

  public static final SecurityPolicyToken x509SerialNumber = new SecurityPolicyToken("X509SerialNumber", 102, null);
  
}
