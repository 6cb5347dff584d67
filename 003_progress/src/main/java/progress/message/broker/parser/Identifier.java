package progress.message.broker.parser;

import progress.message.msg.IMgram;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISidebandData;

/**
 * An identifier's value in a message: the header fields JMSDeliveryMode ('PERSISTENT' or
 * 'NON_PERSISTENT'), JMSPriority, JMSMessageID ('ID:...'), JMSTimestamp, JMSCorrelationID and
 * JMSType, or else the message property of that name. Null (unknown) when the message has no
 * such property, or no sideband data for a field kept there.
 */
public class Identifier extends SimpleNode {

    String name = null;

    public Identifier(int id) {
        super(id);
    }

    public Identifier(Selector p, int id) {
        super(p, id);
    }

    public String toString() {
        return (SelectorTreeConstants.jjtNodeName[id] + " : " + name);
    }

    public Object eval(IMgram m) throws EvalException {

        // Delivery mode and priority come from the message itself. They are checked before the
        // sideband lookup, so they have a value even when there is no sideband data.
        if (name.equals("JMSDeliveryMode")) {
            return m.isJMSPersistent() ? "PERSISTENT" : "NON_PERSISTENT";
        }
        if (name.equals("JMSPriority")) {
            // An Integer, which GenericComparison compares by value with Long literals.
            return Integer.valueOf(m.getPriority());
        }

        ISidebandData sd = m.hasSidebandData() ? m.getSidebandDataReadOnly() : null;
        // Without sideband data, JMSMessageID, JMSTimestamp, JMSCorrelationID, JMSType and every
        // property are null.
        if (sd == null) {
            return null;
        }
        if (name.equals("JMSMessageID")) {
            return "ID:" + Envelope.getMessageID(m);
        } else if (name.equals("JMSTimestamp")) {
            return Long.valueOf(sd.getTimestamp());
        } else if (name.equals("JMSCorrelationID")) {
            return sd.getCorrelationID();
        } else if (name.equals("JMSType")) {
            return sd.getType();
        }
        // Any other name, including other names starting with JMS, is looked up as a message
        // property.
        return sd.getProperty(name);
    }
}
