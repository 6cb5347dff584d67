/*
 * Base class for interbroker configuration changes. Each event records the bean as its source, the
 * start time and version that IBConfigBeanCache.processEvent checks, and optional broker and
 * collective names. Subclasses route themselves to the matching cache method through
 * callProcessMethod and persist themselves through executeDBUpdate.
 */
package progress.message.interbroker;

import java.util.EventObject;

import progress.message.broker.BrokerDatabase;
import progress.message.db.EDatabaseException;

public abstract class IBConfigEvent
    extends EventObject
{
    private long m_starttime;
    private int m_vtime;

    protected String m_broker;
    protected String m_collective;

    protected IBConfigEvent(IBConfigBean source,
			    long starttime,
			    int vtime,
			    String broker,
			    String collective)
    {
	super(source);

	m_starttime = starttime;
	m_vtime = vtime;
	m_broker = broker;
	m_collective = collective;
    }

    public long getStartTime()
    {
	return m_starttime;
    }

    public int getVTime()
    {
	return m_vtime;
    }

    public String getBroker()
    {
	return m_broker;
    }

    public String getCollective()
    {
	return m_collective;
    }

    /**
     * Subclasses returning true are not passed to listeners and are skipped by a cache with no
     * routing configuration.
     */
    public boolean isRoutingConfigEvent()
    {
	return false;
    }

    abstract void callProcessMethod(IBConfigBeanCache cache);

    abstract void executeDBUpdate(BrokerDatabase db)
		throws EDatabaseException;
}
