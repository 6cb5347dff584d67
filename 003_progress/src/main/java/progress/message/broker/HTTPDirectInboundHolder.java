/*
 * Groups inbound protocol holders under one acceptor ID. Callers add
 * HTTPDirectInboundProtocolHolder objects one at a time and read them back as an Enumeration in
 * insertion order. The ID stays null after the no-argument constructor until setAcceptorID is
 * called.
 */
package progress.message.broker;

import java.util.Enumeration;
import java.util.Vector;

public class HTTPDirectInboundHolder {
 
    private Vector m_protocolHolders = new Vector();
    private String m_acceptorID;
 
    public HTTPDirectInboundHolder() {
        m_acceptorID = null;
    }

    public HTTPDirectInboundHolder(String acceptorID) {
        m_acceptorID = acceptorID;
    }

    public void addHTTPDirectInboundProtocolHolder(HTTPDirectInboundProtocolHolder protocolHolder) {
        m_protocolHolders.addElement(protocolHolder);
    }

    public Enumeration getHTTPDirectInboundProtocolHolders() {
        return m_protocolHolders.elements();
    }

    /**
     * Empties the protocol holder list; the acceptor ID keeps its value.
     */
    public void clear() {
        if (m_protocolHolders != null) {
            m_protocolHolders.clear();
        }
    }

    public void setAcceptorID(String configID) {
        m_acceptorID = configID;
    }

    public String getAcceptorID() {
        return m_acceptorID;
    }
}
