/*
 * Mirrors configuration deltas into a BrokerCertificateStore. Each added attribute names a token
 * and holds a URL string, from which an X.509 certificate is read and stored under that name. Each
 * deleted attribute removes the token of the same name. A failure on a single certificate is
 * logged as a warning and does not stop the remaining attributes. Removing the whole item resets
 * the store and drops the reference to it.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.security.cert.BrokerCertificateStore;

import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import progress.message.broker.Config;

/**
 * Adds certificates to and removes them from the broker certificate store.
 */
public class CertificateStoreChangeHandler implements IAttributeChangeHandler
{
    private IComponentContext            m_context = null;
    private BrokerCertificateStore       m_store = null;
    /**
     * X.509 factory, created once in the constructor and reused for every certificate parse.
     */
    private CertificateFactory           certFactory = null;
    
    public CertificateStoreChangeHandler(IComponentContext context, BrokerCertificateStore store)
    {
        m_context = context;
        m_store = store;
        
        try
        {
            certFactory = CertificateFactory.getInstance("X.509");
        }
        catch (CertificateException ex)
        {
            // If no X.509 factory is available, construction fails with an unchecked
            // MFRuntimeException carrying the original message.
            throw new MFRuntimeException(ex.getMessage());
        }
    }
    
    @Override
    public void itemDeleted()
    {
        m_store.reset();
        m_store = null;
    }

    @Override
    public void itemModified(Object newValue)
    {
        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
        
        String[] newAttributes = delta.getNewAttributesNames();
        delta.getModifiedAttributesNames();
        String[] deletedAttributes = delta.getDeletedAttributesNames();

        for (int i = 0; i < newAttributes.length; i++)
        {
            try
            {
                newCertificate(newAttributes[i], delta.getNewValue(newAttributes[i]));
            }
            catch (NotModifiedAttException e)
            {
                // ignored
            }
        }

        for (int i = 0; i < deletedAttributes.length; i++)
        {
            deletedCertificate(deletedAttributes[i]);
        }
    }
    
    private void newCertificate(String key, Object certURL)
    {
        try
        {
            // The value is cast to String and parsed as a URL, and its connection stream is handed
            // to the factory. The parsed certificate is stored under the attribute name, which
            // deletedCertificate later uses as the token key.
            X509Certificate cert = (X509Certificate)certFactory.generateCertificate(
                    new URL((String)certURL).openConnection().getInputStream());
            m_store.addToken(key, cert);
        }
        catch (Exception ex)
        {
            // Any failure, such as a malformed URL, an unreachable resource or an unparsable
            // certificate, is logged with the URL and message, and the certificate is simply not
            // added.
            m_context.logMessage("Unable to load certificate from " + certURL + " : " + ex.getMessage(), Config.WARNING);
        }
    }
    
    private void deletedCertificate(String attribute)
    {
        try
        {
            // A missing token or any other store error is logged rather than thrown, so the other
            // deletions in the delta still run.
            m_store.deleteToken(attribute);
        }
        catch (Exception ex)
        {
            m_context.logMessage("Unable to remove certificate " + attribute + " from the broker certificate store: " + ex.getMessage(), Config.WARNING);
        }
    }
}
