/*
 * A subscribe event that adds message selectors, a selector-at-broker flag and a durable
 * modification code to the base event. The Subscribe handler builds it for client sessions from
 * version 24 on, with a one-element selector array. Its log layout differs from the base: the
 * selector count and each selector follow the subject, then the flag, then the label, and a
 * modification byte comes last. readBodyFromStream must read the same order and branch on the
 * inherited m_eventType for the older layouts. The added and removed subjects are transient and
 * never written, so recovered events have none.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.Subject;

public class SubscribeEvtForSelector extends SubscribeEvt {

    /**
     * Null means no selector; only the first entry is returned by getMessageSelector, although
     * every entry is logged.
     */
    private String [] m_messageSelectors;
    private boolean m_isSelectorAtBroker;  
    private byte m_durableModification = DURABLE_MOD_NONE;
    /**
     * Not serialized, so these stay null on events read back from a stream.
     */
    private transient ISubject m_addedSubject;
    private transient ISubject m_removedSubject;
    
    protected short m_type = SUBSCRIBE_FOR_SELECTOR_TYPE;
    
    /**
     * Selectors are stored by reference; the Subscribe handler passes a fresh one-element array.
     */
    protected SubscribeEvtForSelector (Envelope req, long id, ISubject subject, Label label, String [] messageSelectors, boolean isSelectorAtBroker) {
        super(req, id, subject, label);
        m_messageSelectors = messageSelectors;
        m_isSelectorAtBroker = isSelectorAtBroker;
    }

    protected SubscribeEvtForSelector (short type) {
        super (type);
    }
    
    protected String[] getMessageSelectors() {
    	return m_messageSelectors;
    }

    public String getMessageSelector () {
    	if (m_messageSelectors == null) {
    		// no selector so return ""
    		return "";
    	}
    	
        // only the first selector is used
        return m_messageSelectors[0];
    }
    
    /**
     * Expected to hold one of the DURABLE_MOD constants; it is written as the final byte of the
     * body.
     */
    public void setDurableModification(byte modification) {
        m_durableModification = modification;
    }
    
    public void setAddedSubject(ISubject added) {
        m_addedSubject = added;
    }
    
    public void setRemovedSubject(ISubject removed) {
        m_removedSubject = removed;
    }
    
    public ISubject getAddedSubject() {
        return m_addedSubject;
    }
    
    public ISubject getRemovedSubject() {
        return m_removedSubject;
    }
    
    public byte getDurableModification() {
        return m_durableModification;
    }
    
    protected boolean getSelectorAtBroker() {
        return m_isSelectorAtBroker;
    }

    public short type () { return SUBSCRIBE_FOR_SELECTOR_TYPE; }

    protected int memSizeBody () {
        int selectorsLen = 0;
        
        // Adds up selector character counts, not encoded byte lengths; a null array adds nothing.
        if (m_messageSelectors != null) {
            for (int ii = 0; ii < m_messageSelectors.length; ii++) {
                selectorsLen += m_messageSelectors[ii].length();
            }
        }
        
        return super.memSizeBody() +
        	   selectorsLen << 3;    // crude approximation to account for extra objects
    }
   
    public int streamSizeBody() { 
        return serializedSizeBody();
    };

    /**
     * @see progress.message.broker.SubscribeEvt#serializedSizeBody()
     */
    public int serializedSizeBody() {
        byte [] utfSelector = null;
        int selectorsLen = 0;
        
        // Sums the UTF-encoded byte length of each selector, which writeBody writes as is. For
        // example, one selector that encodes to 10 bytes gives 8 + 8 + 8 + 8 + 1 + 4 + 8 + 1 + 1 +
        // 10 = 57 bytes, plus the subject and label lengths.
        if (m_messageSelectors != null) {            
            for (int ii = 0; ii < m_messageSelectors.length; ii++) {
                try {
                    utfSelector = StringUtil.stringToUTF(m_messageSelectors[ii]);
                    
                } catch (UTFDataFormatException ex) {
                    if (DEBUG) {
                        BrokerComponent.getComponentContext().logMessage(ex, Config.WARNING);
                    }
                }
                
                selectorsLen += utfSelector.length;
            }
        }
        
    	// id + sub + Label.length() + creationTime + prevBrokerCID + restoreToBrokerCID + enforceDurableStrictMessageOrder + sel + Bool_sel_at_broker + durableModification
    	return    8 								// len id 8 >> long
    			+ getSubject().getSerializedLength()  	// as in ss writeTo...
	
    			// remainder of reply message fields                          
    			+ Label.length()
    			+ 8 							// creation time >> long 
    			+ 8 							// getPreviousBrokerCID()		
    			+ 8 							// getRestoreToBrokerCID()
    			+ 1								// 1 == byte representation of enforceDurableStrictMessageOrder 
    			+ 4								// number of selectors >> int
    			+ selectorsLen
    			+ 8								// getTTE() >> long
    			+ 1		 						// bool isSelectorAtBroker
    			+ 1;		 					// byte representation of m_durableModification
    }
 
    protected void writeBodyToLog (OutputStream out, long maxbytes)
    throws IOException, ELogEventTooLong {
    // Checked before writing so an oversized event throws with nothing written.
    if (maxbytes < serializedSizeBody()) {
        throw new ELogEventTooLong(this);
    }
    writeBody(out, false);
  }

    /**
     * The order here must match readBodyFromStream for types newer than V6_0, where the subject is
     * not a plain UTF string and the final modification byte is present.
     */
    private void writeBody(OutputStream os, boolean tteTTLConvert) throws IOException {
        
        byte [] utfSelector = null;
        
        StreamUtil.writeLong(getClientId(), os);
        getSubject().writeToStream(os);

        // in the case we support multiple selectors, we need to know how many!
        if (m_messageSelectors != null) {
            // The count lets the reader know how many selectors follow; each is read back with
            // StreamUtil.readUTF.
            StreamUtil.writeInt(m_messageSelectors.length, os);
            
            for (int ii = 0; ii < m_messageSelectors.length; ii++) {
                utfSelector = StringUtil.stringToUTF(m_messageSelectors[ii]);
                os.write(utfSelector, 0, utfSelector.length);
            }
        } else {
            // no selectors!
            StreamUtil.writeInt(0, os);
        }

        // In this layout the flag precedes the label, unlike the base event, where the label
        // follows the subject directly.
        StreamUtil.writeBoolean(m_isSelectorAtBroker, os);
        getLabel().serialize(os, tteTTLConvert);
		
        StreamUtil.writeLong(getCreationTime(), os);
        StreamUtil.writeLong(getPreviousBrokerCID(), os);
        StreamUtil.writeLong(getRestoreToBrokerCID(), os);
        StreamUtil.writeBoolean(getDurableStrictMessageOrder(), os);
        StreamUtil.writeLong(getTTE(), os);

        // CWADS durable modification
        StreamUtil.writeByte(m_durableModification, os);
        
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException {
      writeBody(os, tteTTLConvert);  
    }

    protected void readBodyFromStream (InputStream in, boolean tteTTLConvert) throws IOException {
        
        // The branches below test m_eventType inherited from SubscribeEvt, which the protected
        // type constructor sets before the body is read.
        setClientId(StreamUtil.readLong(in));
        
        // older event versions stored the subject as a UTF string
	if (m_eventType <= SUBSCRIBE_FOR_SELECTOR_TYPE_V6_0) { 
	    setSubject(new Subject(StreamUtil.readUTF(in)));
	} else {
	    setSubject(Subject.createFromStream(in));
	}
           
        // older event versions stored exactly one selector
        if (m_eventType == SUBSCRIBE_FOR_SELECTOR_TYPE_V4_0) { 
            // V4_0 events stored exactly one selector with no count in front of it.
            m_messageSelectors = new String[1];
            m_messageSelectors[0] = StreamUtil.readUTF(in);
        } else {
            // Any count of zero or less yields a null selector array, so getMessageSelector
            // returns the empty string.
            int numSelectors = StreamUtil.readInt(in);

            if (numSelectors > 0) {
                m_messageSelectors = new String[numSelectors];

                for (int ii = 0; ii < numSelectors; ii++) {
                    m_messageSelectors[ii] = StreamUtil.readUTF(in);
                }
            } else { 
                // no filter set!
                m_messageSelectors = null;
            }
        } 

        m_isSelectorAtBroker = StreamUtil.readBoolean(in);
		  
	  setLabel(Label.unserialize(in, tteTTLConvert));
		
	  // for newer versions read creationTime and previousBrokerCID
	  if (m_eventType >= SUBSCRIBE_FOR_SELECTOR_TYPE_V5_0) { 
	    setCreationTime(StreamUtil.readLong(in));
	    setPreviousBrokerCID(StreamUtil.readLong(in));
	  	setRestoreToBrokerCID(StreamUtil.readLong(in));
	  }
	  
    if(m_eventType >= SUBSCRIBE_FOR_SELECTOR_TYPE_V6_0) {
			// Goes through the setter, so a grouped subject with strict order logs its warning
			// again during recovery; events before V6_0 default to strict order on and an
			// expiration of -1.
			setDurableStrictMessageOrder(StreamUtil.readBoolean(in));
    	setTTE(StreamUtil.readLong(in));
    } else {
			setDurableStrictMessageOrder(true);
	    setTTE(-1L);			
	  }
	  
	  /*
	   * CWADS
	   */
	    if (m_eventType  > SUBSCRIBE_FOR_SELECTOR_TYPE_V6_0) {
	    	// Only types newer than V6_0 carry this byte; older events keep DURABLE_MOD_NONE.
	    	m_durableModification = StreamUtil.readByte(in);
	    }
	
	  // Recovered events are marked applied and answered, so no reply goes out for them.
	  setLocalSubscriptionDone(true); // all this done at recovery
	  setReplyDone(true);             // no reply will be sent
	  
	  // recovered events don't propagate CWADS
		setSuppressCWADSPropagation(true);		
    }
}
