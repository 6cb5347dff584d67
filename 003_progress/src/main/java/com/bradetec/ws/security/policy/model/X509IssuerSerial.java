/*
 * Holds an X.509 issuer name and serial number as two strings, both null until set; the serial
 * number is kept as text and not parsed.
 */
package com.bradetec.ws.security.policy.model;

public class X509IssuerSerial extends SonicPolicyEngineData 
{
    private String m_issuerName;
    public void setX509IssuerName(String _issuerName)
    {
        m_issuerName = _issuerName;
    }
    public String getX509IssuerName()
    {
        return m_issuerName;
    }
        
    private String m_serialNumber;
    public void setX509SerialNumber(String _serialNumber)
    {
        m_serialNumber = _serialNumber;
    }
    public String getX509SerialNumber()
    {
        return m_serialNumber;
    }
}
