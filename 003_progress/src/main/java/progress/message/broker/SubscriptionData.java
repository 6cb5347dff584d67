package progress.message.broker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable description of a subscription.
 */
public class SubscriptionData implements ISubscriptionData, Serializable {

    static final long serialVersionUID = -1946989810585556025L;
    /**
     * Written first by writeObject; readObject only handles version 0, and any other version
     * leaves the fields unset.
     */
    private static final short CURRENT_VERSION = 0;
    private String m_clientID;
    private String m_topicName;
    private String[] m_selectors;
    private boolean m_selAtBroker;
    private long m_messageCount;
    private long m_messageSize;

    /**
     * Bits in the flags short that say whether the optional topic and selectors follow.
     */
    static final short TOPIC_FLAG    = (short)0x0001;
    static final short SELECTOR_FLAG = (short)0x0002;

    public SubscriptionData() {}

    /**
     * @param clientID Client ID
     *
     * @param topicName Topic name
     *
     * @param selectors Filtering expression(s) for the subscription; if null, then no Selector
     *
     * @param selAtBroker Is this subscription selector running in the broker 
     *
     * @param messageCount Number of messages
     *
     * @param messageSize Size of the messages
     */
    public SubscriptionData(String clientID, String topicName,
                            String[] selectors, boolean selAtBroker,
                            long messageCount, long messageSize)
    {
        m_clientID = clientID;
        m_topicName = topicName;
        m_selectors = selectors;
        m_selAtBroker = selAtBroker;
        m_messageCount = messageCount;
        m_messageSize = messageSize;
    }

    public String getClientID() {return m_clientID;}
    public String getTopicName() {return m_topicName;}
    public String[] getSelectors() {return m_selectors;}
    public boolean getSelAtBroker() {return m_selAtBroker;}
    public long getMessageCount() {return m_messageCount;}
    public long getMessageSize() {return m_messageSize;} 
    
    /**
     * Custom compact serialization: a version number, flags for the optional
     * topic and selectors, then the fields.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // Layout: version, flags, clientID, [topic], messageCount, messageSize, [selAtBroker,
        // count, selectors]. readObject must read in the same order.
        stream.writeShort(CURRENT_VERSION);

        short flags = 0;
        if (m_topicName != null) {
            flags |= TOPIC_FLAG;
        }
        if (m_selectors != null) {
            flags |= SELECTOR_FLAG;
        }
        stream.writeShort(flags);

        // clientID has no flag and is always written, so it must not be null for writeUTF.
        stream.writeUTF(m_clientID);
        if (m_topicName != null) {
            stream.writeUTF(m_topicName);
        }
        stream.writeLong(m_messageCount);
        stream.writeLong(m_messageSize);
        if (m_selectors != null) {
            // m_selAtBroker is stored only when selectors are present; without them it reads back
            // as false.
            stream.writeBoolean(m_selAtBroker);
            stream.writeInt(m_selectors.length);
            for (int ii = 0; ii < m_selectors.length; ii++) {
                stream.writeUTF(m_selectors[ii]);
            }
        }
    }

    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        // Read in version number so that we know what fields to read in
        // for this version
        short version = stream.readShort();
        switch (version) {
            case 0: {
                short flags = stream.readShort();
                m_clientID = stream.readUTF();
                if ((flags&TOPIC_FLAG) != 0) {
                    m_topicName = stream.readUTF();
                }
                else {
                    m_topicName = null;
                }
                m_messageCount = stream.readLong();
                m_messageSize = stream.readLong();
                if ((flags&SELECTOR_FLAG) != 0) {
                    m_selAtBroker = stream.readBoolean();
                    int numSelectors = stream.readInt();
                    // A non-null but empty selector array reads back as null.
                    if (numSelectors > 0) {
                        m_selectors = new String[numSelectors];
                        for (int ii = 0; ii < m_selectors.length; ii++) {
                            m_selectors[ii] = stream.readUTF();
                        }
                    }
                    else {
                        m_selectors = null;
                    }
                }
                else {
                    m_selAtBroker = false;
                    m_selectors = null;
                }
                return;
            }
        }
    }
}
