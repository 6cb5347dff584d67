package progress.message.broker;

import progress.message.broker.loadbalancing.IBrokerContext;
import progress.message.broker.loadbalancing.ILoadBalancer;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * Base class for load balancers, providing default implementations of the
 * {@link ILoadBalancer} methods.
 *
 */
@SuppressWarnings("nls")
abstract class LoadBalancer extends DebugObject implements ILoadBalancer
{
    /**
     * Default constructor 
     */
    LoadBalancer()
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "LoadBalancer" : null); //$NON-NLS-1$
        m_name = "LoadBalancer";
    }

    LoadBalancer(String algorithm)
    {
    	// The algorithm name doubles as the debug name.
    	super(DebugState.GLOBAL_DEBUG_ON ? algorithm : null);
    	m_name = algorithm;
    }
    
    
    @Override
    public void initialize(IBrokerContext bctx)
    {
    	m_brokerContext = bctx;
    }

	@Override
	public void shutdown()
	{
		// do nothing here
	}

	/**
	 * Balancers form a chain through this link. This base class only stores the link and never
	 * calls it.
	 */
	@Override
	public void setNext(ILoadBalancer delegate)
    {
        m_delegate = delegate;
    }

    @Override
    public ILoadBalancer getNext()
    {
        return m_delegate;
    }
    
    @Override
    public String getName()
    {
    	return m_name;
    }

    
    /***
     * Get the token (field i.e., a comma delimited string) 
     * in the supplied string. 
     * 
     * Index is supplied as a value greater than 0
     * 
     * @param s
     * @param numberParam
     * @return nth token in comma delimited given string
     */
    protected static String getToken(String s, int numberParam)
    {
    	int n = numberParam;
		if (s!=null && n > 0 )
		{
			// The index is 1-based, so ("a,b,c", 2) gives "b". An index past the last token gives
			// null, and n of 0 or less returns the whole string. split drops trailing empty
			// tokens, so "a,b," has only 2.
			String[] tokens = s.split(",");
			
			return (n > tokens.length) ? null : tokens[n-1];
		} else {
			return s;
		}
    }
    
    protected static int numTokens(String s)
    {
    	// Counts tokens the same way getToken does. An empty string counts as 1, because splitting
    	// it yields a single empty token.
    	return (s==null) ? 0: s.split(",").length;
    }
    
    protected String m_name;
    protected IBrokerContext m_brokerContext;
    protected ILoadBalancer m_delegate;
}
