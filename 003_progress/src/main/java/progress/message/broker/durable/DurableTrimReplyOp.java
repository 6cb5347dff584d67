/*
 * Reply to a trim request, sent as a type-29 operation mgram: a version byte, a boolean error
 * flag, and the int error code only when the flag is set. setErrorCode always sets the flag, so
 * even NO_ERROR is written out. A reply never given a code writes just false and decodes with code
 * 0.
 */
package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.broker.Config;

public class DurableTrimReplyOp extends DurableInfoDelegator implements IDurableReplyOperation {
	private boolean m_containsError;
	private int m_errorCode;

    private static final int CURRENT_VERSION = 0;

    public DurableTrimReplyOp(String brokerName) {
        setBrokerName(brokerName);
    }

    public DurableTrimReplyOp(IMgram mg) {
        IOperationHandle iopHandle = mg.getOperationHandle();
        // 29 is the type getMgram builds; any other type fails before the payload is read.
        if (iopHandle.getOperationType() != 29) {
            throw new EAssertFailure("Invalid Operation type!");
        }

        DataInput dinput = mg.getPayloadInputStreamHandle();
        try {
            // version byte
            dinput.readByte();

            m_containsError = dinput.readBoolean();
            // The code is present only when the flag is true, which mirrors getMgram; otherwise
            // m_errorCode stays 0.
            if (m_containsError) {
                m_errorCode = dinput.readInt();
            }
        } catch (IOException e) {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
    }

    public IMgram getMgram() {
        IMgram mg = MgramFactory.getMgramFactory().buildOperationMgram(29);

        try {
            DataOutput doutput = mg.getPayloadOutputStreamHandle();
            doutput.writeByte(CURRENT_VERSION);
            doutput.writeBoolean(m_containsError);
            if (m_containsError) {
                doutput.writeInt(m_errorCode);
            }
        } catch (IOException e) {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }

        return mg;
    }

    public boolean isComplete() {
        // Each trim yields exactly one reply, so it is always complete.
        return true;
    }

    public int getErrorCode() {
        return m_errorCode;
    }

    public void setErrorCode(int errorCode) {
        m_errorCode = errorCode;
        m_containsError = true;
    }
}
