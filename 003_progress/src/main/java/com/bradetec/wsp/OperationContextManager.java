/*
 * Keeps the live OperationContext objects in a hashtable keyed by operation id, and records adds
 * and removes in the broker's log. During recovery, redoAdd, redoSync and redoRemove replay logged
 * events into the table, and recoveryComplete then drops each context whose key no longer names an
 * existing queue. After start, the manager is the temp-queue delete listener, so a deleted queue,
 * or a reply or fault for an id, removes the matching context and logs that removal.
 * writeSyncRecords writes one sync event per live context.
 */
package com.bradetec.wsp;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.ITempQueueDeleteListener;
import progress.message.broker.LogManager;
import progress.message.broker.OperationContextAddEvt;
import progress.message.broker.OperationContextRemoveEvt;
import progress.message.broker.SyncOperationContextEvt;
import progress.message.zclient.DebugObject;

public class OperationContextManager extends DebugObject implements ITempQueueDeleteListener 
{ 
  private Hashtable m_operations;
  
  /**
   * Numeric client id derived from the broker name; getBrokerIDAsString returns it as decimal
   * text.
   */
  public static long BROKER_ID = AddrUtil.stringToClientId(Config.BROKER_NAME,"Broker");
  
  public OperationContextManager()
  {
    super("OperationContextManager");
    m_operations = new Hashtable();
  }    
  
  public static OperationContextManager getOperationContextManager()
  {
    return AgentRegistrar.getAgentRegistrar().getOperationContextMgr();
  }
  
  public static String getBrokerIDAsString()
  {
    return Long.toString(BROKER_ID);    
  }  
  
  /**
   * Meant to run after the redo calls; it removes each context whose key is missing from the queue
   * processor's queue map.
   */
  public void recoveryComplete()
  {
    Enumeration e = m_operations.elements();
    Map aqpQueues = AgentRegistrar.getAgentRegistrar().getQueueProc().getQueues();
    
    // Keys are collected first and removed afterwards, so the table does not change while its
    // enumeration is still being read.
    Vector deletes = new Vector();
    
    while(e.hasMoreElements())
    {
      OperationContext oc = (OperationContext)e.nextElement();
      
      //Does the temp queue associated with this Operation no longer exist?
      if(aqpQueues.get(oc.getKey()) == null)
      {
        deletes.add(oc.getKey());
      }
    }      
    
    Enumeration e2 = deletes.elements();
    
    while(e2.hasMoreElements())
    {
      String key = (String)e2.nextElement();
      m_operations.remove(key);      
    }    
  }
  
  public void stop()
  {
  }
  
  public void start()
  {
    AgentRegistrar.getAgentRegistrar().getQueueProc().setTempQueueDeleteListener(this);
  }
  
  /**
   * Discards all contexts by replacing the table, without clearing the old one.
   */
  public void reset()
  {
    m_operations = new Hashtable();
  }
  
  
  public void setupAdminHandlers() throws IOException
  {
  }  
  
  public OperationContext getOperationContext(String seq)
  {
    return (OperationContext)m_operations.get(seq);
  }
  
  /**
   * The context is put in the table before it is logged, so lookups see it while logAdd waits for
   * the flush; a context already stored under the same key is replaced.
   */
  public void addOperationContext(OperationContext oc, boolean log)
  {
    m_operations.put(oc.getKey(), oc);
    if(log) 
    {
      try
      {
        logAdd(oc);        
      }
      catch(InterruptedException ie)
      {
        // If the wait is interrupted, the context stays in the table and the interrupt flag is set
        // again for the caller.
        Thread.currentThread().interrupt();
      }
    }
  }
  
  public void removeOperationContext(OperationContext oc, boolean log)
  {
    m_operations.remove(oc.getKey());
    // A removal is logged without waiting for a flush, unlike logAdd.
    if(log) logRemove(oc);
  }  
  
  /**
   * A sync record is replayed exactly like an add, so a later record for the same id replaces the
   * earlier context.
   */
  public void redoSync(SyncOperationContextEvt oce)
  {
    redoAdd(oce);
  }
  
  public void redoRemove(OperationContextRemoveEvt oce)
  {
    m_operations.remove(oce.getId());
  }
  
  public void redoAdd(OperationContextAddEvt oce)
  {
    OperationContext oc = new OperationContext(oce);
    m_operations.put(oce.getId(), oc);
  }
  
  protected void logAdd(OperationContext oc) throws InterruptedException
  {
    LogManager lm = AgentRegistrar.getAgentRegistrar().getLogManager();
    OperationContextAddEvt be = new OperationContextAddEvt(oc);
    lm.addEvent(be, true);
    // Blocks until this event is flushed, so the add is in the log before addOperationContext
    // returns.
    lm.waitForFlush(be);
  }
  
  protected void logRemove(OperationContext oc)
  {
    LogManager lm = AgentRegistrar.getAgentRegistrar().getLogManager();
    OperationContextRemoveEvt oce = new OperationContextRemoveEvt(oc);
    lm.addEvent(oce, true);
  }
  
  public void writeSyncRecords()
  {
    LogManager lm = AgentRegistrar.getAgentRegistrar().getLogManager();
    // Holding the table's lock keeps other table calls out while the enumeration runs; events go
    // in with false, unlike the true used by logAdd and logRemove.
    synchronized(m_operations)
    {
      Enumeration e = m_operations.elements();
      while(e.hasMoreElements())
      {
        OperationContext op = (OperationContext)e.nextElement();
        SyncOperationContextEvt oce = new SyncOperationContextEvt(op);
        lm.addEvent(oce, false);
      }
    }
  }
  
  @Override
  public void queueDeleted(String qn) 
  {
    removeIfPresent(qn);
  }    
  
  public void onFault(String id)
  {
    removeIfPresent(id);
  }
  
  public void onReply(String id)
  {
    removeIfPresent(id);
  }
  
  private void removeIfPresent(String id)
  {
    // Null ids are ignored, because Hashtable.get throws NullPointerException on a null key.
    if (id == null)
    {
        return;
    }
    
    OperationContext oc = getOperationContext(id);
    if(oc != null)
    {
      // Every removal made through this path is logged.
      removeOperationContext(oc, true);    
    }
  }
}
