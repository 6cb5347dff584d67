/*
 * Holds one undelivered-message record and can act as its own database reference. The two
 * constructors differ only in whether a separate IDbRef is supplied, and getDbRef falls back to
 * this object when none was. The message object is not set by either constructor and is attached
 * later through setMgram.
 */
package progress.message.dbsc.data.impl;

import java.util.Date;
import java.util.HashSet;

import progress.message.dbsc.data.IDbRef;
import progress.message.dbsc.data.IDbUndelData;
import progress.message.msg.IMgram;

public class DbUndelMsg
    implements IDbUndelData, IDbRef
{

    long      	m_ClientId;
    long      	m_MessageId;
    long      	m_SequenceNumber;
    int       	m_MessageSize;
    boolean   	m_Redelivery;
    Date      	m_Expiration;
    boolean   	m_FromRemoteBroker;
    /**
     * Null when built with the first constructor. In that case getDbRef returns this object
     * instead.
     */
    IDbRef    	m_dbRef;
    /**
     * Stored and returned as the same set object, not a copy, so changes made through either side
     * are shared.
     */
    HashSet     m_undelSubjectIds;
    /**
     * Null until setMgram is called.
     */
    IMgram    	m_mg;

    public DbUndelMsg(long cid, long mid, long seq, int size,
		      boolean red, Date exp, boolean frb,
		      HashSet undelSubjectIds) {
  	m_ClientId = cid;
  	m_MessageId = mid;
  	m_SequenceNumber = seq;
  	m_MessageSize = size;
  	m_Redelivery = red;
  	m_Expiration = exp;
  	m_FromRemoteBroker = frb;
  	m_undelSubjectIds = undelSubjectIds;
    }

    public DbUndelMsg(long cid, long mid, long seq, int size,
		      boolean red, Date exp, boolean frb, IDbRef ref,
		      HashSet undelSubjectIds) {
  	m_ClientId = cid;
  	m_MessageId = mid;
  	m_SequenceNumber = seq;
  	m_MessageSize = size;
  	m_Redelivery = red;
  	m_Expiration = exp;
  	m_FromRemoteBroker = frb;
  	m_dbRef = ref;
  	m_undelSubjectIds = undelSubjectIds;
    }

    public void setMgram(IMgram mg) {
	m_mg = mg;
    }

    public IMgram getMgram() {
	return m_mg;
    }

    public long getClientId() {
	return m_ClientId;
    }
 
    public long getMessageId() {
  	return m_MessageId;
    }

    public long getSequenceNumber() {
	return m_SequenceNumber;
    }

    public int getMessageSize() {
	return m_MessageSize;
    }

    public boolean getRedelivery() {
	return m_Redelivery;
    }

    public Date getExpiration() {
	return m_Expiration;
    }

    public boolean getFromRemoteBroker() {
	return m_FromRemoteBroker;
    }

    /**
     * With the eight-argument constructor m_dbRef is null, so the record itself is returned. With
     * the nine-argument constructor and a non-null ref, that ref is returned.
     */
    public IDbRef getDbRef() {
	if (m_dbRef != null)
	    return m_dbRef;
	else
	    return this;  // no separate reference, this record is its own reference
    }

    public HashSet getUndelSubjectIds() {
        return m_undelSubjectIds;
    }

    /**
     * Shows only the client and message ids, for example "DbUndelMsg: cid= 5 mid= 12".
     */
    public String toString() {
	return new String("DbUndelMsg: cid= " + m_ClientId + " mid= " + m_MessageId);
    }
}
