package progress.message.broker;

import com.bradetec.ws.rm.common.AddressBinder;
import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.rm.policy.RMPolicy;
import com.bradetec.ws.rm.sender.fsm.RMSendSequence;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.Destination;

import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReference;
import org.apache.axis.utils.XMLUtils;
import org.w3c.dom.Element;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

/**
 * Log record of an outbound reliable-messaging sequence, replayed during recovery to begin it
 * again.
 */
public class RMOutboundEvt extends LogEvent {
    

    private EndpointReference m_endpoint;
    private String m_endpointS;
    private Destination m_internalFaultDestination;
    private String m_sequenceIdentifier;
    private String m_rmConstantsURI;
    private String m_soapConstantsURI;
    private java.util.Date m_expires;
    private RMPolicy m_policy;
    /**
     * Starts as 131; the constructor from a send sequence resets it from the virtual type(), so
     * subclasses log their own code.
     */
    private short m_type = RM_OUTBOUND_EVT_V7_5;
        /**
         * Default for events read back without a namespace field, kept when the type is not 133,
         * 131 or 132.
         */
        private String m_wsaNS = "http://schemas.xmlsoap.org/ws/2004/08/addressing";


    /**
     * Creates the event from the state of a send sequence.
     */
    public RMOutboundEvt(RMSendSequence rss)
    {
        m_sequenceIdentifier = rss.getSequenceState().getSequenceIdentifier().getIdentifier().toString();
               
        // endpoint could be null
        m_endpoint = rss.getSequenceState().getEndpointReference();
        if (m_endpoint != null)
            m_endpointS = stringify(m_endpoint);
        
        
        // The fault destination is logged through its internal string form, so it must round-trip
        // through AddressBinder.
        m_internalFaultDestination = rss.getSequenceState().getInternalFaultDestination();
        
        m_rmConstantsURI = rss.getConstants().getNSURI();
        m_soapConstantsURI = rss.getSOAPConstants().getEnvelopeURI();
        m_expires = rss.getSequenceState().getExpires();
        m_policy = rss.getSequenceState().getPolicy();        
        m_wsaNS = rss.getWSANS();
        setTypeValue();
         
    }
    
    /**
     * Sets m_type to the type of this event.
     *
     */
    private void setTypeValue()
    {
        m_type = type();
    }
    /**
     * Creates an empty event of the given type.
     */
    RMOutboundEvt(short type)
    {
        m_type = type;
    }
    
    public short type() { 
            return RM_OUTBOUND_EVT_V7_5; 
    }


    public EndpointReference getEndpointReference() {  return m_endpoint; }
    
    public Destination getInternalFaultDestination() {  return m_internalFaultDestination; }
        
    public String getSequenceIdentifier() { return m_sequenceIdentifier; }
    public String getRMConstantsURI(){return m_rmConstantsURI;}
    public String getSoapConstantsURI(){return m_soapConstantsURI;}
    public java.util.Date getExpires(){return m_expires;}
    public String getWSANS(){return m_wsaNS;}
    public RMPolicy getPolicy(){return m_policy;}

    /**
     * Redo this event by beginning the sequence again.
     */
    public void redo(RecoveryMgr rm)
    {
        RMManager.getRMManager().redoBegin(this);
    }


    /**
     * Return the size of the memory-size of the body of this log event;
     * i.e. the memory, excluding the header that this event uses 
     * in memory (the LogEvent and top-level derived classes).
     */
    protected int memSizeBody()
    {
        // Sizes are character counts of the string forms, an estimate rather than exact bytes.
        int size = memSize(m_endpointS)
                    + memSize(m_internalFaultDestination)
                    + memSize(m_sequenceIdentifier)
                    + memSize(m_rmConstantsURI)
                    + memSize(m_soapConstantsURI)
                    + (m_expires != null ? 8 : 0)
                    + (m_policy != null ? m_policy.memsize() : 0)
                    + memSize(m_wsaNS);
        return size;
    }
        


    
    protected void writeBodyToLog(java.io.OutputStream out, long maxbytes)
                    throws java.io.IOException, ELogEventTooLong
    {
        // Checked before writing so an event too large for the log never gets partly written.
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
        writeNullOrUTF(m_endpointS, os);
        writeNullOrUTF(m_internalFaultDestination, os);
        writeNullOrUTF(m_sequenceIdentifier, os);
        writeNullOrUTF(m_rmConstantsURI, os);
        writeNullOrUTF(m_soapConstantsURI, os);
        // A null expiry is logged as 0, which readBodyFromStream turns back into null.
        StreamUtil.writeLong( (m_expires == null) ? 0 : m_expires.getTime(), os );
        StreamUtil.writeBoolean(m_policy != null, os);
        if (m_policy != null)
                m_policy.toLogStream(os);
        
        // Always written, but readBodyFromStream reads it only for types 133, 131 and 132.
        writeNullOrUTF(m_wsaNS, os);    
            
    }

    /**
     * Returns the memory size of a destination, measured by its internal string form.
     */
    private int memSize(Destination d)
    {
        return memSize(AddressBinder.destinationToInternalStr(d));
    }
    
    private int memSize(String s)
    {
        if (s == null ) return 0;
        return s.length();
    }
    
  
    
    private void writeNullOrUTF(Destination d, OutputStream os) throws IOException
    {
        writeNullOrUTF(AddressBinder.destinationToInternalStr(d), os);
    }
    /**
     * Null is written as an empty string, which readNullOrUTF turns back into null, so empty and
     * null are not distinguished.
     */
    private void writeNullOrUTF(String s, OutputStream os) throws IOException
    {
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
            byte [] b = StringUtil.stringToUTF("");
            if (s != null)
            {
                b = StringUtil.stringToUTF(s);
            }      
            return b.length;
        }
        catch(Exception e)
        {
            // An encoding failure counts as 0 bytes, so the reported size can be below what
            // writeBody emits.
            return 0;
        }
        
    }
    private int serializedSizeNullOrUTF(Destination d)
    {
        return serializedSizeNullOrUTF(AddressBinder.destinationToInternalStr(d));
    }
    private String readNullOrUTF(InputStream is) throws IOException
    {
        String s = StreamUtil.readUTF(is);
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
            throws java.io.IOException 
    {

                // Reads must follow the exact field order of writeBody.
                m_endpointS = readNullOrUTF(in);
                
                // these types store a plain address, convert it to the full XML form
                if (m_endpointS != null)
                {
                    m_endpoint = parse(m_endpointS);
                    // Types 124, 122 and 123 stored only an address, so the text is rebuilt as
                    // full endpoint XML for later writes.
                    if (m_type == SYNC_RM_OUTBOUND_EVT || m_type == RM_OUTBOUND_EVT || m_type == RM_OUTBOUND_END_EVT)
                    {
                        m_endpointS = stringify(m_endpoint);
                    }
                }
                
                // An empty string reads back as null before it goes to AddressBinder.
                m_internalFaultDestination = AddressBinder.internalStrToDestination(readNullOrUTF(in));
                m_sequenceIdentifier = readNullOrUTF(in);
                m_rmConstantsURI =  readNullOrUTF(in);
                m_soapConstantsURI =  readNullOrUTF(in);
                long exp = StreamUtil.readLong(in);
                if (exp != 0) 
                    m_expires = new java.util.Date(exp);
                if (StreamUtil.readBoolean(in))
                {
                    m_policy = new RMPolicy();
                    m_policy.fromLogStream(in);
                }
                
                // For any other type the namespace is not read and the default stays.
                if (m_type == SYNC_RM_OUTBOUND_EVT_V7_5 || m_type == RM_OUTBOUND_EVT_V7_5 ||  m_type == RM_OUTBOUND_END_EVT_V7_5)
                    m_wsaNS =  readNullOrUTF(in);
            
    }


    
    public String summary()
    {
        return
            getSequenceIdentifier()+
		    " "+
		    "dest: "+(getEndpointReference() != null ? getEndpointReference().getAddress() : null)+
		    (m_policy != null ? " policy: "+m_policy.toString() : "")+
                    (m_expires != null ? " expires:"+m_expires.toString() : "");
    }
    
    
    public String toString()
    {
        return "RMOutboundEvt: "+summary();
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
        int size = serializedSizeNullOrUTF(m_endpointS)
                    + serializedSizeNullOrUTF(m_internalFaultDestination)
                    + serializedSizeNullOrUTF(m_sequenceIdentifier)
                    + serializedSizeNullOrUTF(m_rmConstantsURI)
                    + serializedSizeNullOrUTF(m_soapConstantsURI)
                    + 8 // m_expires   
                    + 1 // policy presence
                    + (m_policy != null ? m_policy.serSize() : 0)
                    + serializedSizeNullOrUTF(m_wsaNS);
        return size;
    }

    private String stringify(EndpointReference epr)
     {
        Element e = epr.toDOM(null);
        return XMLUtils.ElementToString(e);
    }

    private EndpointReference parse(String s) throws java.io.IOException
    {
        if (s == null) 
            return null;
        
        try
        {
            // these types store a plain address
            if (m_type == SYNC_RM_OUTBOUND_EVT || m_type == RM_OUTBOUND_EVT ||  m_type == RM_OUTBOUND_END_EVT)
                return new EndpointReference(new Address(s));
            
            // otherwise parse the full endpoint reference XML
            ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes());
            Element el = XMLUtils.newDocument(bais).getDocumentElement();
            return new EndpointReference(el);
        }
        catch(java.io.IOException ie)
        {
            throw ie;
        }
        catch(Exception e)
        {

            throw new java.io.IOException(e.getMessage());
        }
    }

}
