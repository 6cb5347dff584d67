/*
 * Logs the end of an inbound WS-ReliableMessaging sequence by recording its sequence identifier
 * and its endpoint reference as XML text. The body is two UTF strings, endpoint first and then
 * identifier; a null string is written as an empty one and read back as null. On reading, the
 * endpoint text is parsed back into an EndpointReference. Entries of the older type are upgraded
 * from a bare address to full EPR XML. Recovery hands the event to the RMManager singleton's
 * redoEnd.
 */
package progress.message.broker;

import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.rm.receiver.fsm.RMReceiveSequence;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReference;
import org.apache.axis.utils.XMLUtils;
import org.w3c.dom.Element;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

public class RMInboundEndEvt extends LogEvent
{

    private org.apache.axis.message.addressing.EndpointReference m_endpoint;
    private String m_endpointS;	// the full xml for the WSA EPR
    private String m_sequenceIdentifier;

    /**
     * Layout version this instance was read as; type() always reports V7_5, while parse and
     * readBodyFromStream check this field for the older RM_INBOUND_END_EVT form.
     */
    private short m_type = RM_INBOUND_END_EVT_V7_5;
    
    public RMInboundEndEvt(RMReceiveSequence rrs)
    {
        m_sequenceIdentifier = rrs.getSequenceState().
        getSequenceIdentifier().
        getIdentifier().
        toString();
        
        m_endpoint = rrs.getSequenceState().getEndpointReference();
        // With no endpoint, m_endpointS stays null and is logged as an empty string.
        if (m_endpoint != null)
        {
        	m_endpointS = stringify(m_endpoint);
        }
    }
    
    RMInboundEndEvt(short type)
    {
        m_type = type;
    }
    
    public short type()
    {
        return RM_INBOUND_END_EVT_V7_5;
    }
	
	public EndpointReference getEndpointReference()
	{
        return m_endpoint;
	}

	public String getSequenceIdentifier()
	{
		return m_sequenceIdentifier;
	}

	public void redo(RecoveryMgr rm)
	{
		RMManager.getRMManager().redoEnd(this);
	}

	/**
	 * size of the body when loaded into memory 
	 */
	protected int memSizeBody()
	{
		// Counts characters, not bytes; a null string counts 0.
		int size = memSize(m_endpointS) +
		           memSize(m_sequenceIdentifier);

		return size;
	}

	/**
	 * write the body to a stream
	 */

	protected void writeBodyToLog(OutputStream out, long maxbytes) throws IOException, progress.message.broker.ELogEventTooLong
	{
		if (maxbytes < serializedSizeBody())
		{
			throw new ELogEventTooLong(this);
		}
        writeBody(out);
	}
    private void writeBody(OutputStream os)
    throws IOException
    {
        writeNullOrUTF(m_endpointS,os);
		writeNullOrUTF(m_sequenceIdentifier,os);
	
    }
	private int memSize(String s)
	{
		if (s == null)
		{
			return 0;
		}
    	return s.length();
	}
	private void writeNullOrUTF(String s, OutputStream os) throws IOException
	{

        // A null string is written as the encoding of an empty string, so an empty identifier also
        // comes back as null through readNullOrUTF.
        byte[] b = StringUtil.stringToUTF("");
        if (s == null)
        {
            os.write(b, 0, b.length);
        }
        else
        {
            b = StringUtil.stringToUTF(s);
            os.write(b, 0, b.length);
        }


	}
	private int serializedSizeNullOrUTF(String s)
	{
		if (s == null)
		{
			// The fixed 4 for null and the 0 on an encoding failure feed the size check in
			// writeBodyToLog.
			return 4;
		}
		try 
		{
            byte[] b = StringUtil.stringToUTF(s);
			return b.length;
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	private String readNullOrUTF(InputStream is)
	throws IOException
	{
		String s = StreamUtil.readUTF(is);
		// Zero-length strings are mapped back to null, which also keeps parse from being called
		// for a missing endpoint.
		if (s.length() == 0)
		{
			return null;
		}
		return s;
	}

    /**
     * write this event body to a stream
     */
    protected void writeBodyToStream(OutputStream os,boolean convertTTL) throws IOException
    {
        writeBody(os);
    }
	/**
	 * read this event body from a stream
	 */
	protected void readBodyFromStream(InputStream in,boolean convertTTL) throws IOException
	{

		m_endpointS =     readNullOrUTF(in);
		if (m_endpointS != null)
		{
			m_endpoint = parse(m_endpointS);
			// Older entries store only the address, so after parsing, the text is replaced with
			// the full EPR XML to match the current layout.
			if (m_type == RM_INBOUND_END_EVT)
			{
				m_endpointS = stringify(m_endpoint);
			}			
		}
		m_sequenceIdentifier = readNullOrUTF(in);
		
	}
	public String toString()
	{
		// Shows the endpoint's address, or null when there is no endpoint.
		return "RMInboundEndEvt: " + getSequenceIdentifier() + " dest: " + (getEndpointReference() != null ? getEndpointReference().getAddress() : null);
	}
/**************************************
*  methods for calculating marshal sizes
**************************************/
	
	/**
	 * size of body when marshalled, ie this is the size it will take when marshalled
	 */
	protected int streamSizeBody()
	{
		return serializedSizeBody();
	}

	/**
	 * size of body in serialized form
	 */
	protected int serializedSizeBody()
	{
		int size = serializedSizeNullOrUTF(m_endpointS) +
		           serializedSizeNullOrUTF(m_sequenceIdentifier);

		return size;
	}
/**************************************
*  utility methods for marshalling/unmashalling
**************************************/

    private  String stringify(EndpointReference epr)
    {
    	
    	Element e = epr.toDOM(null);
    	return XMLUtils.ElementToString(e);
    }
    private EndpointReference parse(String s) throws IOException
    {
    	if (s == null)
    	{
    		return null;
    	}
    	try
    	{
        	// events of type 120 hold only the address, not the full EPR xml
        	if (m_type == RM_INBOUND_END_EVT)
        	{
        		return new EndpointReference(new Address(s));
        	}        
    		// getBytes uses the platform default charset to produce the bytes fed to the XML
    		// parser.
    		ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes());
    		
    		// parse the EPR xml into an element
    	    Element el = XMLUtils.newDocument(bais).getDocumentElement();
    		return new EndpointReference(el);
    	}
        catch (IOException ie)
        {
        	throw ie;
        }
    	catch (Exception e)
    	{
    		// Parser and other failures surface as an IOException carrying only the original
    		// message text.
    		throw new IOException(e.getMessage());
    	}
    }

}
