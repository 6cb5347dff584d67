/*
 * Counts, for each uid string, how many users hold a client context, and reports every change to
 * registered handlers. The first increase fires onCreation and later increases fire onIncrement. A
 * decrease that leaves a positive count fires onDecrement; one that reaches zero drops the entry
 * and fires onRemoval. Counts change under a shared lock, while handlers run after the lock is
 * released. Any handler exception is rethrown as an EAssertFailure, and the remaining handlers are
 * not called.
 */
package progress.message.broker;

import java.util.HashMap;

import progress.message.util.EAssertFailure;

/**
 * <code>ClientContextTracker</code> will keep track of all client
 * context objects that are in use and the number of actives users
 * for a client context. 
 * This class can also be used to register events for client context. 
 * You can register an event handler through the 
 * {@link progress.message.broker.ClientContextTracker#registerEventHandler(java.lang.String, progress.message.broker.IClientContextEventHandler)}
 * method. Event handlers are keyed by their ID, so registering a
 * handler under an ID already in use replaces the previous handler.
 */
public final class ClientContextTracker 
  implements IClientContextTracker
{
  private static ClientContextTracker m_ccTracker;
  /**
   * Guards the usage table in both count methods; it is static, so every instance shares it.
   */
  private static final Object m_syncObject = new Object();
  /**
   * Maps uid to an Integer count; an entry exists only while its count is at least 1.
   */
  private HashMap m_ccUsageTable = new HashMap();
  /**
   * Maps handler id to handler; updates to it do not take m_syncObject.
   */
  private HashMap m_clientContextEventHandlerMap = new HashMap();

  /**
   * Runs once when the class loads, so the instance exists and holds the PASS handler before
   * getClientContextTracker can return it.
   */
  static
  {
    if (m_ccTracker == null)
    {
      synchronized (ClientContextTracker.class)
        {
        if (m_ccTracker == null)
        {
          m_ccTracker = new ClientContextTracker();
        }
      }
    }
    // Initialize the default handler for client context here.
    IClientContextEventHandler handler = 
      new ClientContextEventHandlerForPASS();
    m_ccTracker.
      registerEventHandler(handler.getEventHandlerId(), handler);
  }

  public static ClientContextTracker getClientContextTracker()
  {
    return m_ccTracker;
  }

  /*
  * (non-Javadoc)
  * @see progress.message.broker.IClientContextTracker#
  * decreseClientContextUsageCount(java.lang.String)
  */
  public int decreseClientContextUsageCount(String uid)
  {
    // An untracked uid returns Integer.MIN_VALUE without calling any handler.
    int newUsageCount = Integer.MIN_VALUE;
    synchronized (m_syncObject)
      {
        if (!m_ccUsageTable.containsKey(uid))
          return Integer.MIN_VALUE;
  
        Integer currentUsageCount =
          (Integer)m_ccUsageTable.get(uid);
  
        // A missing or negative count breaks the table's rule and fails with an assertion.
        if ((currentUsageCount == null)
          || (currentUsageCount.intValue() < 0))
          {
            throw new EAssertFailure(
              "Usage count for \"" + uid + "\" was "
              + ((currentUsageCount == null) ? "null" 
                : currentUsageCount.toString()) + ".");
        }
        newUsageCount = currentUsageCount.intValue() - 1;
        // For example, a count of 1 becomes 0, so the entry is removed and removal handlers run; a
        // count of 3 becomes 2 and is stored back.
        if (newUsageCount <= 0)
        {
          m_ccUsageTable.remove(uid);
        }
        else
        {
          putNewUsageCount(newUsageCount, uid);
        }
      }
    // Handlers run outside the lock over an array copied from the handler map.
    if (newUsageCount <= 0)
    {
      // Inform all event handlers for removal of client context.
      IClientContextEventHandler[] eventHandlers = getAllEventHandlers();
      if ((eventHandlers != null)
          && (eventHandlers.length > 0))
      {
        for (int i = 0; i < eventHandlers.length; i++)
        {
          try
          {
            if (eventHandlers[i] != null)
            {
              eventHandlers[i].onRemoval(uid);
            }
          }
          catch (Throwable e)
          {
            throw new EAssertFailure(e);
          }
        }
      }
      return 0;
    }
    
    // if we got this far, then usage count is more than 0.
    IClientContextEventHandler[] eventHandlers = getAllEventHandlers();
    if ((eventHandlers != null) 
        && (eventHandlers.length > 0))
    {
      for (int i = 0; i < eventHandlers.length; i++)
      {
        try
        {
          if (eventHandlers[i] != null)
          {
            eventHandlers[i].onDecrement(uid);
          }
        }
        catch (Throwable e)
        {
          throw new EAssertFailure(e);
        }
      }
    }
    return newUsageCount;
  }

  /* (non-Javadoc)
   * @see progress.message.broker.IClientContextTracker#getAllClientContextUids()
   */
  public String[] getAllClientContextUids()
  {
    if (m_ccUsageTable != null)
    {
      // The returned array is a copy of the keys; later table changes do not affect it.
      String[] uids = new String[m_ccUsageTable.size()];
      m_ccUsageTable.keySet().toArray(uids);
      return uids;
    }
    return null;
  }

  /* (non-Javadoc)
   * @see progress.message.broker.IClientContextTracker#getAllEventHandlerIDs()
   */
  public String[] getAllEventHandlerIDs()
  {
    if (m_clientContextEventHandlerMap != null)
    {
      String[] handlerIds = new String[m_clientContextEventHandlerMap.size()];
      m_clientContextEventHandlerMap.keySet().toArray(handlerIds);
      return handlerIds;
    }
    return null;
  }

  /* (non-Javadoc)
   * @see progress.message.broker.IClientContextTracker#getAllEventHandlers()
   */
  public IClientContextEventHandler[] getAllEventHandlers()
  {
    if (m_clientContextEventHandlerMap != null)
    {
      IClientContextEventHandler[] handlers = 
        new IClientContextEventHandler[m_clientContextEventHandlerMap.size()];
      m_clientContextEventHandlerMap.values().toArray(handlers);
      return handlers;
    }
    return null;
  }

  /* (non-Javadoc)
   * @see progress.message.broker.IClientContextTracker#getCurrentClientContextUsage(java.lang.String)
   */
  public int getCurrentClientContextUsage(String uid)
  {
    Integer currentUsageCount = (Integer) 
      m_ccUsageTable.get(uid);
    // An untracked uid gives Integer.MIN_VALUE, the same value decrease returns for one.
    if (currentUsageCount == null)
    {
      return Integer.MIN_VALUE;
    }
    
    return currentUsageCount.intValue();
  }

  /* (non-Javadoc)
   * @see progress.message.broker.IClientContextTracker#increaseClientContextUsageCount(java.lang.String)
   */
  public int increaseClientContextUsageCount(String uid)
  {    
    int newUsageCount = Integer.MIN_VALUE;
    boolean isCreatedFirstTime = false;
    synchronized (m_syncObject)
    {
      Integer currentUsageCount = (Integer)
        m_ccUsageTable.get(uid);
      
      // A uid with no entry starts from 0, so its first increase stores 1 and counts as a
      // creation.
      if (currentUsageCount == null)
      {
        currentUsageCount = new Integer(0);
        isCreatedFirstTime = true;
      }
      
      if (currentUsageCount.intValue() < 0)
      {
        throw new EAssertFailure(
          "Usage count for \"" + uid + "\" was "
          + ((currentUsageCount == null) ? "null" 
            : currentUsageCount.toString()) + ".");
      }
      
      newUsageCount = currentUsageCount.intValue() + 1;    
      
      putNewUsageCount(newUsageCount, uid);
    }
    IClientContextEventHandler[] eventHandlers = getAllEventHandlers();
    if ((eventHandlers != null) 
        && (eventHandlers.length > 0))
    {
      // Each call fires either onCreation or onIncrement on every handler, never both.
      if (isCreatedFirstTime)
      {
        for (int i = 0; i < eventHandlers.length; i++)
        {
          try
          {
            if (eventHandlers[i] != null)
            {
              eventHandlers[i].onCreation(uid);
            }
          }
          catch (Throwable e)
          {
            throw new EAssertFailure(e);
          }
        }
      }
      else
      {
        for (int i = 0; i < eventHandlers.length; i++)
        {
          try
          {
            if (eventHandlers[i] != null)
            {
              eventHandlers[i].onIncrement(uid);
            }
          }
          catch (Throwable e)
          {
            throw new EAssertFailure(e);
          }
        }
      }
    }
    return newUsageCount;
  }

  private void putNewUsageCount(int newUsageCount, String uid)
  {
    m_ccUsageTable.put(uid, new Integer(newUsageCount));
  }

  public boolean isClientContextTracked(String uid)
  {
    if (m_ccUsageTable.containsKey(uid))
      return true;
    
    return false;
  }

  public boolean isEventHandlerIdInUse(String id)
  {
    if (m_clientContextEventHandlerMap.containsKey(id))
      return true;
    
    return false;
  }

  public void registerEventHandler(String handlerId,
    IClientContextEventHandler handler)
  {
    m_clientContextEventHandlerMap.put(
      handlerId, handler);
  }

  public void removeEventHandlers()
  {
    // Removes every handler, including the PASS handler registered at class load.
    m_clientContextEventHandlerMap.clear();
  }

  public void unRegisterEventHandler(String handlerId)
  {
    m_clientContextEventHandlerMap.remove(handlerId);
  }
}
