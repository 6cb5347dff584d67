package progress.message.gr;

import progress.message.broker.IRemoteBroker;

/**
 * Holds the remote broker and state for a route's remote node.
 */

public class RouteNodeHolder
{

    private String m_trackingNodeName;
    private IRemoteBroker m_remoteBroker;

    private boolean m_initalized = false;
    private boolean m_failed  = false;

    /**
     * The tracking node name is used for processor tracking only.  
     * This may be different from the remote brokers node name.  
     **/
    public RouteNodeHolder(String trackingNodeName, IRemoteBroker rb)
    {
	m_trackingNodeName = trackingNodeName;
	m_remoteBroker = rb;
	// The remote broker may be null here and supplied later through setRemoteBroker.
	m_failed = false;
    }

    /**
     * The remote broker may be set after the RouteNodeHolder
     * has been created.
     */
    public void setRemoteBroker(IRemoteBroker rb)
    {
	m_remoteBroker = rb;
    }

    public IRemoteBroker getRemoteBroker()
    {
	return m_remoteBroker;
    }

    public String getTrackingNodeName() 
    {
	return m_trackingNodeName;
    }

    public boolean getInitalized()
    {
	return m_initalized;
    }

    public void setInitialized(boolean initalized)
    {
	m_initalized = initalized;
    }

    public boolean getFailed()
    {
	return m_failed;
    }

    public void setFailed(boolean failed)
    {
	m_failed = failed;
    }

    @Override
    public String toString()
    {
	return "RNH(init=" + m_initalized + ",failed=" + m_failed + ",tkname=" + m_trackingNodeName + ",rb=" + m_remoteBroker + ")";
    }

}
