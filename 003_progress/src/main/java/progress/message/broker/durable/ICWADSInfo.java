/*
 * Read-only accessors for an entry: its id and timestamp, connection and resume state, active,
 * previous and own uid/appid pairs, subject, selector and label, sender identity, root client id
 * and restoring broker id. getType tells which kind of map entry it is.
 */
package progress.message.broker.durable;

import progress.message.zclient.ISubject;
import progress.message.zclient.Label;

public interface ICWADSInfo {
    
    public long getId();
    
    public boolean getIsConnected();
    
    public boolean getIsResumable();    
    
    public String getActiveUid();  
    
    public String getActiveAppid();
    
    public boolean getDurableSMO();

    public String getPreviousUid();    
    
    public String getPreviousAppid();
    
    public long getRestoringBrokerId();
    
    public long getTimestamp();
    
    public String getUid();
    
    public String getAppid();
    
    public ISubject getSubject();
    
    public String getSelector();
    
    public boolean getSelectorAtBroker();
    
    public Label getLabel();
    
    public long getTTE();
    
    public String getSenderUid();
    
    public String getSenderAppid();
    
    public long getRootClientId();
    
    /**
     * @return map entry type
     */
    public int getType();
}
