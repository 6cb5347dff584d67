package progress.message.msg.v26;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;

import progress.message.msg.IExtendedTXNRequestHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.xa.XidImpl;
import progress.message.zclient.EMgramFormatError;

final
class ExtendedTXNRequestPayload extends DefaultPayload 
	implements IExtendedTXNRequestHandle {
	private static short EXTENDED_TX_REQUEST_MASK_CHAINED = 1;
	private static short EXTENDED_TX_REQUEST_MASK_XONCE    = 2;

	public
	ExtendedTXNRequestPayload(Mgram m){
		super(m);
	}
	
	/**
	 * The base class reads the raw payload first, then the fields are decoded from its handle. The
	 * field order must match sync.
	 */
	protected void initPayloadFromStream(InputStream is, 
		StreamUtilCounter sc)
		throws IOException, EMgramFormatError {
			
		super.initPayloadFromStream(is,sc);
		DataInput dis = getPayloadInputStreamHandle();	

		m_op            = dis.readInt();
		m_flags         = dis.readShort();
		m_replyTracking = dis.readInt();
		m_tid           = dis.readInt();

		m_clientId = dis.readLong();

		m_xid = new XidImpl();  
		m_xid.readbody(dis);
	}

	/**
	 * Once this is true, sync returns early, so field changes made afterwards do not reach the
	 * payload stream.
	 */
	boolean m_syncd	= false;

	private int m_op;
	private short m_flags;
	private int m_replyTracking = 0;
	private int m_tid = -1;
	private long m_clientId;

	private XidImpl m_xid;
	protected
	void sync(){

		if(m_syncd){
			return;
		}

		try{
			DataOutput os = getPayloadOutputStreamHandle();
			
			os.writeInt(m_op);
			os.writeShort(m_flags); // 4 + 2 = 6
			os.writeInt(m_replyTracking); // 6 + 4 = 10
			os.writeInt(m_tid); // 10 + 4 = 14
			os.writeLong(m_clientId); // 14 +8 = 22

			// The xid body follows the 22-byte fixed part: op, flags, replyTracking, tid and
			// clientId.
			m_xid.writebody(os);
		}
		catch(IOException ioe){
			ioe.printStackTrace();
		}
		m_syncd = true;

		super.sync();
	} // sync()


	/** getOp
	 *
	 * get the op code associated with the request.
	 *
	 */

	public
	int getOp() {
		return m_op;
	}

	/** setOp
	 * 
	 * set the op code associated with the request.
	 * @param op the op to set.
	 */
	public
	void setOp(int op) {

		m_op = op;

	}

	public boolean  isChained() {
		// Flag bits are independent: 1 marks chained and 2 marks xonce, so both can be set at
		// once.
		return ((m_flags & EXTENDED_TX_REQUEST_MASK_CHAINED) ==
			EXTENDED_TX_REQUEST_MASK_CHAINED);
	}

	public void setChained(boolean chained) {
		if(chained) {
			m_flags |= EXTENDED_TX_REQUEST_MASK_CHAINED;
		}
		else {
			m_flags &= ~(EXTENDED_TX_REQUEST_MASK_CHAINED);
		}

	}

	public String opStr() {
		// Op codes 0 to 7 have names. Any other value is shown as "??? n ???" rather than
		// rejected.
		switch(m_op){
			   case 0: return "start";
			   case 1: return "end";
			   case 2: return "prepare";
			   case 3: return "commit";
			   case 4: return "join";
			   case 5: return "resume";
			   case 6: return "suspend";
			   case 7: return "abort";
			   default: return "??? " + m_op + " ???";
		}

	}

	public boolean  isXonce() {
		return ((m_flags & EXTENDED_TX_REQUEST_MASK_XONCE) ==
			EXTENDED_TX_REQUEST_MASK_XONCE);
	}

	public void setXonce(boolean xo) {
		if(xo) {
			m_flags |= EXTENDED_TX_REQUEST_MASK_XONCE;
		}
		else {
			m_flags &= ~(EXTENDED_TX_REQUEST_MASK_XONCE);
		}

	}


	/** getReplyTracking
	 * get the ReplyTracking associated with the request.
	 *
	 */

	public
	int getReplyTracking(){
		return m_replyTracking;
	}
	
	public int getTID(){
		return m_tid;
	}
	
	public
	long getClientId(){
		return m_clientId;
	}

	public XidImpl getXid() {
		return m_xid;
	}

	/** setReplyTracking
	 * 
	 * set the replyTracking associated with the request.
	 * @param replyTracking the replyTracking to set.
	 */
	public
	void setReplyTracking(int replyTracking)
		{

		m_replyTracking = replyTracking;

	}
	
	public
	void setTID(int tid){
		m_tid = tid;
	}

	
	public
	void setClientId(long clientId){
		m_clientId = clientId;
	}

	public void setXid(XidImpl xid) {
		m_xid = xid;
	}

	/** 
	 * getExtendedTXNRequestHandle
	 * get the handle for the extended transaction request.
	 */
	public
	IExtendedTXNRequestHandle getExtendedTXNRequestHandle(){
		return this;
	}

	public String summaryString() {
		String chained = ",chained";
		if(isChained() != true) {
			chained = "";
		}
		String xo = ",xo";
		if(isXonce() != true) {
			xo = "";
		}

		// The mask prints replyTracking as unsigned, so -1 shows as 4294967295.
		return
			"tid=" + m_tid + 
			",cid=" + m_clientId +
			",replyTracking=" + (m_replyTracking & 0xffffffffL)
			+ ",flags=" + m_flags
			+ "(" + opStr() + chained + xo + ")";
	}


}
