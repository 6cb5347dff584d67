package progress.message.zclient;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import progress.message.client.EAlreadyInTransaction;
import progress.message.client.EChannelTransactionFailure;
import progress.message.client.EClientNotRegistered;
import progress.message.client.EEmptyEnvelope;
import progress.message.client.EEnvelopeIsNotRequest;
import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInterrupted;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidTTLException;
import progress.message.client.EMessageTypeMismatch;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotConnected;
import progress.message.client.ENotImplemented;
import progress.message.client.ENotInTransaction;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ESubjectNotSet;
import progress.message.client.ETimeout;
import progress.message.client.ETransactionAlreadyPrepared;
import progress.message.client.ETransactionFailure;
import progress.message.client.ETransactionRollbackByBroker;
import progress.message.client.EUnknownTransaction;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUsage;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.EXADuplicateXidException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.resources.prMessageFormat;
import progress.message.util.ArrayUtil;
import progress.message.util.LongHashTable;
import progress.message.util.WrappedDataOutputStream;
import progress.message.xa.XidImpl;
import progress.message.zclient.xonce.AAFJobResolver;
import progress.message.zclient.xonce.UndelJobResolver;

/**
 * An interface to post work to, and receive work from, a message broker.
 *
 * Provides the APIs to publish, subscribe, request and reply, and supports transactions.
 *
 * Sessions retrieve and send messages through the message broker to which they are connected,
 * and can be used to process those arriving messages synchronously or asynchronously,
 * as well as support the acknowledgement of queue messages.
 *
 */
public class Session
{
    // Transaction states
    private static final short NO_TXN            =    0; //not in a txn
    private static final short LOCAL             =    1; //local txn; not at broker
    private static final short AGENT             =    2; //local txn; at broker
    private static final short LOCAL_PREPARED    =    3; //distributed; not at broker
    private static final short PREPARED          =    4; //distributed; at broker

    private static final String NULL = "null";

    private static final String TRANSACTION_FAILURE_PROPERTY_ID = "STR132";

    private static final String EMPTY_STR = "";

    protected Connection m_parent;
    private short   m_txnstate;
    private int     m_tid;

    /* sync Vector */
    private       Vector              m_txnSols; //solicitations
    /**
     * m_txnClients keeps each client id at the same index as its envelope here. Both lists are
     * guarded by this list's monitor, and resendTransactedAcksInBatch reads them pair by pair.
     */
    private final FastVector          m_txnAcks; //acknowledged envelopes; at least for now, envelopes are not altered when acknowledged in a transaction
    private       FastVector          m_txnClients; //client ids for principal messages
    private boolean m_xaTxn = false;
    /**
     * Batched acks are keyed by the consumer's client id. The public sendBatchedAcks sends them
     * and empties the table.
     */
    private LongHashTable<EnvelopeAckList> m_envelopeAckTable = new LongHashTable<EnvelopeAckList>();
    private boolean m_isTxnMgrUsed = false;//set once acknowledgements go through the transaction manager

    private ArrayList m_txnMsgsPendingStorageAck;

    private boolean m_isClosing = false;

    /******************************************************************
     *
     *  Constructors
     *
     ******************************************************************/

    /**
     * Constructs a Session based on the specified parent Connection.
         *
     * @param parent the Connection to which this session will be hierarchically attached.
     * @exception EGeneralException propagated from a failure in the Message constructor.
         */
    public Session(Connection parent) throws EGeneralException, EParameterIsNull, EUnusableConnection
    {
        // A null parent gives EParameterIsNull and an unusable one gives EUnusableConnection; in
        // both cases nothing is registered.
        if (parent == null)
            throw new EParameterIsNull("parent");

        if (parent.unusable())
            throw new EUnusableConnection();

        m_parent = parent;
        m_txnstate   = NO_TXN;    
        m_txnSols    = new Vector();
        m_txnAcks    = new FastVector();
        m_txnClients = new FastVector();

        // The session is registered with its parent only after its transaction lists exist.
        parent.addSession(this);
    }

    private int m_minTxnEnqueuePriority = 0;
    
    /* constants used to specify asynchronous or synchronous sending
     * of ack and other control messages.
     */
    public static final int ASYNC = 0;
    public static final int SYNC = -1;
    
    void setMinTxnEnqueuePriority(int prio) {
    	// Requires m_txnMsgsPendingStorageAck to exist; it stays null until addToPendingStorageAck
    	// first runs. notifyAll wakes any thread waiting on the list's monitor so it sees the new
    	// priority.
    	synchronized (m_txnMsgsPendingStorageAck) {
    		m_minTxnEnqueuePriority = prio;
    		m_txnMsgsPendingStorageAck.notifyAll();
    	}
    }
    
    /**
     * Constructor used by Connection to set the isXATxn flag
     */
    public Session(Connection parent, boolean xaTxn) throws EGeneralException, EParameterIsNull, EUnusableConnection
    {
    	this(parent);
    	this.m_xaTxn = xaTxn;
    }

    /**
     * Constructor used by Connection to make a session sending XA txn
     */
    public Session(Connection parent, int tid) throws EGeneralException, EParameterIsNull, EUnusableConnection
    {
    	// Sessions built with a tid are XA and start in PREPARED, so commit and rollback go
    	// straight to the broker with that tid.
    	this(parent, true);

    	this.m_tid   = tid;
    	this.m_txnstate = PREPARED;

    	// A tid of -1 leaves the session unregistered at the parent.
    	if (tid != -1) 
    	{
    		parent.addSessionTid(this, tid);
    	}
    }


    /**
     * Returns true if this session runs XA transactions, otherwise false.
     */
    public boolean isXATxn()
    {
    	return m_xaTxn;
    }

    /******************************************************************
     *
     *  Method "close" - Session area
     *
     ******************************************************************/

    /**
     * Closes the Session.
     */
    public void close()
    {
        // The session leaves its parent and drops its tid before it is marked closing, so
        // isClosing stays false during the removal.
        m_parent.removeSession(this);
        mPrentRemoveSessionTid();
        m_isClosing = true;
    }

    /**
     * returns true if <code>close</code> has been called
     * on this instance. 
     */
    public boolean isClosing ()
    {
    	return m_isClosing;
    }

    /******************************************************************
     *
     *  Method "getConnection" - Session area
     *
     ******************************************************************/

    public Connection getConnection()
    {
        return m_parent;
    }

    /******************************************************************
     *
     *  Methods "publish" - Session area
     *
     ******************************************************************/

    /**
     * Sends the specified Message to the broker
     * to be delivered to current Subscribers.
     *
     * <p>Example:
     *
     * <pre>
     * 	// Build Message and send.
     * 	Message msg = new Message("employees");
     * 	msg.writeInt(id);
     * 	msg.writeUTF(firstName);
     * 	msg.writeUTF(lastName);
     * 	msg.writeUTF(address);
     * 	sess.publish(msg);
     * </pre>
     *
     * @param msg the Message to publish.  Must at least have a subject set.
     * @exception EParameterIsNull if <code>msg</code> is null.
     * @exception ESubjectNotSet if the subject of the Message is not set.
     * @exception EGeneralException general broker exception.
     * @see Session#publish(Envelope)
     */
    public void publish(IMessage msg) throws EParameterIsNull, ESubjectNotSet, ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, EGeneralException
    {
    	// sends msg to broker to get distributed (by broker) to currently active subscribers
		publish(msg, -1, false);
    }

    /**
     * Sends the specified Envelope to the broker
     * to be delivered to current Subscribers
     * based on information in the envelope.
     *
     * @param envelope the Envelope to publish.  Must at least have a delivery label set.
     * @exception EParameterIsNull if <code>envelope</code> is null.
     * @exception EEmptyEnvelope if the Message in the Envelope is null.
     * @exception ESubjectNotSet if the subject of the Message is not set.
     * @exception EGeneralException general broker exception.
     * @see Session#publish(IMessage)
     */
    public void publish(Envelope envelope) throws EParameterIsNull, EEmptyEnvelope, ESubjectNotSet, ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, EGeneralException
    {
    	// sends msg to broker to get distributed (by broker) to currently active subscribers
		publish(envelope, -1, false);
    }

	/******************************************************************
     *
     *  Methods "request" - Session area
     *
     ******************************************************************/

    /**
    * Sends a request to the broker.
    * Returns the reply from the destination client.
    *
    * @param userRequest the Message to send as a request.
    * @exception ESubjectNotSet if there is no subject associated
    * with the Message.  This could indicate that there is a general problem with Message.
    * @exception ENoSubscribersFound if there isn't an active subscriber in the
    * broker listening at the subject set for the Message.
    * @exception EGeneralException general exception.
    */
    public Message request(IMessage userRequest)
            throws ESubjectNotSet,
                ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation,
                EMessageTypeMismatch, EGeneralException
    {
        return request(userRequest, (IJobResolver)null);
    }

    private final Message request (IMessage userRequest, IJobResolver resolver)
            throws ESubjectNotSet, ENoSubscribersFound, ENetworkFailure,
            ESecurityPolicyViolation, EMessageTypeMismatch,
            EGeneralException
    {
    	return request (userRequest, -1, resolver);
    }
    
    /**
     * Sends the request and returns the reply from
     * the destination client.
     *
     * @param userRequest the Message to send as a request.
     * @return message response from the destination client.
     * @exception ENetworkFailure if the underlying socket to the broker fails.
     * @exception EGeneralException general exception.
     */
    public Envelope requestEnvelope(IMessage userRequest)
               throws ESubjectNotSet,
               ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation,
               EGeneralException
    {
    	return requestEnvelope (userRequest, (IJobResolver)null);
    }

    private Envelope requestEnvelope (IMessage userRequest, IJobResolver resolver)
            throws ESubjectNotSet, ENoSubscribersFound, ENetworkFailure,
            ESecurityPolicyViolation, EGeneralException
    {
    	return requestEnvelope (userRequest, -1, resolver);
    }

    /**
    * Sends a request to the broker, returning the reply from the broker or
    * destination client.
    *
    * @param userRequest the Message to send as a request.
    * @exception ESubjectNotSet if there is no subject associated
    * with the Message.  This could indicate that there is a general problem with Message.
    * @exception ENoSubscribersFound if there isn't an active subscriber in the
    * broker listening at the Destination set for the Message.
    * @exception EGeneralException general exception.
    */
    public Message request(Envelope userRequest)
            throws EEmptyEnvelope, ESubjectNotSet,
                ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation,
                EMessageTypeMismatch, EGeneralException
    {
        return request(userRequest, (IJobResolver)null);
    }

    private final Message request (Envelope userRequest, IJobResolver jobResolver)
            throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound,
            ENetworkFailure, ESecurityPolicyViolation, EMessageTypeMismatch,
            EGeneralException
    {
    	return request (userRequest, -1, jobResolver);
    }

    
    /**
     * Solicits the specified Message from the message broker.
     *
     * @param userRequest The request to solicit for.
     * @param msgHandler The MessageHandler instance to which
     *        to dispatch a message when received.
     * @return a Solicitation instance corresponding to the call.
     * @exception ETransactionFailure if this session participates in a transaction
     *            and the transaction startup failed.
     * @exception ENotConnected if there is no connection to the broker.
     */
    public Solicitation solicit(IMessage userRequest,
                                MessageHandler msgHandler)
               throws ESubjectNotSet,
               ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation,
               ETransactionFailure, EGeneralException
    {

        if (!m_parent.hierarchicallyConnected())
            throw new ENotConnected();

        checkNotIsSubjectSet(userRequest);

        return solicitInternal(buildDefaultEnvelope(userRequest), msgHandler, -1);
    }

    /******************************************************************
     *
     *  Methods "reply" - Session area
     *
     ******************************************************************/

    /**
     * Replies to the specified request with the specified response
     *
     * @param responseMsg the Message to publish.  Must at least have a subject set.
     * @param request The Envelope for which this reply responds to.
     * @exception EParameterIsNull if <code>responseMsg</code> is null.
     * @exception EEnvelopeIsNotRequest if <code>request</code> is not a request.
     * @exception ENetworkFailure if the underlying TCP/IP connection
     * fails.
     * @exception EGeneralException general broker exception.
     */
    public void reply(IMessage responseMsg, Envelope request)
           throws  EParameterIsNull,
                   EEnvelopeIsNotRequest,
                   ENetworkFailure, ESecurityPolicyViolation,
                   ETransactionFailure, EGeneralException
    {

        if (!m_parent.hierarchicallyConnected())
            throw new ENotConnected();

        // request must not be null; its isRequest check runs before responseMsg is tested for
        // null.
        if (!request.isRequest())
            throw new EEnvelopeIsNotRequest();

        if (responseMsg == null)
            throw new EParameterIsNull("reply.responseMessage");

        // The response gets a clone of the request's label, so it carries the same settings
        // without sharing the object.
        Envelope renv = new Envelope(responseMsg, (Label) (request.getLabel().clone()));

        replyInternal(renv, request, -1, false);
   }

    /**
     * Replies to the specified request with the specified response 
     *
     * @param response The Envelope containing the response message to publish. Must at least have a subject set.
     * @param request The Envelope for which this reply responds to.
     * @exception EEmptyEnvelope if the Message in <code>response</code> is null.
     * @exception ENetworkFailure if the underlying TCP/IP connection
     * fails.
     * @exception EGeneralException general broker exception.
     */
    public void reply(Envelope response, Envelope request)
            throws EEmptyEnvelope, EEnvelopeIsNotRequest, ENetworkFailure,
                   ESecurityPolicyViolation, ETransactionFailure,
                   EGeneralException
    {
    	
        if (!m_parent.hierarchicallyConnected()) {
            throw new ENotConnected();
        }
        if (response.getMessage() == null) {
            throw new EEmptyEnvelope();
        }
        // The timestamp is set on the caller's envelope before cloning, so the caller sees it too.
        response.setTimestamp(System.currentTimeMillis());
        Envelope env = (Envelope)response.clone();
        // The label is cloned separately so that the sent copy has its own Label.
        if (response.getLabel() != null) {
        	env.setLabel((Label)response.getLabel().clone());
        }
        replyInternal(env, request, -1, false);
   }

    /******************************************************************
     *
     *  Methods "subscribe" - Session area
     *
     ******************************************************************/

    /**
     * Registers the client's intent to receive messages
     * delivered to the specified subject, from Publishers.
     *
     * <p>Example:
     *
     * <pre>
     * 	// Subscribe and receieve message as an Envelope in a Subscription.
     * 	Subscription subSales = sess.subscribe("employees");
     * </pre>
     *
     * @param subject receive messages delivered
     * to that subject.  Can be a subject name with or without wildcards.
     * @exception EInvalidSubjectSyntax if <code>subject</code> is
     * null or empty.
     * @exception EGeneralException general subscribe exception.
     */
    public Subscription subscribe(String subject)
            throws EInvalidSubjectSyntax, ENetworkFailure, ESecurityPolicyViolation,
            EGeneralException
    {
        return subscribe(subject, null, false, 0);
    }

    /**
     * Registers the client's intent to receive messages
     * delivered to the specified subject, from Publishers, 
     * according to the specified selector.
     *
     * @param subject receive messages delivered
     * to that subject.  Can be a subject name with or without wildcards.
     * @param messageSelector an expression that decides whether a message will be
     * delivered using this subscription.  Passing null disables this capability.
     * @param isSelectorAtBroker <code>true</code> if the selector is evaluated
     * at the broker.  Ignored if <code>messageSelector</code> is null.
     * @param flowToDisk flow to disk setting for the subscription.
     * @exception EInvalidSubjectSyntax if <code>subject</code> is
     * null or empty.
     * @exception ENetworkFailure if the underlying TCP/IP connection
     * fails.
     * @exception EGeneralException general subscribe exception.
     */
    public Subscription subscribe(String subject, String messageSelector, boolean isSelectorAtBroker, int flowToDisk)
            throws EInvalidSubjectSyntax, ENetworkFailure, ESecurityPolicyViolation, 
            		EGeneralException
    {

        /* check for validity of subject */
        if (subject == null || subject.equals(EMPTY_STR))
            throw new EInvalidSubjectSyntax(prAccessor.getString("STR128"));

        if (!m_parent.hierarchicallyConnected())
            throw new ENotConnected();

        return subscribeInternal(new Subject(subject), new Label(), messageSelector,
                				 isSelectorAtBroker, false, flowToDisk, false);
    }

    /**
     * Subscribes passing in a subject expression and a Label.
     * The delivery Label is set on the subscription.  
     * 
     * @param subjectExp the subject to receive publications on.  Can contain a wildcard
     * or an exact name.
     * @param deliveryLabel the delivery Label to set for subject to which the client has 
     * subscribed.
     * @return A Subscription object that will receive those messages that were subscribed to.
     * @exception ENetworkFailure if the underlying TCP/IP connection
     * fails.
     * @exception EGeneralException general subscribe exception.
     */
    public Subscription submitSubscription(String subjectExp, Label deliveryLabel)
            throws EInvalidSubjectSyntax, ENetworkFailure, ESecurityPolicyViolation,EGeneralException
    {
        return subscribeInternal(new Subject(subjectExp), deliveryLabel, null, false, false, 0, false);
    }
    
    public Subscription submitJMSSubscription(
            ISubject subject,
            Label deliveryLabel,
            String messageSelector,
            boolean isSelectorAtBroker,
            boolean enforceDurableMessageOrder, int flowToDisk, boolean JMSDurable)
     throws EInvalidSubjectSyntax, ENetworkFailure,
    						   ESecurityPolicyViolation,EGeneralException
    {
        if (!m_parent.hierarchicallyConnected())
            throw new ENotConnected();

        return subscribeInternal(subject, deliveryLabel, messageSelector,
        		isSelectorAtBroker, enforceDurableMessageOrder, flowToDisk, JMSDurable);
    }

    /**
     * Unsubscribes this connection from all subscriptions created
     * through this connection.
     *
     * @exception ENotConnected if there is no connection to the broker.
     * @exception ENetworkFailure if a TCP/IP communication to the broker
     * failed.
     * @exception EGeneralException general broker exception.
     */
    public void unsubscribeAll() throws EParameterIsNull, ENetworkFailure,
        ESecurityPolicyViolation, EGeneralException
    {
        // Brokers at version 28 or later drop all subscriptions in one admin request. On older
        // brokers each subscription is cancelled in turn.
        if (m_parent.getBrokerSessionVer() >= 28)
        {
            if (!m_parent.hierarchicallyConnected())
            {
                // When disconnected, the local table is cleared anyway and then ENotConnected is
                // thrown.
                synchronized(m_parent.getSubscriptionMutex()) {
                    m_parent.getLocalSubscriptionTable().clear();
                }
                throw new ENotConnected();
            }

            Message req = new Message(SessionConfig.getAdminPrefix(m_parent.getEffectiveUid(), 
                m_parent.getApplicationId())+".unsubscribeAll");

            IJobResolver resolver = m_parent;
            // sync on subscription mutex to make the subscription table and broker in sync.
            synchronized(m_parent.getSubscriptionMutex())
            {
                // The request runs first and the table is cleared after it, so a failing request
                // throws and leaves the table intact.
                requestAdmin(req, -1, resolver);
                m_parent.getLocalSubscriptionTable().clear();
            }

        } 
        else // older broker
        {
            if (!m_parent.hierarchicallyConnected())
            {
                synchronized(m_parent.getSubscriptionMutex()) 
                {
                    // When disconnected from an older broker, subscriptions are removed only
                    // locally before ENotConnected is thrown.
                    Subscription[] subscriptions = m_parent.getBrokerSubscriptions();
                    for (int i = 0; i < subscriptions.length; i++)
                        m_parent.removeSubscription(subscriptions[i].getSubject());
                    throw new ENotConnected();
                }
            }

            // sync on subscription mutex to make the subscription table and broker in sync.
            synchronized (m_parent.getSubscriptionMutex()) 
            {
                Subscription[] subscriptions = m_parent.getBrokerSubscriptions();
                for (int i = 0; i < subscriptions.length; i++)
                    subscriptions[i].cancel(true);
            }
        }
    }

    /**
     * Unsubscribes a durable subscriber from the Durable Registy
     *
     * @param name durable name of subscriber
     * @param clientId client Id 
     * @exception EInvalidApplicationId if the broker rejects the application id.
     * @exception EUserAlreadyConnected if user's application id is already being used.
     * @exception ENoSubscribersFound if there is no active subscriber listening at that subject.
     * @exception EClientNotRegistered if this client's id has not been registered.
     * @exception EGeneralException general broker exception.
     */
    public void unsubscribeDurable(String name, String clientId)
        throws EInvalidApplicationId, EUserAlreadyConnected,
               ENoSubscribersFound,EClientNotRegistered, ESubjectNotSet, ENetworkFailure,
               ESecurityPolicyViolation, EMessageTypeMismatch, EGeneralException
    {
        int errorCode;
        Message req = new Message();

        try {
            req.writeUTF(name);
            // 104 is the code used when the broker's reply cannot be read. The switch then turns
            // it into EGeneralException(104).
            errorCode = 104;

            //a null client id is sent as an empty string
            if (clientId == null)
                clientId = EMPTY_STR;
            req.writeUTF(clientId);
        }
        catch (IOException ioe) {
            throw new EInvalidApplicationId();
        }

           // With fault tolerance, a check request runs first. Any non-zero code aborts before the
           // real unsubscribe is sent.
           if (this.m_parent.isFaultToleranceEnabled()) {
                req.setSubject(SessionConfig.getAdminPrefix(m_parent.getEffectiveUid(), 
                    m_parent.getApplicationId())+".checkUnsubscribeDurable");
                Message rep = requestAdmin(req, -1, m_parent);
                /* Obtain and test the error/status message from broker.
                 */
                errorCode = retrieveErrorCode(errorCode, rep);

                switch (errorCode) {
                case 0:
                    break;

                case 129:
                    throw new EUserAlreadyConnected(name);
 
                case 157:
                    throw new EClientNotRegistered();

                case 109:
                    throw new EInvalidApplicationId();

                case -40 :
                    throw new EGeneralException(
                            1408,
                            prAccessor.getString("ERROR_BROKER_EXCEPTION"));

                default:
                    throw new EGeneralException(errorCode);
                }
        }
              
                /*
                 * Make request and allow possible errors to propagate
                 */
                req.setSubject(SessionConfig.getAdminPrefix(m_parent.getEffectiveUid(), 
                    m_parent.getApplicationId()) + ".unsubscribeDurable");
                Message rep = requestAdmin(req, -1, m_parent);

                /* Obtain and test the error/status message from broker.
                 */
                errorCode = 104;
                // The default is set again before the second reply is read, so an unreadable reply
                // here also yields 104.
                errorCode = retrieveErrorCode(errorCode, rep);

                switch (errorCode) 
                {
                case 0:
                    break;

                case 129:
                    throw new EUserAlreadyConnected(name);
 
                case 157:
                       // with fault-tolerance, client can unsubscribe
                       //  even if the client has not been registered on the broker
                       if (!m_parent.isFaultToleranceEnabled())
                           throw new EClientNotRegistered();
                    break;

                case 109:
                    throw new EInvalidApplicationId();

                case -40 :
                    throw new EGeneralException(
                            1408,
                            prAccessor.getString("ERROR_BROKER_EXCEPTION"));

                default:
                    throw new EGeneralException(errorCode);
                }
    }

    /**
     * Reads the error code from <code>rep</code>.
     * Returns <code>errorCodeParam</code> if the reply can't be read.
     */
    private static int retrieveErrorCode(int errorCodeParam, Message rep)
    {
        // Returns errorCodeParam unchanged when the reply cannot be read.
        int errorCode = errorCodeParam;
    try {
            errorCode = rep.readInt();
        }
        catch (IOException ioe) {
            EGeneralException ege = new EGeneralException(errorCode);
            ege.initCause(ioe);
    }
        return errorCode;
    }
    
    /******************************************************************
     *
     *  ACKNOWLEDGEMENT Methods "acknowledge" - Session area
     *
     ******************************************************************/

    /**
     * Acknowledges a guaranteed queue message to the broker.
     *
     * @param envelope the Envelope to acknowledge.
     * @param clientId the ClientId of the entity that received this Message from the broker.
     * @param consumerConnection the Connection of the consumer.
     */
    public void acknowledgeQmsg(Envelope envelope, long clientId, Connection consumerConnection)
            throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
                   EGeneralException
    {
        // Non-guaranteed, already acked or forward-acknowledged envelopes return before the
        // connection check, so they never raise ENotConnected.
        if ((!envelope.isGuaranteed()) || envelope.isAcked()
                || envelope.forwardAcknowledged()) {
            return;
        }

        if (!m_parent.hierarchicallyConnected()) {
            throw new ENotConnected();
        }

        // using the transaction manager, so set this flag
        this.setTxnMgrUsed(true);

        switch (m_txnstate) {
        case NO_TXN:
            long guarTrackingNum = envelope.getGuarTracking();

            // make it possible for gc of envelope memory
            envelope = null;
            m_parent.sendSynchronousQAck(guarTrackingNum, false, 0, clientId, consumerConnection);
            break;

        case LOCAL:
            // There is no break here. After startAgentTransaction the session is in AGENT with a
            // new tid, and the AGENT case below records the ack under that tid.
            startAgentTransaction();
        case AGENT:
            long tracking = envelope.getGuarTracking();
            //TODO: use preregistered tracking so we don't have to do this
            synchronized (m_txnAcks) {
                // m_txnAcks and m_txnClients are parallel lists: index i in both belongs to the
                // same ack. Both are changed only while holding the m_txnAcks lock.
                m_txnAcks.addElement(envelope);
                m_txnClients.addElement(new Long(clientId));
            }

            m_parent.sendQAck(tracking, true, m_tid, clientId);

            break;
        case LOCAL_PREPARED:
        case PREPARED:
            // Acks cannot join a transaction that has already been prepared.
            throw new ETransactionAlreadyPrepared(EMPTY_STR);
        }
    }

    
    /**
     * Acknowledges <code>envelope</code>.
     *
     * @param envelope the Envelope to acknowledge.
     */
    public final void acknowledge(Envelope envelope)
            throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
                   EGeneralException
    {
        this.acknowledge(envelope, false);
    }

    /**
     * Like <code>acknowledge(Envelope)</code>, but contains an additional flag <code>dupsOk</code>
     * that selects "dups-ok" semantics for the acknowledgement.
     */
    public final void acknowledge(Envelope envelope,  boolean dupsOk)
        throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
               EGeneralException 
    {
    	acknowledge(envelope, dupsOk, -1L);
    }

    public void batchAck(Envelope e, long clientId)
    throws ENetworkFailure, EGeneralException {
    	if (e.isAcked()) {
    		return;
    	}
    	setTxnMgrUsed(true);
   
    	// handle non-guaranteed message case like a normal ack
    	if (!e.isGuaranteed()) {
    		// Non-guaranteed envelopes are acknowledged at once instead of being batched.
    		e.acknowledge(m_parent, false, false);
    		return;
    	}
    	
    	EnvelopeAckList envelopeAckList = null;
    	// Acks are grouped by consumer client id, so one flush can carry acks for several clients.
    	envelopeAckList = (EnvelopeAckList) m_envelopeAckTable.get(clientId);
    	if (envelopeAckList == null) {
    		envelopeAckList = new EnvelopeAckList();
        	m_envelopeAckTable.put(clientId, envelopeAckList);
    	}
    	envelopeAckList.addAck(e);    	
    }
    
    public void discardBatchedAcks() {
		synchronized (m_envelopeAckTable) {
			m_envelopeAckTable.clear();	    	
		}
    }
    
    public void sendBatchedAcks(boolean dupsOk)
    throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
           EGeneralException {
    	sendBatchedAcks (dupsOk, false);
    }
    
    /**
     * When we attempt to batch acks, we place the message in a hashtable. The
     * key is the ClientId that the consumer used for the Pull. When this method
     * is called we send the accumulated acks in one ack list mgram.
     */
    public void sendBatchedAcks(boolean dupsOk, boolean txnSync)
            throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
                   EGeneralException 
    {
    	// The table is cleared in finally, so acks batched so far are discarded even when sending
    	// throws.
    	synchronized (m_envelopeAckTable) {
    		try {
    			sendBatchedAcks(m_envelopeAckTable, dupsOk, txnSync);
    		} finally {
    			m_envelopeAckTable.clear();
    		}
    	}
    }

    private void sendBatchedAcks(LongHashTable envelopeMap,
                                 boolean dupsOk,
                                 boolean txnSync)
            throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
                   EGeneralException 
    {
        if (!m_parent.hierarchicallyConnected())
            throw new ENotConnected();

        // Not being connected throws before the table is checked, so even an empty flush needs a
        // connection.
        if (envelopeMap == null || envelopeMap.isEmpty()) {
            return;
        }
        IMgram ackListMgram = null;
        long ackTracking = -1;
        // get an enumeration of the envelope list, group by group
        for (java.util.Enumeration keyEnum = envelopeMap.keyList(); keyEnum.hasMoreElements();) {
            long clientID = ((Long) keyEnum.nextElement()).longValue();
            EnvelopeAckList envelopeList = (EnvelopeAckList) envelopeMap.get(clientID);
            if (envelopeList == null || envelopeList.isEmpty()) {
                continue;
            }
            // The mgram is built lazily, so a table that holds only empty lists sends nothing.
            // Without dupsOk the mgram gets a guaranteed tracking, and the send below waits for
            // the broker.
            if (ackListMgram == null) {
                ackListMgram = MgramFactory.getMgramFactory().buildAckList();
                if (!dupsOk) {
                    ackTracking = m_parent.genPubTrackingNum();
                    ackListMgram.setGuarenteed(ackTracking);
                }
            }
            for (Iterator iter = envelopeList.iterator(); iter.hasNext();) {
                Envelope envelope = (Envelope) iter.next();
                // The state is read for each envelope. A LOCAL session moves to AGENT at the first
                // envelope, and the rest follow the AGENT case.
                switch (m_txnstate) {
                case NO_TXN:
                    if (!envelope.isGuaranteed()) {
                        // if this is a non-guar env, send ack and set env to
                        // userAcked
                        envelope.acknowledge(m_parent, dupsOk, true);
                    } else {
                        long tracking = envelope.getGuarTracking();
                        if (envelope.isQueueMessage() || envelope.pubSubMsgAckedAsQMsg()) {
                            addQAck(ackListMgram, tracking, clientID);
                        } else {
                            handleAck(envelope, ackListMgram, tracking);
                        }
                    }
                    break;
                case LOCAL:
                    startAgentTransaction();
                case AGENT:
                    long tracking = envelope.getGuarTracking();
                    //TODO: use preregistered tracking so we don't have to do this synchronized operation
                    synchronized (m_txnAcks) {
                        m_txnAcks.addElement(envelope);
                        m_txnClients.addElement(new Long(clientID));
                    }
                    // Below, 2 transactional cases:
                    // 1) qMsg, 2) pub/sub 
                    if (envelope.isQueueMessage() || envelope.pubSubMsgAckedAsQMsg()) {
                        ackListHandleAddQAck(ackListMgram, clientID, tracking);
                    } else {
                        if (!envelope.isSplitDeliveryPart()) {
                            addAckTrackingClientID(ackListMgram, clientID, tracking);
                        } else {
                            ackListMgram.getAckListHandle().addSplitDeliveryAck(
                                tracking, clientID, false, 0, true, m_tid,
                                m_parent.getChannel(), (short)envelope.getSubject().getSubjectTracking());
                        }
                    }
                    break;
                case LOCAL_PREPARED:
                case PREPARED:
                    throw new ETransactionAlreadyPrepared(EMPTY_STR);
                }
            }
        }
        if (ackListMgram != null) {
            // Send the package
            if (m_txnstate == NO_TXN) {
                // Dups-ok acks carry no tracking, so they are sent without waiting and counted as
                // acked at once.
                if (dupsOk) {
                    // non-transactional, dups-ok case: send async
                    m_parent.send(ackListMgram);
                    m_parent.getConnectionInfo().guarMsgAcked(ackListMgram);
                } else {
                    // non-transactional case: send synchronously
                    m_parent.sendAnyAckSynchonous(ackTracking, ackListMgram, m_parent);
                }
            } else {
                // ackList for transactional case
                if (!txnSync) {
                    // send asynchronously
                    m_parent.send(ackListMgram);
                } else {
                    // send synchronously
                    m_parent.sendAnyAckSynchonous(ackTracking, ackListMgram, m_parent);
                }
            }
        }
    }

    // Sends all of the transactional acks in the same ack list mgram. 
    void resendTransactedAcksInBatch()
    throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
			EGeneralException {
		// Only an AGENT session with recorded acks resends anything. The list is rebuilt from the
		// parallel arrays and sent without waiting.
		if (m_txnAcks.m_count == 0 || m_txnstate != AGENT)
			return;
		if (!m_parent.hierarchicallyConnected()) {
			throw new ENotConnected();
		}
		IMgram ackListMgram = MgramFactory.getMgramFactory().buildAckList();
		synchronized (m_txnAcks) {
		for (int i = 0; i < m_txnAcks.m_count; i++) {
			Envelope envelope = (Envelope) m_txnAcks.m_data[i];
			long clientID = ((Long) m_txnClients.m_data[i]).longValue();
			// Below, 2 transactional cases:
            // 1) qMsg, 2) pub/sub 
			long tracking = envelope.getGuarTracking();
			if (envelope.isQueueMessage() || envelope.pubSubMsgAckedAsQMsg()) {
                ackListHandleAddQAck(ackListMgram, clientID, tracking);
            } else {
                addAckTrackingClientID(ackListMgram, clientID, tracking);
            }
		}
		}
		// Send the package
		m_parent.send(ackListMgram);
	}
    
    private void addAckTrackingClientID(IMgram ackListMgram, long clientID, long tracking) {
    	ackListMgram.getAckListHandle().addAck(tracking, clientID, false, 0, true, m_tid,
        		m_parent.getChannel());    	
    }
    
    private void ackListHandleAddQAck(IMgram ackListMgram, long clientID, long tracking) {
    	ackListMgram.getAckListHandle().addQAck(tracking, clientID, false, 0, true, m_tid,
        		m_parent.getChannel());    	
    }

    /**
     * Process the specified envelope as "undeliverable".
     *
     * @param envelope the Envelope to process as Undeliverable
     * @param errorCode the reason code sent to the broker
     * @param clientID the ClientId of the entity that received this Message
     * @exception ESecurityPolicyViolation general security violation exception.
     * @exception ENetworkFailure general network exception.
     * @exception ENotImplemented if the envelope is not guaranteed.
     * @exception EGeneralException general exception.
     */
    public void processUndeliverable(Envelope envelope, int errorCode, long clientID)
       throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        if (!m_parent.hierarchicallyConnected())
            throw new ENotConnected();
        
        IMgram m = null;
        
        // Only guaranteed envelopes are handled; all others raise ENotImplemented.
        if (envelope.isGuaranteed())
        {
            // send undel op msg to broker
            m = MgramFactory.getMgramFactory().buildAckList();

            long tracking = envelope.getGuarTracking();

            if (envelope.isQueueMessage() || envelope.pubSubMsgAckedAsQMsg()) {
                addQAck(m, tracking, clientID);
            } else {
                // A pub/sub envelope is acknowledged locally before its ack is added to the
                // undeliverable operation.
                envelope.acknowledge(m_parent, false, true);
                handleAck(envelope, m, tracking);
            }

            IMgram mgToSend = this.buildUndeliverableOp(errorCode, m);

            // The operation is guaranteed, and its job is registered under this tracking before
            // sending. job.join below then blocks until the broker completes it.
            long opTrk = m_parent.genPubTrackingNum();
            mgToSend.setGuarenteed(opTrk);
            mgToSend.sync();

            IJobResolver resolver = new UndelJobResolver(mgToSend, m_parent);
            Publication job = new Publication(m_parent, null, resolver);

            m_parent.addJob(opTrk, job);
            m_parent.send(mgToSend);

            // Wait for broker to acknowledge current op
            job.join();

            // The client marks as userAcked right away
            envelope.setUserAcked();
            
        } else
            throw new ENotImplemented("Session.processUndelivered for nonguaranteed mgram not implemented");
        
    }

    private void handleAck(Envelope envelope,
            IMgram m,
            long tracking) {
    	if (envelope.isSplitDeliveryPart())
    		m.getAckListHandle().addSplitDeliveryAck(tracking, m_parent.getChannel(), 
    				(short)envelope.getSubject().getSubjectTracking());
    	else
    		m.getAckListHandle().addAck(tracking, m_parent.getChannel());    	
    }
    
    private void addQAck(IMgram m,
                            long tracking, long clientID) {
    	// This is the non-transactional queue ack: the transaction arguments are false and tid 0
    	// instead of m_tid.
    	m.getAckListHandle().addQAck(tracking, clientID, false, 0, false, 0, m_parent.getChannel());    	
    }
    
    /**
     * Build an undeliverable operation msg
     * @param m prepared AckListHandle that has the Qmgram envelope we want to set undeliverable status on
     * @return prepared undeliverable operation msg (27)
     */
    private IMgram buildUndeliverableOp(int errorCode, IMgram m)
    {
        IMgram mg       = MgramFactory.getMgramFactory().buildOperationMgram(27);
        ObjectOutput out = mg.getPayloadOutputStreamHandle();
        try {
        	// writeShort keeps only the low 16 bits, so an error code of 70000 arrives as 4464.
        	out.writeShort(errorCode);
        }
		catch (IOException ex) {
			// A write failure is only printed; the operation is still built and sent.
			ex.printStackTrace();
		}

        if ( m!= null)
            mg.getOperationHandle().addMgram(m);

        return mg;
    }
    
    /**
     * Acknowledges a message, within the current transaction if there is one.
     *
     * @param envelope the <code>Envelope</code> to acknowledge.
     * @param dupsOk whether or not to execute this call with "dups-ok" semantics.
     * @param clientId the ClientId of the entity that received this Message.
     */
    public final void acknowledge(Envelope envelope,  boolean dupsOk,
                                  long clientId)
        throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
               EGeneralException 
    {
        if (envelope.isAcked()) {
            return;
        }
        setTxnMgrUsed(true);

        // Non-guaranteed acks skip the connection check and never join a transaction.
        if (!envelope.isGuaranteed()) {
            envelope.acknowledge(m_parent, dupsOk, false);
            return;
        }

        if (!m_parent.hierarchicallyConnected()) {
            throw new ENotConnected();
        }

        switch (m_txnstate) {
        case NO_TXN:
            envelope.acknowledge(m_parent, dupsOk, false);
            break;

        case LOCAL:
            startAgentTransaction();

        case AGENT:
            long tracking = envelope.getGuarTracking();

            synchronized (m_txnAcks) {
                m_txnAcks.addElement(envelope);
                m_txnClients.addElement(new Long(clientId));
            }

            // Split-delivery parts are acked with the subject tracking, narrowed to short, in
            // addition to the tracking.
            if (!envelope.isSplitDeliveryPart())
                m_parent.sendAck(tracking, true, m_tid, clientId);
            else
                m_parent.sendSplitDeliveryAck(tracking, true, m_tid, clientId,
										(short)envelope.getSubject().getSubjectTracking());
            break;

        case LOCAL_PREPARED:
        case PREPARED:
            throw new ETransactionAlreadyPrepared(EMPTY_STR);
        }
    }

    /******************************************************************
     *
     *  Methods "workRollback" - Session area
     *
     ******************************************************************/

    /**
     * Begins a local transaction on this Session.
     *
     * @exception EUnusableConnection if this Session's Connection is no longer usable.
     * @exception EAlreadyInTransaction if this Session is already in transaction.
     */
    public void beginWork ()
    	throws EUnusableConnection, EAlreadyInTransaction, ETransactionFailure, EGeneralException
    {
        if (m_parent.unusable()) {
        	throw new EUnusableConnection();
        }

        if (m_txnstate != NO_TXN ) {
        	throw new EAlreadyInTransaction();
        }

        // beginWork always opens a broker transaction and goes straight to AGENT; it never enters
        // LOCAL.
        startAgentTransaction();
    }

    /**
     * Rollsback this Session's local transaction. All
     * messages and acks in the current transaction
     * are reversed and removed from queue space.
     *
     * @exception EUnknownTransaction if there is a txnId but its invalid.
     * @exception ENotInTransaction if this Session is not in transaction.
	 * @exception ETransactionFailure if the transaction failed to roll back.
     */
    public void rollbackWork()
            throws ENotInTransaction,
                EUnusableConnection, EUnknownTransaction, ETransactionFailure,
                ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        rollbackWork(false);
    }
    
    public void rollbackWork( boolean chained ) 
    	throws ENotInTransaction, EUnusableConnection, EUnknownTransaction, ETransactionFailure,
        ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
    	rollbackWork(chained, true, null);
    }
        
    /**
     * Rolls back with the rollback request sent to the broker; the signature of this method with the Object is necessary for XA support
     *
     * @param chained true if a new transaction should be started after the rollback.
     * @param xid the XA transaction id, if any.
     */
    public void rollbackWork (boolean chained, Object xid)
            throws ENotInTransaction,
                   EUnusableConnection, EUnknownTransaction, 
                   ETransactionFailure, ENetworkFailure,
                   ESecurityPolicyViolation, EGeneralException
    {
    	rollbackWork(chained, true, xid);
    }

    /**
     * Rolls this Session's local transaction back and optionally sends the rollback request to the 
     * broker.
     *
     * @param chained true if a new transaction should be started after the rollback.
     * @param sendRollbackToBroker true if we should really send the rollback request back to the broker.
     * @param xid the XA transaction id, if any.
     * @exception EUnknownTransaction if there is a txnId but its invalid. 
     * @exception ENotInTransaction if this Session is not in transaction. 
     * @exception ETransactionFailure if <code>sendRollbackToBroker</code> is true and the transaction failed to
     *            roll back.
     */
    public synchronized void rollbackWork (boolean chained,
                                           boolean sendRollbackToBroker,
                                           Object xid)
            throws EGeneralException
    {
        // Remove the transaction from the machinery
        //
        m_parent.removeSessionTid(m_tid);
        
        // drop the messages still waiting for storage acks
        removeAllPendingTxnMsgs(); 
        final String FAILURE_MESSAGE = prAccessor.getString("STR131");

        // The tid and the pending storage-ack entries above are dropped before usability and state
        // are checked. They are therefore gone even when this method throws EUnusableConnection or
        // ENotInTransaction.
        if (m_parent.unusable()) {
            throw new EUnusableConnection();
        }
        
        int nextTx = 0;
        boolean haveNextTx = false;

        switch (m_txnstate)
        {
        case NO_TXN:
            throw new ENotInTransaction(prAccessor.getString(TRANSACTION_FAILURE_PROPERTY_ID));

        case LOCAL:
        case LOCAL_PREPARED:
            m_txnstate = NO_TXN;
            break;

        case AGENT:
        case PREPARED:
            // With sendRollbackToBroker false, a broker-side transaction is only forgotten
            // locally; nothing is sent to the broker.
            if (!sendRollbackToBroker) {
                m_txnstate = NO_TXN;
                break;
            }

            try {
                short status;
                if (this.isXATxn()) {
                    if (xid == null) {
                        throw new EParameterIsNull("xid");
                    }

                    // The XA path reads the next tid only when the status is 0 and chained is set.
                    // The local path below reads it whenever chained is set.
                    byte[] replyBody = this.requestXATxnOperation(chained, xid, 7);
                    status = ArrayUtil.readShort(replyBody, 0);
                    if ((status == 0) && (chained)) {
                        nextTx = ArrayUtil.readInt(replyBody, 6);
                        haveNextTx = true;
                    }
                } else {
                    Request request;
                    IMgram replyMgram;
                    byte[] replyBody;

                    //send abort signal
                    request = buildLocalAbortTransactionRequest(chained);
                    IMgramEnqueuedToSendListener enqueuedListener = request;
                    m_parent.send(request.getRequestMgram(),enqueuedListener);
                    request.join();
                    replyMgram = request.getReplyMgram();

                    replyBody = replyMgram.getRawBody();
                    status = ArrayUtil.readShort(replyBody, 0);
                    if (chained) {
                        // The next tid sits at offset 6, after the 2-byte status and four skipped
                        // bytes.
                        nextTx = ArrayUtil.readInt(replyBody, 6);
                        haveNextTx = true;
                    }
                }
                
                // Only statuses 0, and 2 outside PREPARED, get past this call. Any other status
                // throws before the solicitations and acks below are cleared.
                checkReplyStatus(xid, FAILURE_MESSAGE, status);
                
            } catch (ENoSubscribersFound e) {
                throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD, e);
            } catch (EGeneralException e) {
                throw e;
            }
            break;
        }
        
        // Rollback cancels the transaction's solicitations and forgets its acks without
        // acknowledging them, unlike cleanUp on commit.
        cancelAllSolicitationsInTransaction();
        clearListOfTransactionAcks();

        if (haveNextTx) {
            setNextTx(nextTx);
        }
    }
    
    private Request buildLocalAbortTransactionRequest(boolean chained) {
        IJobResolver localTXRequestResolver = m_parent;
        Request request = new Request(null,localTXRequestResolver);
        int replyTracking;
        
        replyTracking = m_parent.addRequest(request);
        
        IMgram requestMgram = MgramFactory.getMgramFactory().buildAbortTxnRequest(
            m_parent.isFaultToleranceEnabled(), chained, m_tid, replyTracking,
            m_parent.getClientId(), m_parent.getChannel());

        return configRequestMgramAndXOnce(request, requestMgram);
    }

     private void checkReplyStatus(Object xid, final String FAILURE_MESSAGE,
            short status) throws ETransactionFailure {
        switch (status) {
        case 0:
            break;

        // Status 2 fails only for a PREPARED transaction. Otherwise it breaks out like status 0
        // and ends the transaction.
        case 2:
            if (m_txnstate == PREPARED) {
                m_txnstate = NO_TXN;
                throw new EUnknownTransaction(EMPTY_STR);
            }
            break;

        case 3:
            throw new ETransactionFailure(
                            125,
                            prAccessor.getString(TRANSACTION_FAILURE_PROPERTY_ID));

        case 11:
        	if (xid == null) {
                throw new EXADuplicateXidException(NULL);
			} else {
				throw new EXADuplicateXidException(xid.toString());
			}

        case 12:
        	if (xid == null) {
        		throw new EXAThereIsNoXidException(NULL);
        	} else {
        		throw new EXAThereIsNoXidException(xid.toString());
        	}

        case 6:
        	throw new ETransactionFailure(158, 
        			                      SessionConfig.ERRMSG_TXN_ACC_VIOL);

        default:
            throw new ETransactionFailure(
                            124,
                            FAILURE_MESSAGE);
        }
        // Reached only for status 0 and for status 2 outside PREPARED.
        m_txnstate = NO_TXN;
    }

    private void cancelAllSolicitationsInTransaction(){
        for (int i=0; i<m_txnSols.size(); i++)
            ((Solicitation) m_txnSols.elementAt(i)).cancel();
        m_txnSols.removeAllElements();
    }

    private void clearListOfTransactionAcks() {
        synchronized (m_txnAcks) {
            // Only the counts are reset; unlike cleanUp, the envelopes are not acknowledged.
            m_txnAcks.m_count = 0;
            m_txnClients.m_count = 0;
        }
    }

    /******************************************************************
     *
     *  Methods "workCommit" - Session area
     *
     ******************************************************************/

	/**
	 * Called by this Session to prepare to commit a work
	 * 
	 * @param transactionID
	 *            the XA transaction id for XA sessions, otherwise a string
	 *            identifying the txn.
	 * @return true once the prepare step is done.
	 * @exception ENotInTransaction
	 *                if this Session is not in transaction.
	 * @exception ETransactionAlreadyPrepared
	 *                if current transaction is already prepared
	 * @exception ETransactionRollbackByBroker
	 *                if current transaction is rolledback by broker
	 * @exception EUnusableConnection
	 *                if this Session's Connection is no longer usable.
	 * @exception ETransactionFailure
	 *                if transaction failed.
	 * @exception ESecurityPolicyViolation
	 */
    public boolean prepareWork (Object transactionID)
            throws ENotInTransaction, ETransactionAlreadyPrepared,
                ETransactionRollbackByBroker, EUnusableConnection,
                ETransactionFailure, ENotConnected,
                ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        
        final String FAILURE_MESSAGE        = prAccessor.getString("STR133");
        final String ALREADY_COMMITTED      = prAccessor.getString("STR134");

        if (m_parent.unusable()) {
        	throw new EUnusableConnection();
        }

        switch (m_txnstate) {
        case NO_TXN:
            throw new ENotInTransaction(prAccessor.getString(TRANSACTION_FAILURE_PROPERTY_ID));

        case LOCAL:
            // A LOCAL transaction is prepared without contacting the broker.
            m_txnstate = LOCAL_PREPARED;
            break;

        case LOCAL_PREPARED:
        case PREPARED:
            throw new ETransactionAlreadyPrepared(EMPTY_STR);

        case AGENT:

            try {
                short status;

                if (this.isXATxn()) {
                    if (transactionID == null) {
                        throw new EParameterIsNull("xid");
                    }

                    byte[] replyBody = this.
                            requestXATxnOperation(false, transactionID,
                                                    2);
                    int offset = 0;
                    status = ArrayUtil.readShort(replyBody, offset);
                } else {
                    Message req = new Message(m_parent.getAdminPrefix() +
                                                 ".prepareTransaction");
                    req.writeInt(m_tid);
                    // For a non-XA session, transactionID must be a String; it is cast and written
                    // after the tid.
                    req.writeUTF((String)transactionID);
                    Message rep = request(req,  m_parent);
                    status = rep.readShort();
                }

                switch (status) {
                case 0:
                    m_txnstate = PREPARED;
                    break;

                // Only these two statuses reset the state to NO_TXN before throwing. Every other
                // failure below leaves m_txnstate at AGENT.
                case 2:
                case 4:
                    // rolled back by the broker
                    m_txnstate = NO_TXN;
                    throw new ETransactionRollbackByBroker(EMPTY_STR);

                case 3:
                    throw new ETransactionFailure(
                                    125,
                                    ALREADY_COMMITTED);

                case 12:
					if (transactionID == null) {
						throw new EXAThereIsNoXidException(NULL);
					} else {
						throw new EXAThereIsNoXidException(
								transactionID.toString());
					}

                case 6:
                	throw new ETransactionFailure(158, 
                	                              SessionConfig.ERRMSG_TXN_ACC_VIOL);
                	
                default:
                    throw new ETransactionFailure(
                                    124,
                                    FAILURE_MESSAGE);
                }
            } catch (ENoSubscribersFound e) {
                throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD, e);
			} catch (ENotConnected e) {
				throw e;
			}catch (EGeneralException e) {
				throw e;
            } catch (IOException e) {
                throw new ETransactionFailure(
                                124,
                                FAILURE_MESSAGE, e);
            }
        }
        // Also returned for the LOCAL case. A failure always throws and never produces false.
        return true;
    }

    private byte[] requestXATxnOperation( boolean chained, Object xid, int op )
    	throws EInterrupted, ENotConnected, ENetworkFailure, 
    	ESecurityPolicyViolation, EGeneralException {

    	IJobResolver xaTXRequestResolver = m_parent;
        Request request = new Request(null,xaTXRequestResolver);
        int replyTracking;

        // The request is registered before the mgram is built because the reply tracking goes into
        // the mgram.
        replyTracking = m_parent.addRequest(request);
        IMgram requestMgram = MgramFactory.getMgramFactory().buildExtendedTxnRequest(
                m_parent.isFaultToleranceEnabled(), chained, m_tid, replyTracking,
                m_parent.getClientId(), m_parent.getChannel(),
                (XidImpl)xid, op);
        request.setRequestMgram(requestMgram);
        request.setXonce(m_parent.isFaultToleranceEnabled());
        IMgramEnqueuedToSendListener enqueuedListener = request;
        m_parent.send(request.getRequestMgram(),enqueuedListener);

        // The connection is checked only after the mgram has been queued. When disconnected, the
        // registered request is removed before ENotConnected is thrown.
        if (!m_parent.hierarchicallyConnected()) {
            m_parent.removeRequest(replyTracking);
            throw new ENotConnected();
    	}

        request.join();
        IMgram replyMgram = request.getReplyMgram();

        byte[] replyBody = replyMgram.getRawBody();
        
        return replyBody;
    }
    
    /**
     * Commits this Session's current work.
     *
     * @exception ENotInTransaction if this Session is not in transaction.
     * @exception EUnknownTransaction if there is a txnId but its invalid.
     */
    public void commitWork() 
    		throws ENotInTransaction, EUnusableConnection,  
    			EUnknownTransaction, ETransactionRollbackByBroker,
    			ETransactionFailure, ENetworkFailure, 
    			ESecurityPolicyViolation, EGeneralException {
    	commitWork(false, null, -1L, null);
    }

    /**
     * Commits this Session's current work. Broker will be contacted to look
     * for duplicate transactions.
     *                                 
     * @param transactionId a string identifying the txn for duplicate detection,
     *                     or null for a plain commit.
     * @param lifespan how long this transaction id should be stored at the broker
     *                     to detect duplicates, in milliseconds
     *                     
     * @exception ENotInTransaction if this Session is not in transaction.
     * @exception EUnknownTransaction if there is a txnId but its invalid.
     * @exception ETransactionRollbackByBroker if the broker rolled back the txn.
     * @exception ETransactionFailure if the commit on the 
     *          broker failed because of any of the fault tolerant commit exceptions 
     *          caused by a duplicate transaction id 
     *          
     */
    public synchronized void commitWork(boolean chained, String transactionId, long lifespan)
    		throws ENotInTransaction, EUnusableConnection,
    			EUnknownTransaction, ETransactionRollbackByBroker, ETransactionFailure,
    			ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
    	commitWork(chained, transactionId, lifespan, null);
    }

    public synchronized void commitWork(boolean chained, 
    			String transactionId, long lifespan,
    			boolean isChannel, int channelStatus, String channelID)
    		throws ENotInTransaction, EUnusableConnection,
    			EUnknownTransaction, ETransactionRollbackByBroker, ETransactionFailure,
    			ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
    	
    	commitWork(chained, transactionId, lifespan, null, isChannel, channelStatus, channelID);
    }

    public synchronized void commitWork(boolean chained, Object xid)
    		throws ENotInTransaction, EUnusableConnection,
    			EUnknownTransaction, ETransactionRollbackByBroker, ETransactionFailure,
    			ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
    	commitWork(chained, null, -1L, xid);
    }

    /**
     * Commits this Session's current work. Broker will be contacted to look
     * for duplicate transactions.
     *                                 
     * @param transactionId a string identifying the txn for duplicate detection,
     *                     or null for a plain commit.
     * @param lifespan how long this transaction id should be stored at the broker
     *                     to detect duplicates, in milliseconds
     * @param xid the XA transaction id, if any.
     *                     
     * @exception ENotInTransaction if this Session is not in transaction.
     * @exception EUnknownTransaction if there is a txnId but its invalid.
     * @exception ETransactionRollbackByBroker if the broker rolled back the txn.
     * @exception ETransactionFailure if the commit on the 
     *          broker failed because of any of the fault tolerant commit exceptions 
     *          caused by a duplicate transaction id           
     */
    public synchronized void commitWork(boolean chained,
			String transactionId, long lifespan, Object xid)
		throws ENotInTransaction, EUnusableConnection,
			EUnknownTransaction, ETransactionRollbackByBroker, ETransactionFailure,
			ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
		// With isChannel false, buildLocalCommitTransactionRequest ignores the channel status and
		// channel id, so these two values only fill the signature.
		commitWork(chained, transactionId, lifespan, xid, false, 
					14, "");
	}

    /**
     * Internal method, for internal use.
     * Commits this Session's current work and updates the transaction state
     * from the broker's reply.
     *
     * @exception ENotInTransaction if this Session is not in transaction.
     * @exception EUnknownTransaction if there is a txnId but its invalid.
     * @exception ETransactionRollbackByBroker if the broker rolled back the txn.
     * @exception ETransactionFailure if the commit on the 
     *          broker failed because of any of the fault tolerant commit exceptions 
     * @exception EGeneralException internal broker error exception
     */
    public synchronized void commitWork(boolean chained,
			String transactionId, long lifespan, Object xid,
			boolean isChannel, int channelStatus, String channelID)
		throws ENotInTransaction, EUnusableConnection,
			EUnknownTransaction, ETransactionRollbackByBroker, ETransactionFailure,
			ENetworkFailure, ESecurityPolicyViolation, EGeneralException {
        final String FAILURE_MESSAGE        = prAccessor.getString("STR135");
        final String ALREADY_COMMITTED      = prAccessor.getString("STR136");
        int nextTx = 0;
        boolean haveNextTx = false;
        long ttl = -1;

        if (m_parent.unusable()) {
            throw new EUnusableConnection();
		}

        switch (m_txnstate) {
			case NO_TXN:
				throw new ENotInTransaction(prAccessor
						.getString(TRANSACTION_FAILURE_PROPERTY_ID));

			case LOCAL:
			case LOCAL_PREPARED:
				m_txnstate = NO_TXN;
				break;

			case AGENT:
			case PREPARED:
				try {
					short status;
					Request request = null;

					if (this.isXATxn()) {
						request = buildGlobalCommitTransactionRequest(chained,
								xid);
					} else {
						request = buildLocalCommitTransactionRequest(chained,
								transactionId, lifespan, isChannel,
								channelStatus, channelID);
					}
			        IMgramEnqueuedToSendListener enqueuedListener = request;
					m_parent.send(request.getRequestMgram(), enqueuedListener);
					request.join();
					IMgram replyMgram = request.getReplyMgram();

					int offset = 0;
					byte[] replyBody = replyMgram.getRawBody();
					status = ArrayUtil.readShort(replyBody, offset);
					offset += 2;

					// Four more reply bytes are skipped, so the optional fields start at offset 6.
					// A status 13 reply puts an 8-byte time to live at offsets 6 to 13, which
					// moves the next tid from offset 6 to offset 14.
					offset += 4;

					// a channel-active reply carries the channel's time to live
					if (status == 13) {
						ttl = ArrayUtil.readLong(replyBody, offset);
						offset += 8;
					}

					// The next tid is read whenever chained is set, before the status is examined.
					// This lets the rollback and duplicate-detection branches below move the
					// session onto it before they throw.
					if (chained) {
						nextTx = ArrayUtil.readInt(replyBody, offset);
						offset += 4;
						haveNextTx = true;
					}

					// Status 0 is the only path that leaves this switch normally. Statuses 3, 6,
					// 11, 12, 13 and the default throw without touching m_txnstate or the recorded
					// acks.
					switch (status) {
					case 0:
						m_txnstate = NO_TXN;
						// Recorded envelopes are marked user-acked here. This happens before
						// cleanUp, after the switch, acknowledges them and resets the lists.
						setUserAcked();
						break;

					// Outside PREPARED, status 2 falls through into case 4. The state is reset,
					// cleanUp runs and the session moves onto the next tid if one was read.
					case 2:
						if (m_txnstate == PREPARED) {
							m_txnstate = NO_TXN;
							throw new EUnknownTransaction(EMPTY_STR);
						}
						// otherwise handled like a rollback by the broker
					case 4:
						m_txnstate = NO_TXN;
						cleanUp();
						//setNextTx() has to be called before the exception is thrown
						if (haveNextTx) {
							setNextTx(nextTx);
						}
						throw new ETransactionRollbackByBroker(EMPTY_STR);

					case 3:
						throw new ETransactionFailure(
								125,
								ALREADY_COMMITTED);

					case 6:
						throw new ETransactionFailure(158,
								SessionConfig.ERRMSG_TXN_ACC_VIOL);

					// Statuses 7 to 10 end the transaction the same way as a broker rollback. The
					// raw status is then reported as the ETransactionFailure code.
					case 7:
					case 8:
					case 9:
					case 10:
						m_txnstate = NO_TXN;
						cleanUp();
						//setNextTx() has to be called before the exception is thrown
						if (haveNextTx) {
							setNextTx(nextTx);
						}
						throw new ETransactionFailure(status,
								"Duplicate Transaction Detection exception");

					case 11:
						if (xid == null) {
							throw new EXADuplicateXidException(NULL);
						} else {
							throw new EXADuplicateXidException(xid.toString());
						}

					case 12:
						if (xid == null) {
							throw new EXAThereIsNoXidException(NULL);
						} else {
							throw new EXAThereIsNoXidException(xid.toString());
						}
					case 13:
						// The reply's time to live is relative and becomes an absolute deadline
						// here. For example, a ttl of 5000 read at time T gives T + 5000, and a
						// ttl of 0 or less gives just T.
						if (ttl > 0 ) {
				 			ttl = System.currentTimeMillis() + ttl;
						} else {
				 			ttl = System.currentTimeMillis();
						}

						EChannelTransactionFailure ectf = new EChannelTransactionFailure(status,
																		"Channel active");
						ectf.setTime(ttl);
						throw ectf;

					default:
						// Abnormal condition, log status
						throw new ETransactionFailure(
								124,
								FAILURE_MESSAGE);
					}
				} catch (ENoSubscribersFound e) {
					throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD,
							e);
				} catch (EGeneralException e) {
					throw e;
				}
        }

        // Reached after a successful broker commit and for LOCAL or LOCAL_PREPARED, which never
        // contact the broker. In every case the recorded envelopes are acknowledged and the
        // pending storage-ack entries are dropped.
        cleanUp();
        
        //setNextTx() has to be called after all needed cleaning up in cleanUp() is done.
        if (haveNextTx) {
            setNextTx(nextTx);
		}
    }

    /******************************************************************
     *
     *  Methods "local" - Session area (non interface)
     *
     ******************************************************************/

	public int getTid() {
		return m_tid;
    }

    /**
     * The old tid must be unregistered before m_tid is overwritten, because mPrentRemoveSessionTid
     * reads m_tid. Afterwards the session is in AGENT under the new tid.
     */
    private void setNextTx (int nextTx) {
        mPrentRemoveSessionTid();
        m_tid = nextTx;
        m_txnstate = AGENT;
        m_parent.addSessionTid(this,m_tid);
    }

    private void mPrentRemoveSessionTid() {
        // A tid of -1 marks a session with no tid registered at the parent. It is the same value
        // the tid constructor uses to skip addSessionTid.
        if (m_tid != -1)
            m_parent.removeSessionTid(m_tid);
    }

    /**
     * Upon commit or rollback, cleans up state.
     * @throws EGeneralException
     * @throws ESecurityPolicyViolation
     * @throws ENetworkFailure
     */
    private void cleanUp() throws ENetworkFailure,
            ESecurityPolicyViolation,
            EGeneralException {
        // remove txn-state
        m_txnSols.removeAllElements();
        // Each recorded envelope is acknowledged before the counts are reset.
        synchronized (m_txnAcks) {
            for (int i = 0; i < m_txnAcks.m_count; i++)
                 ((Envelope) m_txnAcks.m_data[i]).acknowledge(m_parent, false, true);
            m_txnAcks.m_count = 0;
            m_txnClients.m_count = 0;
        }
        this.removeAllPendingTxnMsgs();
    }

    private void setUserAcked() {
        synchronized (m_txnAcks) {
            for (int i = 0; i < m_txnAcks.m_count; i++) {
                ((Envelope) m_txnAcks.m_data[i]).setUserAcked();
            }
        }
    }

    /*******************************************************************
     *
     *  Methods "local" - Session area
     *
     ******************************************************************/

    /**
     * Returns whether this Session is in a transaction.
     *
     * @return false if out of scope; true if in scope
     */
    public boolean isInWorkScope ()
    {
        // LOCAL and both prepared states also count as being in scope.
        return (m_txnstate != NO_TXN);
    }
    
	/*******************************************************************
	 * 
	 * Methods "no dup channel" - Session area
	 * 
	 ******************************************************************/

	/**
	 * Method used to enroll channel or to update channel information at broker
	 * 
	 * @param uuid must be UUID of sender endpoint
	 * @param channelID send endpoint channel id
	 * @param ttl TTL (time to live) for channel in milliseconds
	 * @param channelState
	 * 			the channel state to store
	 * @return broker status
	 * @throws IOException 
	 */
	public int updateChannelDupDetectInfo( String uuid, 
											String channelID, 
											long ttl,
											int channelState)throws IOException {

		short status;
		// uuid is passed in the builder's transactionId slot. The broker status is returned as is,
		// without being mapped to exceptions.
		Request request = buildNoDupChannelUpdateTxnRequest(uuid, ttl, channelState, channelID);

		IMgramEnqueuedToSendListener enqueuedListener = request;
		m_parent.send(request.getRequestMgram(), enqueuedListener);
		
		request.join();
		IMgram replyMgram = request.getReplyMgram();

		int offset = 0;
		byte[] replyBody = replyMgram.getRawBody();
		status = ArrayUtil.readShort(replyBody, offset);
		offset += 2;

		return status;
		
	}

	/**
	 * Method used to delete channel information at broker.
	 * 
	 * @param uuid must be UUID of sender endpoint
	 * @param channelID send endpoint channel id
	 * @return broker status
	 * @throws IOException 
	 */
	public int deleteChannelDupDetectInfo( String uuid, String channelID)throws IOException {

		short status;

		Request request = buildNoDupChannelDeleteTxnRequest(uuid, channelID);

		IMgramEnqueuedToSendListener enqueuedListener = request;
		m_parent.send(request.getRequestMgram(), enqueuedListener);
		
		request.join();
		IMgram replyMgram = request.getReplyMgram();

		int offset = 0;
		byte[] replyBody = replyMgram.getRawBody();
		status = ArrayUtil.readShort(replyBody, offset);
		offset += 2;

		return status;
		
	}

	/******************************************************************
     *
     *  Methods "publishInternal" - Session area (non interface)
     *
     ******************************************************************/

    public Publication publish(IMessage msg, int timeoutSec,
                    boolean returnObject)
        throws EParameterIsNull,
               ESubjectNotSet,
								ETimeout,
               ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
               EGeneralException
    {

        if (msg == null)
            throw new EParameterIsNull(SessionConfig.PARAM_IS_NULL);

        if (!m_parent.hierarchicallyConnected())
           throw new ENotConnected();

        checkNotIsSubjectSet(msg);

        Envelope publishEnvelope = new Envelope(msg, new Label());
        // A fresh label is used, and system fields are cleared before publishing.
        publishEnvelope.clearSysFields();

        
        return publishInternal(publishEnvelope, timeoutSec, returnObject, false);
    }


    public Publication publish(Envelope envelope, int timeoutSec,
                    boolean returnObject)
        throws EParameterIsNull, EEmptyEnvelope, ESubjectNotSet, ETimeout, ENetworkFailure,
               ESecurityPolicyViolation, ETransactionFailure, EGeneralException
    {
    	// Same conversion as the internal path: 5 seconds becomes 5000 ms, and 0 or -1 pass
    	// through unchanged.
    	int timeoutMs = timeoutSec > 0 ? (timeoutSec * 1000) : timeoutSec;
    	return publishMs(envelope, timeoutMs, returnObject);
    }
    
    
    public Publication publishMs(Envelope envelope, int timeoutMs,
            boolean returnObject)
		throws EParameterIsNull, EEmptyEnvelope, ESubjectNotSet, ETimeout, ENetworkFailure,
       ESecurityPolicyViolation, ETransactionFailure, EGeneralException
    {
    	return publishMs(envelope, timeoutMs, returnObject, null);
    }
    	
	public Publication publishMs(Envelope envelope, int timeoutMs,
	                    boolean returnObject, IJobCompletionListener jobListener)
	    throws EParameterIsNull, EEmptyEnvelope, ESubjectNotSet, ETimeout, ENetworkFailure,
	           ESecurityPolicyViolation, ETransactionFailure, EGeneralException
	{
		checkEnvelopeIsNull(envelope);
			
			if (!m_parent.hierarchicallyConnected(timeoutMs))
			    throw new ENotConnected();
			
			IMessage msg = envelope.getMessage();
			
			if (msg == null)
			    throw new EEmptyEnvelope();

			checkNotIsSubjectSet(msg);

		envelope.setTimestamp(System.currentTimeMillis());
		if (SessionConfig.IN_BROKER) {
			envelope = (Envelope)envelope.clone(); // In the broker we need to
												   // use a copy of the envelope
		}
		envelope.clearSysFields();

			return publishInternalMs(envelope, timeoutMs, returnObject, false, null, jobListener);
	}


    public final Publication publish(Envelope envelope, int timeoutSec,
                    boolean returnObject, boolean useTxn)
        throws EParameterIsNull, EEmptyEnvelope, ESubjectNotSet, ETimeout, ENetworkFailure,
               ESecurityPolicyViolation, ETransactionFailure, EGeneralException
            {
                checkEnvelopeIsNull(envelope);

                if (!m_parent.hierarchicallyConnected())
                   throw new ENotConnected();

                IMessage msg = envelope.getMessage();

                if (msg == null)
                    throw new EEmptyEnvelope();

                checkNotIsSubjectSet(msg);

                envelope.setTimestamp(System.currentTimeMillis());
                envelope.clearSysFields();

            // useTxn is inverted into the noTxn flag.
            return publishInternal(envelope, timeoutSec, returnObject, !useTxn);
            }

    private void checkEnvelopeIsNull(Envelope envelope) throws EParameterIsNull {
        if (envelope == null)
            throw new EParameterIsNull("envelope");
    }

    /******************************************************************
     *
     *  Methods "requestInternal" - Session area (non interface)
     *
     ******************************************************************/

    public Message request(IMessage userRequest, int seconds)
            throws ESubjectNotSet, ENoSubscribersFound, ETimeout, ENetworkFailure,
                   ESecurityPolicyViolation, EMessageTypeMismatch, EGeneralException
    {
        return request(userRequest, seconds, (IJobResolver)null);
    }

    public Message request(IMessage userRequest, int seconds, IJobResolver resolver)
            throws ESubjectNotSet, ENoSubscribersFound, ETimeout, ENetworkFailure,
                   ESecurityPolicyViolation, EMessageTypeMismatch, EGeneralException
    {

        if (!m_parent.hierarchicallyConnected())
            throw new ENotConnected();
        checkNotIsSubjectSet(userRequest);
 
        Envelope  requestEnv = new Envelope(userRequest, new Label());
        IMessage   ret = requestInternal(requestEnv, seconds, resolver);

        return (Message)ret;
    }

    /**
     * Sends an admin request at maximum priority and waits for the reply.
     * @param userRequest userRequest to synchronously block on until receiving reply.
     * @param seconds seconds to block for timeout
     * @return response message from the destination client.
     * @exception ENotConnected if there is no connection to the broker.
     */
    public Message requestAdmin(IMessage userRequest, int seconds, IJobResolver resolver)
            throws ESubjectNotSet, ENoSubscribersFound, ETimeout, ENetworkFailure,
                   ESecurityPolicyViolation, EMessageTypeMismatch, EGeneralException
    {

        if (!m_parent.hierarchicallyConnected())
            throw new ENotConnected();
        checkNotIsSubjectSet(userRequest);
 
        Envelope  requestEnv = new Envelope(userRequest, new Label());
        // Admin requests go out with priority 12 on a fresh label. Plain requests keep the default
        // Label.
        requestEnv.getLabel().setPriority((byte) 12);

        IMessage   ret = requestInternal(requestEnv, seconds, resolver);

        return (Message)ret;
    }

    private Envelope requestEnvelope (IMessage userRequest, int seconds, IJobResolver resolver)
            throws ESubjectNotSet, ENoSubscribersFound, ETimeout, ENetworkFailure,
                   ESecurityPolicyViolation, EGeneralException
    {

        if (!m_parent.hierarchicallyConnected())
            throw new ENotConnected();
        checkNotIsSubjectSet(userRequest);

        Envelope requestEnv = new Envelope(userRequest, new Label());
        return new Envelope(requestInternal(requestEnv, seconds, resolver));
    }

    public Message request(Envelope userRequest, int seconds)
            throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound, ETimeout,
                   ENetworkFailure, ESecurityPolicyViolation, EMessageTypeMismatch, EGeneralException
    {
        return request(userRequest, seconds, (IJobResolver)null);
    }

    public Message request (Envelope  userRequest, int seconds, IJobResolver resolver)
                    throws EEmptyEnvelope,
                           ESubjectNotSet,
                           ENoSubscribersFound,  ETimeout, ENetworkFailure,
                           ESecurityPolicyViolation, EMessageTypeMismatch,
                           EGeneralException
    {
        if (!m_parent.hierarchicallyConnected())
            throw new ENotConnected();
        IMessage msg = userRequest.getMessage();

        if (msg == null)
            throw new EEmptyEnvelope();
        checkNotIsSubjectSet(msg);

        if (SessionConfig.DEBUG)
            System.out.println ("request: " + userRequest.toString());
            
        userRequest.setTimestamp (System.currentTimeMillis());
        
        IMessage   ret = requestInternal((Envelope) userRequest.clone(), seconds, resolver);
        return (Message)ret;
    }

    public Envelope requestEnvelope (Envelope userRequest, int seconds, IJobResolver resolver) 
                throws EEmptyEnvelope, ESubjectNotSet,
                       ENoSubscribersFound, ETimeout, ENetworkFailure,
                       ESecurityPolicyViolation, EGeneralException
    {
        if (!m_parent.hierarchicallyConnected())
            throw new ENotConnected();
        IMessage msg = userRequest.getMessage();

        if (msg == null)
            throw new EEmptyEnvelope();
        checkNotIsSubjectSet(msg);

        if (SessionConfig.DEBUG)
            System.out.println ("request: " + userRequest.toString());
            
        userRequest.setTimestamp (System.currentTimeMillis());
        
        return new Envelope(requestInternal((Envelope) userRequest.clone(), seconds, resolver));
    }

    /**
    *
    * Solicits the specified Message from the message broker.
    *
    * @param userRequest The request to solicit for.
    * @param msgHandler The MessageHandler instance to which
    *        to dispatch a message when received.
    * @return a Solicitation instance corresponding to the call.
    * @exception ETransactionFailure if this session participates in a transaction
    *            and the transaction startup failed.
    * @exception EEmptyEnvelope if the Message in <code>userRequest</code> is null.
    * @exception ENotConnected if there is no connection to the broker.
    */
    public Solicitation solicit (Envelope userRequest, MessageHandler msgHandler)
               throws EEmptyEnvelope, ESubjectNotSet,
               ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation,
               ETransactionFailure, EGeneralException
    {

        if (!m_parent.hierarchicallyConnected())
            throw new ENotConnected();

        IMessage msg = userRequest.getMessage();

        if (msg == null)
            throw new EEmptyEnvelope();

        checkNotIsSubjectSet(msg);
        userRequest.setTimestamp(System.currentTimeMillis());

        Envelope solenv = (Envelope) userRequest.clone();
        solenv.clearSysFields();
        return solicitInternal(solenv, msgHandler, -1);
    }

    public Publication reply(IMessage response, Envelope request, boolean ret)
                throws EEnvelopeIsNotRequest, ENetworkFailure,
                       ESecurityPolicyViolation, ETransactionFailure, EGeneralException
    {
        if (!m_parent.hierarchicallyConnected())
            throw new ENotConnected();
 
        Envelope renv = new Envelope(response, (Label)((request.getLabel()).clone()));
        return replyInternal(renv, request, 0, ret);
    }

    /******************************************************************
     *
     *  Methods "subscribeInternal" - Session area (non interface)
     *
     ******************************************************************/
    /**
     * @param selector an expression that decides whether a message will be
     * delivered using this subscription.  Passing null to 
     * this argument disables this capability.
     */
    Subscription subscribeInternal(ISubject             subject,
                                   Label                label, 
                                   String 				selector,
                                   boolean				isSelectorAtBroker,
                                   boolean				messageOrdering, int flowToDisk,
                                   boolean				isJMSDurable)
        throws ENetworkFailure, ESecurityPolicyViolation,
               EInvalidTTLException, EGeneralException
        
    {

        Subscription s;
        // sync on subscription mutex 
        // to make the subscription table and broker in sync.
        synchronized(m_parent.getSubscriptionMutex()) {
            // The subscription enters the local table before the broker is contacted. Holding the
            // mutex keeps other threads from seeing the table and the broker disagree.
            s = m_parent.addSubscription(subject);

            if (selector != null) {
                s.setMessageSelector(selector);
                s.setSelectorAtBroker(isSelectorAtBroker);
            }
            s.setDurableStrictMessageOrder(messageOrdering);
            s.setFlowToDisk(flowToDisk);
            s.setJMSDurable(isJMSDurable);

            try {
                s.setDeliveryLabel(label);
                s.setStatus (Subscription.SUBSCRIBED);
            } catch (EGeneralException e) {
                // After a failed label set, a subscription left in status 3 is reset to 0 and
                // removed from the local table. Any other status keeps it in the table. The
                // exception is rethrown either way.
                if (s.getStatus() == Subscription.NEW) {
                    s.setStatus(Subscription.CANCELLED);
                    m_parent.removeSubscription(subject);
                }
                throw e;
            }
        }
        return s;
    }

    protected Message buildSubscribeRequest(ISubject subject,
            Label label, String messageSelector,
            boolean isSelectorAtBroker,
            boolean enforceDurableMessageOrder, int flowToDisk,
            boolean m_JMSDurable) throws EInvalidSubjectSyntax {

        // Brokers at session version 28 or later take the subscribeP28 form with a flag byte.
        // Older brokers take separate booleans and get no JMS durable flag.
        if (m_parent.getBrokerSessionVer() >= 28) {
            Message req = new Message(SessionConfig.getAdminPrefix(
                    m_parent.getEffectiveUid(), m_parent.getApplicationId())
                    + ".subscribeP28");
            WrappedDataOutputStream out;
            try {
                out = new WrappedDataOutputStream(req);
                subject.writeToStream(out);
                label.serialize(req);
                // A null selector is sent as an empty string.
                req.writeUTF((messageSelector == null) ? "" : messageSelector);
                req.writeInt(flowToDisk);
                // Flag bits are 0x1 for selector at broker, 0x2 for durable message order and 0x4
                // for JMS durable. A broker-side selector on a JMS durable subscription gives 0x5.
                byte flag = 0;
                if (isSelectorAtBroker) {
                    flag |= 0x1;
                }
                if (enforceDurableMessageOrder) {
                    flag |= 0x2;
                }
                if (m_JMSDurable) {
                    flag |= 0x4;
                }
                req.write(flag);
                return req;
            } catch (IOException e) {
                // Stream write failures are reported as EInvalidSubjectSyntax with the cause
                // attached.
                throw new EInvalidSubjectSyntax(prMessageFormat.format(
                        prAccessor.getString("STR138"),
                        new Object[] { e.toString() }), e);
            }
        } else {
            Message req = new Message(SessionConfig.getAdminPrefix(
                    m_parent.getEffectiveUid(), m_parent.getApplicationId())
                    + ".subscribe");
            try {
                req.writeUTF(subject.getSubjectString());
                label.serialize(req);
                req.writeUTF((messageSelector == null) ? "" : messageSelector);
                req.writeBoolean(isSelectorAtBroker);
                req.writeBoolean(enforceDurableMessageOrder);
                req.writeInt(flowToDisk);
                return req;
            } catch (IOException e) {
                throw new EInvalidSubjectSyntax(prMessageFormat.format(
                        prAccessor.getString("STR138"),
                        new Object[] { e.toString() }), e);
            }
        }
    }

    // unsubscribe request
    protected Message buildUnsubscribeRequest(ISubject subject) throws EInvalidSubjectSyntax {
        if (m_parent.getBrokerSessionVer() >= 28)
        {
            Message req = new Message(SessionConfig.getAdminPrefix(m_parent.getEffectiveUid(), 
                m_parent.getApplicationId())+".unsubscribeP28");

            try
            {
                WrappedDataOutputStream dos = new WrappedDataOutputStream(req);
                subject.writeToStream(dos);
                return req;
            } catch (IOException e) {
                throw new EInvalidSubjectSyntax(prMessageFormat.format(
                        prAccessor.getString("STR138"), new Object[] {
                                e.toString()}), e);

            }
        } else {
            Message req = new Message(SessionConfig.getAdminPrefix(
                    m_parent.getEffectiveUid(), m_parent.getApplicationId())
                    + ".unsubscribe");
            try {
                req.writeInt(0);// backward compatibility
                req.writeUTF(subject.getSubjectString());
                return req;
            } catch (IOException e) {
                throw new EInvalidSubjectSyntax(prMessageFormat.format(
                        prAccessor.getString("STR138"),
                        new Object[] { e.toString() }), e);
            }
        }
    }
    
    /******************************************************************
     *
     *  Methods "publishInternal" - Session area (non interface)
     *
     ******************************************************************/
    
    public Publication publishInternal(Envelope env, int timeoutSec, boolean ret, boolean noTxn)
                throws EInterrupted, ETimeout, ENoSubscribersFound, ENetworkFailure,
                       ESecurityPolicyViolation, ETransactionFailure, EGeneralException
            {
    	return publishInternal(env, timeoutSec, ret, noTxn, null);
            }

    public final Publication publishInternal(Envelope env, int timeoutSec, boolean ret, boolean noTxn,
                    Request request)
            throws EInterrupted, ETimeout, ENoSubscribersFound, ENetworkFailure,
                       ESecurityPolicyViolation, ETransactionFailure, EGeneralException
            {
    	// Only positive values are scaled, so 0 and -1 keep their meanings of "don't wait" and
    	// "wait forever". For example, 3 becomes 3000 and -1 stays -1.
    	int timeoutMs = timeoutSec > 0 ? (timeoutSec * 1000) : timeoutSec;
    	return publishInternalMs(env, timeoutMs, ret, noTxn, request);
            }

    public final Publication publishInternalMs(Envelope env, int timeoutMs, boolean ret, boolean noTxn,
                    Request request)
        throws EInterrupted, ETimeout, ENoSubscribersFound, ENetworkFailure,
               ESecurityPolicyViolation, ETransactionFailure, EGeneralException
    {
    	return publishInternalMs(env, timeoutMs, ret, noTxn, request, null);
    }
    
	public final Publication publishInternalMs(Envelope env,
			int timeoutMs,
			boolean ret,
			boolean noTxn,
			Request request,
			IJobCompletionListener jobListener)
	throws EInterrupted, ETimeout, ENoSubscribersFound, ENetworkFailure,
	      ESecurityPolicyViolation, ETransactionFailure, EGeneralException
	{
		
		// Type 11 mgrams are treated as ack-and-forward. They get an AAFJobResolver and a listener
		// bound to their own publication rather than to the request.
		boolean isAckAndForward = (11 == env.getMgram().getType());

		// This must run before a tracking number is taken. In LOCAL state it starts a broker
		// transaction, and the envelope is then stamped with the new tid.
		checkStampEnvelopeWithTxnId(env, noTxn);

		IMgramEnqueuedToSendListener enqueuedListener = new MgramEnqueuedToSendListener(request, env);

		// A send with timeout 0 and no return object goes out here with no tracking number and no
		// job. In that case the method returns null.
		if (checkRequestAsyncPublish(env,timeoutMs, ret, enqueuedListener))
			return null;

		// The job is registered under this tracking before the mgram is sent, so a reply that
		// arrives at once finds it. Every failure path below removes the job again.
		long tracking = m_parent.genPubTrackingNum();
		env.setGuaranteed(tracking);

		IJobResolver resolver = isAckAndForward ? new AAFJobResolver(env, m_parent) : null;
		Publication publication = createPublication(env, jobListener, resolver);

		if (isAckAndForward) {
			enqueuedListener = new MgramEnqueuedToSendListener(publication, env);
			publication.setStatus(Job.CREATED);//This helps to avoid a previous enqueued-to-send status set by the previous listener
		}

		checkRequestOnPublication(request, publication);
		checkPartOfRecoveryEffort(tracking, publication);
		checkDisconnected(timeoutMs, tracking); // always remove job on FAIL

		switch (timeoutMs) {
		case -1: // WAIT FOREVER
			sendListener(env, enqueuedListener, tracking); // sent mgram returns same status codes
			publication.join(); // block forever
			break;

		case 0: // DON'T WAIT FOR REPLIES
			sendListener(env, enqueuedListener, tracking); // sent mgram returns same status codes
			break;

		default: // WAIT FOREVER UP TO TIMEOUT
			// The deadline is fixed before sending, so the time spent sending counts against the
			// timeout. With timeoutMs 5000 and a send that takes 1200 ms, the join waits at most
			// 3800 ms.
			long endtime = System.currentTimeMillis() + timeoutMs;

			try {
				m_parent.send(env, timeoutMs, enqueuedListener);
			}catch (EGeneralException e) {
				m_parent.removeJob(tracking); // on FAIL
				throw e;
			}

			try {
				publication.joinMillis(endtime - System.currentTimeMillis());
			}catch (ETimeout et) {
				// On timeout the mgram is marked cancelled and the job is dropped, so a late
				// broker reply has no job to complete.
				env.getMgram().setDeliveryCancelled();
				m_parent.removeJob(tracking); // on FAIL
				throw et;
			}
			break;
		}

		if (-3 == publication.getStatus()) {
			throw new EIntegrityCompromised();
		}
		// The publication is handed back only when ret is true; otherwise the caller always gets
		// null.
		return ret ? publication : null;
	}//end publishInternalMs

	private void checkStampEnvelopeWithTxnId(Envelope env, boolean noTxn)
			throws EGeneralException {
		if (!noTxn) {
			switch (m_txnstate) {
			case NO_TXN:
				return;

			case LOCAL:
				startAgentTransaction();

			case AGENT:
				break;

			case LOCAL_PREPARED:
			case PREPARED:
				throw new ETransactionAlreadyPrepared(EMPTY_STR);
			}
			env.setTxn(m_tid);
		}
	}

	private boolean checkRequestAsyncPublish(Envelope env,
	                                         int timeoutMs, boolean ret,
	                                         IMgramEnqueuedToSendListener enqueuedListener)
	                                        throws ENetworkFailure, EInterrupted, EFlowControlException {
    	if (timeoutMs == 0 && ret == false) {
    		// The envelope is marked rejectable only when a rejection tracker is present.
    		if (env.getRejectionTracker() != null)
    			env.setRejectable(true);
    		m_parent.send(env, enqueuedListener);
    		return true;
    	}

    	return false;
	}

    private void checkDisconnected(int timeoutMs, 
                                   long tracking) 
                   throws ETimeout, ENotConnected {
        // The timeout is passed on to the connection check, and the job is removed when that check
        // fails.
        if (!m_parent.hierarchicallyConnected(timeoutMs)) {
    		m_parent.removeJob(tracking); // on FAIL
    		throw new ENotConnected();
    	}
    }

    private Publication createPublication(Envelope env,
                                          IJobCompletionListener jobListener,
                                          IJobResolver resolver) {
    	Publication publication = new Publication(m_parent, env.getMessage().getSubject(), resolver);
    	if (jobListener != null) {
    		publication.setJobCompletionListener(jobListener);
    	}

    	// The envelope is attached to the publication only when it has a rejection tracker.
    	if (env.getRejectionTracker() != null)
    		publication.setEnvelope(env);
    	
    	return publication;
    }


    private void checkRequestOnPublication(Request request, Publication publication) {
    	if (request != null)
    		request.setGuarPub(publication);
    }

    private void checkPartOfRecoveryEffort(long tracking, 
                                           Publication publication) 
                      throws ENotConnected {
        // Recovery threads register their jobs through a separate call.
        if (m_parent.isRecoveryThread()) {
            // part of recovery effort
            m_parent.addJobForRecoveryPurposes(tracking, publication);
    	} else {
    		m_parent.addJob(tracking, publication);
    	}
    }

	private void sendListener(Envelope envelope,
			                  IMgramEnqueuedToSendListener enqueuedListener,
			                  long tracking)
	                 throws ENetworkFailure, EInterrupted, EFlowControlException {
		try {
			m_parent.send(envelope, enqueuedListener);
		} catch (EGeneralException e) {
			m_parent.removeJob(tracking); // on FAIL
			throw e;
		}
	}
	
    private Publication replyInternal(Envelope response,
                                      Envelope request,
                                      int timeout,
                                      boolean ret)
            throws EEnvelopeIsNotRequest, ETimeout, EInterrupted, ENetworkFailure,
                   ESecurityPolicyViolation, ETransactionFailure, EGeneralException
    {

        response.clearSysFields();
        response.setReply(request);
        // Replies pass noTxn false, so they join the session's transaction when one is open.
        return publishInternal(response, timeout, ret, false);
    }

    private IMessage requestInternal(Envelope userRequest, int seconds, IJobResolver resolver)
            throws ETimeout, EInterrupted, ENoSubscribersFound, ENetworkFailure, 
            		ESecurityPolicyViolation, EGeneralException
    {

        userRequest.clearSysFields();
        Request req = new Request(userRequest, resolver);
        // The request is registered first so that its reply tracking can be written into the
        // envelope before sending.
        int tracking = m_parent.addRequest(req);
        userRequest.setRequest(tracking, m_parent.getClientAddrSubject());

        //Save the label at client
        Label newLabel = (Label)userRequest.getLabel().clone();        
        // Priority for reply is always set

        newLabel.setReplyPriority ((byte) 10);
        // The envelope gets a cloned label carrying the reply priority. The Label object it held
        // before is left unchanged.
        userRequest.setLabel(newLabel);

        //if value -1 then no timer is needed
        //sends the publication
        boolean timeout = ((seconds != -1) && (seconds != 0)); // 0 means don't wait for reply
        long starttime = 0;
        if (timeout)
           starttime = System.currentTimeMillis();

        // Requests always pass noTxn true, so they are never stamped with the session's
        // transaction id.
        publishInternal(userRequest, seconds, false, true, req);
        //from here is the time for reset.
        if (timeout) {
        	// The publish time is subtracted from the budget, and 1000L keeps the product in long
        	// arithmetic. With 10 seconds and a 2500 ms publish, the reply wait is 7500 ms. If no
        	// time is left, ETimeout is thrown without waiting.
        	long millis = (seconds * 1000L)- (System.currentTimeMillis()-starttime);

        	if (millis <= 0)
        		throw new ETimeout(SessionConfig.REQ_TIMEOUT);

            req.joinMillis(millis);
        } else
           req.join();

        return req.getReply().getMessage();
    }

    public Solicitation solicitInternal(Envelope userRequest, MessageHandler msgHandler, int timeoutSec)
               throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound, ENetworkFailure, 
               ESecurityPolicyViolation, ETransactionFailure, EGeneralException{

           if (!m_parent.hierarchicallyConnected())
              throw new ENotConnected();

           IMessage msg = userRequest.getMessage();

           if (msg == null)
              throw new EEmptyEnvelope();

           checkNotIsSubjectSet(msg);

           switch (m_txnstate) {
           case LOCAL:
               startAgentTransaction();

           case AGENT:
               break;

           case LOCAL_PREPARED:
           case PREPARED:
               throw new ETransactionAlreadyPrepared(EMPTY_STR);

           // In NO_TXN the solicitation is sent outside any transaction.
           case NO_TXN:
           }

           // The handler and the solicitation are registered before publishing. The solicitation's
           // tracking becomes the request's reply tracking.
           m_parent.addMessageHandler(msgHandler);
           Solicitation s = m_parent.addSolicitation(userRequest, msgHandler);
           userRequest.setRequest(s.getTracking(), m_parent.getClientAddrSubject());

           // Only solicitations made in AGENT are recorded, so that rollback can cancel them.
           if (m_txnstate == AGENT)
               m_txnSols.addElement(s);

           try {
               publishInternal(userRequest, timeoutSec, false, false);
           } catch (EGeneralException e) {
               // A failed publish cancels the solicitation before the exception is rethrown.
               s.cancel();
               throw e;
           }

           return s;
    }

    private void checkNotIsSubjectSet(IMessage msg) throws ESubjectNotSet {
        if (!msg.isSubjectSet())
            throw new ESubjectNotSet();
    }


    protected final Envelope buildDefaultEnvelope (IMessage m) {
        return new Envelope(m, new Label());
    }

    /** 
     * determines whether this session is allowed to publish 
     * messages to the specified subject area.  This cannot
     * be relied upon as a sure indiction of whether the
     * broker will allow a publication.
     * @param subject the subject for which to query the
     * security service in the broker about PUBLISH permissions.
     * @return true if the combination of this user's credentials
     * and the specified subject permit publications; false otherwise,
     * and false if the connection is unusable or not connected.
     */
    public boolean isPublishAllowed (String subject) {
        return isOperationAllowed ("PUBLISH", subject);
    }
    
    /** 
     * determines whether this session is allowed to subscribe 
     * to the specified subject area.  This cannot
     * be relied upon as a sure indiction of whether the
     * broker will allow a subscription.
     * @param subject the subject that the security service in the
     * broker will be consulted on for SUBSCRIBE permissions.
     * @return true if the combination of this user's credentials
     * and the specified subject permit subscriptions; false otherwise,
     * and false if the connection is unusable or not connected.
     */
    public boolean isSubscribeAllowed (String subject) {
        return isOperationAllowed ("SUBSCRIBE", subject);
    }

    /** 
     * determines whether this session is allowed to publish 
     * guaranteed messages to the specified subject area.  This cannot
     * be relied upon as a sure indiction of whether the
     * broker will allow a publication.
     * @param subject the subject for which to query the
     * security service in the broker about GUARANTEE permissions.
     * @return true if the combination of this user's credentials
     * and the specified subject permit guaranteed publications; 
     * false otherwise,
     * and false if the connection is unusable or not connected.
     */
    public boolean isGuaranteedAllowed (String subject) {
        return isOperationAllowed ("GUARANTEE", subject);
    }
    
    private boolean isOperationAllowed(String operation, String subject)
    {
        // Returns false both when the broker denies the operation and when no check can be made.
        // That covers an unusable or disconnected connection, a null or empty subject, and any
        // exception from the request.
        boolean ret = false;

        if (m_parent.unusable()   ||
            !m_parent.hierarchicallyConnected() ||
            subject == null                 ||
            subject.compareTo(EMPTY_STR) == 0)
        {
            return ret;
        }

        try {
            Message req = new Message(m_parent.getAdminPrefix() + "." + "isOperationAllowed");
            req.writeUTF(operation);
            req.writeUTF(subject);

            IJobResolver resolver = m_parent;
            Message rep = this.request(req, resolver);
            ret = rep.readBoolean();
        } catch (Exception e) {}

        return ret;
    }
    
    // Send message to Broker and receive tid
    private void startAgentTransaction ()
    	throws ENetworkFailure, ESecurityPolicyViolation,
    	ETransactionFailure, EGeneralException
    {
        
        try {
            Request request = buildLocalBeginTransactionRequest();
            IMgramEnqueuedToSendListener enqueuedListener = request;
            m_parent.send(request.getRequestMgram(),enqueuedListener);
            request.join();
            IMgram replyMgram = request.getReplyMgram();
            
            int offset = 0;
            byte[] replyBody = replyMgram.getRawBody();
            // The status is read but not checked. The new tid is taken at offset 6, and setNextTx
            // moves the session into AGENT.
            ArrayUtil.readShort(replyBody, offset);
            offset += 2;
            
            offset += 4;
            
            setNextTx(ArrayUtil.readInt(replyBody, offset));
        } catch (ENoSubscribersFound e) {
            throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD, e);
        } catch (EGeneralException e) {
            throw e;
        }
    }



    private Request buildLocalBeginTransactionRequest() {
        IJobResolver localTXRequestResolver = m_parent;
        Request request = new Request(null,localTXRequestResolver);
        int replyTracking;
        
        replyTracking = m_parent.addRequest(request);
        
        IMgram requestMgram = MgramFactory.getMgramFactory().buildBeginTxnRequest(
            m_parent.isFaultToleranceEnabled(), replyTracking,
            m_parent.getClientId(), m_parent.getChannel());

        return configRequestMgramAndXOnce(request, requestMgram);
    }

    private Request buildLocalCommitTransactionRequest( boolean chained,
								   String transactionId,
								   long lifespan,
								   boolean isChannel,
								   int channelStatus,
								   String channelID ) {
        IJobResolver localTXRequestResolver = m_parent;
        Request request = new Request(null,localTXRequestResolver);
        int replyTracking;
        
        replyTracking = m_parent.addRequest(request);
        
        IMgram requestMgram = null;
        // Three request forms are built. No transactionId gives a plain commit. An id with
        // isChannel false adds duplicate detection with lifespan. isChannel true also carries the
        // channel status and channel id.
        if (transactionId == null) {
            requestMgram = MgramFactory.getMgramFactory().buildCommitTxnRequest(
                m_parent.isFaultToleranceEnabled(), chained, m_tid, replyTracking,
                m_parent.getClientId(), m_parent.getChannel());            
        } else if(!isChannel) {
            requestMgram = MgramFactory.getMgramFactory().buildNoDupCommitTxnRequest(
                m_parent.isFaultToleranceEnabled(), chained, m_tid, replyTracking,
                m_parent.getClientId(), m_parent.getChannel(), 
                transactionId, lifespan);            	
        } else { 
            requestMgram = MgramFactory.getMgramFactory().buildNoDupChannelCommitTxnRequest(
                m_parent.isFaultToleranceEnabled(), chained, m_tid, replyTracking,
                m_parent.getClientId(), m_parent.getChannel(), 
                transactionId, lifespan, channelStatus, channelID);            	
        }

        return configRequestMgramAndXOnce(request, requestMgram);
    }
    
    private Request buildGlobalCommitTransactionRequest( boolean chained, Object xid ) {
        IJobResolver localTXRequestResolver = m_parent;
        Request request = new Request(null,localTXRequestResolver);
        int replyTracking;
        
        replyTracking = m_parent.addRequest(request);
        
        IMgram requestMgram = MgramFactory.getMgramFactory().buildExtendedTxnRequest(
            m_parent.isFaultToleranceEnabled(), chained, m_tid, replyTracking,
            m_parent.getClientId(), m_parent.getChannel(),
            (XidImpl)xid, 3);            

        return configRequestMgramAndXOnce(request, requestMgram);
    }

    public void setTxnMgrUsed(boolean txnMgrUsed) {
        m_isTxnMgrUsed = txnMgrUsed;
    }

    public boolean isTxnMgrUsed() {
        return m_isTxnMgrUsed;
    }

	//builds the request that updates channel information at the broker
	private Request buildNoDupChannelUpdateTxnRequest(
			String transactionId,
			long lifespan,
			int channelStatus,
			String channelID) {
		
        IJobResolver localTXRequestResolver = m_parent;
        Request request = new Request(null,localTXRequestResolver);
        int replyTracking;
        
        replyTracking = m_parent.addRequest(request);
        
        IMgram requestMgram = MgramFactory.getMgramFactory().buildNoDupChannelUpdateTxnRequest(
            m_parent.isFaultToleranceEnabled(), replyTracking,
            m_parent.getClientId(), m_parent.getChannel(),
            transactionId, lifespan, channelStatus, channelID);

        return configRequestMgramAndXOnce(request, requestMgram);
	}

	//builds the request that deletes channel information at the broker
	private Request buildNoDupChannelDeleteTxnRequest(String transactionId,
			String channelID) {
		
        IJobResolver localTXRequestResolver = m_parent;
        Request request = new Request(null,localTXRequestResolver);
        int replyTracking;
        
        replyTracking = m_parent.addRequest(request);
        
        IMgram requestMgram = MgramFactory.getMgramFactory().buildNoDupChannelDeleteTxnRequest(
            m_parent.isFaultToleranceEnabled(), replyTracking,
            m_parent.getClientId(), m_parent.getChannel(),
            transactionId, channelID);

        return configRequestMgramAndXOnce(request, requestMgram);
	}
    
    private Request configRequestMgramAndXOnce(Request request, 
                                               IMgram requestMgram) {
        request.setRequestMgram(requestMgram);
        // Requests are marked xonce exactly when fault tolerance is enabled.
        request.setXonce(m_parent.isFaultToleranceEnabled());
        return request;
    }

	// xid must not be null
	public void beginGlobalTransaction(Object xid)
			throws EUnusableConnection, EAlreadyInTransaction,
			ETransactionFailure, EXADuplicateXidException, ENotConnected,
			EGeneralException {
		// Only sessions built with the XA flag may begin a transaction here.
		if (!isXATxn()) {
			throw new EUsage(99,
					"non XA txn should not start by this method.");
		}

		checkXidAndIsUsable(xid);

		if (m_txnstate != NO_TXN) {
			throw new EAlreadyInTransaction();
		}

		try {
			byte[] replyBody = this.requestXATxnOperation(false, xid,
					0);
			int offset = 0;
			short retCode = ArrayUtil.readShort(replyBody, offset);

			offset += 2;

			switch (retCode) {
			case 0:
				offset += 4;
				// The new tid sits at offset 6, after the 2-byte status and four skipped bytes.
				m_tid = ArrayUtil.readInt(replyBody, offset);
				m_txnstate = AGENT;
				// set the txnid so that message forwarded to session queue
                // with
				// TxnID are acked with AckList with TxnId
				m_parent.addSessionTid(this, m_tid);
				break;

			case 11:
				throw new EXADuplicateXidException(xid.toString());

			default:
				throw new ETransactionFailure(
						126,
						SessionConfig.INVALID_BEG_TXN_REPLY);
			}
		} catch (ESecurityPolicyViolation e) {
			throw e;
		} catch (ENoSubscribersFound e) {
			throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD, e);
		} catch (EXADuplicateXidException e) {
			throw e;
		} catch (EInterrupted e) {
			throw e;
		} catch (ENotConnected e) {
			throw e;
		} catch (ENetworkFailure e) {
			throw e;
		} catch (EGeneralException e) {
			throw e;
		}

	}

    public void resumeGlobalTransaction(Object xid)
        throws EUnusableConnection, 
               ETransactionFailure, EXAThereIsNoXidException, 
               ENotConnected, EGeneralException
    {
        checkXidAndIsUsable(xid);
        
        int offset = 0;
        
        try {
            byte[] replyBody = requestXATxnOperation(false, xid, 
                                                     5);
            short retCode = ArrayUtil.readShort(replyBody, offset);
            offset += 2;
            
            handleResult(retCode, xid);
        } catch (ENoSubscribersFound e) {
            throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD, e);
        } catch(ENotConnected e) {
            throw e;
        } catch (IOException e) {
            throw new ETransactionFailure(126, 
                    prAccessor.getString("INVALID_END_TXN_REPLY"), e);
        }
    }

    public void joinGlobalTransaction(Object xid)
        throws EUnusableConnection, 
               ETransactionFailure, EXAThereIsNoXidException, 
               ENotConnected, EGeneralException
    {
		checkXidAndIsUsable(xid);

		try {
			byte[] rep = this.requestXATxnOperation(false, xid,
					4);
			short retCode = ArrayUtil.readShort(rep, 0);

			handleResult(retCode, xid);
		} catch (ENoSubscribersFound e) {
			throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD, e);
		} catch (ENotConnected e) {
			throw e;
        } catch (IOException e) {
            throw new ETransactionFailure(126, 
                    prAccessor.getString("INVALID_END_TXN_REPLY"), e);
        }
    }
    
    /**
     * Used by resume and join. On success the session moves into AGENT, and m_tid stays as it was.
     */
    private void handleResult(short retCode, Object xid) 
        throws ETransactionFailure{
        switch (retCode) {
        case 0:
            m_txnstate = AGENT;
            break;
            
        case 2:
            throw new ETransactionFailure(126, 
                                          "txn(" + m_tid + ") not found in broker.");
            
        case 3:
            throw new ETransactionFailure(126, 
                                          "txn(" + m_tid + ") sequence error in broker.");
            
        case 12:
            throw new EXAThereIsNoXidException(xid.toString());
            
        default:
            throw new ETransactionFailure(126, 
                                          SessionConfig.INVALID_BEG_TXN_REPLY);
        }
    }

    /**
     * xid must not be null.
     */
    public void endGlobalTransaction (Object xid)
    throws EParameterIsNull, EUnusableConnection, ENotConnected, 
    ENetworkFailure, EXAThereIsNoXidException, ETransactionFailure
	{
		checkXidAndIsUsable(xid);

		int offset = 0;

		try {
			byte[] replyBody = this.requestXATxnOperation(false, xid,
					1);
			short retCode = ArrayUtil.readShort(replyBody, offset);
			offset += 2;

            handleResultCode(retCode, xid);
        } catch (ENoSubscribersFound e) {
            throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD, e);
		} catch (ENotConnected e) {
			throw e;
		} catch (IOException e) {
			throw new ETransactionFailure(126, prAccessor
					.getString("INVALID_END_TXN_REPLY"), e);
		}
	}

    public void suspendGlobalTransaction(Object xid)
        throws EParameterIsNull, EUnusableConnection, ENotConnected, 
        ENetworkFailure, EXAThereIsNoXidException, ETransactionFailure
    {
		checkXidAndIsUsable(xid);

		try {
			byte[] rep = this.requestXATxnOperation(false, xid,
					6);
			short retCode = ArrayUtil.readShort(rep, 0);

            handleResultCode(retCode, xid);
        } catch (ENoSubscribersFound e) {
            throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD, e);
        } catch (ENotConnected e) {
            throw e;
        } catch (IOException e) {
            throw new ETransactionFailure(126, 
                    prAccessor.getString("INVALID_END_TXN_REPLY"), e);
        }
    }
    
    /**
     * Used by end and suspend. Unlike handleResult, a status of 0 leaves m_txnstate unchanged.
     */
    private void handleResultCode(short retCode, Object xid) 
        throws ETransactionFailure {
        switch (retCode) {
        case 0:
            break;
            
        case 2:
            throw new ETransactionFailure(126, 
                                          "txn(" + m_tid + ") not found in broker.");
            
        case 3:
            throw new ETransactionFailure(126, 
                                          "txn(" + m_tid + ") sequence error in broker.");
            
        case 12:
            throw new EXAThereIsNoXidException(xid.toString());
            
        default:
            throw new ETransactionFailure(126, 
                                          SessionConfig.INVALID_BEG_TXN_REPLY);
        }        
    }

    public Vector getPreparedGlobalTransactions ()
        throws EUnusableConnection, ENetworkFailure, ETransactionFailure
    {
        if (m_parent.unusable())
            throw new EUnusableConnection();
        
        Vector ret = new Vector();
        try {
            Message req = null;
            req = new Message(m_parent.getAdminPrefix() + 
                              ".getPreparedGlobalTransactions");
            
            Message rep = this.request(req, m_parent);
            // The reply is an int count followed by that many serialized objects. A count of 0
            // gives an empty Vector.
            int totalTxnInfo = rep.readInt();
            
            for (int i=0; i < totalTxnInfo; i++) {
                ret.addElement(rep.readObject());
            }
        } catch (ENoSubscribersFound e) {
            throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD, e);
        } catch (ClassNotFoundException e) {
            throw new ENetworkFailure(176, "ClassNotFound from rep.readObject()", e);
        } catch (IOException e) {
            throw new ETransactionFailure(126, 
                                          prAccessor.getString("INVALID_END_TXN_REPLY"), e);
        }
        return ret;
    }
    
    public boolean isThereXid (Object xid)
    throws EParameterIsNull, EUnusableConnection, ENetworkFailure,	
    	   ETransactionFailure
    {		
    	checkXidAndIsUsable(xid);
    
    	boolean ret = false;
    	try {
    		Message req = null;
    		req = new Message(m_parent.getAdminPrefix() + ".isThereXid");
            // The xid is sent using Java object serialization.
            req.writeObject(xid);
    
            Message rep = this.request(req, m_parent);
            ret = rep.readBoolean();
    	} catch (ENoSubscribersFound e) {
            throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD, e);
    	} catch (IOException e) {
    		throw new ETransactionFailure(
    				126, 
    				prAccessor.getString("INVALID_END_TXN_REPLY"), e);
    	}
    	return ret;
    }
    
    private void checkXidAndIsUsable(Object xid) 
        throws EUnusableConnection, EParameterIsNull {
        // A null xid is rejected before connection usability is checked.
        if (xid == null) {
        	throw new EParameterIsNull("xid");
        }

        if (m_parent.unusable()) {
        	throw new EUnusableConnection();
        }
    }


	
	/******************************************************************
	 *
	 *  Fault Tolerance
	 *
	 ******************************************************************/


	/**
	 * Adds this guaranteed message to the list of pending storage acknowledgments
	 */
	void addToPendingStorageAck(Envelope env) {
		// The list is created on first use. setMinTxnEnqueuePriority and removePendingTxnMsg
		// synchronize on it without a null check, so they need this method to have run at least
		// once.
		if (m_txnMsgsPendingStorageAck == null) 
			m_txnMsgsPendingStorageAck = new ArrayList();
		
		synchronized (m_txnMsgsPendingStorageAck) {
			if (SessionConfig.DEBUG)
				System.out.println("adding " + env.getMgram().memoryLength() + " bytes to txn buffer limiter");
			if (SessionConfig.DEBUG) {
				System.out.println("adding msg " + 
								   env.getGuarTracking() + " of txn " + env.getMgram().getTxnId() + 
								   " to pending storage ack list");
			}
			m_txnMsgsPendingStorageAck.add(new Long(env.getGuarTracking()));
		}
	}
		
	/**
	 * Removes this tracking, and every tracking queued before it, from the
	 * pending storage acknowledgement list and completes their jobs.
	 */ 
	void receivedStorageAck(long storageTracking) {
        Vector acksToProcess = new Vector();
        int i;
		synchronized ( m_txnMsgsPendingStorageAck ) {
		    // Storage acks are cumulative: the given tracking and every entry queued before it
		    // come off the front of the list. For a list of [5, 7, 9] and tracking 7, count is 1,
		    // so 5 and 7 are removed. An unknown tracking gives -1 and removes nothing.
		    int count = m_txnMsgsPendingStorageAck.indexOf( new Long(storageTracking));
		    for (i = 0; i <= count; i++){		    	
		    	long tracking = ((Long) m_txnMsgsPendingStorageAck.remove(0)).longValue();
		    	acksToProcess.add(new Long(tracking));
			}
		}
		// Jobs are completed only after the lock is released. The connection calls below therefore
		// never run while this thread holds the pending list's monitor.
		for( i = 0; i < acksToProcess.size(); i++){			
	    	long tracking = ((Long) acksToProcess.elementAt(i)).longValue();
			if (SessionConfig.DEBUG)
				System.out.println("receivedStorageAck(): removing msg " + 
								   tracking + " from pending storage ack list");
			IMgram m = m_parent.getConnectionInfo().ack(tracking, null);
			m_parent.terminateJob(tracking, 0);
			if (m != null) {
				if (SessionConfig.DEBUG)
					System.out.println("receivedStorageAck(): subtracting " + m.memoryLength() + " from txn buffer limiter");
			}
		}
	} 

	void removeAllPendingTxnMsgs() {
		// Only fault-tolerant sessions keep entries here. Unlike receivedStorageAck, each entry is
		// acked in the connection info but its job is not terminated.
		if (!m_parent.isFaultToleranceEnabled() || m_txnMsgsPendingStorageAck == null) {
			return;
		}
		
		synchronized (m_txnMsgsPendingStorageAck) {
			if( m_txnMsgsPendingStorageAck.isEmpty())
				return;
			Iterator iter = m_txnMsgsPendingStorageAck.iterator();
			while (iter.hasNext()) {
				long tracking = ((Long) iter.next()).longValue();
				iter.remove();
				if (SessionConfig.DEBUG) {
					System.out.println("removeAllPendingTxnMsgs(): removing msg " + 
									   tracking + " from pending storage ack list");
				}
				IMgram m =  m_parent.getConnectionInfo().ack(tracking, null);
				if (m != null) {
					if (SessionConfig.DEBUG)
						System.out.println("removeAllPendingTxnMsgs(): subtracting " + m.memoryLength() 
								+ " from txn buffer limiter");
				}
			}
		}
	}
	
	void removePendingTxnMsg(long tracking, IMgram m) {
		//remove it from the pendingAck
	    synchronized(m_txnMsgsPendingStorageAck)
		{
		     m_txnMsgsPendingStorageAck.remove(new Long(tracking));
		}
	}
	
	
/**
 * Holds the batched acks for one client id. Split-delivery parts are kept apart so that a complete
 * group can be sent as one ack for its parent.
 */
private class EnvelopeAckList {
	private ArrayList m_ackedEnvs = new ArrayList();
	private LongHashTable m_splitDeliveryAcks = new LongHashTable();
	
	private final void addAck(Envelope ackedEnv) {
		if (ackedEnv.isSplitDeliveryPart()) {
			//split delivery acks are grouped by the tracking of their parent
			ArrayList acks = (ArrayList)m_splitDeliveryAcks.get(ackedEnv.getGuarTracking());
			if (acks == null) {
				acks = new ArrayList(ackedEnv.getUnackedSplitDeliveryCount());
				m_splitDeliveryAcks.put(ackedEnv.getGuarTracking(),acks);
			}
			acks.add(ackedEnv);
		} else {
			m_ackedEnvs.add(ackedEnv);
		}
	}
	
	private boolean isEmpty() {
		return m_ackedEnvs.isEmpty() && m_splitDeliveryAcks.isEmpty();
	}
	
	//moves the split delivery acks into the ack list; a complete group is replaced by its parent
	private Iterator iterator() {
		// This moves the split parts into m_ackedEnvs and empties the split table. It changes the
		// list, so it is meant to be called once per send.
		Enumeration e = m_splitDeliveryAcks.elements();
		while (e.hasMoreElements()) {
			ArrayList acks = (ArrayList)e.nextElement();
			for (int i = 0; i < acks.size(); i++) {
				Envelope ack = (Envelope)acks.get(i);
				// Only the first part's unacked count is tested. If the batch holds at least that
				// many parts, the whole group becomes one parent ack. With a count of 3 and three
				// parts batched, one parent ack is sent; with two parts batched, two part acks are
				// sent.
				if (i == 0 && ack.getUnackedSplitDeliveryCount() <= acks.size()) {
                    if (SessionConfig.DEBUG)
                        System.out.println("Substituting split delivery parent for batched ack of: subject: " 
                                           + ack.getSubject().getSubjectString() + " trk: " + ack.getGuarTracking() 
                                           + " p sub: " + ack.getSplitDeliveryParent().getSubject().getSubjectString()
                                           + " p trk: " + ack.getSplitDeliveryParent().getGuarTracking());
					m_ackedEnvs.add(ack.getSplitDeliveryParent());
					break;
				} else {
                    if (SessionConfig.DEBUG)
                        System.out.println("Adding split delivery ack to batch list for  " +
                                           "subject: " + ack.getSubject().getSubjectString() + " trk: "
                                           + ack.getGuarTracking());
					m_ackedEnvs.add(ack);
				}
			}
		}
		m_splitDeliveryAcks.clear();
		return m_ackedEnvs.iterator();
	}
}


    // Fault Tolerance
    // notify the session when a sync ack or msg was enqueued to send
    class MgramEnqueuedToSendListener implements IMgramEnqueuedToSendListener
    {
    	private Job m_job = null;
    	private Envelope m_env = null;
    	MgramEnqueuedToSendListener (Job job,Envelope envelope){
    		m_job = job;
    		m_env = envelope;
    	}

        @Override
        public void enqueuedToSend (IMgram m)
        {

            // Transactional messages are recorded when they are enqueued, so the pending list
            // follows send order. receivedStorageAck relies on that order when it removes a
            // prefix.
            if (m_parent.isFaultToleranceEnabled()
            		&&  m.hasTxn()) {
            	
                addToPendingStorageAck( m_env);
            }

            if(m_job!=null)
                m_job.setStatus(Job.ENQUEUED);

        }
    }

}
