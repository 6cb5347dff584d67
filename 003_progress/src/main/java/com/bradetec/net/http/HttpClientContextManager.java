package com.bradetec.net.http;

import java.util.Hashtable;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.util.EDuplicateKey;
import progress.message.util.IndexedList;
import progress.message.util.ListNode;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.SessionConfig;

/**
 * Create and manage HttpClientContext objects.
 */

public class HttpClientContextManager
{
    private static volatile HttpClientContextManager s_instance = null;

    private boolean                         mIsFactoryEnabled = false;


    public static HttpClientContextManager getInstance()
    {
    	// Double-checked creation under _sync; the field is volatile, so the unlocked check sees a
    	// fully built instance, and the inner check under the lock stops a second one.
    	if (s_instance == null) {
    	    synchronized (_sync) {
	    	if (s_instance == null)
		    s_instance = new HttpClientContextManager();
            }
        }
        return s_instance;
    }

    /**
     * One lock guards both the singleton creation and every change to the active and inactive
     * pools, so pool moves are atomic with respect to each other.
     */
    static private Object _sync = new Object();

    private static final int MAX_CONTEXT_NUM = 512;

    // keyed on clientid(long)
    private Hashtable m_active;
    /**
     * Released contexts wait here in release order; the head is the one released longest ago and
     * is the first evicted when the pools reach MAX_CONTEXT_NUM.
     */
    private IndexedList m_inactive;

    private HttpClientContextManager()
    {
        m_active = new Hashtable();
        m_inactive = new IndexedList();
    }

    public void enable() {
	mIsFactoryEnabled = true;
    }

    public boolean isFactoryEnabled() {
	return mIsFactoryEnabled;
    }

    public HttpClientContext connect(ProgressPasswordUser user)
        throws ConfigurationException, HttpServiceException
    {
        return connect(user.getName(), null, null, user);
    }

    public HttpClientContext connect(ProgressPasswordUser user, String appId)
        throws ConfigurationException, HttpServiceException
    {
        return connect(user.getName(), appId, null, user);
    }


    // Steps taken:
    // 1- compute the client id from the user id (and app id, if any)
    // 2- if the id is in the active pool, ++refCount
    // 3- else, if it is in the inactive pool, move it to the active pool
    // 4- else create a new context, evicting the oldest inactive one
    //    when the pool is full
    private HttpClientContext connect(String userId, String appId,
        String password, ProgressPasswordUser user)
        throws ConfigurationException, HttpServiceException
    {
        ReferenceCountedObject refObj = null;
        HttpClientContext object = null;


	// Without an app id, only one HttpClientContext exists per userid,
	// shared until it's released.
        long identity;
	if (appId != null)
            identity = SessionConfig.stringToClientId(userId, appId);
	else {
	    // Without an app id the second key is fixed, so every connect for the same user maps to
	    // the same client id and shares one context.
	    String secondKey = "";
            identity = SessionConfig.stringToClientId(userId, secondKey);
	}
        Long idObject = new Long(identity);

        synchronized (_sync) {
            refObj = (ReferenceCountedObject) m_active.get(idObject);
            // if the object identified by this id is already in use
            if (refObj != null) {
                // increment the reference count of this object
                refObj.increment();
            }
            else {
                // not in use, check if it's in inactive pool
                refObj = (ReferenceCountedObject) m_inactive.get(identity);
                // if we can find, move it to active pool
                if (refObj != null) {
                    // increment the reference count of this object
                    refObj.increment();
                    // remove the entry from inactive pool
                    m_inactive.remove(identity);
                    // add to active map
                    m_active.put(idObject, refObj);
                }
                else {
                    // did not find in inactive pool, create a new one
                    int numContexts = m_active.size() + m_inactive.count();
                    // The limit counts active plus inactive contexts, so an idle context still
                    // holds a slot until it is evicted.
                    if (numContexts >= MAX_CONTEXT_NUM) {
                        // the pools are full, so get the object
                        // that is in the front of the inactive pool
                        ListNode head = m_inactive.head();
			// Eviction only reclaims an inactive context; when every one of the 512 slots is held
			// by an active client, the list head is null and the connect fails.
			if (head == null ||
			    (refObj = (ReferenceCountedObject) head.obj) == null)
			    throw new HttpServiceException("Server busy.");

                        // remove it from the inactive pool
                        m_inactive.remove(refObj.getId());
			HttpClientContext context = (HttpClientContext) refObj.getObject();
			// The evicted context is disconnected from the registrar before its wrapper is cleared
			// and reused for the new context.
			disconnect(context);

                        // clear out the object state
                        refObj.clear();
		    }

                    // if it's just removed from Inactive Pool 
		    // don't create a new refObj
		    if (refObj == null)
			refObj = new ReferenceCountedObject();

		    // Checked only on the create path; reconnecting to an existing active or inactive
		    // context works even before enable() is called.
		    if (!isFactoryEnabled())
			throw new ConfigurationException(
			    "Internal server error.");

		    HttpClientContext context = createContext(
			userId, appId, password, user, identity);
		    if (context == null)
			throw new HttpServiceException(
			    "Internal server error.");

                    // and initialize the object with the new HttpClientContext 
                    refObj.init(identity, context);

                    // add this object to the active Pool
                    m_active.put(idObject, refObj);
                }
            }

            // return the object from this wrapper class
            object = (HttpClientContext)refObj.getObject();
        }

        return object;
    }

    public void release(HttpClientContext context)
    {
        long identity = context.getId();
        Long idObject = new Long(identity);

        synchronized (_sync) {
            // Assumes the context was obtained from connect and is still active; releasing it
            // after it has already moved to the inactive pool finds no entry here.
            ReferenceCountedObject refObject =
		(ReferenceCountedObject)m_active.get(idObject);

	    // decrement the reference count for this object
            refObject.decrement();

	    // Only when the last holder releases does the context move to the inactive pool; it stays
	    // connected there and can be revived by a later connect.
	    if (refObject.count() <= 0) {
                // remove this object from the active list
                m_active.remove(idObject);

	        // and append to the Inactive Pool (dup?)
                try {
		    // A duplicate key only prints a trace; the context is then in neither pool.
		    m_inactive.append(identity, refObject);
                }
                catch (EDuplicateKey dk) {
		    dk.printStackTrace();
		}
            }
        }
    }

    private void disconnect(HttpClientContext context)
    {
	context.disconnect();
	AgentRegistrar.getAgentRegistrar().disconnect(context.getId(), false);
    }

    public class ReferenceCountedObject
    {
        private Object m_obj = null;
        private long m_id = -1;
        private int m_count = 0;


        public ReferenceCountedObject()
        {
        }


	public ReferenceCountedObject(long id, Object obj)
        {
            init(id, obj);
        }
        

        public final void init(long id, Object obj)
        {
            m_id = id;
            m_obj = obj;

            // A freshly initialised wrapper counts its first holder, so connect does not increment
            // on the create path.
            m_count = 1;
        }


        public long getId()
	{
             return m_id;
	}

        public Object getObject()
        {
            return m_obj;
        }

	public int count()
	{
	    return m_count;
	}

	public void increment()
	{
	    ++m_count;
	}

	public void decrement()
	{
	    --m_count;
            // The count is clamped at zero, so extra releases cannot drive it negative.
            if (m_count < 0)
	        m_count = 0;
	}

        public void clear()
        {
            m_obj = null;
            m_id = -1;
            m_count = 0;
        }
    }


    private HttpClientContext createContext(String userId, String appIdParam,
	String password, ProgressPasswordUser user, long clientId)
    {
	String appId = appIdParam;
        // A missing app id is replaced by a generated one for the security context, while the
        // client id was already computed with the fixed empty key.
        if (appId == null)
            appId = HttpProtocolHandler.getNextAppId();

	ClientSecurityContext csc = createSecurityContext(
	    userId, password, user, appId, clientId);
	if (csc == null)
	    return null;
	csc.setDirectedAddr(new byte[0]);
	csc.setDirectedAddrString("");

	HttpClientContext httpCC = null;
	try {
	    AgentRegistrar agentReg = AgentRegistrar.getAgentRegistrar();
	    long cid = agentReg.connect(clientId, null, csc, false, (short)-1);
            httpCC = (HttpClientContext)agentReg.getClient(cid);
	}
	catch (ClassCastException e)
	{
	    e.printStackTrace();
	    // httpCC is assigned only after the cast succeeds, so at this point it is still null and
	    // nothing is unregistered.
	    if (httpCC != null) {
                AgentRegistrar.getAgentRegistrar().unregister(httpCC);
	        httpCC = null;
            }
	}
	catch (Exception e) {
	    httpCC = null;
	    e.printStackTrace();
	}

	return httpCC;
    }

    private ClientSecurityContext createSecurityContext(
	String userId, String password, ProgressPasswordUser userParam,
	String appId, long clientId)
    {
	ProgressPasswordUser user = userParam;
	// The string-password user is built only when no user object was passed; the public connect
	// methods always pass one.
	if (user == null)
	    user = new ProgressPasswordUser(userId, password);

        return new ClientSecurityContext(
            user, userId, appId,
            clientId, Config.ENABLE_SECURITY, Config.ENABLE_QOPSECURITY,
            null, null, -1L);
    }

    // not used
    private long getNextClientId(String uid)
    {
        return SessionConfig.stringToClientId(uid,
            HttpProtocolHandler.getNextAppId());
    }

    // not used
    private long getClientId(String uid, String appId)
    {
        return SessionConfig.stringToClientId(uid, appId);
    }

    public void shutdown()
    {
        QueueMessageRestorer qRestorer =
	    HttpClientContext.getQueueMessageRestorer();
	if (qRestorer != null)
           qRestorer.shutdown();
    }
}
