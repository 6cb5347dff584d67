/*
 * Answers a CWADS ping for one durable client, carried as operation type 15, and may preempt that
 * client and its root. makeMgram writes a version byte, the client id and the preempting root
 * client id, and the mgram constructor reads them back in that order. doit finds the client in the
 * AgentRegistrar and holds its lock while processClientContext tries to preempt the root and then
 * the client. It then enqueues a CWADSPingReplyOp built from the client's durable subscription. An
 * unregistered client or a missing subscription gets a SUBSCRIBER_NOT_FOUND reply instead.
 */
package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.client.EUserAlreadyConnected;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.zclient.SessionConfig;
import progress.message.broker.Config;

public class CWADSPingOp implements IDurableOperation
{
    private IDurableReplyQueue m_replyQueue;
    private long m_clientId;
    
    /**
     * Stays -1 until a constructor sets it. It is compared with the client's root id to decide
     * whether that root may be preempted.
     */
    private long m_preemptingRootClientId = -1;    
    
    /**
     * Written as the first payload byte. The reader skips it without checking it.
     */
    private final static byte CURRENT_VERSION = 0x00;
    
    private static int m_errorCode = -1;

    /**
     * Builds the operation directly from values, without parsing an mgram.
     */
    CWADSPingOp(IDurableReplyQueue replyQueue, long ccid, long preemptingRootClientId)
    {
        m_replyQueue = replyQueue;
        m_clientId = ccid;
        m_preemptingRootClientId=preemptingRootClientId;
    }

    /**
     * Reads the payload in the order makeMgram writes it. If an IOException occurs, the fields not
     * yet reached keep their defaults, so m_clientId stays 0 and m_preemptingRootClientId stays
     * -1.
     */
    public CWADSPingOp(IDurableReplyQueue replyQueue, IMgram mg)
    {
        m_replyQueue = replyQueue;

        // Parse mgram into variables
        IOperationHandle iopHandle = 
            mg.getOperationHandle();

        // 15 is the type makeMgram builds. Any other type is rejected before any payload is read.
        if (iopHandle.getOperationType() != 15) 
            throw new progress.message.util.EAssertFailure("Invalid Operation type!");

        try
        {
            DataInput dinput = mg.getPayloadInputStreamHandle();
            // version byte
            dinput.readByte();
            m_clientId = dinput.readLong();
            
            m_preemptingRootClientId=dinput.readLong();
        }
        catch (IOException e)
        {

        }
    }

    /* (non-Javadoc)
     * @see progress.message.broker.IOperation#doit(progress.message.broker.BrokerDatabase)
     */
    public void doit(BrokerDatabase dbNotUseHere) throws IOException
    {

        CWADSPingReplyOp result = null;

        IClientContext clientContext=null;
        // A client that is not registered gets an error reply, and no lock is taken.
        try
        {
            clientContext =
                AgentRegistrar.getAgentRegistrar().getClient(m_clientId);
        }
        catch (EClientNotRegistered ecnr)
        {
           replyBackSubscriberNotFound();
           return; 
        }      
        
        clientContext.lock();      
        // Tracks whether this thread holds the client lock, because processClientContext releases
        // and retakes it. The finally block unlocks only when the lock is held.
        boolean locked=true;
        try
        {           
            locked=processClientContext(clientContext,locked);
  
            // The reply is built after preemption, so the subscription it reads reflects the
            // client's state after any preempt attempts.
            enqueueReply(clientContext);
        }
        finally
        {                
            if (locked)                    
                clientContext.unlock(); 
        }      
        
    }
    
    
    /**
     * Loops while the client is connected. For a resumable client, it first preempts the root, but
     * only when the root is the preempting root or an internal app and the root's appid lacks the
     * temporary prefix. If the client is still its own CWADS active broker (the active broker id
     * equals its id), it calls attemptToPreempt on it and loops to check again. Returns whether
     * the caller's client lock is held.
     */
    private boolean processClientContext(IClientContext clientContext, boolean lockedParam)
    
    {
        boolean locked=lockedParam;
        while (clientContext.isConnected())
        {
            if (clientContext.isResumable())
            {
                try
                {
                    // Only a root that is the preempting one or an internal app may be preempted.
                    long rootId = clientContext.getRootId();
                    // A root that matches neither case ends processing with the client still
                    // locked and not preempted.
                    if (rootId != m_preemptingRootClientId && 
                        !AgentRegistrar.getAgentRegistrar().isInternalAppid(rootId)) 
                    {
                        return locked;
                    }
    
                    // If the preempting root is an internal, then preempt it.
                    IClientContext rootClientContext = AgentRegistrar.getAgentRegistrar().getClient(rootId);
    
                    if (rootClientContext.getAppid().startsWith(SessionConfig.TMP_APPID_PREFIX))
                    {
                        // Roots with a temporary appid are not preempted.
                        return locked;                        
                        
                    }      
                    
                    // The client lock is released before the root is locked, so only the root's
                    // lock is held while the root is preempted. The client is relocked afterwards,
                    // and locked follows each change.
                    clientContext.unlock();     
                    locked=false;
                    
                    rootClientContext.lock();  
                    
    
                    // preemptRootClientContext releases the root lock itself only when the root is
                    // no longer connected.
                    boolean errorPreemptingRoot = preemptRootClientContext(rootId, rootClientContext);
                    
                    
                    clientContext.lock();  
                    locked=true;                   
                    
                    // If the root preemption failed, processing stops without trying to preempt
                    // the client.
                    if (errorPreemptingRoot)                     
                        return locked;                           
                }
                catch (EClientNotRegistered ecnr)
                {
                    // If the root is not registered, a warning is logged and the client's own
                    // check below still runs.
                    BrokerComponent.getComponentContext().logMessage(ecnr,Config.WARNING);
                }
            }  

            // Make sure that we are still CWADS active.
            if (clientContext.isConnected() && 
                clientContext.getCWADSActiveBroker() != null &&
                clientContext.getCWADSActiveBroker().getId() == clientContext.getId())
            {
                try
                {          
                    //Must set to false before calling AgentRegistrar.attemptToPreempt()                        
                    locked=false;
                    AgentRegistrar.getAgentRegistrar();
                    // When attemptToPreempt returns, the finally block relocks the client and
                    // continue restarts the loop, so the connected and active-broker checks run
                    // again on the new state.
                    AgentRegistrar.attemptToPreempt(clientContext,m_preemptingRootClientId);                        
                    continue;
                }
                catch (EUserAlreadyConnected ex)
                {
                    // NOP
                }
                catch (InterruptedException ex)
                {
                    // Restores the interrupt flag and leaves the loop. The finally block still
                    // relocks the client before the break takes effect.
                    Thread.currentThread().interrupt();   
                    break;
                }
                finally
                {
                    clientContext.lock();                
                    locked=true;
                }
                // Reached only after EUserAlreadyConnected, with the client lock retaken by the
                // finally block.
                return locked;
            }
            else
            {
                // A disconnected client, or one that is no longer its own active broker, is not
                // preempted.
                break;                 
            }          

        }
        
        return locked;
    }


    
    /**
     * Attempts to preempt the root client. The root client context must be locked by the caller;
     * it is unlocked here if the root is no longer connected.
     *
     * @param rootId
     * @param rootClientContext
     * @return true if preempting the root failed
     */
    private static boolean preemptRootClientContext(long rootId, IClientContext rootClientContext)
    {
        // Try to preempt the root client
        boolean errorPreemptingRoot = false;
        
        // Only a connected root is preempted. For a disconnected root, the lock the caller took is
        // released here. After a preempt attempt, the root's lock is left as it is.
        if (rootClientContext.isConnected())
        {
            try
            {
            	AgentRegistrar.getAgentRegistrar();
				AgentRegistrar.attemptToPreempt(rootClientContext,rootId);
            }
            catch (EUserAlreadyConnected ex)
            {
                // Either exception reports failure, so the caller stops without preempting the
                // client. On interrupt, the flag is also restored.
                errorPreemptingRoot = true;
            }
            catch (InterruptedException e) {
            	errorPreemptingRoot = true; 
            	Thread.currentThread().interrupt();
			}
        }
        else
        {
            rootClientContext.unlock();
        }
        return errorPreemptingRoot;
    }

    
    /**
     * A client without a durable subscription gets the SUBSCRIBER_NOT_FOUND reply instead of the
     * info reply. The info reply is built with its ready flag set to true.
     */
    private void enqueueReply(IClientContext clientContext) 
    {
        try
        {
            BrokerSubscription brokerSubscription = clientContext.getDurableBrokerSubscription();            
            // Reply back source component about subscriber info. 
            CWADSPingReplyOp result = new CWADSPingReplyOp(true,clientContext,brokerSubscription);
            m_replyQueue.enqueue(result);
        }
        catch (ESubscriptionNotFound esnf)
        {
            replyBackSubscriberNotFound();
        }          
    }

    private void replyBackSubscriberNotFound() 
    {
        // setErrorCode also marks this empty reply ready, so its isComplete returns true.
        CWADSPingReplyOp result = new CWADSPingReplyOp();
        // 4: subscriber not found
        result.setErrorCode(EDurableOperationException.SUBSCRIBER_NOT_FOUND);
        m_replyQueue.enqueue(result);
    }

    public void postProcess()
    {
        return;
    }

    /**
     * Builds the type 15 request at priority 12. The field order must match the mgram constructor.
     * A write failure is only logged, and the mgram is still returned.
     */
    public static IMgram makeMgram(long ccid, long preemptingRootClientId)
    {
        IMgram result = MgramFactory.getMgramFactory().buildOperationMgram(15);
        try
        {
            DataOutput doutput = result.getPayloadOutputStreamHandle();
            doutput.writeByte(CURRENT_VERSION);            
            doutput.writeLong(ccid);
            doutput.writeLong(preemptingRootClientId);
            
        }
        catch (IOException e)
        {
            BrokerComponent.getComponentContext().logMessage(e,Config.WARNING);
        }
        result.setPriority((byte)12);
        return result;
    } 
    
    public int getErrorCode()
    {
        return m_errorCode; 
    }
    
    public boolean isReplicateable() 
    {
        return false;
    }   
}
