package progress.message.jimpl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.MessageListener;

import progress.message.client.EConnectionNotResumable;
import progress.message.client.EExclusiveQueueOpen;
import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSelectorException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETransactionFailure;
import progress.message.client.EUnauthorizedToReceiveFromQueue;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;
import progress.message.zclient.IJobResolver;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subscription;
import progress.message.zclient.xonce.IDoubtResolver;
import progress.message.zclient.xonce.IDoubtResolverCompletionListener;

/**
 * Queue consumer that pulls messages from the broker in batches. It asks for m_prefetchCount
 * messages whenever buffered plus requested messages drop to m_prefetchThreshold. On
 * fault-tolerant connections it acts as the IDoubtResolver that reopens the queue after a
 * failover.
 */
public class QueueReceiver extends MessageConsumer
  implements progress.message.jclient.QueueReceiver, IDoubtResolver
{
  javax.jms.Queue         m_jqueue        = null;
  String                  m_queueName     = null;
  private IMessageHandler m_ihandler;
  private Subscription    m_subscription  = null;
  /**
   * Messages requested from the broker but not yet delivered; changed under the m_rxQueue lock
   * except in stop() and initiateResolution().
   */
  int                     m_outstandingRequested = 0;
  private int              m_prefetchCount = 3;
  private int              m_prefetchThreshold = 1;
  private boolean         m_brokerQueueEmpty = false;
  private Object          m_mutex = new Object();
  private boolean         m_requestPending = false;
  private progress.message.zclient.Message m_getMessage = null;
  private Envelope        m_getEnvelope = null;
  private Envelope        m_getEnvelopeFT = null;
  private progress.message.zclient.Message m_getMessageNoWait = null;
  private Envelope        m_getEnvelopeNoWait = null;
  private Envelope        m_getEnvelopeNoWaitFT = null;
  /**
   * One-element array used both as the started flag and as the monitor that the receive methods
   * wait on; start and stop notify it.
   */
  boolean[]               m_deliveryStarted = new boolean[1];
  /**
   * Upper bound in milliseconds (15 000) for receiveNoWait to wait after the broker reports that
   * its queue is not empty.
   */
  private static long RX_NOWAIT_CONTINGENCY_TIMEOUT = 15 * 1000;

  public QueueReceiver(Session jsession,
                       javax.jms.Queue destination
                      ) throws JMSException
  {
    this(null, jsession, destination, null, null);
  }

  public QueueReceiver(Session jsession,
                       javax.jms.Queue destination,
                       String messageSelector
                      ) throws JMSException
  {
    this(null, jsession, destination, messageSelector, null);
  }

  public QueueReceiver(Connection cc, Session jsession,
                       javax.jms.Queue destination,
                       String messageSelector,
                       IMessageHandler ihr
                      ) throws JMSException
  {
    super(jsession);
    if (destination == null)
    {
      throw new InvalidDestinationException(
        prAccessor.getString("DEST_Q_NULL"));
    }

    String routingNodeName = DestUtil.getRoutingName(destination);
    String localRoutingNodeName = jsession.m_jconnection.getRoutingNodeName();
    // A null or empty routing name counts as local. Only a queue routed to another node is
    // rejected.
    if ((routingNodeName != null &&
        !routingNodeName.equals(localRoutingNodeName)) &&
        !"".equals(routingNodeName))
    {
      throw new InvalidDestinationException(
        prAccessor.getString("QUEUERECEIVER_CANNOT_USE_REMOTE_QUEUE"));
    }

    long parentID = 0;
    String appID = null;
    // Session consumers and connection consumers get different application ids. Each takes its
    // parent client id from the zconnection of the session or of the given connection.
    if (cc == null)
    {
      m_jconnection = jsession.m_jconnection;
      parentID = jsession.m_zconnection.getClientId();
      appID = "$QR$";
    }
    else
    {
      m_isCC = true;
      m_jconnection = cc;
      parentID = cc.m_zconnection.getClientId();
      appID = "$CC$$QR$";
    }
    try
    {
      m_jqueue = destination;
      // The handler is built with noThread true for session consumers and false for connection
      // consumers.
      m_zmessageHandler =  new DefaultHandler(!m_isCC);
      m_zmessageHandler.setGuaranteed(true);
      // Create and add the connection
      m_zconnection =
        new progress.message.zclient.Connection(appID, null, m_zmessageHandler);
      m_jconnection.addZConnection(m_zconnection);
      // Set the ack mode of the zconnection to be the same as that of
      // the jsession
      m_zconnection.setAckMode(m_jsession.getZAckMode());
      m_zconnection.connect(m_jconnection.m_zconnection, parentID);
      try
      {
        m_selectorString = messageSelector;
        // The selector is stored before the open request because the InvalidSelectorException text
        // and initiateResolution both read m_selectorString.
        makeOpenRequestThrowJMS(messageSelector);
      } catch (JMSException jmse) {
        // If the broker refuses the open, the new zconnection is detached and disconnected before
        // the error is rethrown. The outer JMSException handler then also calls cleanUp on it.
        m_jconnection.removeZConnection( m_zconnection);
        m_zconnection.disconnect(true);
        throw jmse;
      }
      // Bind to the private session-cancellation subject.
      String subj = "$QSYS.client." +
        m_zconnection.getEffectiveUid() + "." +
        m_zconnection.getApplicationId() + ".*";
      m_zmessageHandler.bind(subj);

      if (ihr != null) {
        m_ihandler = ihr;
      } else {
        m_ihandler = new IHandler();
      }

      m_queueName = DestUtil.getDestinationName(m_jqueue.getQueueName());
      String subject = deliverySubject(m_queueName);

      /*
       * The dead message queue binds to all the subjects that start with $Q.
       * instead of hardcoding its own subject.
       *
       * For the normal case we bind to the delivery subject of the queue.
       */
      if (m_queueName.equals("SonicMQ.deadMessage")) {
        m_zmessageHandler.bind("$Q.#", m_ihandler);
      } else {
        m_zmessageHandler.bind(subject, m_ihandler);
      }

      // Connection-level values replace the defaults of 3 and 1 only when the count is positive or
      // the threshold is non-negative.
      int prefetchCount = m_jsession.getJconnection().getPrefetchCount();
      if (prefetchCount > 0) {
        m_prefetchCount = prefetchCount;
      }

      int prefetchThreshold = m_jsession.getJconnection().getPrefetchThreshold();
      if (prefetchThreshold >= 0) {
        m_prefetchThreshold = prefetchThreshold;
      }

      if (m_jsession.isGetFromXASession())
      {
        // XA sessions fetch one message at a time and request again only when nothing is buffered
        // or outstanding (threshold 0). The prefetch setters leave these values unchanged for XA
        // sessions.
        m_prefetchCount = 1;
        m_prefetchThreshold = 0;
      }

      // This must run after the prefetch count is settled, because the count is written into the
      // get request bodies.
      prepareGetRequest();

      if (!m_isCC)
      {
        jsession.addQueueReceiver(this);
      }
      else
      {
        cc.addQueueReceiver(this);
      }

      if ( m_jconnection.isFaultTolerant() == true )
      {
        m_zconnection.setApplicationLevelResolver(this);
      }
    }
    catch (ESecurityPolicyViolation espv) {
      if(m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw JMSExceptionUtil.createJMSSecurityException(
        prAccessor.getString("NOT_AUTH_RECV") + m_jqueue.getQueueName(),
        espv);
    }
    catch (EParameterIsNull epis) {
      if(m_zconnection != null) {
        m_zconnection.cleanUp();
      }
       throw JMSExceptionUtil.createJMSException(epis);
    }
    catch (EInvalidSubjectSyntax eiss) {
      if(m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw JMSExceptionUtil.createJMSException(eiss);
    }
    catch(ENetworkFailure enf) {
      if(m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw JMSExceptionUtil.createJMSException(enf);
    }
    catch(EUnusableConnection euc) {
      if(m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw JMSExceptionUtil.createJMSException(euc);
    }
    catch(EGeneralException ege) {
      if(m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw JMSExceptionUtil.createJMSException(ege);
    }
    catch(JMSException jmse) {
      if(m_zconnection != null) {
        m_zconnection.cleanUp();
      }
      throw jmse;
    }
  }

  @Override
  void closeInternalConsumer() throws JMSException
  {
    if (!m_isCC)
    {
      // While the session refuses the close, delivery is stopped and the close is marked pending;
      // a later call performs the actual close.
      if (!m_jsession.okToCloseConsumer(this))
      {
        stop();
        m_pendingClose = true;
        return;
      }
    }
    else
    {
      if (!m_jconnection.isClosing())
      {
        // For a connection consumer, every session of the connection must allow the close. The
        // check is skipped while the connection itself is closing.
        Enumeration sessions = m_jconnection.getSessions();
        while (sessions.hasMoreElements())
        {
          Session sess = (Session)sessions.nextElement();
          if (!sess.okToCloseConsumer(this))
          {
            stop();
            m_pendingClose = true;
            return;
          }
        }
      }
    }

    // Now that it's ok to close, turn off the pending marker
    // after a possible previous call to stop().
    m_pendingClose = false;

    // Blow away the current delayed message so that our connection
    // won't try to ack it when we call disconnect.
    try {
      m_jsession.setDelayedAcknowledgeMessage(null);
    }
    catch (javax.jms.JMSException e) {
      // Ignore errors due to disconnected zconnection.
      Exception ex = e.getLinkedException();
      // Only failures whose linked exception is ENotConnected are ignored. Any other linked
      // exception, or none at all, is rethrown.
      if ((ex == null) || (!(ex instanceof ENotConnected))) {
        throw e;
      }
    }

    m_jconnection.removeZConnection( m_zconnection);

    try
    {
      // The zconnection may no longer be connected (for example after a
      // client side failover), so not connected errors are ignored when
      // cancelling the subscription.
      try {
        if (m_subscription != null) {
          m_subscription.cancel();
        }
      } catch (ENotConnected enc) {
      }

      // Reset the IHandler on the session. The one argument unbind is
      // still needed because it can stop the handler thread.
      String subject = deliverySubject(m_jqueue.getQueueName());
      // Close order: subscription cancelled, delivery subject unbound, delivery stopped locally
      // (stop(false) skips the broker call), buffered messages purged, consumer deregistered, then
      // zconnection disconnected.
      m_zmessageHandler.unbind(subject);
      m_zmessageHandler.unbind(subject, m_ihandler);

      stop(false);

      if (!m_isCC)
      {
        synchronized (getReceivedMessagesQueue())
        {
          // Purge the messages in the rxQueue
          getReceivedMessagesQueue().removeAllMessages();
          // Wakes threads blocked in nextMessage on this queue.
          getReceivedMessagesQueue().notifyAll();
        }
        m_jsession.removeConsumer(this);
      }
      else
      {
        m_jconnection.removeNondurableCC(this);
      }

      try {
        m_zconnection.disconnect(false);
      } catch (ENotConnected enc) {
      }
    }
    catch (EParameterIsNull epin) {
      throw JMSExceptionUtil.createJMSException(epin);
    }
    catch (ENetworkFailure enf) {
      throw JMSExceptionUtil.createJMSException(enf);
    }
    catch (ESecurityPolicyViolation espv) {
      throw JMSExceptionUtil.createJMSSecurityException(espv);
    }
    catch (EGeneralException ege) {
      throw JMSExceptionUtil.createJMSException(ege);
    }
  }  // closeInternalConsumer

  @Override
  void start() throws JMSException
  {
    start(true);
  }

  void start_with_remote() throws JMSException
  {
    synchronized (m_closeSyncObject)
    {

      synchronized(m_deliveryStarted) {
        super.start();
        m_deliveryStarted[0] = true;
        m_deliveryStarted.notifyAll();
      }
    }

  }

  void start(boolean remote) throws JMSException
  {
    try
    {
      if (remote)
      {
        start_with_remote();
      }
      else
      {
        synchronized(m_deliveryStarted) {
          // A local start only marks the consumer started, whereas start_with_remote also calls
          // MessageConsumer.start(). Both set the flag and notify waiters while holding
          // m_deliveryStarted.
          m_started = true;
          m_deliveryStarted[0] = true;
          m_deliveryStarted.notifyAll();
        }
      }
      // If we are a consumer attached to a CC, or are a consumer
      // with a message listener, or are a consumer blocked in
      // receive, and there are no messages available...
      // ...go get messages!
      boolean requiresAGet = false;
      // Messages are requested only when something will consume them: a connection consumer, a
      // listener, or a thread blocked in receive with nothing buffered. Earlier outstanding
      // requests are forgotten first.
      synchronized(m_rxQueue) {
        m_outstandingRequested = 0;
        // Only decide here whether a request is needed; the request
        // itself is made outside of the locked region.
        requiresAGet = m_isCC ||
                       getMessageListener() != null ||
                       (inSynchronousReceive() && m_rxQueue.isEmpty());
      }

      // The request is made outside the m_rxQueue lock because makeGetRequest takes
      // m_closeSyncObject before m_rxQueue. Calling it while holding m_rxQueue would take those
      // two locks in the opposite order.
      if (requiresAGet) {
        makeGetRequest();
      }
    } catch (EUnusableConnection e) {
      throw JMSExceptionUtil.createJMSException(e);
    } catch(ENetworkFailure e) {
      throw JMSExceptionUtil.createJMSException(e);
    } catch(ESecurityPolicyViolation e) {
      throw JMSExceptionUtil.createJMSSecurityException(e);
    } catch(EGeneralException e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  @Override
  void stop() throws JMSException
  {
    stop(true);
  }

  void stop(boolean remote) throws JMSException
  {
    try {
      synchronized(m_deliveryStarted) {
        if (remote) {
          m_zconnection.stopDelivery();
        }
        m_deliveryStarted[0] = false;
        m_deliveryStarted.notifyAll();
      }
      // Clear count of outstanding requests (irrespective of
      // whether or not there are outstanding requests).
      m_outstandingRequested = 0;
      return;
    } catch (EUnusableConnection e) {
       throw JMSExceptionUtil.createJMSException(e);
    } catch(ENetworkFailure e) {
       throw JMSExceptionUtil.createJMSException(e);
    } catch(ESecurityPolicyViolation e) {
      throw JMSExceptionUtil.createJMSSecurityException(e);
    } catch(EGeneralException e) {
       throw JMSExceptionUtil.createJMSException(e);
    }
  }

  public javax.jms.Queue getQueue() throws JMSException
  {
    if (isClosing())
    {
      throw m_jsession.getJMSObjectClosedException();
    }
    return m_jqueue;
  }

  @Override
  public void acknowledge(Envelope env) throws JMSException
  {
    try {
      // Acknowledgements are batched only when the session has an ack list enabled and is
      // transacted. Otherwise each queue message is acknowledged individually through the ack
      // session.
      if (m_jsession.getAckListEnabled() && m_jsession.getTransactedFlag())
      {
        batchAck(env);
      }
      else
      {
        m_jsession.getAckSession().acknowledgeQmsg(env,
            m_zconnection.getClientId(), m_zconnection);
      }
    } catch (ENetworkFailure e) {
      throw JMSExceptionUtil.createJMSException(e);
    } catch(ETransactionFailure e) {
      throw JMSExceptionUtil.createJMSException(e);
    } catch(ESecurityPolicyViolation e) {
      throw JMSExceptionUtil.createJMSSecurityException(e);
    } catch(EGeneralException e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  @Override
  void batchAck(Envelope env) throws JMSException
  {
    try {
      if (m_jsession.getTransactedFlag())
      {
        m_jsession.getAckSession().batchAck(env,
            m_zconnection.getClientId());
      }
      else
      {
        m_zmessageHandler.getSession().batchAck(env,
            m_zconnection.getClientId());
      }
    } catch (ENetworkFailure e) {
      throw JMSExceptionUtil.createJMSException(e);
    } catch(EGeneralException e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  @Override
  public void release(Message msg)
  {
    msg.getEnvelope().handlerDone(m_zmessageHandler.isGuaranteed(), true);
  }

  @Override
  public void release(Envelope env)
  {
    env.handlerDone(m_zmessageHandler.isGuaranteed(), true);
  }

  /*
   * Extracts delivered envelopes and hands the messages to the
   * received messages queue.
   */
  private class IHandler implements IMessageHandler
  {
    @Override
    public void handleMessage(progress.message.zclient.Session s,
                              Envelope e)
    {
      Message msg = null;

      // Envelopes not marked as queue messages are flagged so that they are acknowledged as queue
      // messages.
      setAckAsQMsgIfNecessary(e);
        try
        {
          msg = extract(e);
            synchronized (m_rxQueue)
            {
              // Each delivered message settles one requested message. The count is floored at 0
              // because stop() and initiateResolution() reset it to 0 while messages requested
              // earlier can still be delivered.
              m_outstandingRequested =
                (m_outstandingRequested >= 1) ? m_outstandingRequested - 1 : 0;
              m_rxQueue.receiveMessage(msg); // also notifies
            }
        }
        catch (JMSException ex)
        {
          // Ignore the envelope.
          return;
        }
    }
  }

  private void setAckAsQMsgIfNecessary(Envelope e) {
    if (e != null) {
      if (!e.isQueueMessage()) {
        e.setPubSubMsgAckedAsQMsg();
      }
    }
  }

  @Override
  public javax.jms.Message receive() throws JMSException
  {
    Message msg = null;

    m_jsession.checkDeliveryMode(DeliveryMode.NON_PERSISTENT);

    if (isClosing() || m_jsession.isClosing())
    {
      throw m_jsession.getJMSObjectClosedException();
    }

    m_jsession.setDelayedAcknowledgeMessage(null);

    // Wait until delivery is started or the receiver is closing.
    synchronized(m_deliveryStarted) {
      // The wait runs in a loop, so a wakeup that leaves delivery stopped waits again. A closing
      // receiver stops waiting and gets the closed error below.
      while (!m_deliveryStarted[0] && !isClosing()) {
        try {
          m_deliveryStarted.wait();
        }
        catch (InterruptedException e) {
          // An interrupt becomes a JMSException with error code "-24".
          throw JMSExceptionUtil.createJMSException(prAccessor.getString("STR006"), "-24", e);
        }
      }
    }
    doMakeGetRequest();

    if (isClosing())
    {
      throw JMSExceptionUtil.createJMSException(
        prAccessor.getString("Q_RECEIVER_CLOSED"),
        new Integer(-5).toString(),
        null);
    }

    while (true)
    {
      setInSynchronousReceive();

      try {
        msg = getReceivedMessagesQueue().nextMessage();
      }
      finally {
        clearInSynchronousReceive();
      }

      // A null from nextMessage, or a closing receiver, ends receive with null rather than with an
      // exception.
      if (isClosing() || msg == null) {
        return null;
      }

      // Now check that this message is not undeliverable message
      // that has not yet been reported to the broker
      msg = checkUndeliverable(msg);

      // If msg is still non-null, then return it else continue looking
      // for more msgs from the receivedMessagesQueue
      if (msg != null) {
        break;
      }

      // Request the next message.
      doMakeGetRequest();
    } // End Of while(true)

    return receiveInternal(msg);
  }

  // receive the first message that arrives within the given
  // timeout interval.
  // If it doesn't receive a message by the timeout (in milliseconds),
  // return null.
  @Override
  public javax.jms.Message receive(long timeOutParam) throws JMSException
  {
    long timeOut = timeOutParam ;
    // A timeout of zero just calls receive().
    if (timeOut == 0) {
      return receive();
    }

    Message msg = getMessageCheckIsClosingAndUpdateSession();

    long epoc = System.currentTimeMillis();

    // Wait until delivery is started, the receiver is closing or
    // the timeout expires.
    synchronized(m_deliveryStarted) {
      // Each wait uses only the time still left. With a 1000 ms timeout and 400 ms already spent,
      // the next wait is 600 ms.
      long waitTime = timeOut;
      while (!m_deliveryStarted[0] && !isClosing()) {
        try {
          m_deliveryStarted.wait(waitTime);

          if (System.currentTimeMillis() - epoc >= timeOut) {
            return null;
          }
        }
        catch (InterruptedException e) {
          throw JMSExceptionUtil.createJMSException(prAccessor.getString("STR006"), "-24", e);
        }
        waitTime = timeOut - (System.currentTimeMillis() - epoc);
      }
    }
    doMakeGetRequest();

    // Time spent waiting for delivery to start is taken from the budget for the message wait.
    timeOut -= (System.currentTimeMillis() - epoc);
    if (timeOut <= 0) {// timed out
      return null;
    }

    if (isClosing())
    {
      return null;
    }

    epoc = System.currentTimeMillis();
    while (true) {
      setInSynchronousReceive();

      try {
        msg = getReceivedMessagesQueue().nextMessage(timeOut);
      } finally {
        clearInSynchronousReceive();
      }

      // If this clause succeeds it implies that qm returned because
      // of timeout or was aborted somehow but not because it
      // received a message.
      if (msg == null) {
        return null;
      }

      // Now check that this message is not undeliverable message
      // that has not yet been reported to the broker
      msg = checkUndeliverable(msg);

      // If msg is still non-null, then break from the while loop
      // else continue looking for more msgs from the receivedMessagesQueue
      if (msg != null) {
        break;
      }

      if (isClosing()) {
        return null;
      }

      // But 1st re-compute the timeOut just in case we loop
      timeOut -= (System.currentTimeMillis() - epoc);
      if (timeOut <= 0) {
        return null;
      }

      // epoc restarts so that each deduction covers only the latest interval. With 1000 ms left
      // and 300 ms spent on an undeliverable message, the next wait gets 700 ms.
      epoc = System.currentTimeMillis();
      doMakeGetRequest();
    }


    return receiveInternal(msg);
  }

  @Override
  public javax.jms.Message receiveNoWait() throws JMSException
  {
    // This call always returns null. It is made for the closed check, the delivery-mode check and
    // clearing the session's delayed acknowledgement.
    Message msg = getMessageCheckIsClosingAndUpdateSession();

    // A message that is already buffered is returned without contacting the broker. If delivery is
    // stopped, null is returned at once.
    synchronized(m_deliveryStarted) {
      if (!m_deliveryStarted[0]) {
        return null;
      }

      msg = getReceivedMessagesQueue().nextMessageIfAny();
    }

    while (true) {
      if (msg == null) {
        synchronized(m_deliveryStarted) {
          if (!m_deliveryStarted[0]) {
            return null;
          }
        }

        // makeGetRequestNoWait() blocks until the broker replies with a
        // queueEmpty or queueNotEmpty advisory.
        try {
            makeGetRequestNoWait();
        }
        catch (EGeneralException e) {
          throw JMSExceptionUtil.createJMSException(e);
        }

        if (m_brokerQueueEmpty) {
          // No need to wait, just check if a message is still in the
          // pipeline.
          msg = getReceivedMessagesQueue().nextMessageIfAny();
        }
        else {
          // The broker is in the process of delivering a message,
          // so wait for a contingency timeout.
          msg = getReceivedMessagesQueue().nextMessage(RX_NOWAIT_CONTINGENCY_TIMEOUT);
        }
      }

      if (msg != null) {
        msg = checkUndeliverable(msg);

        // checkUndeliverable already dealt with this message. The next buffered message is tried
        // without a new broker request; if none is buffered, the loop sends another no-wait
        // request.
        if (msg == null) {
          msg = getReceivedMessagesQueue().nextMessageIfAny();
          continue;
        }
      }

      return receiveInternal(msg);
    }
  }

  private Message getMessageCheckIsClosingAndUpdateSession() throws JMSException {
    Message msg = null;

    if (isClosing() || m_jsession.isClosing()) {
      throw m_jsession.getJMSObjectClosedException();
    }

    m_jsession.checkDeliveryMode(DeliveryMode.NON_PERSISTENT);

    m_jsession.setDelayedAcknowledgeMessage(null);

    return msg;
  }

  @Override
  public void setMessageListener(MessageListener listener)
    throws JMSException
  {
    super.setMessageListener(listener);

    // start() requests messages only for a listener that is already set, so a listener added after
    // delivery started triggers the request here.
    if (listener != null) {
      boolean deliveryStarted = false;
      synchronized(m_deliveryStarted) {
        deliveryStarted = m_deliveryStarted[0];
      }

      if (deliveryStarted) {
        doMakeGetRequest();
      }
    }
  }

  private void doMakeGetRequest() throws JMSException {
    try {
      makeGetRequest();
    } catch (EGeneralException e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Sets the prefetch count.
   * The prefetch count must be at least 1 and not less than the
   * prefetch threshold. It is ignored for XA sessions and
   * connection consumers.
   *
   * @param count the prefetch count
   */
  public void setPrefetchCount(int count)
     throws JMSException
  {
    // XA sessions and connection consumers keep their prefetch settings, and the call returns
    // without error.
    if (m_jsession.isGetFromXASession() ||
        m_isCC)
    {
      return;
    }

    if (isClosing() || m_jsession.isClosing()) {
      throw m_jsession.getJMSObjectClosedException();
    }

    // The count must be at least 1 and not below the current threshold; with threshold 2, a count
    // of 1 is rejected.
    if ((count < 1) ||
        (count < m_prefetchThreshold)) {
      throw new JMSException(prAccessor.getString("INVALID_PREFETCH_COUNT"));
    }

    // The count is updated under the m_rxQueue lock, the same lock under which makeGetRequest
    // reads it.
    synchronized(m_rxQueue) {
      m_prefetchCount = count;
      prepareGetRequest();
    }
  }

  public int getPrefetchCount() {
    return m_prefetchCount;
  }

  /**
   * Sets the prefetch threshold.
   * The prefetch threshold must not be greater than the prefetch count.
   * It is ignored for XA sessions and connection consumers.
   *
   * @param threshold the prefetch threshold
   */
  public void setPrefetchThreshold(int threshold)
     throws JMSException
  {
    if (m_jsession.isGetFromXASession() ||
        m_isCC)
    {
      return;
    }

    if (isClosing() || m_jsession.isClosing()) {
      throw m_jsession.getJMSObjectClosedException();
    }

    // Only the upper bound is checked: the threshold may not exceed the current prefetch count.
    if (threshold > m_prefetchCount) {
      throw new JMSException(prAccessor.getString("INVALID_PREFETCH_THRESHOLD"));
    }

    synchronized(m_rxQueue) {
      m_prefetchThreshold = threshold;
    }
  }

  public int getPrefetchThreshold() {
    return m_prefetchThreshold;
  }

  private void makeOpenRequestThrowJMS(String selector)
    throws JMSException
  {
    try
    {
      makeOpenRequest(selector, DestUtil.getDestinationName(m_jqueue));
    }
    catch (EInvalidSelectorException ise)
    {
      throw new InvalidSelectorException(ise.getMessage() +
        " (Queue: " + DestUtil.getDestinationName(m_jqueue) + ", Selector: " +
        ((m_selectorString == null) ? "null" : "\"" + m_selectorString + "\"") + ")");
    }
    catch (EUnauthorizedToReceiveFromQueue urq)
    {
      throw JMSExceptionUtil.createJMSSecurityException(
        prAccessor.getString("NOT_AUTH_RECV") + DestUtil.getDestinationName(m_jqueue),
        null);
    }
    catch (EExclusiveQueueOpen eqo)
    {
      throw JMSExceptionUtil.createJMSException(
              eqo.getMessage(),
              null);
    }
    catch (EGeneralException ege)
    {
      // 3005: no such destination
      if (ege.getErrorId() == 3005)
      {
        throw new InvalidDestinationException(ege.getMessage());
      }
      else
      {
        throw JMSExceptionUtil.createJMSException(
              ege.getMessage(),
              null);
      }
    }
    catch (IOException ioe)
    {
      throw JMSExceptionUtil.createJMSException(ioe);
    }
  }

  private void makeOpenRequest(String selector, String dname)
    throws EGeneralException, IOException
  {
    // Returns without contacting the broker when the receiver is already closing.
    if (isClosing())
    {
      return;
    }

    // The request body holds the queue name and then the selector as UTF strings, with "" for no
    // selector. The reply holds a boolean and, on failure, an error text and an int code.
    progress.message.zclient.Message openReq =
      new progress.message.zclient.Message(openSubject());
    openReq.writeUTF(dname);
    openReq.writeUTF(selector == null ? "" : selector);

    Envelope openEnvelope = new Envelope(openReq);

    IJobResolver openReceiverResolver = (IJobResolver)m_zmessageHandler.getSession().getConnection();
    progress.message.zclient.Message reply =
      m_zmessageHandler.getSession().request(openEnvelope,
      -1,
      openReceiverResolver);

    boolean rc = reply.readBoolean();

    if (!rc)
    {
      String errmsg = reply.readUTF();
      int errcode = reply.readInt();
      // Codes 1, 2 and 3 map to selector, authorization and exclusive-open errors. 3005 is passed
      // through so that makeOpenRequestThrowJMS turns it into InvalidDestinationException; any
      // other code becomes 0.
      if (errcode == 1)
      {
        throw new EInvalidSelectorException(errmsg);
      }
      if (errcode == 2)
      {
        throw new EUnauthorizedToReceiveFromQueue(dname);
      }
      if (errcode == 3)
      {
        throw new EExclusiveQueueOpen(errmsg);
      }
      if (errcode == 3005) {
        throw new EGeneralException(errcode, errmsg);
      }
      else
      {
        throw new EGeneralException(0, errmsg);
      }
    }
  }

  private void makeCloseRequest() throws JMSException, EGeneralException
  {
    progress.message.zclient.Message closeReq =
      new progress.message.zclient.Message(closeSubject());
    try
    {
      closeReq.writeUTF(DestUtil.getDestinationName(m_jqueue));
    }
    catch (IOException ioe)
    {
      throw JMSExceptionUtil.createJMSException(ioe);
    }

    Envelope closeEnvelope = new Envelope(closeReq);

    progress.message.zclient.Session zs = m_zmessageHandler.getSession();
    // Without a session there is no connection to send the close request through, so this is
    // reported as ENotConnected.
    if (zs == null)
    {
      throw JMSExceptionUtil.createJMSException(new ENotConnected());
    }
    IJobResolver closeReceiverResolver = (IJobResolver)zs.getConnection();
    zs.request(closeEnvelope,
      -1,
      closeReceiverResolver);
  }

  /**
   * -1 means the current size of the received-messages queue is used.
   */
  public void makeGetRequest() throws EGeneralException 
  {
    makeGetRequest(-1);
  }

  public void makeGetRequest(int msgQsizeParam) throws EGeneralException 
  {
    int msgQsize = msgQsizeParam;

    /*
     * Hold the close lock so that no get request is published once the
     * consumer has been closed.
     */
    
    synchronized (m_closeSyncObject) {
      if (isClosing()) {
        return;
      }
  
      boolean requiresAGet = false;
      synchronized (m_rxQueue) {
        if (msgQsize == -1)
        {
          msgQsize = m_rxQueue.size();
        }
        
        // If buffered plus outstanding messages are at or below the threshold...
        if ((msgQsize + m_outstandingRequested) <= m_prefetchThreshold) {
          requiresAGet = true;  // Go get more.
  
          // Increment outstanding requested messages count by number requested.
          m_outstandingRequested += m_prefetchCount;
        }
      }
  
      publishData(requiresAGet, m_getEnvelope);
    }
  }
  
  void makeGetRequestNoWait() throws EGeneralException, JMSException
  {
    if (isClosing())
    {
      return;
    }

    synchronized(m_rxQueue) {
      // m_requestPending is set before publishing, so an advisory that arrives before this thread
      // reaches the wait below clears the flag and the wait is skipped instead of missing the
      // notify. The no-wait request counts as one outstanding message.
      m_requestPending = true;
      m_outstandingRequested++;
    }
    m_zmessageHandler.getSession().publish(m_getEnvelopeNoWait,
                           0,
                           false
                          );

     // This blocks, with no timeout, until DefaultHandler sees queueEmpty, queueNotEmpty or a
     // dropped broker connection.
     synchronized(m_mutex) {
       if (m_requestPending) {
         try {
           m_mutex.wait();
         } catch(InterruptedException e) {
           throw JMSExceptionUtil.createJMSException(prAccessor.getString("STR006"), "-24", e);
         }
       }
     }
  }

  /*
   * Handles broker advisories for this receiver and passes all
   * other messages on to the IHandler.
   */
  private class DefaultHandler extends MessageHandler
  {
    DefaultHandler(boolean noThread)
    {
      super(null, true, noThread);  // durable message handler
      setName("Queue Receiver msg handler");
    }

    @Override
    public void handleMessage(progress.message.zclient.Session s,
                              Envelope env)
    {
      ISubject isubj = env.getMessage().getSubject();
      if (!isubj.isAnySystem())
      {
        m_ihandler.handleMessage(s, env);
        return;
      }
      else
      {
        String subject = isubj.getSubjectString();
        if (subject.endsWith(".queueEmpty"))
        {
          m_brokerQueueEmpty = true;
          synchronized(m_rxQueue) {
             // The no-wait request counted one outstanding message. An empty queue means it will
             // not be delivered, so that count is taken back, floored at 0.
             m_outstandingRequested =
             (m_outstandingRequested >= 1) ? m_outstandingRequested - 1 : 0;
          }

          synchronized(m_mutex) {
            m_requestPending = false;
            m_mutex.notifyAll();
          } // synchronized...
        }
        else if (subject.endsWith(".queueNotEmpty"))
        {
          m_brokerQueueEmpty = false;

          synchronized(m_mutex) {
            m_requestPending = false;
            m_mutex.notifyAll();
          } // synchronized...
        }
        else if ("$SYS.client.brokerConnectionDropped".equals(subject))
        {
          // retain the messages, but prohibit the receive request,
          // before the connection is restored.
          synchronized(getReceivedMessagesQueue()) {
            // Setting m_closing under the received-messages queue lock and notifying wakes receive
            // calls blocked in nextMessage, which then return null. Buffered messages are kept.
            // The no-wait waiter is then released with m_brokerQueueEmpty set, so receiveNoWait
            // does not wait for the contingency timeout.
            m_closing = true;
            getReceivedMessagesQueue().notifyAll();
          }
          
          m_brokerQueueEmpty = true;

          synchronized(m_mutex) {
            m_requestPending = false;
            m_mutex.notifyAll();
          } // synchronized...
        }
      }
      // Only system advisories get here. Ordinary messages return above after being passed to
      // m_ihandler, without handlerDone being called in this method.
      env.handlerDone(m_zmessageHandler.isGuaranteed(), false);
    }
  }

//
// Subject naming methods
//

  long getClientID()
  {
    return m_zconnection.getClientId();
  }

  /**
   * For queue "Q1" the delivery subject is "$Q.Q1". This subject is bound for delivery, used for
   * the get requests and unbound on close.
   */
  final String deliverySubject(String queueName)
  {
    StringBuffer sb = new StringBuffer();

    sb.append("$Q.");
    sb.append(queueName);
    return sb.toString();
  }

  String openSubject()
  {
    String userID = m_zconnection.getEffectiveUid();
    String appID = m_zconnection.getApplicationId();
    return SessionConfig.getAdminPrefix(userID, appID) + ".openReceiver";
}

String closeSubject()
{
    String userID = m_zconnection.getEffectiveUid();
    String appID = m_zconnection.getApplicationId();
    return SessionConfig.getAdminPrefix(userID, appID) + ".closeReceiver";
}

  /**
   * Builds the get and get-no-wait requests, whose bodies carry the request type (1 or 2) and
   * m_prefetchCount. They are therefore rebuilt whenever the count changes. The FT clones are the
   * copies that initiateResolution republishes.
   */
  final void prepareGetRequest() throws JMSException
  {
    String getSubject = null;
    try
    {
      getSubject = deliverySubject(DestUtil.getDestinationName(m_jqueue));
    }
    catch (JMSException jmse) {
      throw JMSExceptionUtil.createJMSException(jmse);
    }
    // request type 1: get
    m_getMessage = new progress.message.zclient.Message(getSubject);
    m_getMessage.writeShort(1);
    m_getMessage.writeInt(m_prefetchCount);
    m_getEnvelope = new Envelope(m_getMessage);
    m_getEnvelope.setPtp((byte) 13);

    // request type 2: get without waiting
    m_getMessageNoWait = new progress.message.zclient.Message(getSubject);
    m_getMessageNoWait.writeShort(2);
    m_getMessageNoWait.writeInt(m_prefetchCount);
    m_getEnvelopeNoWait = new Envelope(m_getMessageNoWait);
    m_getEnvelopeNoWait.setPtp((byte) 13);

    m_getEnvelopeFT = (Envelope)m_getEnvelope.clone();
    m_getEnvelopeNoWaitFT = (Envelope)m_getEnvelopeNoWait.clone();
  }

  public void decrementOutstandingRequested() {
    synchronized(m_rxQueue) {
      m_outstandingRequested =
        (m_outstandingRequested >= 1) ? m_outstandingRequested - 1 : 0;
    }
  }

  private Hashtable m_in_synchronous_receive = new Hashtable();

  /**
   * Entries are keyed by thread so that concurrent receive calls each register.
   * inSynchronousReceive is true while any thread is inside nextMessage.
   */
  private void setInSynchronousReceive() {
    //Go ahead and put 0 as the integer value, as the value is not used
    m_in_synchronous_receive.put(Thread.currentThread(), new Integer(0));
  }

  private void clearInSynchronousReceive() {
    m_in_synchronous_receive.remove(Thread.currentThread());
  }

  private boolean inSynchronousReceive() {
    return ! m_in_synchronous_receive.isEmpty();
  }

  IDoubtResolverCompletionListener m_doubtlistener = null;

  @Override
  public void setCompletionListener(IDoubtResolverCompletionListener listener) {
    m_doubtlistener = listener;
  }

  @Override
  public void initiateResolution() throws EGeneralException {
    // A closed or close-pending receiver does no work but still reports completion, with 0, to the
    // listener.
    if (isClosing() || isClosePending()) {
      if (m_doubtlistener != null) {
        m_doubtlistener.completed(this, 0);
      }
      return;
    }

    // Reset the request counter since prior requests may have been
    // lost along with the failed connection.
    m_outstandingRequested = 0;

    try {
      String dest = DestUtil.getDestinationName(m_jqueue);
      makeOpenRequest(m_selectorString, dest);

      // Nothing is re-requested while delivery is stopped; start() makes the request later.
      if (m_deliveryStarted[0]) {
        // Re-send the get-no-wait request if one is pending, so that the
        // broker replies with a queueEmpty or queueNotEmpty advisory.
        publishData(m_requestPending, m_getEnvelopeNoWaitFT);

        boolean requiresAGet = false;
        // again count outstanding requests to determine if we should try to
        // receive more messages
        synchronized(m_rxQueue) {
          // After the reconnect the outstanding count is set to one full batch when a get is sent,
          // rather than incremented, because the reset above dropped the earlier requests.
          requiresAGet = m_isCC ||
                         m_jlistener != null ||
                         (inSynchronousReceive() && m_rxQueue.isEmpty());

          if (requiresAGet) {
            m_outstandingRequested = m_prefetchCount;
          }
        }

        publishData(requiresAGet, m_getEnvelopeFT);
      }
    }
    catch(EExclusiveQueueOpen ege) {
      // Exclusive-open and authorization failures on reopen make the connection not resumable.
      // Other failures become EGeneralException, and completion is then not reported.
      throw new EConnectionNotResumable(ege);
    }
    catch (EUnauthorizedToReceiveFromQueue eun) {
      throw new EConnectionNotResumable(eun);
    }
    catch (JMSException jmse) {
      throw new EGeneralException(0, jmse.getMessage(), jmse);
    } catch(IOException ioe) {
      throw new EGeneralException(0, ioe.getMessage(), ioe);
    }

    if (m_doubtlistener != null) {
      m_doubtlistener.completed(this, 0);
    }
  }

  /**
   * The parameter shadows the field of the same name; whichever envelope is passed is published,
   * and nothing is sent when requiresAGet is false.
   */
  private void publishData(boolean requiresAGet, Envelope m_getEnvelopeFT)
      throws EGeneralException
  {
    if (requiresAGet) {
      m_zmessageHandler.getSession().publish(m_getEnvelopeFT,
          0,
          false);
    }
  }

  @Override
  public void onDisconnectDuringResolution() {
    // nothing interesting to do here
  }

  @Override
  public void processUndeliverable(Envelope env,
      int errorCode)
    throws JMSException
  {
    try{
      m_zmessageHandler.getSession().processUndeliverable(env, errorCode, 
          m_zconnection.getClientId());
      // The envelope is released only after the session has reported it undeliverable.
      release(env);
    }
    catch(ENetworkFailure enf) {
       throw JMSExceptionUtil.createJMSException(enf);
    }
    catch(ESecurityPolicyViolation espv) {
       throw JMSExceptionUtil.createJMSSecurityException(espv);
    }
    catch(EGeneralException ege) {
       throw JMSExceptionUtil.createJMSException(ege);
    }
  }

}  // QueueReceiver
