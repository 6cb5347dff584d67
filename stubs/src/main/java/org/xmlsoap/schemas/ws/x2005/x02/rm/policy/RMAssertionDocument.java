// Stand-in for the generated XML binding class of the WS-RM Policy 2005/02 schema (generated code we do not have).
package org.xmlsoap.schemas.ws.x2005.x02.rm.policy;

import java.math.BigInteger;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;
import org.xmlsoap.schemas.ws.BoundXmlObject;

/**
 * A document whose root is wsrmp:RMAssertion.
 */
public class RMAssertionDocument extends BoundXmlObject
{
    public static final String NSURI = "http://schemas.xmlsoap.org/ws/2005/02/rm/policy";

    static final QName QN_RM_ASSERTION = new QName(NSURI, "RMAssertion");
    static final QName QN_ACK_INTERVAL = new QName(NSURI, "AcknowledgementInterval");
    static final QName QN_BASE_RTX_INTERVAL = new QName(NSURI, "BaseRetransmissionInterval");
    static final QName QN_EXP_BACKOFF = new QName(NSURI, "ExponentialBackoff");
    static final QName QN_INACTIVITY_TIMEOUT = new QName(NSURI, "InactivityTimeout");

    public static final SchemaType type = schemaType(null, QN_RM_ASSERTION, RMAssertionDocument.class);

    protected RMAssertionDocument(XmlObject xml)
    {
        super(xml);
    }

    /**
     * Unlike XMLBeans, this document has no getRMAssertion, addNewRMAssertion or Factory.
     */
    public SchemaType schemaType()
    {
        return type;
    }

    /**
     * The wsrmp:RMAssertion element: optional InactivityTimeout, BaseRetransmissionInterval,
     * ExponentialBackoff and AcknowledgementInterval children.
     */
    public static class RMAssertion extends BoundXmlObject
    {
        public static final SchemaType type = schemaType(null, null, RMAssertionDocument.RMAssertion.class);

        protected RMAssertion(XmlObject xml)
        {
            super(xml);
        }

        public SchemaType schemaType()
        {
            return type;
        }

        /** the first AcknowledgementInterval child, or null */
        public AcknowledgementInterval getAcknowledgementInterval()
        {
            return (AcknowledgementInterval)firstChild(QN_ACK_INTERVAL, AcknowledgementInterval.class);
        }

        /** the first BaseRetransmissionInterval child, or null */
        public BaseRetransmissionInterval getBaseRetransmissionInterval()
        {
            return (BaseRetransmissionInterval)firstChild(QN_BASE_RTX_INTERVAL, BaseRetransmissionInterval.class);
        }

        /** the first ExponentialBackoff child, or null */
        public ExponentialBackoff getExponentialBackoff()
        {
            return (ExponentialBackoff)firstChild(QN_EXP_BACKOFF, ExponentialBackoff.class);
        }

        /** the first InactivityTimeout child, or null */
        public InactivityTimeout getInactivityTimeout()
        {
            return (InactivityTimeout)firstChild(QN_INACTIVITY_TIMEOUT, InactivityTimeout.class);
        }

        /**
         * An element whose Milliseconds attribute gives a time in milliseconds.
         */
        static abstract class MillisecondsElement extends BoundXmlObject
        {
            MillisecondsElement(XmlObject xml)
            {
                super(xml);
            }

            /** the Milliseconds attribute, or null when absent */
            public BigInteger getMilliseconds()
            {
                return attributeInteger("Milliseconds");
            }
        }

        public static class AcknowledgementInterval extends MillisecondsElement
        {
            public static final SchemaType type = schemaType(null, null, AcknowledgementInterval.class);

            protected AcknowledgementInterval(XmlObject xml)
            {
                super(xml);
            }

            public SchemaType schemaType()
            {
                return type;
            }
        }

        public static class BaseRetransmissionInterval extends MillisecondsElement
        {
            public static final SchemaType type = schemaType(null, null, BaseRetransmissionInterval.class);

            protected BaseRetransmissionInterval(XmlObject xml)
            {
                super(xml);
            }

            public SchemaType schemaType()
            {
                return type;
            }
        }

        public static class InactivityTimeout extends MillisecondsElement
        {
            public static final SchemaType type = schemaType(null, null, InactivityTimeout.class);

            protected InactivityTimeout(XmlObject xml)
            {
                super(xml);
            }

            public SchemaType schemaType()
            {
                return type;
            }
        }

        /**
         * A flag: its presence asks for exponential backoff of retransmissions.
         */
        public static class ExponentialBackoff extends BoundXmlObject
        {
            public static final SchemaType type = schemaType(null, null, ExponentialBackoff.class);

            protected ExponentialBackoff(XmlObject xml)
            {
                super(xml);
            }

            public SchemaType schemaType()
            {
                return type;
            }
        }
    }
}
