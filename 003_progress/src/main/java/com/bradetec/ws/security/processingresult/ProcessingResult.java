/*
 * Holds the outcome of processing one inbound message for a given actor: the actor string and a
 * Vector of per-token results of mixed types. getUsernames and getSigners each scan that Vector,
 * pick out SupportingTokenResult usernames or SignatureResult certificate subject names by type,
 * and pass the collected strings to retrieveStringArray.
 */
package com.bradetec.ws.security.processingresult;

import java.util.Vector;

/**
 *  Processing information for processing parts of WS messages
 *  
 */
public class ProcessingResult {

    private String actor; 	
    private Vector results;
   
    
    public ProcessingResult(String actor, Vector wsResults) {
        this.actor = actor;
        this.results = wsResults;
    }
     
       
    public String getActor() {
        return actor;
    }

      
    public String [] getUsernames() {
        if (results == null || results.isEmpty()) {
            return null;
        }
        Vector temp = new Vector();
        for (int i = 0; i < results.size(); i++) {
            Object o = results.get(i);
            if (o instanceof SupportingTokenResult) {
                temp.add(((SupportingTokenResult)o).getUsername());
            }
        }
        return retrieveStringArray(temp);     
        

    }
    
    public String[] getSigners() {
        if (results == null || results.isEmpty()) {
            return null;
        }
        Vector temp = new Vector();
        for (int i = 0; i < results.size(); i++) {
            Object o = results.get(i);
            // results signed with a UsernameToken carry no certificate
            if (o instanceof SignatureResult && ((SignatureResult)o).getCertificate() != null) {
                temp.add(((SignatureResult)o).getCertificate().
                    getSubjectX500Principal().getName());
            }
        }
        return retrieveStringArray(temp);     
    }
    
    /**
     * Returns null rather than an empty array when nothing matched, so callers get null both for
     * no results at all and for no results of the wanted type.
     */
    private String[] retrieveStringArray(Vector temp) {
        if (temp.isEmpty()) {
            return null;
        }               
        String[] signers = new String [temp.size()];
        temp.copyInto(signers);
        return signers;    
    } 
}
