/*
 * Immutable holder for one duplicate-detection record. The constructor takes all five values, and
 * each getter returns its stored value unchanged.
 */
package progress.message.dbsc.data.impl;

import progress.message.dbsc.data.IDbDupDetectData;

public class DbDupDetectData
    implements IDbDupDetectData
{
    private long         m_endOfLife;
    private long         m_creationTime;
    private String       m_commitId;
    private int          m_status;
    private String       m_channelId;

    /**
     * Arguments come in this order: commitId, endOfLife, creationTime, status, channelId. Both
     * times are longs, so swapping them still compiles.
     */
    public DbDupDetectData(String commitId,
			   long endOfLife,
			   long creationTime,
			   int status,
			   String channelId)
    {
        m_endOfLife     = endOfLife;
        m_commitId  = commitId;
	m_channelId = channelId;
	m_status    = status;
	m_creationTime = creationTime;
    }

    public long getEndOfLife()
    {
        return m_endOfLife;
    }

    public long getCreationTime()
    {
	return m_creationTime;
    }

    public String getCommitID()
    {
        return m_commitId;
    }

    public String getChannelID()
    {
	return m_channelId;
    }

    public int getStatus()
    {
	return m_status;
    }
}
