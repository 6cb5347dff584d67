package progress.message.broker;

import progress.message.zclient.Label;

/** 
 * The IBrokerSubscription interface provides methods to access interesting 
 * attributes of all subscription objects dealt with on a broker
 * e.g. durable subscribers, JMS subscription etc
 */
public interface IBrokerSubscription
{
    /**
     * Gets an internal key used to store subscribers of ExpirationQueue
     * @return the internal key
     */
    long getExpQKey();
    
    /**
     * Sets the internal key used to store subscribers of ExpirationQueue
     * @param v long the set expiration queue key
     */
    void setExpQKey(long v);

    /**
     * Gets the internal index of subscribers of ExpirationQueue
     * @return the internal index
     */
    int getExpQIndex();
    
    /**
     * Sets the internal index of subscribers of ExpirationQueue
     * @param v int the set expiration queue index
     */
    void setExpQIndex(int v);

    /** 
     * Returns an instance of the Label class containing the 
     * label options associated with the subscription
     * @return Label the label of the subscriber
     */
    Label getLabel();
        
    /**
     * Returns true if the awaited sync message has been retrieved
     * for this IBrokerSubscription
     * @return boolean is the mark in boundary search set
     */
    boolean hasIBMark();
    
    /**
     * Sets to true to specify that the awaited sync message has been 
     * retrieved for this IBrokerSubscription
     * @param mark boolean the marker for boundary search
     */
    void setIBMark(boolean mark);
    
    /**
     * Gets the time that this subscriber is set to expire. 
     * A value of <code>Message.NO_TTE</code> indicates that the
     * subscriber is not set to expire.
     * @return the time (in absolute time terms) when this subscriber
     *  is set to expire.
     */
    long getTTE();
}
