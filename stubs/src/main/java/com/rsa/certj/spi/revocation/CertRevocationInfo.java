// Stand-in for the crypto toolkit's CertRevocationInfo (outside code we do not have).
package com.rsa.certj.spi.revocation;

/**
 * The result of a revocation check: the status (0 not revoked, 1 revoked, 2 unknown), the kind of
 * evidence (0 none, 1 CRL) and the evidence itself.
 */
public class CertRevocationInfo
{
    private final int m_status;
    private final int m_evidenceType;
    private final Object m_evidence;

    public CertRevocationInfo(int status, int evidenceType, Object evidence)
    {
        m_status = status;
        m_evidenceType = evidenceType;
        m_evidence = evidence;
    }

    public String toString()
    {
        return "CertRevocationInfo status=" + m_status + " evidenceType=" + m_evidenceType
               + " evidence=" + m_evidence;
    }
}
