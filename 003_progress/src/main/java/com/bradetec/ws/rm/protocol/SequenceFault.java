package com.bradetec.ws.rm.protocol;

import java.util.Iterator;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPFault;
import org.apache.axis.message.SOAPHeaderElement;
import org.w3c.dom.Element;

/**
 * A WS-RM sequence fault: builds the faults the broker raises (UnknownSequence,
 * SequenceTerminated, LastMessageNumberExceeded), writes the wsrm:SequenceFault header that goes
 * with them, and reads a received one back (from the header, or else from a SOAP fault whose
 * subcode or code is in a WS-RM namespace).
 */
public class SequenceFault
{
    private String sequenceId;
    private String subcode;

    private SequenceFault(String sequenceId, String subcode)
    {
        this.sequenceId = sequenceId;
        this.subcode = subcode;
    }

    /**
     * @return the id of the faulted sequence, or null if the fault did not name one
     */
    public String getSequenceId()
    {
        return sequenceId;
    }

    /**
     * @return the local name of the WS-RM fault subcode, e.g. "UnknownSequence", or null
     */
    public String getSubode()
    {
        return subcode;
    }

    /**
     * @return the sequence fault held by the envelope, or null if it holds none
     */
    public static SequenceFault fromSOAPEnvelope(SOAPEnvelope envelope) throws Exception
    {
        // Headers are checked first. A SOAP fault in the body is read only when no WS-RM
        // SequenceFault header is present, and the first matching header wins.
        Vector headers = envelope.getHeaders();
        if (headers != null)
        {
            Iterator it = headers.iterator();
            while (it.hasNext())
            {
                MessageElement header = (MessageElement) it.next();
                if (RMNames.isRMNamespace(header.getNamespaceURI()) && header.getName().equals("SequenceFault"))
                {
                    String id = null;
                    MessageElement el = RMNames.child(header, "Identifier");
                    if (el != null)
                    {
                        id = new Identifier(el).getIdentifier();
                    }
                    String code = null;
                    el = RMNames.child(header, "FaultCode");
                    if (el != null && el.getValue() != null)
                    {
                        // The text is a prefixed name such as "wsrm:UnknownSequence", as
                        // toSequenceFaultHeader writes it. Only the local part is kept and the
                        // prefix is not resolved.
                        code = localPart(el.getValue().trim());
                    }
                    return new SequenceFault(id, code);
                }
            }
        }

        Vector bodies = envelope.getBodyElements();
        if (bodies != null)
        {
            Iterator it = bodies.iterator();
            while (it.hasNext())
            {
                Object o = it.next();
                if (!(o instanceof SOAPFault))
                {
                    continue;
                }
                // Body elements that are not SOAP faults, or carry no AxisFault, are skipped.
                AxisFault fault = ((SOAPFault) o).getFault();
                if (fault == null)
                {
                    continue;
                }
                String code = null;
                // The first subcode in a WS-RM namespace wins. The top-level code is used only
                // when no subcode matches.
                QName[] subcodes = fault.getFaultSubCodes();
                if (subcodes != null)
                {
                    for (int i = 0; i < subcodes.length && code == null; i++)
                    {
                        if (RMNames.isRMNamespace(subcodes[i].getNamespaceURI()))
                        {
                            code = subcodes[i].getLocalPart();
                        }
                    }
                }
                QName faultCode = fault.getFaultCode();
                if (code == null && faultCode != null && RMNames.isRMNamespace(faultCode.getNamespaceURI()))
                {
                    code = faultCode.getLocalPart();
                }
                // A SOAP fault without a WS-RM code is not a sequence fault, so the search moves
                // on to the next body element.
                if (code == null)
                {
                    continue;
                }
                String id = null;
                Element[] details = fault.getFaultDetails();
                if (details != null)
                {
                    // The id comes from the first wsrm Identifier detail and stays null if there
                    // is none.
                    for (int i = 0; i < details.length && id == null; i++)
                    {
                        if ("Identifier".equals(details[i].getLocalName())
                            && RMNames.isRMNamespace(details[i].getNamespaceURI()))
                        {
                            id = details[i].getTextContent().trim();
                        }
                    }
                }
                return new SequenceFault(id, code);
            }
        }
        return null;
    }

    /**
     * "wsrm:UnknownSequence" becomes "UnknownSequence"; a name without a colon is returned
     * unchanged.
     */
    private static String localPart(String prefixed)
    {
        int colon = prefixed.indexOf(':');
        return colon < 0 ? prefixed : prefixed.substring(colon + 1);
    }

    public static AxisFault makeUnknownSequenceFault(Constants constants, String id)
    {
        return makeFault(constants, prAccessor.getString("CODE_SENDER"), "UnknownSequence",
                         prAccessor.getString("REASON_UNKNOWN_SEQUENCE"), id);
    }

    public static AxisFault makeSequenceTerminatedFault(Constants constants, String id)
    {
        return makeFault(constants, prAccessor.getString("CODE_RECEIVER"), "SequenceTerminated",
                         prAccessor.getString("REASON_TERMINATED"), id);
    }

    public static AxisFault makeLastMessageNumberExceededFault(Constants constants, String id)
    {
        return makeFault(constants, prAccessor.getString("CODE_SENDER"), "LastMessageNumberExceeded",
                         prAccessor.getString("REASON_LAST_MESSAGE_NUMBER_EXCEEDED"), id);
    }

    /**
     * A fault with the given code, a wsrm subcode, the reason, and the sequence id as a
     * wsrm:Identifier detail.
     */
    static AxisFault makeFault(Constants constants, String code, String subcode, String reason, String id)
    {
        AxisFault fault = new AxisFault();
        // The code has no namespace. It is built from the bundle text, "Sender" or "Receiver".
        fault.setFaultCode(new QName(code));
        fault.addFaultSubCode(new QName(constants.getNSURI(), subcode, "wsrm"));
        // Leaves the Identifier as the only detail, which is where fromSOAPEnvelope looks for the
        // id. With a null id, no detail is added.
        fault.clearFaultDetails();
        if (id != null)
        {
            fault.addFaultDetail(new QName(constants.getNSURI(), "Identifier", "wsrm"), id);
        }
        fault.setFaultReason(reason);
        return fault;
    }

    /**
     * Adds a wsrm:SequenceFault header naming the sequence and the fault subcode.
     */
    public static void toSequenceFaultHeader(Constants constants, SOAPEnvelope envelope, String id, String subcode)
        throws SOAPException
    {
        SOAPHeaderElement header = new SOAPHeaderElement(constants.getNSURI(), "SequenceFault");
        Identifier identifier = new Identifier(constants);
        identifier.setIdentifier(id);
        header.addChild(identifier.getSoapElement());
        MessageElement faultCode = new MessageElement(constants.getNSURI(), "FaultCode");
        // fromSOAPEnvelope strips this "wsrm:" prefix again when it reads the header back.
        faultCode.addTextNode("wsrm:" + subcode);
        header.addChild(faultCode);
        envelope.addHeader(header);
    }
}
