package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import progress.message.broker.BrokerDatabase;
import progress.message.broker.IClientContext;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.broker.Config;

/**
 * Description: CWADSListXferReplyOp is an operation type which can be sent in a CW ADS List transfer reply on the
 * destination. It is made up of the CWADSInfoOp's for each durable subscription.
 * note! this is not an implementation of IDurableReplicatableOperation, so there is more than one IDurableOperation
 * which is the base interface when it comes to generic invocations.
 */

public class CWADSListXferReplyOp implements IDurableReplyOperation {

    /**
     * Per instance, so setErrorCode changes only the code seen by this reply.
     */
    private int m_errorCode = 0;
    
    private boolean m_replyready;
    private Vector<CWADSInfoOp> m_infoMgrams;    

    private final static byte CURRENT_VERSION = 0; // on disk record version

    /**
     * A null iterator gives an empty reply, which still carries the replyready flag.
     */
    public CWADSListXferReplyOp(boolean replyready, Iterator durSubs) {
        m_infoMgrams = new Vector<>();
        m_replyready = replyready;
        
        if (durSubs == null) {
            return;
        }

        try {
            // Any failure other than ESubscriptionNotFound ends the loop; infos already collected
            // are kept.
            while (durSubs.hasNext()) {
                IClientContext cc = (IClientContext)durSubs.next();
                try {
                    CWADSInfoOp info = new CWADSInfoOp(cc);
                    m_infoMgrams.add(info);
                }
                catch (ESubscriptionNotFound e) {
                    // this is possible, if someone (subscriber) cancels a subscription
                    // between two phases of the CWADS process.
                }
            }
        }
        catch (Exception e) {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
    }

    /**
     * Only operation type 18 is accepted. The count in the payload is read and ignored; the infos
     * come from the handle's mgram list, each of which must be a type 19 mgram or CWADSInfoOp
     * throws.
     */
    public CWADSListXferReplyOp(IMgram mg) {
        m_infoMgrams = new Vector<>();
        IOperationHandle iopHandle = mg.getOperationHandle();
        if (iopHandle.getOperationType() != 18) {
            throw new EAssertFailure("Invalid Operation type!");
        }

        try {
            DataInput dinput = mg.getPayloadInputStreamHandle();
            dinput.readByte(); // version
            dinput.readInt();

            LinkedList ll = iopHandle.getMgramList();
            if (ll != null) {
                for (int count = 0; count < ll.size(); count++) {
                    IMgram elem = (IMgram)ll.get(count);
                    m_infoMgrams.add(new CWADSInfoOp(elem));
                }
            }
        }
        catch (IOException ignore) {
        }
    }

    @Override
    public boolean isComplete() {
        // The replyready flag is never written to the mgram, so a reply rebuilt from an mgram
        // always reports false.
        return m_replyready;
    }

    public void doit(BrokerDatabase db_not_used_here) throws IOException {
    }

    public void postProcess() {
    }

    @Override
    public IMgram getMgram() {
        IMgram m = MgramFactory.getMgramFactory().buildOperationMgram(18);

        try {
            DataOutput doutput = m.getPayloadOutputStreamHandle();
            doutput.writeByte(CURRENT_VERSION);

            Enumeration infoMgrams = m_infoMgrams.elements();

            // The count is written ahead of the list but the reader ignores it and relies on the
            // handle's mgram list.
            doutput.writeInt(m_infoMgrams.size());
            while (infoMgrams.hasMoreElements()) {
                CWADSInfoOp info = (CWADSInfoOp)infoMgrams.nextElement();
                IMgram mgram = info.makeMgram();
                m.getOperationHandle().addMgram(mgram);
            }
        }
        catch (IOException ex) {
            BrokerComponent.getComponentContext().logMessage(ex, Config.WARNING);
        }

        return m;
    }

    @Override
    public int getErrorCode() {
        return m_errorCode;
    }
    
    public void setErrorCode(int error){
        m_errorCode = error;
    }

    public Enumeration<CWADSInfoOp> infoMgramsEnum(){
        return m_infoMgrams.elements();
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder(" CWADSListXferReplyOp: ");
        
        Enumeration<CWADSInfoOp> infoMgrams = m_infoMgrams.elements();
        while (infoMgrams.hasMoreElements()) {
            CWADSInfoOp info = infoMgrams.nextElement();
            ret.append(" "+info.getUid()+'/'+info.getAppid()+'/'+info.getSubject());
        }
        return ret.toString();
    }
}
// class CWADSListXferReplyOp
