package progress.message.jimpl;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;

import progress.message.zclient.SessionConfig;

/**
 * The <code>ConnectionMetaData</code> interface provides information
 * describing the <code>JMS Provider</code>'s implementation version, and
 * provides a list of the JMS-defined property names that the provider supports.
 * Any other property names that the provider supports should also be provided.
 * <p>
 * Column-level information is available for the JMS-defined property names. This
 * information lists the property value classes that are supported, and
 * indicates if the provider sets the property.
 */
public class ConnectionMetaData implements javax.jms.ConnectionMetaData {

    //--------------------------------------------------------------------------
    // javax.jms.ConnectionMetaData implementation
    //--------------------------------------------------------------------------

    /**
     * Returns the JMS API version.
     *
     * @return The JMS API version.
     *
     * @exception JMSException if the JMS Provider fails to return the JMS API
     *                         version due to some internal error.
     */
    @Override
    public String getJMSVersion() throws JMSException {
        return JMS_VERSION;
    }

    /**
     * Returns the JMS API major version number.
     *
     * @return The JMS API major version number.
     *
     * @exception JMSException if the JMS Provider fails to return the JMS API
     *                         major version number due to some internal error.
     */
    @Override
    public int getJMSMajorVersion() throws JMSException {
        return JMS_MAJOR_VERSION;
    }

    /**
     * Returns the JMS API minor version number.
     *
     * @return The JMS API minor version number.
     *
     * @exception JMSException if the JMS Provider fails to return the JMS API
     *                         minor version number due to some internal error.
     */
    @Override
    public int getJMSMinorVersion() throws JMSException {
        return JMS_MINOR_VERSION;
    }

    /**
     * Returns the JMS provider name.
     *
     * @return The JMS provider name.
     *
     * @exception JMSException if the JMS Provider fails to return the JMS
     *                         provider name due to some internal error.
     */
    @Override
    public String getJMSProviderName() throws JMSException {
        return PROVIDER_NAME;
    }

    /**
     * Returns the JMS provider version.
     *
     * @return The JMS provider version.
     *
     * @exception JMSException if the JMS Provider fails to return the JMS
     *                         provider version due to some internal error.
     */
    @Override
    public String getProviderVersion() throws JMSException {
        // For example RELEASE_NAME "14.1.0" gives "14.1.0 b51".
        return SessionConfig.RELEASE_NAME
            + " b"
            + 51;
    }

    /**
     * Returns the JMS provider major version number.
     *
     * @return The JMS provider major version number.
     *
     * @exception JMSException if the JMS Provider fails to return the JMS
     *                         provider major version number due to some internal
     *                         error.
     */
    @Override
    public int getProviderMajorVersion() throws JMSException {
        return 14;
    }

    /**
     * Returns the JMS provider minor version number.
     *
     * @return The JMS provider minor version number.
     *
     * @exception JMSException if the JMS Provider fails to return the JMS
     *                         provider minor version number due to some internal
     *                         error.
     */
    @Override
    public int getProviderMinorVersion() throws JMSException {
        return 1;
    }

    /**
     * Returns an <code>Enumeration</code> of the JMSX property names.
     *
     * @return An <code>Enumeration</code> of JMSX property names.
     *
     * @exception JMSException if the JMS Provider fails to return the JMSX
     *                         property names due to some internal error.
     */
    @Override
    public Enumeration getJMSXPropertyNames() throws JMSException {
        // A new Vector is built on every call, so callers cannot change the list another caller
        // sees.
        Vector list = new Vector();
        list.addElement(PROP_GROUP_ID);
        list.addElement(PROP_GROUP_SEQ);
        list.addElement(PROP_USER_ID);
        list.addElement(PROP_DELIVERY_COUNT);

        return list.elements();
    }

    //__________________________________________________________________________
    // Constants
    //__________________________________________________________________________

    private static final String JMS_VERSION = "2.0";

    private static final int    JMS_MAJOR_VERSION = 2;

    private static final int    JMS_MINOR_VERSION = 0;

    private static final String PROVIDER_NAME = "SonicMQ/Java";

    private static final String PROP_GROUP_ID = "JMSXGroupID";

    private static final String PROP_GROUP_SEQ = "JMSXGroupSeq";

    private static final String PROP_USER_ID = "JMSXUserID";

    private static final String PROP_DELIVERY_COUNT = "JMSXDeliveryCount";

}
