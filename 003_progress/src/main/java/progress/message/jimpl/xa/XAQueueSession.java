/*
 * Wraps a lazily created queue session for XA use. getQueueSession builds a new underlying queue
 * session whenever none exists or the current one is closing, copies this object's transaction
 * mode, acknowledge mode, delivery listeners and XA enlistment settings onto it, and registers
 * this object as its event handler. getSession and the deferred-ack accessors all go through
 * getQueueSession, so any of them may create the session. close runs the inherited close and then
 * detaches and closes the underlying session.
 */
package progress.message.jimpl.xa;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;

/**
 * Implementation of "progress.message.jclient.xa.XAQueueSession".
 */
public class XAQueueSession extends XASession 
                                 implements progress.message.jclient.xa.XAQueueSession {
    /**
     * Kept with the transacted flag and acknowledge mode because getQueueSession may build a new
     * session long after the constructor has run.
     */
    private progress.message.jimpl.QueueConnection  m_connection = null;
    private boolean                               m_transacted;
    private int                                   m_acknowledgeMode;
 
    XAQueueSession(progress.message.jimpl.QueueConnection connection,
                   boolean transacted,
                   int acknowlegeMode,
                   String opt_tag) throws JMSException {
        super(connection, transacted, acknowlegeMode, opt_tag);
        m_connection      = connection;
        m_transacted      = transacted;
        m_acknowledgeMode = acknowlegeMode;
    }


    /// XASession --------------------------------------------------------------------
  
    /**
     * @see javax.jms.XASession#getSession()
     */
    public Session getSession() throws JMSException {
        return getQueueSession();
    }

    
    /// XAQueueSession ---------------------------------------------------------------

    /**
     * @see progress.message.jclient.xa.XAQueueSession#getQueueSession()
     */
    public QueueSession getQueueSession() throws JMSException {
        
        // Once closing has begun, no replacement is built, so the caller gets the current session
        // as it is, which may be null or already closing.
        if (isClosing()) { // resources being closed, return what you have
            return (QueueSession) m_session;
        }
        
        if (m_session == null || m_session.isClosing()) { // if m_session was closed
            // construct the sessioname string
            String sessname = getSessionName();
            // A session name of "orders" becomes "orders(XA JMS Session)", and a null name gives
            // just "(XA JMS Session)".
            sessname = (sessname == null ? "" : sessname) + "(XA JMS Session)";

            // create the underlying session and set its properties
            m_session = new progress.message.jimpl.QueueSession(m_connection,
                                                                m_transacted,
                                                                m_acknowledgeMode,
                                                                sessname);
            m_session.setFromXASession(true); // tell the session it's been created from an XAQueueSession
            m_session.setEnforceLocallyTransactedOnXAEnlistment(getEnforceLocallyTransactedOnXAEnlistment());
            m_session.setUseInternalThreadForCCDelivery(getUseInternalThreadForCCDelivery());
            m_session.setAfterDeliveryListener(getAfterDeliveryListener());
            m_session.setBeforeDeliveryListener(getBeforeDeliveryListener());
            m_session.setServerSessionReleaseListener(getServerSessionReleaseListener());
            // Registering this object here is undone in closeQsession, which removes the handler
            // before closing the session.
            m_session.addEventHandler(this);
        }
        return (QueueSession) m_session;
    }

    /**
     * @see javax.jms.Session#close()
     */
    public void close() throws JMSException {
        super.close();
        closeQsession();
    }

    /// XAQueueSession - END ---------------------------------------------------------
    
    
    
    public void setDeferredAck(boolean value) throws JMSException {
         ((progress.message.jimpl.QueueSession) getQueueSession()).setDeferredAckInXATxn(value);
    }
    
    public boolean isDeferredAck() throws JMSException {
         // Like the setter, this may create the underlying session as a side effect if none exists
         // yet.
         return ((progress.message.jimpl.QueueSession) getQueueSession()).isDeferredAckInXATxn();
    }
    

    /**
     * Closes m_session. 
     */
    private synchronized void closeQsession() throws JMSException {
        // If getQueueSession was never called there is no session to detach or close.
        if (m_session == null) return;
        m_session.removeEventHandler(this);   
        m_session.closeInternal();
    }

}
