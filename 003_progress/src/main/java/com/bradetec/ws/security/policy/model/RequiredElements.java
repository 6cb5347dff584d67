/*
 * Collects XPath expressions in insertion order, keeping duplicates, along with an XPath version
 * string that stays null until set.
 */
package com.bradetec.ws.security.policy.model;

import java.util.ArrayList;

public class RequiredElements  extends SonicPolicyEngineData {

    private ArrayList xPathExpressions = new ArrayList();
    /**
     * Returns the live list, not a copy, so a caller that changes it changes this object.
     */
    public ArrayList getXPathExpressions()
    {
        return xPathExpressions;
    }
    
    public void addXPathExpression(String expr)
    {
         xPathExpressions.add(expr);
    }
    
    private String xPathVersion;
    public String getXPathVersion()
    {
        return xPathVersion;
    }
    
    public void setXPathVersion(String pathVersion)
    {
        this.xPathVersion = pathVersion;
    }
}
