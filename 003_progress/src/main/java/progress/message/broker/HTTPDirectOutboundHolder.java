/*
 * Collects HTTPDirectOutboundProtocolHolder objects in insertion order and hands them back as an
 * Enumeration; clear empties the list so the same holder can be refilled.
 */
package progress.message.broker;

import java.util.Enumeration;
import java.util.Vector;

public class HTTPDirectOutboundHolder {
 
    private Vector m_nodeHolders = null;
 
    public HTTPDirectOutboundHolder() {
        m_nodeHolders = new Vector();
    }
 
    public void addHTTPDirectOutboundProtocolHolder(HTTPDirectOutboundProtocolHolder nodeHolder) {
        m_nodeHolders.addElement(nodeHolder);
    }

    public Enumeration getHTTPDirectOutboundProtocolHolders() {
        return m_nodeHolders.elements();
    }

    public void clear() {
        if (m_nodeHolders != null) {
            m_nodeHolders.clear();
        }
    }
}
