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

/**
 * Wire form: version byte, found flag, error flag, an error int only if flagged, and the message
 * attached to the operation when found.
 */
public class DurableGetMgramReplyOp implements IDurableReplyOperation {

	private boolean m_wasMessageFound;

	private static final byte CURRENT_VERSION = 0;

	private boolean m_containsError = false;
	private int m_errorCode = 0;

	private IMgram m_result = null;

	/**
	 * Constructor for creating a reply that will be sent over the wire
	 * 
	 * @param wasFound whether the message was found
	 * @param result
	 */
	public DurableGetMgramReplyOp(boolean wasFound, IMgram result) {
		m_wasMessageFound = wasFound;
		m_result = result; // can be null if wasFound = false
	}

	/**
	 * Constructs a DurableGetMgramReplyOp from a mgram
	 * @param mg IMgram
	 */
	public DurableGetMgramReplyOp(IMgram mg) {

		// check to make sure its ours
		IOperationHandle iopHandle = mg.getOperationHandle();
		// Operation type 7 must match the type that getMgram builds.
		if (iopHandle.getOperationType() != 7) {
			throw new EAssertFailure("Invalid Operation type!");
		}

		DataInput dinput = mg.getPayloadInputStreamHandle();
		try {
			dinput.readByte(); // version byte
			m_wasMessageFound = dinput.readBoolean(); // wasFound

			m_containsError = dinput.readBoolean();
			// The error code is only on the wire when the flag is set, so the writer and reader
			// must both test it.
			if (m_containsError) {
				m_errorCode = dinput.readInt();
			}

			// The found message travels as an attached mgram, not inside the payload.
			if (m_wasMessageFound) {
				m_result = (IMgram) iopHandle.getMgramList().getFirst();
			}
		} catch (IOException e) {
		}
	}

	public IMgram getResult() {
		return m_result;
	}

	public int getErrorCode() {
		return m_errorCode;
	}

	/**
	 * Tells if the operation is complete
	 * 
	 * @return true if the message was found
	 */
	public boolean isComplete() {
		return m_wasMessageFound;
	}

	/**
	 * Setting a code also sets the flag, so the code is written when serialized.
	 */
	public void setErrorCode(int errorCode) {
		m_errorCode = errorCode;
		m_containsError = true;
	}

	public boolean wasMessageFound() {
		return m_wasMessageFound;
	}

	/**
	 * Creates and returns the mgram for the current reply op
	 * 
	 * @return mgram
	 */
	public IMgram getMgram() {
		IMgram mg = MgramFactory.getMgramFactory().buildOperationMgram(7);
		DataOutput doutput = mg.getPayloadOutputStreamHandle();
		IOperationHandle iopHandle = mg.getOperationHandle();
		try {
			doutput.writeByte(CURRENT_VERSION);
			doutput.writeBoolean(m_wasMessageFound);

			doutput.writeBoolean(m_containsError);
			if (m_containsError) {
				doutput.writeInt(m_errorCode);
			}

			if (m_wasMessageFound) {
				iopHandle.addMgram(m_result);
			}

		} catch (IOException e) {
			BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
		}

		return mg;
	}

}
