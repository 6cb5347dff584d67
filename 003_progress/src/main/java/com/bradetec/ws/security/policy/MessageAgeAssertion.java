/*
 * Wraps a Timestamp action whose time-to-live comes either from a given age or from the age of a
 * parsed MessageAge policy element. getTTL reads that value back from the Timestamp, and toString
 * prints it.
 */
package com.bradetec.ws.security.policy;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.action.Timestamp;

import org.xmlsoap.schemas.ws.x2002.x12.secext.MessageAgeType;

public class MessageAgeAssertion extends Assertion
{
    private Timestamp m_timestamp;

    public final int getType() { return MESSAGE_AGE_ASSERTION; }

    public Object getAction() { return m_timestamp; }

    /**
     * The age is passed straight to the Timestamp, which getTTL later reads back.
     */
    public MessageAgeAssertion(long age)
    {
        m_timestamp = new Timestamp( age );
    }

    public long getTTL()
    {
        return m_timestamp.getTTL();
    }
    /**
     * Takes the age from the parsed bean and logs the resulting time-to-live; the Timestamp is
     * created once here and no method replaces it.
     */
    public MessageAgeAssertion( MessageAgeType messageAgeBean )
    {
        m_timestamp = new Timestamp( messageAgeBean.getAge() );
        DebugObjects.getPolicyDebug().debug("age: " + m_timestamp.getTTL());
    }

    public String toString()
    {
        String NEWLINE = "\n";

        StringBuffer buf = new StringBuffer();

        buf.append("-----------------------------------------------------------\n");
        buf.append("Assertion: MessageAgeAssertionToken").append(NEWLINE);
        buf.append("Age: ").append(getTTL()).append(NEWLINE);
        buf.append("-----------------------------------------------------------\n");
        buf.append("").append(NEWLINE);
        return buf.toString();
    }

}
