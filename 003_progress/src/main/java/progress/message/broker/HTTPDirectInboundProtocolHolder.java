/*
 * Describes one inbound protocol for an HTTP acceptor: the protocol and content factory name set
 * through setInboundProps, an optional entry name, optional content mappings, and an ordered list
 * of HTTPDirectInboundEntry objects added one by one. The acceptor ID can only be set by the
 * constructor, since there is no setter.
 */
package progress.message.broker;

import java.util.Hashtable;
import java.util.Vector;

public class HTTPDirectInboundProtocolHolder {
   
    // Holds a set of HTTPInboundEntries corresponding to different endpoints
    
    // list of inbound entries
    private Vector<HTTPDirectInboundEntry> m_httpDirectInboundEntries = new Vector<HTTPDirectInboundEntry>();
    private String m_protocol = null;         // HTTP/HTTPS
    private String m_factoryName = null;      // Holds the content factory name
    private String m_entryName = null;
    private Hashtable m_contentMappings = null;
    private String m_acceptorID = null;       // HTTP acceptor ID

    public HTTPDirectInboundProtocolHolder() { }
 
    public HTTPDirectInboundProtocolHolder(String acceptorID) {
        m_acceptorID = acceptorID;
    }

    public String getAcceptorID() {
        return m_acceptorID;
    }

    /**
     * The three-argument form also records the entry name; the two-argument form leaves any
     * earlier entry name in place.
     */
    public void setInboundProps(String entryName, String protocol, String factoryName) {
        m_entryName = entryName;
        m_protocol = protocol;
        m_factoryName = factoryName;
    }

    public void setInboundProps(String protocol, String factoryName) {
        m_protocol = protocol;
        m_factoryName = factoryName;
    }

    public String getEntryName() {
        return m_entryName;
    }
 
    public String getInboundProtocol() {
        return m_protocol;
    }

    public String getInboundFactory() {
        return m_factoryName;
    }
 
    public void addHTTPDirectInboundEntry(HTTPDirectInboundEntry httpDirectInboundEntry) {
        m_httpDirectInboundEntries.addElement(httpDirectInboundEntry);
    }

    /**
     * Returns the list itself rather than a copy, so changes the caller makes are seen by this
     * holder.
     */
    public Vector getHTTPDirectInboundEntries() {
        return m_httpDirectInboundEntries;
    }
 
    /**
     * Resets only the entries, protocol and factory name; entry name, content mappings and
     * acceptor ID keep their values, so a reused holder still reports them.
     */
    public void clear() {
        if (m_httpDirectInboundEntries != null) {
            m_httpDirectInboundEntries.clear();
        }
        m_protocol = null;
        m_factoryName = null;
    }
 
    public void setContentMappings(Hashtable mappings) {
        m_contentMappings = mappings;
    }

    public Hashtable getContentMappings() {
        return m_contentMappings;
    }
}
