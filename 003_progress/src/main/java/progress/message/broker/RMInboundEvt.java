/*
 * Captures the state of a WS-RM receive sequence as a log event, so that the sequence can be begun
 * again during crash recovery. The public constructor takes a snapshot of the sequence. Endpoint
 * references are kept both as objects and as XML strings, and the received message numbers are
 * copied while holding the map's lock. writeBody emits the strings, an expiry long, a policy flag
 * with the policy, the addressing namespace and, for sync types, the message numbers.
 * readBodyFromStream reverses this for an event built with only a type, using m_type to choose
 * which layout to expect. redo then hands the rebuilt event to the RM manager.
 */
package progress.message.broker;

import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.rm.common.RMSequence;
import com.bradetec.ws.rm.policy.RMPolicy;
import com.bradetec.ws.rm.protocol.AcksTo;
import com.bradetec.ws.rm.receiver.fsm.RMReceiveSequence;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;

import org.apache.axis.InternalException;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReference;
import org.apache.axis.utils.XMLUtils;
import org.w3c.dom.Element;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

/**
 *  This class holds information about an inbound session that we make
 *  a log record of as part of our state for crash recovery.
 */
public class RMInboundEvt extends LogEvent {
    

    private String m_requestMid;
    /**
     * Each endpoint reference is held twice: the object is returned to redo code, and the string
     * form is what the size and write methods measure and write to the log.
     */
    private EndpointReference m_requestReplyTo;
    private EndpointReference m_acksTo;
    private EndpointReference m_endpoint;
    private String m_requestReplyToS;
    private String m_acksToS;
    private String m_endpointS;
    private String m_sequenceIdentifier;
    private String m_returnSequenceIdentifier;

    private String m_rmConstantsURI;
    private String m_soapConstantsURI;
    
    /**
     * A null expiry is written as 0, and a 0 read back leaves this null.
     */
    private java.util.Date m_expires;
    private RMPolicy m_policy;
    /**
     * Default namespace, kept only when the constructor is not used and the read layout has no
     * namespace field; the constructor and V7_5 reads overwrite it.
     */
    private String m_wsaNS = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
    // only serialized for the destination event types
    private long m_designatedLastMessageNumber;
    /**
     * Ascending Long message numbers. This is set by the constructor or by a sync-type read;
     * retrieveSyncExtras and writeBody dereference it for sync types.
     */
    private ArrayList m_messageList;
    
    /**
     * Selects the wire layout; the constructor resets it from type() so a subclass overriding
     * type() gets its own layout.
     */
    private short m_type = RM_INBOUND_EVT_V7_5;

    public RMInboundEvt(RMReceiveSequence rrs){
        RMSequence seqState = rrs.getSequenceState();

        // Reply-to is optional; when absent both of its forms stay null and are logged as empty
        // strings.
        if (rrs.getRequestReplyTo() != null) {
            m_requestReplyTo = rrs.getRequestReplyTo();
            m_requestReplyToS = stringify(m_requestReplyTo);        
        }
        if (rrs.getRequestMessageID() != null)
            m_requestMid = rrs.getRequestMessageID().toString();

        // acks could be null
        if (seqState.getAcksTo() != null)
        {
            // A failure while reading the acks-to address is printed and the event goes on without
            // it, so both acks-to fields stay null.
            try
            {
                m_acksTo = seqState.getAcksTo().getAddress();
                m_acksToS = stringify(m_acksTo);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        // endpoint could be null
        m_endpoint = seqState.getEndpointReference();
        if (m_endpoint != null)
            m_endpointS = stringify(m_endpoint);
        
        // The sequence identifier is treated as always present; it is dereferenced with no null
        // check.
        m_sequenceIdentifier = seqState.getSequenceIdentifier().getIdentifier().toString();
       
        m_returnSequenceIdentifier = seqState.getReturnSequenceIdentifier();
        m_rmConstantsURI = rrs.getConstants().getNSURI();
        m_soapConstantsURI = rrs.getSOAPConstants().getEnvelopeURI();
        m_expires = seqState.getExpires();
        m_policy = seqState.getPolicy();
        m_designatedLastMessageNumber = seqState.getDesignatedLastMessageNumber();
        
        m_wsaNS = rrs.getWSANS();
        // copy the numbers of the messages received so far
        SortedMap map = seqState.getMessageList();
        Set set = map.keySet();
        synchronized(map)
        {
            m_messageList = new ArrayList(map.size());
            Iterator it = set.iterator();
            while(it.hasNext())
            {
                Long l = (Long) it.next();
                m_messageList.add(l);
            }
        }
        
        // Runs after all fields are set; m_type decides whether the sync extras are written and
        // counted.
        setType();
         
    }
    
    /**
     * Sets m_type to the type of this event.
     *
     */
    private void setType()
    {
        // Calls type() virtually, so a subclass's override decides the layout even during this
        // constructor.
        m_type = type();
    }
    /**
     * Creates an empty event of the given type.
     */
    RMInboundEvt(short type)
    {
        // Used when loading from the log; m_type must be set before readBodyFromStream, since
        // parse, parseAcksTo and the read branches all depend on it.
        m_type = type;
             
    }
    
    /**
     * Returns the layout this class writes, not the stored m_type of an event read back in an
     * older layout.
     */
    public short type() { 
            return RM_INBOUND_EVT_V7_5; 
    }

    
    
    public EndpointReference getRequestReplyTo() {  return m_requestReplyTo; }
    
    public String getRequestMid() {  return m_requestMid; }
    
    public EndpointReference getAcksTo() {  return m_acksTo; }
    
    public EndpointReference getEndpointReference() {  return m_endpoint; }
    
    
    public String getSequenceIdentifier() { return m_sequenceIdentifier; }
    public String getReturnSequenceIdentifier() { return m_returnSequenceIdentifier; }
    public String getWSANS(){return m_wsaNS;}
    public String getRMConstantsURI(){return m_rmConstantsURI;}
    public String getSoapConstantsURI(){return m_soapConstantsURI;}
    public java.util.Date getExpires(){return m_expires;}
    public RMPolicy getPolicy(){return m_policy;}

    public long getDesignatedLastMessageNumber(){return m_designatedLastMessageNumber; }
    /**
     * Returns the internal list itself, so changes made by the caller alter what this event would
     * write.
     */
    public ArrayList getMessageList(){return m_messageList;}


    /**
     * Return the size of the memory-size of the body of this log event;
     * i.e. the memory, excluding the header that this event uses 
     * in memory (the LogEvent and top-level derived classes).
     */
    protected int memSizeBody()
    {
        // Strings are measured by character count, the expiry as 8, and the policy by its own
        // estimate; sync extras are added in the same way as in serializedSizeBody.
        int syncExtras = retrieveSyncExtras();
        int size = memSize(m_requestReplyToS)
                    + memSize(m_requestMid)
                    + memSize(m_acksToS)
                    + memSize(m_endpointS)
                    + memSize(m_sequenceIdentifier)
                    + memSize(m_returnSequenceIdentifier)
                    + memSize(m_rmConstantsURI)
                    + memSize(m_soapConstantsURI)
                    + (m_expires != null ? 8 : 0)
                    + (m_policy != null ? m_policy.memsize() : 0)
                    + memSize(m_wsaNS)
                    + syncExtras;
        return size;
    }
        


    
    protected void writeBodyToLog(java.io.OutputStream out, long maxbytes)
                    throws java.io.IOException, ELogEventTooLong
    {
        // The size is checked before any byte is written, so a too-long event leaves nothing
        // partial in the log.
        if (maxbytes < serializedSizeBody())
        {
            throw new ELogEventTooLong(this);
        }
        
        writeBody(out);
    }
        



    /**
     * Serializes the fields of this event.
     */
    private void writeBody(OutputStream os) throws IOException
    {
        // This field order is the log format, and readBodyFromStream must read in exactly the same
        // order. Null is written as an empty string and read back as null, so an empty value
        // cannot be told apart from null.
        writeNullOrUTF(m_requestReplyToS, os);
        writeNullOrUTF(m_requestMid, os);
        writeNullOrUTF(m_acksToS, os);
        writeNullOrUTF(m_endpointS, os);
        writeNullOrUTF(m_sequenceIdentifier, os);
        writeNullOrUTF(m_returnSequenceIdentifier, os);
        writeNullOrUTF(m_rmConstantsURI, os);
        writeNullOrUTF(m_soapConstantsURI, os);
        // 0 is the no-expiry marker.
        StreamUtil.writeLong( (m_expires == null) ? 0 : m_expires.getTime(), os );
        // The presence flag comes first so the reader knows whether to build and read an RMPolicy.
        StreamUtil.writeBoolean(m_policy != null, os);
        if (m_policy != null)
                m_policy.toLogStream(os);
        writeNullOrUTF(m_wsaNS, os);

        // Sync types append the last message number, the list count and then each number, all as
        // longs.
        if (m_type == SYNC_RM_INBOUND_EVT_V7_5 || m_type == SYNC_RM_INBOUND_EVT )
        {
            StreamUtil.writeLong( m_designatedLastMessageNumber, os);
            StreamUtil.writeLong((long)m_messageList.size(), os);
            Iterator it = m_messageList.iterator();
            while(it.hasNext())
            {
                Long l = (Long)it.next();
                StreamUtil.writeLong(l.longValue(), os);
            }        
                
        }
            
    }
    /**
     * Returns the memory size of a string, 0 for null.
     */
    private int memSize(String s)
    {
        // Counts characters, not encoded bytes, so "abc" counts as 3.
        if (s == null ) return 0;
        return s.length();
    }
    
    private void writeNullOrUTF(String s, OutputStream os) throws IOException
    {
        

        // The empty-string encoding is prepared first, so null and "" produce the same bytes.
        byte [] b = StringUtil.stringToUTF("");
        if (s == null)
        {
            // write an empty string
            os.write(b,0, b.length);
        }
        else
        {
            b = StringUtil.stringToUTF(s);
            os.write(b,0, b.length);            
        }

        
        
    }
    
    /**
     * Return the serialized size of a string, written as an empty string when null.
     */
    private int serializedSizeNullOrUTF(String s)
    {
        try
        {
            // Mirrors writeNullOrUTF; any encoding failure counts as 0 bytes instead of failing
            // the size calculation.
            byte [] b = StringUtil.stringToUTF("");
            if (s != null)
            {
                b = StringUtil.stringToUTF(s);
            }      
            return b.length;
        }
        catch(Exception e)
        {
            return 0;
        }
        
    }
    private String readNullOrUTF(InputStream is) throws IOException
    {
        String s = StreamUtil.readUTF(is);
        // An empty string maps back to null, undoing writeNullOrUTF.
        if (s.length() == 0)
            return null;
        else
            return s;
    }
        
    
    protected void writeBodyToStream(java.io.OutputStream os, boolean tteTTLConvert)
            throws java.io.IOException
        {
            writeBody(os);
        }

    /**
     * Read this part of the body from the stream.
     */
    protected void readBodyFromStream(java.io.InputStream in, boolean tteTTLConvert)
            throws java.io.IOException {

                m_requestReplyToS = readNullOrUTF(in);
                if (m_requestReplyToS != null)
                {
                    // Older layouts store a plain address; stringifyData replaces that with full
                    // XML so that a later write or size uses the XML form.
                    m_requestReplyTo = parse(m_requestReplyToS);
                    m_requestReplyToS = stringifyData(m_requestReplyToS, m_requestReplyTo);
                }
                m_requestMid = readNullOrUTF(in);
                m_acksToS = readNullOrUTF(in);
                if (m_acksToS != null)
                {
                    // parseAcksTo reads m_acksToS, which was set to the same string on the line
                    // above.
                    m_acksTo = parseAcksTo(m_acksToS);
                    m_acksToS = stringifyData(m_acksToS, m_acksTo);                    
                }
                    
                m_endpointS = readNullOrUTF(in);
                if (m_endpointS != null)
                {
                    m_endpoint = parse(m_endpointS);
                    m_endpointS = stringifyData(m_endpointS, m_endpoint);
                }
                m_sequenceIdentifier = readNullOrUTF(in);
                m_returnSequenceIdentifier = readNullOrUTF(in);
                m_rmConstantsURI =  readNullOrUTF(in);
                m_soapConstantsURI =  readNullOrUTF(in);

                // Any nonzero value becomes the expiry date; 0 leaves m_expires null.
                long exp = StreamUtil.readLong(in);
                if (exp != 0) 
                    m_expires = new java.util.Date(exp);
                if (StreamUtil.readBoolean(in))
                {
                    m_policy = new RMPolicy();
                    m_policy.fromLogStream(in);
                }
                
                // Only V7_5 layouts carry the namespace; events read in older layouts keep the
                // field's default.
                if (m_type == SYNC_RM_INBOUND_EVT_V7_5 || m_type == RM_INBOUND_EVT_V7_5 )
                    m_wsaNS =  readNullOrUTF(in);
                    
                if (m_type == SYNC_RM_INBOUND_EVT || m_type == SYNC_RM_INBOUND_EVT_V7_5)
                {
                    m_designatedLastMessageNumber = StreamUtil.readLong(in);
                    long mll = StreamUtil.readLong(in);
                    // The count was written as a long and is cast to int only to size the list;
                    // each number is boxed back into a Long.
                    m_messageList = new ArrayList((int)mll);
                    while(mll > 0)
                    {
                        m_messageList.add( new Long(StreamUtil.readLong(in)));
                        mll--;
                    }                    
                }
                
    }

    /**
     * For the older RM_INBOUND_EVT and SYNC_RM_INBOUND_EVT types this returns the XML of the
     * parsed reference. For other types the stored string is already in XML form and is returned
     * unchanged.
     */
    private String stringifyData(String m_acksToSParam, EndpointReference m_acksTo) {
        String m_acksToS = m_acksToSParam;
        if (m_type == SYNC_RM_INBOUND_EVT  || m_type == RM_INBOUND_EVT )
        {
            m_acksToS = stringify(m_acksTo);
        }
        return m_acksToS;
    }
    /**
     * Redo this event by beginning the sequence again.
     */
    public void redo(RecoveryMgr rm)
    {
        // Recovery passes this rebuilt event to the manager, which begins the receive sequence
        // again from its fields.
        RMManager.getRMManager().redoBegin(this);
    }
    

    protected String summary()
    {
        // The destination is printed through the reference's toString, and acks-to, policy and
        // expiry are printed only when present.
        return
            m_sequenceIdentifier+
		" "+
            "dest: "+m_endpoint+
            (m_acksTo != null ?
		" "+
            "acksTo: "+m_acksTo :
            "")+
            (m_policy != null ? " policy: "+m_policy.toString() : "")+
            (m_expires != null ? "m_expires:"+m_expires.toString() : "");
            
    }
    
    public String toString()
    {
        return "RMInboundEvt: "+summary();
    }
    
    
    
    /**
     * Return the stream size of the body of this log event,
     * excluding the header that this event uses (the LogEvent
     * and top-level derived classes).
     */
    protected int streamSizeBody()
    {
        // same as serialized size
        return serializedSizeBody();
    }

    /**
     * Return the size of this log event, serialized,
     * excluding the header that this event uses in memory (the LogEvent
     * and top-level derived classes).
     */
    protected int serializedSizeBody()
    {
        int syncExtras = retrieveSyncExtras();
        
        // Each term matches one write in writeBody, in the same order: the strings, the expiry
        // long, the policy flag, the policy, the namespace and the sync extras.
        int size = serializedSizeNullOrUTF(m_requestReplyToS)
                    + serializedSizeNullOrUTF(m_requestMid)
                    + serializedSizeNullOrUTF(m_acksToS)
                    + serializedSizeNullOrUTF(m_endpointS)
                    + serializedSizeNullOrUTF(m_sequenceIdentifier)
                    + serializedSizeNullOrUTF(m_returnSequenceIdentifier)
                    + serializedSizeNullOrUTF(m_rmConstantsURI)
                    + serializedSizeNullOrUTF(m_soapConstantsURI)
                    + 8 // m_expires   
                    + 1 // policy presence
                    + (m_policy != null ? m_policy.serSize() : 0)
                    + serializedSizeNullOrUTF(m_wsaNS)
                    + syncExtras;
        return size;
    }

    
    private int retrieveSyncExtras() {
        int syncExtras = 0;
        if (m_type == SYNC_RM_INBOUND_EVT || m_type == SYNC_RM_INBOUND_EVT_V7_5)
        { 
            // Two longs for the last number and the count, plus one per message; with three
            // messages this is 16 + 24 = 40 bytes.
            syncExtras = (2 * 8) + (m_messageList.size() * 8);
        }
        return syncExtras;
    }

    /**
     * Helper methods.
     */

     private String stringify(EndpointReference epr)
     {
        // Converts the reference to a DOM element and then to XML text; this is the form held in
        // the string fields for V7_5 layouts.
        Element e = epr.toDOM(null);
        return XMLUtils.ElementToString(e);
    }

    private EndpointReference parse(String s) throws java.io.IOException
    {
        // A null string passes through as a null reference.
        if (s == null) 
            return null;
        
        try
        {
            // these types store a plain address
            if (m_type == SYNC_RM_INBOUND_EVT || m_type == RM_INBOUND_EVT )
                return new EndpointReference(new Address(s));
            
            // otherwise parse the full endpoint reference XML
            ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes());
            // V7_5 layouts store the reference's full XML, which is parsed back into an element.
            Element el = XMLUtils.newDocument(bais).getDocumentElement();
            return new EndpointReference(el);
        }
        catch(java.io.IOException ie)
        {
            // I/O errors propagate unchanged; other failures are wrapped in an IOException that
            // carries only the message, so callers see one checked type.
            throw ie;
        }
        catch(Exception e)
        {

            throw new java.io.IOException(e.getMessage());
        }
    }

    private EndpointReference parseAcksTo(String s)
    {
        EndpointReference epr;
        if (s == null) 
            return null;

        // In the older types acks-to was stored as an AcksTo element, so it is parsed as a SOAP
        // body element and its address is extracted.
        if (m_type == SYNC_RM_INBOUND_EVT || m_type == RM_INBOUND_EVT )
        {
            SOAPBodyElement sbe;
            ByteArrayInputStream bais = new  ByteArrayInputStream(m_acksToS.getBytes());
            sbe = new SOAPBodyElement(bais);
            AcksTo a2;
            a2 = new AcksTo(sbe);
            epr = a2.getAddress();
            return epr;
        }
            
        else
            {
            // otherwise parse the full endpoint reference XML
            ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes());
            try {
                Element el = XMLUtils.newDocument(bais).getDocumentElement();
                return new EndpointReference(el);
            } catch (Exception e) {
                // A parse failure in the XML layout surfaces as the unchecked InternalException,
                // not as an IOException.
                throw new InternalException(e);
            }
            }
    }
}
