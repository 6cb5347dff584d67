/*
 * Declares extra policy token templates, alongside the inherited ones, for a key store entry and
 * for an X509 issuer-and-serial pair. Each template is a shared static instance. Processors copy a
 * template and set their own handler on the copy before registering it as a child token.
 */
package com.bradetec.ws.security.policy.parser;

import org.apache.ws.security.policy.parser.SecurityPolicyToken;

/**
 * A class that contains tokens to support the Web Service Security policies.
 */
public class SecurityPolicy extends org.apache.ws.security.policy.parser.SecurityPolicy {
  // KeyStoreEntry tokens
  public static final SecurityPolicyToken keyStoreEntry = new SecurityPolicyToken("KeyStoreEntry", SecurityPolicyToken.COMPLEX_TOKEN, null);

  /**
   * Alias and PrivateKeyPassword are simple tokens that carry text content, which their handlers
   * read as the assertion's string value.
   */
  public static final SecurityPolicyToken alias = new SecurityPolicyToken("Alias", SecurityPolicyToken.SIMPLE_TOKEN | SecurityPolicyToken.WITH_CONTENT,
      null);

  public static final SecurityPolicyToken privateKeyPassword = new SecurityPolicyToken("PrivateKeyPassword", SecurityPolicyToken.SIMPLE_TOKEN | SecurityPolicyToken.WITH_CONTENT,
      null);

  // X509 IssuerSerial
  public static final SecurityPolicyToken x509IssuerSerial = new SecurityPolicyToken("X509IssuerSerial", SecurityPolicyToken.COMPLEX_TOKEN, null);

  /**
   * The issuer name and serial number are likewise text-only children of the complex
   * X509IssuerSerial token.
   */
  public static final SecurityPolicyToken x509IssuerName = new SecurityPolicyToken("X509IssuerName", SecurityPolicyToken.SIMPLE_TOKEN | SecurityPolicyToken.WITH_CONTENT, null);

  public static final SecurityPolicyToken x509SerialNumber = new SecurityPolicyToken("X509SerialNumber", SecurityPolicyToken.SIMPLE_TOKEN | SecurityPolicyToken.WITH_CONTENT, null);
  
}
