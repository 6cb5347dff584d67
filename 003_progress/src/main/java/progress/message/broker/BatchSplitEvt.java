package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/**
 * Log record naming a split batch by tracking number and whether it came from pub/sub; replayed
 * through RecoveryMgr.redoBatchSplit.
 */
public class BatchSplitEvt extends LogEvent{
	/**
	 * constructor
	 */
	public BatchSplitEvt(){}
	
	/**
	 * Construct a batch split record
	 */
	public BatchSplitEvt(long splitId,boolean isPubSub){
		m_tracking = splitId;
		m_isPubSub = isPubSub;
	}
	
	/**
	 * Get the tracking number.
	 */
	public long getTracking(){
		return m_tracking;
	}
	
	/**
	 * Whether this is a pub/sub split.
	 */
	public boolean isPubSub(){
		return m_isPubSub;
	}
	
	/**
	 * retrieve type
	 */
	public short type(){
		return BATCH_SPLIT_TYPE;
	}
	
	/**
	 * get body size of in-memory representation
	 */
	public int memSizeBody(){
		//long TNUM, Boolean PSFLAG
		return 9;
	}
	
	public void redo(RecoveryMgr mgr){
		mgr.redoBatchSplit(this);
	}
	
	/**
	 * get body size if streamed.
	 */
	protected int streamSizeBody(){
		// Streamed and logged sizes equal the in-memory size: 8 bytes of tracking plus 1 for the
		// flag.
		return memSizeBody();
	}
	
	/**
	 * get body size if written to the log.
	 */
	protected int serializedSizeBody(){
		return memSizeBody();
	}
	
	/**
	 * read body of stream if streamed.
	 */
	protected void readBodyFromStream(InputStream in,boolean tteTTLConvert) throws IOException{
		// Read order must match writeBody: tracking first, then the flag. tteTTLConvert is not
		// used.
		m_tracking = StreamUtil.readLong(in);
		m_isPubSub = StreamUtil.readBoolean(in);
	}
	
	/**
	 * write body to stream.
	 */
	protected void writeBodyToStream(OutputStream out,boolean tteTTLConvert) throws IOException{
		writeBody(out);
	}
	/**
	 * write body
	 */
	private void writeBody(OutputStream out) throws IOException{
		StreamUtil.writeLong(m_tracking,out);
		StreamUtil.writeBoolean(m_isPubSub,out);
	}
	
	protected void writeBodyToLog(OutputStream out,long maxbytes) throws IOException,ELogEventTooLong{
		// Nothing is written if the 9-byte body does not fit.
		if(maxbytes < serializedSizeBody()){
			throw new ELogEventTooLong(this);
		}
		writeBody(out);
	}
	
	public String toString(){
		if(m_isPubSub){
			return super.toString() + " Batch split for transacted topic message "+ m_tracking;
		} else {
			return super.toString() + " Batch split for transacted queue message "+ m_tracking;
		}
	}
	
	/**
	 * tracking number of xact
	 */
	private long m_tracking;
	
	/**
	 * if this batch came from pub/sub
	 */
	private boolean m_isPubSub;
}
