/*
 * Pairs an outbound protocol and factory name, set together through setOutboundProps, with an
 * ordered list of HTTPDirectOutboundEntry objects, one per node reached over that protocol.
 */
package progress.message.broker;

import java.util.Vector;

public class HTTPDirectOutboundProtocolHolder {
   
    // Holds a set of HTTPOutboundEntries corresponding to each node

    // list of outbound entries
    private Vector m_httpDirectOutboundEntries = null;
    private String m_protocol = null;
    private String m_factoryName = null;

    public HTTPDirectOutboundProtocolHolder() {
        m_httpDirectOutboundEntries = new Vector();
    }

    public void setOutboundProps(String protocol, String factoryName) {
        m_protocol = protocol;
        m_factoryName = factoryName;
    }

    public String getProtocol() {
        return m_protocol;
    }
 
    public String getOutboundFactory() {
        return m_factoryName;
    }

    public void addHTTPDirectOutboundEntry(HTTPDirectOutboundEntry httpOutboundEntry) {
        m_httpDirectOutboundEntries.addElement(httpOutboundEntry);
    }

    /**
     * Returns the list itself, not a copy, so changes the caller makes affect this holder.
     */
    public Vector getHTTPDirectOutboundEntries() {
        return m_httpDirectOutboundEntries;
    }

    /**
     * Resets the entries and both protocol settings, so setOutboundProps has to be called again
     * before the holder reports a protocol or factory.
     */
    public void clear() {
        if (m_httpDirectOutboundEntries != null) {
            m_httpDirectOutboundEntries.clear();
        }
        m_protocol = null;
        m_factoryName = null;
    }
}
