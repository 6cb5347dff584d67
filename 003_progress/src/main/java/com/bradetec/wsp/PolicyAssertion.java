/*
 * Base for assertions that check a SOAP message for an operation URI and return whether it passes.
 */
package com.bradetec.wsp;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public abstract class PolicyAssertion
{
  public abstract boolean validate(String msgOpURI, SOAPMessage smsg)
                              throws SOAPException;
}
