/*
 * Read-only accessors for a stored message's header: the JMS fields, user properties as a raw
 * Hashtable, routing as one string or all entries in a raw Vector, sideband data, the origination
 * broker and the client id.
 */
package progress.message.broker.durable;

import java.util.Hashtable;
import java.util.Vector;

import progress.message.zclient.ISidebandData;
import progress.message.zclient.ISubject;

public interface IDurableHeaderInfo
{
    public Hashtable getUserProperties();

    public String getOriginationBroker();

    public boolean isJMSPersistent();

    public boolean isNonPersistentReplicated();

    public boolean isDiscardable();

    public ISubject getSubject();

    public String getReplyToSubject();

    public long getJMSExpiration();

    public String getJMSMessageID();

    public int getJMSPriority();

    public boolean getJMSRedelivered();

    public long getJMSTimeStamp();

    public String getJMSType();

    public String getCorrelationID();

    public long getClientId();

    public String getRouting();

    public Vector getAllRouting();

    public ISidebandData getSidebandData();
}
