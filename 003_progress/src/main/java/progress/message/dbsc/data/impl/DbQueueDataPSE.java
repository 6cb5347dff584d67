/*
 * Holds only a queue name and returns it unchanged, with no message enumeration attached.
 */
package progress.message.dbsc.data.impl;

import progress.message.dbsc.data.IDbQueueData;

public class DbQueueDataPSE implements IDbQueueData
{
    private String       m_queueName;

    public DbQueueDataPSE(String name)
    {
        m_queueName = name;
    }

    public String getQueueName()
    {
        return m_queueName;
    }
}
