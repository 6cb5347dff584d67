// Stand-in for the crypto toolkit's CertPathCtx (outside code we do not have).
package com.rsa.certj.spi.path;

import java.util.Date;

import com.rsa.certj.spi.db.DatabaseInterface;

/**
 * The context of a certificate path check: the time to check for (null: now) and the database
 * holding the certificates and CRLs.
 */
public class CertPathCtx
{
    private final Date m_validationTime;
    private final DatabaseInterface m_database;

    public CertPathCtx(Date validationTime, DatabaseInterface database)
    {
        m_validationTime = validationTime;
        m_database = database;
    }

    public Date getValidationTime()
    {
        return m_validationTime;
    }

    public DatabaseInterface getDatabase()
    {
        return m_database;
    }
}
