/*
 * Extends the library TransportBinding with one supporting token slot, which stays null until set
 * and is returned as stored.
 */
package com.bradetec.ws.security.policy.model;

import org.apache.ws.security.policy.model.SupportingToken;

public class TransportBinding extends org.apache.ws.security.policy.model.TransportBinding {

   private SupportingToken m_supportingToken;
   
   public SupportingToken getSupportingToken()
   {
       return m_supportingToken;
   }
   
   public void setSupportingToken(SupportingToken token)
   {
       m_supportingToken = token;
   }
}
