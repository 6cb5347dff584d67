/*
 * Carries one phase of a connection-web ADS list transfer as a list of CWADSInfoOp mgrams.
 * makeMgram builds a type-17 operation mgram whose payload holds only a version byte and the phase
 * byte, and attaches one info mgram per durable subscriber to its operation handle. The mgram
 * constructor reads the version and phase back and collects the attached mgrams. doit passes this
 * operation to the registrar's CWADS message handler and enqueues the returned reply on the reply
 * queue.
 */
package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.IClientContext;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.broker.Config;

/** 
  * Description: CWADSListXferOp is an operation type which can be sent in a CW ADS List transfer.
  * note! this is not an implementation of IDurableReplicatableOperation, so there is more than
  * one IDurableOperation which is the base interface when it comes to generic invocations.
  */

public class CWADSListXferOp extends DebugObject implements IDurableOperation {
   
    /**
     * doit enqueues the handler's reply here, so the queue must be set by either constructor
     * before doit runs.
     */
    private IDurableReplyQueue m_replyQueue;    
    private byte m_phase;
    /**
     * Each element is an IMgram, either built by CWADSInfoOp.makeMgram or taken from a received
     * operation handle.
     */
    private Vector m_infoMgrams;
    private final static byte CURRENT_VERSION = 0;  // on disk record version
    private static int m_errorCode = -1;
    
    CWADSListXferOp(IDurableReplyQueue replyQueue, byte phase, Iterator durSubs) {
        super(DebugState.GLOBAL_DEBUG_ON ? "CWADSListXferOp" : null);
        m_infoMgrams = new Vector();
        m_replyQueue=replyQueue;
        m_phase = phase;

        // Any exception, including ESubscriptionNotFound, ends the whole loop and is logged, so
        // subscribers after the failing one are left out. The static makeMgram skips only the
        // failing subscriber instead.
        try {        
          while(durSubs.hasNext()) {
            IClientContext cc = (IClientContext)durSubs.next();
            CWADSInfoOp info = new CWADSInfoOp(cc);
            if (DEBUG) {
                debug("CWADSListXferOp ctor #1 adding info for "+info.toString());
            }
            m_infoMgrams.add(info.makeMgram());
          }
        }
        catch (Exception e) {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
    }

    public CWADSListXferOp(IDurableReplyQueue replyQueue, IMgram mg) {
        super(DebugState.GLOBAL_DEBUG_ON ? "CWADSListXferOp" : null);
        m_infoMgrams = new Vector();
        m_replyQueue=replyQueue;
       
        IOperationHandle iopHandle = mg.getOperationHandle();
        // 17 is the type makeMgram builds, so any other operation type is rejected.
        if (iopHandle.getOperationType() != 17) {
          throw new EAssertFailure("Invalid Operation type!");
        }
        
        try {
          DataInput dinput = mg.getPayloadInputStreamHandle();
          // Skips the version byte so the phase is read in the order makeMgram wrote it. If the
          // read fails, the phase keeps its default of 0.
          dinput.readByte();
          m_phase = dinput.readByte();

          LinkedList ll = iopHandle.getMgramList();
          if (ll != null) {
            for(int count=0; count < ll.size(); count++) {
                m_infoMgrams.add((IMgram)ll.get(count));
            }
          }
        } catch (IOException ignore) {}
    }

    @Override
    public void doit(BrokerDatabase db_not_used_here) throws IOException {
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        // The handler builds the reply from this operation's phase and info mgrams.
        m_replyQueue.enqueue(reg.getCWADSMsgHandler().handleCWADSListXferOp(this));
    }

    public Enumeration getInfoMgrams() {
      return m_infoMgrams.elements();
    }
    
    public byte getPhase(){
        return m_phase;
    }
    
    @Override
    public void postProcess() {
    }    
    
    public static IMgram makeMgram(byte phase, Iterator durSubs) {
        
        // The per-subscriber info travels as mgrams attached to the operation handle, not inside
        // this payload.
        IMgram m = MgramFactory.getMgramFactory().buildOperationMgram(17);
         
        try {
            DataOutput doutput = m.getPayloadOutputStreamHandle();
            doutput.writeByte(CURRENT_VERSION);
            doutput.writeByte(phase);
            
            while(durSubs.hasNext()) {
                IClientContext cc = (IClientContext)durSubs.next();
                // A subscription that vanished between listing and loading is skipped alone, and
                // the loop goes on with the next subscriber.
                try {
                    CWADSInfoOp info = new CWADSInfoOp(cc);
                    IMgram mgram = info.makeMgram();
                    m.getOperationHandle().addMgram(mgram); 
                } catch (ESubscriptionNotFound ex) {
                    // subscription no longer present; it is skipped
                }
            }    
        } catch (IOException ex) {
            BrokerComponent.getComponentContext().logMessage(ex, Config.WARNING);
        }
        return m;
    }
    
    public int getErrorCode() {
        return m_errorCode;
    }

    @Override
    public boolean isReplicateable() {
        return false;
    }

   
}
// class CWADSListXferOp
