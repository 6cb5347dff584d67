package progress.message.broker;

import progress.message.util.LongHashTable;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;

/**
 * This class represents the merger (logical consolidation) of multiple
 * subscriptions into a single subscription. See the superclass (BrokerSubscription)
 * for information on subscriptions in general.
 *
 * Contributing subscriptions are consolidated into this single MergedBrokerSubscription
 * object, which signals the change from zero to one contributing subscriptions and
 * from one to zero.
 */
public class MergedBrokerSubscription extends BrokerSubscription
{
    // the subscriptions that were consolidated into this one
    private LongHashTable  m_contributors = new LongHashTable(); 

    public LongHashTable getContributors() 
    {
      return m_contributors;
    }
    
    MergedBrokerSubscription( IClientContext    client,
                              ISubject          subject,
                              Label             lbl      )
    {
        super( client, subject, lbl );
        if ( DEBUG )
        {
            debug( "New merged subscription for: "+toString() );
        }
    }
    
    
    /**
     * Add a subscription that was contributed to the merged subscription. If this
     * is the first contributing subscription, then it's a signal that the merged
     * subscription now exists, and so true will be returned.
     */
    synchronized boolean addSubscription( BrokerSubscription sub )
    {
        sub.setParent( this );
        
        // The check is taken before the put, so true means this call took the table from zero
        // contributors to one.
        boolean first = m_contributors.isEmpty();

        // the client id is a good key for this
        m_contributors.put( sub.getClientId(), sub );
        if ( DEBUG )
        {
            debug( "Added contributing subscription: "+sub.toString()+
                   " to merged subscription: "+this.toString() );
        }

        return first;
    }
    
    
    /**
     * Remove a subscription that was contributed to the merged subscription. If
     * this is the last contributing subscription, then it's a signal that the 
     * merged subscription no longer exists, and so true will be returned.
     */
    boolean removeSubscription( BrokerSubscription sub )
    {
        boolean empty = false;
        
        // The selector strings are read outside the lock. The decrements then happen under it, so
        // each one balances a count added by addSelector.
        String[] selectorStrings = sub.getSelectorStrings();
                 
        synchronized( this )
        {
            if ( selectorStrings != null )
            {
                // remove all of this brokersubscription's selectors from the merged subscription
                for( int ii = 0; ii < selectorStrings.length; ii++)
                {
                    removeSelector( selectorStrings[ii] );
                }
            }
            
            // Contributors are keyed by client id, so a second subscription from the same client
            // replaces the first. Removing either of them then clears that key.
            m_contributors.remove( sub.getClientId() );
            if ( DEBUG )
            {
                debug( "Removed contributing subscription: "+sub.toString()+
                       " from merged subscription: "+this.toString() );
            }

            // True only when this removal left no contributors, which is the signal that the
            // merged subscription has gone away.
            empty = m_contributors.isEmpty();
        }
        
        return empty;
    }
    
    /**
     * Add a newSelector and return boolean indicating whether the new logical count
     * is 1 (i.e. whether there is as yet no such selector).
     */
    synchronized boolean addSelector( SelectorInfo newSelector )
    {
        boolean addedNew = false;
                 
        // get complete selector information
        MergedSelectorInfo selector = (MergedSelectorInfo)m_selectors.get( newSelector.m_messageSelectorString );
        
        // if first time, initialise everything
        if ( selector == null )
        {
            // throw away current selector list and mark null so that new list will
            // be built
            m_messageSelectorStrings = null;

            // A new selector starts at count 1, and the cached string list is dropped so it gets
            // rebuilt with the new entry.
            selector = new MergedSelectorInfo();
            
            selector.m_messageSelectorString = newSelector.m_messageSelectorString;
            selector.m_messageSelector = newSelector.m_messageSelector;

            selector.m_count = 1;
            m_selectors.put( selector.m_messageSelectorString, selector );
            
            // A null parsed selector marks a subscription that matches without a selector. The
            // flag stays set for as long as that entry exists.
            if ( selector.m_messageSelector == null )
            {
                m_hasEmptySelector = true;
            }
            
            addedNew = true;
            if ( DEBUG )
            {
                debug( "Added new selector: "+newSelector.m_messageSelectorString+
                       " to merged subscription: "+this.toString() );
            }
        }
        else
        {
            // if selector already existed, just increment the count
            selector.m_count++;
            if ( DEBUG )
            {
                debug( "Incremented count ("+selector.m_count+") for selector: "+
                       newSelector.m_messageSelectorString+
                       " for merged subscription: "+this.toString() );
            }
        } 
        
        return addedNew;           
    }
    
    
    /**
     * Subtract a selector and return boolean indicating whether the selector has
     * been removed.
     */
    synchronized boolean removeSelector( String oldSelectorString )
    {
        boolean removedOld = false;
        
        // get complete selector information
        MergedSelectorInfo selector = (MergedSelectorInfo)m_selectors.get( oldSelectorString );
        
        // just decrement the count
        if ( selector != null )
        {
          // Each removal must pair with an earlier add of the same string, otherwise the count
          // would not reach zero when the last holder leaves. Unknown strings are ignored.
          selector.m_count--;
          if ( DEBUG )
          {
              debug( "Decremented count ("+selector.m_count+") for selector: "+
                     selector.m_messageSelectorString+
                     " for merged subscription: "+this.toString() );
          }
          
          // if it drops to zero, remove from set and signal caller
          if ( selector.m_count == 0 )
          {
              // throw away current selector list and mark null so that new list will
              // be built next time it's required
              m_messageSelectorStrings = null;

              // When the count reaches zero the entry is removed and the empty-selector flag is
              // cleared if this was the null selector.
              m_selectors.remove( selector.m_messageSelectorString );
              if ( selector.m_messageSelector == null )
              {
                  m_hasEmptySelector = false;
              }
              
              removedOld = true;
              if ( DEBUG )
              {
                  debug( "Removed selector: "+selector.m_messageSelectorString+
                         " from merged subscription: "+this.toString() );
              }
          }
         
        }
        
        return removedOld;
    }

    /**
     * A merged subscription is never batchable.
     */
    public boolean isBatchable()
    {
        return false;
    }
    
    /**
     * A merged subscription is never an atomic batch candidate.
     */
    public boolean isBatchAtomic(boolean batchAtomicIfNonDurable)
    {
        return false;
    }

    /**
     * Merged subscription needs different information related to each selector (beyond
     * that provided by superclass). 
     */
    class MergedSelectorInfo extends BrokerSubscription.SelectorInfo
    {
        int m_count = 0;
    }
}
