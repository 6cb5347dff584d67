/*
 * Pairs a queue name with an enumeration over that queue's messages, both supplied by the caller.
 * The enumeration is returned as given, and this class never calls close on it.
 */
package progress.message.dbsc.data.impl;

import progress.message.dbsc.data.IDbDataEnum;
import progress.message.dbsc.data.IDbQueueData;

public class DbQueueDataSQL
    implements IDbQueueData
{
    private String       m_queueName;
    private IDbDataEnum  m_allQMsgsEnum;

    public DbQueueDataSQL(String name, IDbDataEnum allQMsgsEnum)
    {
        m_queueName = name;
	m_allQMsgsEnum = allQMsgsEnum;
    }

    public String getQueueName()
    {
        return m_queueName;
    }

    public IDbDataEnum getAllQMsgsEnum() {
	return m_allQMsgsEnum;
    }
}
