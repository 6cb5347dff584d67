package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.zclient.ISubject;
import progress.message.zclient.Subject;
import progress.message.zclient.SubjectUtil;

/**
 * Base of the client's queues and topics. A destination name may carry a
 * routing node in front of it, separated by "::" ("node::name"); the routing
 * part goes into the message's routing and the rest into its subject.
 */
public abstract class Destination implements javax.jms.Destination, java.io.Serializable
{
    private static final long serialVersionUID = 1L;

    /** separator between a routing node and a destination name */
    static final String ROUTING_SEPARATOR = "::";

    /** the name as given, routing included */
    String m_fullName;

    /** the routing node, or null */
    String m_routing;

    /** the name without the routing node */
    String m_name;

    /** the subject messages are addressed to; built again after deserialization */
    transient ISubject m_subject;

    /**
     * Leaves all names null; equals, hashCode and toString accept a null full name.
     */
    protected Destination() {
    }

    /**
     * @param name the destination name, possibly "node::name"
     * @param skipValidation true to accept the name without checking it
     */
    protected Destination(String name, boolean skipValidation) throws JMSException {
        // Validation sees the full name, routing included.
        if (!skipValidation)
            validateName(name);
        setName(name);
    }

    final void setName(String name) {
        m_fullName = name;
        // Routing and name are always derived from the full name here, so the three fields stay
        // consistent.
        m_routing = DestUtil.getRoutingName(name);
        m_name = DestUtil.getDestinationName(name);
        // Cleared so the next getSubject builds a subject for the new name.
        m_subject = null;
    }

    /**
     * A name must not be null or empty, and neither may the part after the
     * routing node.
     */
    abstract void validateName(String name) throws JMSException;

    /**
     * @return the subject string for the name without routing
     */
    abstract String subjectString();

    public boolean isQueue() {
        return false;
    }

    public boolean isTopic() {
        return false;
    }

    public boolean isMultiDestination() {
        return false;
    }

    /**
     * @return the subject messages sent to this destination are addressed to;
     *         a name with a group prefix (a shared subscription's topic)
     *         gives a group subject
     */
    public ISubject getSubject() {
        // Built on first use, and again after deserialization, because m_subject is transient.
        if (m_subject == null) {
            String s = subjectString();
            m_subject = new Subject(s, SubjectUtil.getSubjectGroup(s) != null);
        }
        return m_subject;
    }

    /**
     * @return the name without the routing node
     */
    public String getDestinationName() {
        return m_name;
    }

    /**
     * @return the routing node, or null
     */
    public String getRouting() {
        return m_routing;
    }

    /**
     * @return the name with the routing node, if any
     */
    public String getFullName() {
        return m_fullName;
    }

    /**
     * Checks that a message may be sent to this destination.
     */
    public void validateForSend(javax.jms.Message message) throws JMSException {
    }

    public boolean equals(Object obj) {
        // The classes must match exactly, so a Queue and a Topic with the same name are never
        // equal. Full names are compared, so "n::q" differs from "q".
        if (obj == null || obj.getClass() != getClass())
            return false;
        Destination d = (Destination)obj;
        return m_fullName == null ? d.m_fullName == null : m_fullName.equals(d.m_fullName);
    }

    public int hashCode() {
        // Uses the same full name as equals, so equal destinations hash alike.
        return m_fullName == null ? 0 : m_fullName.hashCode();
    }

    public String toString() {
        // Returns null for a destination made with no name.
        return m_fullName;
    }
}
