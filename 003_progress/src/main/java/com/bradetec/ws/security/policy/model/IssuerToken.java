/*
 * Empty Token subclass that gives issuer policy content its own type.
 */
package com.bradetec.ws.security.policy.model;

import org.apache.ws.security.policy.model.Token;

public class IssuerToken extends Token {

}
