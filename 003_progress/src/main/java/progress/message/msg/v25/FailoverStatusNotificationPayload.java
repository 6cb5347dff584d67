/*
 * Holds a failover status notification, made of a state int and lists of redundant, local and
 * standby URLs, and caches the encoded bytes in m_payload. Setters and initPayloadFromStream mark
 * the payload dirty; sync rebuilds m_payload from the fields only when dirty, and toByteArray,
 * writeToStream and length each call sync first so they see current bytes. Only the state and the
 * local and standby lists are encoded; the redundant URLs appear only in memory, in dump, in
 * summaryString and in the property map.
 */
package progress.message.msg.v25;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;

import progress.message.msg.IFailoverStatusNotificationHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;

final
class FailoverStatusNotificationPayload extends Payload 
	implements IFailoverStatusNotificationHandle {

	private int m_state;
	private String[] m_urls;
	private String[] m_localURLs;
	private String[] m_standbyURLs;
	/**
	 * Starts dirty with no cached bytes, so the first call to length, writeToStream or toByteArray
	 * builds m_payload.
	 */
	private boolean m_isDirty = true;
	private byte[] m_payload = null;

	static final int s_fsnPayloadMemSize = 
		MemoryUtil.estimateBaseSize(FailoverStatusNotificationPayload.class);
		
	/**
	 * creates a new Failover Notification Payload.
	 */
	public 
	FailoverStatusNotificationPayload(Mgram m){
		super(m);
	}
	
	protected void dump(){
		PrintStream	log	= SessionConfig.getLog();
		synchronized(log){
			log.println("STATE: " + getState());
			if (m_urls != null) {
				for (int i = 0; i < m_urls.length; i++) {
					log.println("REDUNDANT URL: " + m_urls[i]);
				}
			}
			if (m_localURLs != null) {
				for (int j = 0; j < m_localURLs.length; j++) {
					log.println("LOCAL URL: " + m_localURLs[j]);
				}
			}
			if (m_standbyURLs != null) {
				for (int k = 0; k < m_standbyURLs.length; k++) {
					log.println("STANDBY URL: " + m_standbyURLs[k]);
				}
			}
		}
	}	

	
	protected boolean isDirty(){
		return m_isDirty;
	}
	

	protected int memoryLength(){
		return s_fsnPayloadMemSize;
	}

	/**
	 * initialize the payload information from a stream.
	 * @InputStream the source stream
	 * @StreamUtilCounter a byte counter for the stream.
	 */
	protected void initPayloadFromStream(InputStream is,  
		StreamUtilCounter sc) throws IOException, EMgramFormatError {
		m_state = StreamUtil.readInt(is);
		
		// The count is only tested for being positive: any positive value makes the reader expect
		// exactly two lists, local then standby, each an int count followed by that many UTF
		// strings.
		int arrayCount = StreamUtil.readInt(is);
		if (arrayCount > 0) {
			int local = StreamUtil.readInt(is);
			m_localURLs = readURLs(is, local);
		
			int standby = StreamUtil.readInt(is);
			m_standbyURLs = readURLs(is, standby);
		}
		// Marked dirty so the next sync re-encodes from the decoded fields instead of reusing
		// older cached bytes.
		m_isDirty = true;
	}

	/**
	 * reads up to count URLs from the stream; the array holds the URLs read.
	 */
	private static String[] readURLs(InputStream is, int count) throws IOException {
		// A negative count is rejected, but a read failure part way through is swallowed and the
		// URLs read so far are returned; with count 3 and a stream that ends after one string, the
		// result has length 1.
		if (count < 0) {
			throw new IOException("Invalid URL count: " + count);
		}
		ArrayList urls = new ArrayList();
		try {
			for (int i = 0; i < count; i++) {
				urls.add(StreamUtil.readUTF(is));
			}
		} catch (IOException ioe) {
			// ignored
		}
		return (String[]) urls.toArray(new String[urls.size()]);
	}
		
	protected byte[] toByteArray(){
		sync();
		// Returns a copy, so callers cannot alter the cached bytes.
		byte result[] = new byte[m_payload.length];
		System.arraycopy(m_payload,0,result,0,m_payload.length);
		return result;
	}
	
	protected void sync(){
		if (!m_isDirty) return;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
		StreamUtil.writeInt(m_state,baos);
		// The list count written is 2 whenever either list exists, and a null list is written as
		// count 0; state 1 with an empty local list and null standby gives ints 1, 2, 0, 0, which
		// is 16 bytes, while both lists null gives ints 1, 0, which is 8 bytes.
		if(m_localURLs!=null || m_standbyURLs!=null){
			StreamUtil.writeInt(2,baos);
			StreamUtil.writeInt(m_localURLs==null ? 0 : m_localURLs.length,baos);
			for (int j=0;m_localURLs!=null && j<m_localURLs.length;j++) {
				StreamUtil.writeUTF(m_localURLs[j], baos);
			}
			StreamUtil.writeInt(m_standbyURLs==null ? 0 : m_standbyURLs.length,baos);
			for (int k=0;m_standbyURLs!=null && k<m_standbyURLs.length;k++) {
				StreamUtil.writeUTF(m_standbyURLs[k], baos);
			}
		}else{
			StreamUtil.writeInt(0,baos);
		}		
		
		} catch (IOException ioex) {
			// ignored
		}
		
		// Write failures are ignored, so m_payload holds whatever reached the buffer and the
		// payload is still marked clean.
		m_payload = baos.toByteArray();
		m_isDirty = false;
	}		
	
	public
	void writeToStream(OutputStream OS) throws IOException {
		sync();
		OS.write(m_payload);
	}	
	
	public
	int length(){
		sync();
		return m_payload.length; 
	}			


    /** 
     * set the state.
     */
    public
    void setState(int state){
    	m_state = state;
    	m_isDirty = true;
    }
    
    /** 
     * get the state
     */
    public
    int getState(){
    	return m_state;
    }
    
    /** 
     * set the redundant urls
     */
    public
    void setRedundantURLs(String[] urls){
    	m_urls = urls;
    	m_isDirty = true;
    }
    
    /** 
     * get the redundant urls
     */
    public
    String[] getRedundantURLs(){
    	return m_urls;
    }			
    
    /** 
     * set the local urls
     */
    public
    void setLocalURLs(String[] urls){
    	// The array is kept by reference; changing its elements later does not set m_isDirty, so
    	// only another setter call forces re-encoding.
    	m_localURLs = urls;
    	m_isDirty = true;
    }
    
    /** 
     * get the local urls
     */
    public
    String[] getLocalURLs(){
    	return m_localURLs;
    }			
    
    /** 
     * set the standby urls
     */
    public
    void setStandbyURLs(String[] urls){
    	m_standbyURLs = urls;
    	m_isDirty = true;
    }
    
    /** 
     * get the standby urls
     */
    public
    String[] getStandbyURLs(){
    	return m_standbyURLs;
    }			    
    
	public String summaryString() {

		StringBuffer sb = new StringBuffer();
		sb.append("state=" + m_state);

		// Each list appears only when non-null and non-empty, comma-joined; state 2 with one local
		// URL a gives "state=2,local=a".
		if ((m_urls != null) && (m_urls.length > 0)) {
			sb.append(",redundants=");

			for (int i = 0; i < m_urls.length; i++) {
				if(i > 0) sb.append(",");
				sb.append(m_urls[i]);
			} // for
		}

		if ((m_localURLs != null) && (m_localURLs.length > 0)) {
			sb.append(",local=");

			for (int j = 0; j < m_localURLs.length; j++) {
				if(j > 0) sb.append(",");
				sb.append(m_localURLs[j]);
			} // for
		}

		if ((m_standbyURLs != null) && (m_standbyURLs.length > 0)) {
			sb.append(",standby=");

			for (int k = 0; k < m_standbyURLs.length; k++) {
				if(k > 0) sb.append(",");
				sb.append(m_standbyURLs[k]);
			} // for
		}

		return sb.toString();
	}

	/**
	 * get's an FailoverStatusNotificationHandle for 
	 * the Failover Status Notification Payload.
	 */
	public
	IFailoverStatusNotificationHandle getFailoverStatusNotificationHandle(){
		return this;
	}


	/**
	 * getPayloadProperties
	 * Returns the payload fields as a property map.
	 */	
	public HashMap getPayloadProperties(){
		HashMap result = new HashMap();
		// The snapshot includes the dirty flag and the cached bytes, so a restored copy that is
		// not dirty reuses those bytes.
		result.put("FSN_IS_DIRTY",new Boolean(m_isDirty));
		result.put("FSN_PAYLOAD",m_payload);
		result.put("FSN_STATE",new Integer(m_state));
		result.put("FSN_URLS",m_urls);
		result.put("FSN_LOCAL_URLS",m_localURLs);
		result.put("FSN_STANDBY_URLS",m_standbyURLs);
		return result;
	}
	
	/**
	 * setPayloadProperties
	 * Restores the payload fields from a property map.
	 */	
	public void setPayloadProperties(HashMap map){
		// Every key is read; a map without FSN_IS_DIRTY or FSN_STATE throws NullPointerException
		// on unboxing.
		m_isDirty = ((Boolean)map.get("FSN_IS_DIRTY")).booleanValue();
		m_payload = (byte[])map.get("FSN_PAYLOAD");
		m_state = ((Integer)map.get("FSN_STATE")).intValue();
		m_urls = (String[])map.get("FSN_URLS");
		m_localURLs = (String[])map.get("FSN_LOCAL_URLS");
		m_standbyURLs = (String[])map.get("FSN_STANDBY_URLS");
	}		

}
