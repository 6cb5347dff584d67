/*
 * Decides once, at construction, whether local-store persistence is on, and then builds each
 * zclient connection to match. The constructor reads the environment table and, if persistence is
 * on, loads the save-and-restore manager by reflection and keeps it as an IPSControl.
 * createZConnection and setRejectionListener go through that manager only when persistence is on;
 * otherwise a plain zclient Connection is built. A failure to load or construct the manager
 * surfaces as a JMSException with code -4001.
 */
package progress.message.jimpl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.Principal;
import java.util.Hashtable;

import javax.jms.JMSException;

import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidUserId;
import progress.message.client.prAccessor;
import progress.message.jclient.RejectionListener;
import progress.message.zclient.MessageHandler;

/**
 * create a new ZConnection object
 * @exclude
 */
public class ZConnectionFactory
{
    // class loaded by reflection when local store persistence is enabled
    static String PSCONTROL_CLASSNAME =
        "progress.message.sf.SaveAndRestoreSupportManager";

    Connection m_connection;
    boolean m_persistenceEnabled;
    /**
     * Environment table as given, possibly null; it is handed whole to the persistence manager's
     * constructor.
     */
    Hashtable m_env;
    /**
     * Set only when persistence is on and loading succeeded, since any failure throws; it stays
     * null otherwise, so each use is guarded by m_persistenceEnabled.
     */
    IPSControl m_psControl;

    public ZConnectionFactory(Connection conn,
                              Hashtable env, String inputConnectId)
        throws JMSException
    {
        m_connection = conn;
        m_env = env;

        if (env == null) {
            m_persistenceEnabled = false;
        } else {
            // If present, the entry must be a Boolean; a missing entry, like a null table, leaves
            // persistence off.
            Boolean value = (Boolean)m_env.get("EnableLocalStore");

            // determine whether persistence support enabled
            if (value == null) {
                m_persistenceEnabled = false;
            } else {
                m_persistenceEnabled = value.booleanValue();
            }
        }

        if (m_persistenceEnabled) {
            // get reference to SaveAndRestoreSupport manager
            try {
                Class persistenceClass = Class.forName(PSCONTROL_CLASSNAME);

                // look up the constructor method
                Class []argTypes = {
                    Hashtable.class, progress.message.jclient.Connection.class,
                    String.class
                };
                // The manager class must have a public constructor taking exactly (Hashtable,
                // jclient.Connection, String) in that order; if it does not, getConstructor throws
                // and the generic handler below reports it.
                Constructor constructor
                    = persistenceClass.getConstructor(argTypes);

                // now create persistence object
                Object []argValues = { m_env, conn, inputConnectId };
                Object control =
                    (Object) constructor.newInstance(argValues);
                // A class that does not implement IPSControl fails this cast and is reported
                // through the generic handler below.
                m_psControl = (IPSControl) control;
            } catch (InvocationTargetException ite) {
                // Reports the exception thrown inside the manager's constructor. If that is an
                // Error rather than an Exception, the cast fails and the wrapping
                // InvocationTargetException is reported instead.
                try {
                    throw JMSExceptionUtil.createJMSException(
                        prAccessor.getString("LOAD_CLASS_FAILED")
                        + PSCONTROL_CLASSNAME,
                        Integer.toString(-4001),
                        (Exception)ite.getTargetException());
                } catch (ClassCastException cce) {
                    throw JMSExceptionUtil.createJMSException(
                        prAccessor.getString("LOAD_CLASS_FAILED")
                        + PSCONTROL_CLASSNAME,
                        Integer.toString(-4001),
                        ite);
                }
            } catch (Exception e) {
                throw JMSExceptionUtil.createJMSException(
                    prAccessor.getString("LOAD_CLASS_FAILED")
                    + PSCONTROL_CLASSNAME,
                    Integer.toString(-4001),
                    e);
            }
        }
    }

    /**
     * create zconnection.
     *@param recoverable determines whether to create a regular ZConnection,
     * or a recoverable ZConnection.
     *
     */
    public progress.message.zclient.Connection createZConnection(
        String appId,
        java.security.Principal principal,
        MessageHandler defaultMessageHandler,
        boolean recoverable,
        RejectionProcessor rejectionProc)
        throws EGeneralException, EDefaultHandlerNotSet, 
        EInvalidApplicationId, EInvalidUserId
    {
        progress.message.zclient.Connection zconn = null;

        // recoverable takes effect only when persistence is on; otherwise a plain connection is
        // built and rejectionProc is not passed on.
        if (recoverable && m_persistenceEnabled) {
            zconn = m_psControl.createZConnection(appId, principal,
                                                  defaultMessageHandler,
                                                  rejectionProc);
        } else {
            zconn = new progress.message.zclient.Connection(appId,
                                                            principal,
                                                            defaultMessageHandler);
        }

        return zconn;
    }


    void setRejectionListener(RejectionListener listener) {
        // Without persistence there is no manager, so the listener is dropped.
        if (m_persistenceEnabled) {
            m_psControl.setRejectionListener(listener);
        }
    }


    boolean isPersistenceEnabled() {
        return m_persistenceEnabled;
    }
}
