package progress.message.jimpl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.Vector;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.prAccessor;
import progress.message.zclient.ISubject;
import progress.message.zclient.Subject;

/**
 * A topic made of several destinations: a message published to it goes to
 * each member. Its subject is a multi-subject of the members' subjects.
 */
public class MultiTopic extends Topic implements progress.message.jclient.MultiTopic
{
    private static final long serialVersionUID = 1L;

    /** the members, in the order they were added */
    private Vector m_members = new Vector();

    public MultiTopic() {
        updateName();
    }

    /**
     * A MultiTopic for a received multi-subject.
     */
    MultiTopic(ISubject subject) throws JMSException {
        // Each part of the received subject becomes a member through addDestination, so a part
        // that is itself a multi-destination makes this constructor throw
        // InvalidDestinationException.
        Iterator i = subject.getMultiSubjects();
        while (i.hasNext()) {
            ISubject s = (ISubject)i.next();
            addDestination(DestUtil.createDestination(null, s));
        }
        updateName();
        // updateName clears m_subject, so the received subject must be set after it; reversing the
        // two would make getSubject rebuild the subject from the members.
        m_subject = subject;
    }

    /**
     * Adds a member.
     */
    void addDestination(javax.jms.Destination dest) throws JMSException {
        Destination d = (Destination)progress.message.jclient.DestinationFactory.createSonicDestination(dest);
        // Members must be single destinations; a MultiTopic inside a MultiTopic is refused.
        if (d == null || d.isMultiDestination())
            throw new InvalidDestinationException(prAccessor.getString("MULTI_TOPIC_NOT_ALLOWED"));
        // A destination already present is not added again, so adding it twice leaves one member
        // and one entry in the name.
        if (!m_members.contains(d))
            m_members.addElement(d);
        updateName();
    }

    /**
     * @return the name, which lists the members' full names
     */
    public String getTopicName() {
        return getFullName();
    }

    /**
     * The name lists the members' full names, comma separated, queues with
     * their "$Q." prefix.
     */
    private void updateName() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m_members.size(); i++) {
            Destination d = (Destination)m_members.elementAt(i);
            if (i > 0)
                sb.append(',');
            if (d.isQueue())
                sb.append(Queue.QUEUE_PREFIX);
            sb.append(d.getFullName());
        }
        // For example, topic "a" then queue "q" give the name "a,$Q.q".
        m_fullName = sb.toString();
        m_name = m_fullName;
        // Routing and subject are derived from the members, so every change to the members clears
        // them and getSubject rebuilds the subject when next asked.
        m_routing = null;
        m_subject = null;
    }

    /**
     * There is no name to check: the name is built from members.
     */
    void validateName(String name) throws JMSException {
    }

    String subjectString() {
        return m_fullName;
    }

    public ISubject getSubject() {
        if (m_subject == null) {
            ISubject[] subjects = new ISubject[m_members.size()];
            for (int i = 0; i < subjects.length; i++)
                subjects[i] = ((Destination)m_members.elementAt(i)).getSubject();
            // The multi-subject lists the members' subjects in member order.
            m_subject = new Subject(subjects);
        }
        return m_subject;
    }

    public boolean isMultiDestination() {
        return true;
    }

    /**
     * A message can be sent to a MultiTopic only if it has members.
     */
    public void validateForSend(javax.jms.Message message) throws JMSException {
        if (m_members.isEmpty())
            throw new InvalidDestinationException(prAccessor.getString("TOP_PUB_UNIDENT_TOPIC"));
    }

    /**
     * @return true if <code>dest</code> is one of the members
     */
    public boolean contains(javax.jms.Destination dest) throws JMSException {
        Destination d = (Destination)progress.message.jclient.DestinationFactory.createSonicDestination(dest);
        return d != null && m_members.contains(d);
    }

    /**
     * Reads the members written as a count followed by each member's name
     * (queues with their "$Q." prefix).
     */
    public void initFromStream(ObjectInputStream in) throws IOException, JMSException {
        m_members.removeAllElements();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String name = in.readUTF();
            if (name.startsWith(Queue.QUEUE_PREFIX))
                m_members.addElement(new Queue(name.substring(Queue.QUEUE_PREFIX.length()), true));
            else
                m_members.addElement(new Topic(name, true));
        }
        updateName();
    }

    /**
     * @return a copy that later changes to this MultiTopic do not affect
     */
    public MultiTopic protectedClone() {
        MultiTopic mt = new MultiTopic();
        // Vector.clone copies only the list, so the clone shares the member destinations but
        // adding members to either MultiTopic leaves the other unchanged.
        mt.m_members = (Vector)m_members.clone();
        mt.updateName();
        return mt;
    }

    public boolean equals(Object obj) {
        // Equality follows member order: the same members added in a different order are not
        // equal. hashCode uses the same list, so the two stay consistent.
        return obj instanceof MultiTopic && m_members.equals(((MultiTopic)obj).m_members);
    }

    public int hashCode() {
        return m_members.hashCode();
    }
}
