/*
 * Forwards changes to a CRL cache policy's refresh interval and cache lifetime into
 * CRLCachePolicy's static update methods, keyed by the policy's distribution point. New and
 * modified attributes go through setAttribute, which reads the Long value and skips nulls. Deleted
 * attributes restore fixed values. Removing the whole item deletes the policy by its distribution
 * point. The held policy serves only to supply that key.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.net.ssl.CRLCachePolicy;

/**
 * Applies refresh interval and cache lifetime changes to a CRL cache policy.
 */
public class CRLCachePolicyChangeHandler implements IAttributeChangeHandler
{
    /**
     * Supplies the distribution point used as the key for every static update; it is cleared once
     * the item is deleted.
     */
    private CRLCachePolicy m_policy = null;
    
    
    public CRLCachePolicyChangeHandler(CRLCachePolicy policy)
    {
        m_policy = policy;
    }
    
    

    @Override
    public void itemDeleted()
    {
        CRLCachePolicy.deletePolicy(m_policy.getDistributionPoint());
        m_policy = null;
    }



    @Override
    public void itemModified(Object newValue)
    {
        // A null delta means there is nothing to apply.
        if (newValue == null)
        {
            return;
        }
        
        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
        
        String[] newAttributes = delta.getNewAttributesNames();
        
        int len = newAttributes.length;
        
        String attributeName = null;
        
        // New and modified names share setAttribute, so both paths read and apply values the same
        // way. Names other than the two handled ones are ignored.
        for (int i = 0; i < len; i++)
        {
            attributeName = newAttributes[i];
            setAttribute(attributeName, delta);               
        }

        String[] modifiedAttributes = delta.getModifiedAttributesNames();
        
        len = modifiedAttributes.length;

        for (int i = 0; i < len; i++)
        {
            attributeName = modifiedAttributes[i];
            setAttribute(attributeName, delta);               
        }

        String[] deletedAttributes = delta.getDeletedAttributesNames();
        
        len = deletedAttributes.length;

        // Deleting PERIODIC_CACHE_REFRESH_TIME sets the interval to 86400, and deleting
        // MAX_CACHE_LIFETIME sets the lifetime to -1. Both values are passed straight to the
        // static updaters.
        for (int i = 0; i < len; i++)
        {
            attributeName = deletedAttributes[i];
            if (attributeName.equals("PERIODIC_CACHE_REFRESH_TIME"))
            {
                CRLCachePolicy.updateRefreshInterval(m_policy.getDistributionPoint(), 
                        86400L);
            }
            else if (attributeName.equals("MAX_CACHE_LIFETIME"))
            {
                CRLCachePolicy.updateCacheLifetime(m_policy.getDistributionPoint(), 
                        -1L);
            }
        }
    }


    private void setAttribute(String attributeName, IDeltaAttributeSet delta)
    {
        if (attributeName.equals("PERIODIC_CACHE_REFRESH_TIME"))
        {
            try
            {
                // A null Long leaves the current interval untouched, and a NotModifiedAttException
                // likewise skips the update. A value of another type fails the cast with
                // ClassCastException.
                Long interval = (Long)delta.getNewValue(attributeName);
                if (interval != null)
                {
                    CRLCachePolicy.updateRefreshInterval(
                            m_policy.getDistributionPoint(), interval.longValue());                    
                }
            }
            catch (NotModifiedAttException e)
            {
                // ignored
            }
        }
        else if (attributeName.equals("MAX_CACHE_LIFETIME"))
        {
            try
            {
                // Same rules as the interval: a null value or NotModifiedAttException leaves the
                // lifetime as it was.
                Long lifetime = (Long)delta.getNewValue(attributeName);
                
                if (lifetime != null)
                {
                    CRLCachePolicy.updateCacheLifetime(
                            m_policy.getDistributionPoint(), lifetime.longValue());
                }
            }
            catch (NotModifiedAttException e)
            {
                // ignored
            }
        }
    }
}
