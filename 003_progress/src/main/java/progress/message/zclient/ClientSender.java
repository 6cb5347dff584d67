package progress.message.zclient;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.client.EInterrupted;
import progress.message.client.ETimeout;
import progress.message.client.EUnsupportedMgramException;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.strm.StreamFactory;
import progress.message.util.ArrayUtil;
import progress.message.util.AutoVec;
import progress.message.util.DebugState;
import progress.message.util.ICompressionFactory;
import progress.message.util.IDumpable;
import progress.message.util.LongHashTable;
import progress.message.util.OutputStreamWrapper;
import progress.message.util.capture.CaptureBuffer;
import progress.message.util.capture.CaptureOutputStream;
import progress.message.zclient.xonce.MgramTrace;

public class ClientSender extends Sender implements IErrorCodes, IDirectSender
{
  private static final String THREAD_NAME_PREFIX = "ClientSender";

  private static final int CMAX_CHANNELS_IN_DEF_DISPLIST = 100;
  // # of messages that we may send from one ConnectionInfo per turn
  // before moving on to the next one
  private int MAX_CI_SEND_PER_CYCLE = 1;

  private boolean m_dataReceivedDuringPing;

  // If set to true, messages will be flushed when actually written to
  private boolean m_flushOnWrite = false;

  protected void setFlushOnWrite(boolean on)
  {
    m_flushOnWrite = on;
  }
  // vector of ConnectionInfo objects for all connections for this user and app
  // id
  // element at index 0 is the parent connection
  private AutoVec m_connections = new AutoVec();
  private ConnectionContext m_context = null;
  private boolean m_connDropped; // true if connection was lost
  private IMessageProtection m_mp = null; // encoding stream, compression
  // algorithm we use
  private LongHashTable m_qSenderState;

  private PingThread m_pingThread = null;

  private PingThread m_currentPingThread = null;

  private PingObject m_pingObject = new PingObject(false, 0);

  private IMgramConverter m_converter;
  private ISecureOutputStream m_sos;

  // maximum time (in ms) before this sender will try to monitor its queues
  private long m_monitorIntervalMillis = 0;

  // The interval between ping requests, or zero if no ping request are to be
  // sent
  private long m_pingInterval = 0;
  // The managed connection's socketTimeout
  private long m_socketKeepAlive = 0;

  private byte m_mgramVersion = 26;
  private byte m_sessionVer = 32;

  private final Connection m_parentConnection;

  // The ConnectionInfo objects in this dispatch list will be served in
  // round-robin
  private ICDispatchList m_dispatchList = null;

  private boolean m_resetDispatchClass = false;
  private boolean m_resetDispatchClassCompleted = false;

  private boolean m_isJMSConnection; // conn originated by JMS (session or
  // conn). Affects buffering behavior
  private Throwable m_socketDropCause = null;

  private final boolean DIAG_MGRAM_HISTORY;

  private CaptureBuffer m_cb; // diagnostics capture
  private OutputStream m_socketStream;
  private OutputStreamWrapper m_compressionStreamWrapper = null;

  private boolean m_handShakeComplete = false;

  public ClientSender(Connection connection) throws IOException
  {
    super(THREAD_NAME_PREFIX, connection);
    super.debug(false);

    // History capture is never enabled for the admin connection. It needs the global flag or debug
    // flag 8192, plus a matching uid and application id filter.
    DIAG_MGRAM_HISTORY = (SessionConfig.DIAG_MGRAM_HISTORY || checkDebugFlags(8192))
      && connection != Connection.getAdminConnection()
      && SessionConfig
        .matchCaptureFilterToUidAppid(connection.getEffectiveUid(), connection.getApplicationId());

    // vector of ConnectionInfo objects for all connections for this user and
    // app id
    // element at index 0 is the parent connection
    m_connections.setElementAt(connection.getConnectionInfo(), 0);
    setMonitorInterval(connection.getMonitorInterval());

    m_socketKeepAlive = connection.getKeepAliveTimeout();
    // don't allow length of ping interval to exceed keepAlive value
    m_pingInterval = m_socketKeepAlive;

    m_converter = MgramFactory.getMgramConverter(26);

    m_parentConnection = connection;
    m_dispatchList = new CDefaultDispatchList();

    // Application ids containing "$CONNECTION$" mark JMS connections, which affects send buffering
    // and enables optional compression.
    m_isJMSConnection = m_parentConnection.getApplicationId().indexOf("$CONNECTION$") >= 0;

  }

  // The last thing client-connection protocol handshaking should do is to
  // change this state variable. Only after that are connection/socket
  // failures reported to the parent connection.
  final void connectSuccess()
  {
    // Set under m_connections so that cleanupAll, which reads it under the same lock, sees a value
    // consistent with its snapshot.
    synchronized (m_connections)
    {
      m_handShakeComplete = true;
    }
  }

  public void setMgramVersion(byte version) throws EUnsupportedMgramException
  {
    // Version 26 keeps the converter built in the constructor. An unsupported version throws
    // before m_mgramVersion changes.
    if (version != 26)
    {
      m_converter = MgramFactory.getMgramConverter(version);
    }
    m_mgramVersion = version;
  }

  public void setSessionVer(byte version)
  {
    m_sessionVer = version;
  }

  public void convertStream(byte streamVersion, byte streamFlags, ICompressionFactory cf)
    throws IOException
  {
    if (DEBUG)
      debug("ClientSender : about to call convertToSegmentedStream " + m_out);

    // Holding m_out keeps message writes out while the stream is rebuilt. Re-running the segmented
    // setup also flushes what is currently buffered.
    synchronized (m_out)
    {
      // not sure if caller can guarantee that m_out hasn't changed since the
      // connection called getMessageOutputStream()

      // so for simplicity, just convert to segmented again -- this guarantees
      // currently buffered data will be flushed
      StreamFactory.setupSegmentedStream(m_socketStream, streamVersion, streamFlags, m_context
        .getSocket(), m_parentConnection.getMaxSendBufferSize(), m_parentConnection
        .getMinSendBufferSize(), m_parentConnection.getInitialSendBufferSize());

      // A non-null cf needs m_compressionStreamWrapper, which setConnectionContext creates only
      // for JMS connections with a compression factory. The deflater goes inside the wrapper, so
      // m_out itself need not change.
      if (cf != null)
      {
        OutputStream cos = cf.getDeflaterOutputStream(m_compressionStreamWrapper
          .getOutputStream(), m_parentConnection);
        m_compressionStreamWrapper.setOutputStream(cos);
      }
    }
  }

  public byte getMgramVersion()
  {
    return (m_mgramVersion);
  }

  public synchronized void newChannel(Connection con, int channel)
  {
    int ct = 0;

    synchronized (m_connections)
    {
      // A nonzero channel is not registered while the parent slot 0 is empty.
      if ((channel != 0) && (m_connections.elementAt(0) == null)) // tons of
      // causes...
      {
        return;
      }
      m_connections.setElementAt(con.getConnectionInfo(), channel);
      ct = m_connections.numElements();
    }

    // Past CMAX_CHANNELS_IN_DEF_DISPLIST channels, the sender thread is asked, only once, to
    // switch to a list that keeps its own entries. The default list walks every slot of
    // m_connections on each pass.
    if (ct > CMAX_CHANNELS_IN_DEF_DISPLIST)
    {
      synchronized (m_enqueuedLock)
      {
        if (!m_resetDispatchClass)
        {
          m_resetDispatchClass = true;
          notifySender();
        }
      }
    }

    if (m_qSenderState != null)
    {
      // remove a DISABLED state, if any (i.e. state was saved for previous
      // connection having same channel id)
      m_qSenderState.remove(channel);
    }
  }

  public IMessageProtection getMessageProtection()
  {
    return (m_mp);
  }

  void removeChannel(int channel)
  {
    ConnectionInfo ci = (ConnectionInfo) m_connections.elementAt(channel);
    m_connections.setElementAt(null, channel);
    // remove this CI from dispatch list
    if (ci != null)
    {
      m_dispatchList.remove(ci);
    }
  }

  public synchronized boolean kill(boolean sync, int channel,
    boolean fromErrorThatCausesReconnect)
  {
    boolean stillOpen = false;
    try
    {
      // interruptOk is false, so the inner kill never throws InterruptedException.
      stillOpen = kill(sync, channel, false, fromErrorThatCausesReconnect);
    }
    catch (InterruptedException ex) {};
    return stillOpen;
  }

  public synchronized boolean kill(boolean sync, int channel, boolean interruptOk,
    boolean fromErrorThatCausesReconnect) throws InterruptedException
  {
    boolean interrupted = false;

    if (DEBUG)
      debug("stop sending on channel " + channel);

    removeChannel(channel);

    // Other channels remain, so the sender keeps running and true tells the caller it is still
    // open.
    if (m_connections.numElements() != 0)
      // this is not the last connection, don't stop looping
    {
      return true;
    }

    // The parent connection is going down, so this sender is no longer needed.
    // However, special handling is needed when it seems that this sender
    // is trying to kill itself -- namely, this thread is the recovery thread of
    // the parent connection of this sender. If this sender tries to kill itself,
    // we could end up ceating a deadlock:
    //
    // this sender tries to kill itself (meaning that it is the recovery thread).
    // Recovery thread is holding all sorts of locks that are used by other
    // non-recovery threads. Only non-recovery threads could kill this
    // sender thread. Therefore, if this sender tries to kill itself, and
    // this sender is the recovery thread, we have a deadlock.
    //
    // Detect and recover from this deadlock situation as follows: simply drop
    // the current recovery connection (which is the same as the "parent"
    // corresponding to this sender). However, DONT kill the sender -- the
    // recovery process on resume will re-use this sender in the resumed
    // connection. Return from this method without doing anything. This defers
    // the kill/close of the connection and sender until the recovery process
    // ends unsuccessfully.
    //
    // This deadlock is possible because in the recovery process, at one point,
    // the current recovery connection is replaced by the resumed connection.
    // At that time, __ALL__ senders, consumers and producres are replaced
    // atomically (in one synch block). However, the sender/reciever fail on
    // receiving EConsumerGone or EProducerGone. At this point they try to do
    // all sorts of cleanup. However, as this recovery succeeds, ALL the
    // senders/recievers get this exception, and try to simultaneously kill
    // themselves
    synchronized (m_pingObject)
    {
      m_pingObject.enabled(false);

      if (m_pingThread != null)
      {
        Thread t = m_pingThread.getThread();
        // A ping thread that is itself initiating recovery is left running.
        if (!m_parentConnection.isRecoveryInitiatingThread(t))
        {
          m_pingThread.kill();
          m_pingThread = null;
        }
      }
    }

    if (m_parentConnection.isRecoveryInitiatingThread(this))
    {
      // say, we were sending data, and recovery was initiated when an exception
      // was caught sending. That exception made it here, but this
      // method is running in the recovery context!
      return false;
    }

    if (sync)
    {
      // need to sync before waiting for queue completion
      synchronized (m_enqueuedLock)
      {
        // Each wait is capped at 60 s and repeated while the sender thread lives. An interrupt
        // ends the waiting only when interruptOk is set; otherwise the wait resumes.
        while (!interrupted && m_msgEnqueued && isAlive())
        {
          try
          {
            m_enqueuedLock.wait(60000L);
          }
          catch (InterruptedException ie)
          {
            if (interruptOk) interrupted = true;
          }
        }
      }

      synchronized (m_dequeuedLock)
      {
        while (!interrupted && !m_allDequeued && isAlive())
        {
          try
          {
            m_dequeuedLock.wait(60000L);
          }
          catch (InterruptedException ie)
          {
            if (interruptOk) interrupted = true;
          }
        }
      }
    }

    if (DEBUG)
      debug("thread exiting");

    // Interrupting the sender thread makes its waits throw InterruptedException, which ends
    // threadMain and runs cleanupAll.
    interrupt();

    if (interrupted) throw new InterruptedException();

    return false;
  }

  void clearPing()
  {
    m_dataReceivedDuringPing = true;
  }

  // Installs the message protection for outgoing data and the secure output
  // stream matching its cipher suite, and passes both to the converter.
  void setupSecurity(IMessageProtection mp, byte[] sessionKey) throws ClassNotFoundException,
    IllegalAccessException, InstantiationException
  {
    m_mp = mp;
    m_mp.init(1, sessionKey);

    // Only the Sonic cipher suite gets a preallocated buffer; the pluggable stream is given null.
    byte[] buffer = (m_mp.isSonicCipherSuite() ? new byte[SessionConfig.IO_SECURITY_BUFFER_SIZE]
      : null);

    Class sosClass = Class
      .forName(m_mp.isSonicCipherSuite() ? "progress.message.crypto.SecureOutputStream"
        : "com.bradetec.security.pcs.PluggableSecureOutputStream");

    m_sos = (ISecureOutputStream) sosClass.newInstance();

    // Must follow setConnectionContext, since the secure stream wraps m_out as it is now.
    m_sos.initSecureOutputStream(m_out, m_mp, buffer);

    Hashtable props = new Hashtable();
    props.put(MgramConstants.MESSAGE_PROTECTION, m_mp);
    props.put(MgramConstants.SECURE_OUTPUT_STREAM, m_sos);

    m_converter.initializeConverter(props);
  }

  void setAsyncPingInterval(long interval)
  {
    // interval is in seconds. With a keep-alive set, the ping interval is capped at it (interval
    // 30 with keep-alive 20000 gives 20000), and a non-positive interval leaves the current value.
    // Without a keep-alive, 0 turns async pings off.
    if (m_socketKeepAlive > 0)
    {
      if (interval > 0)
      {
        m_pingInterval = Math.min(interval * 1000, m_socketKeepAlive);
      }
    }
    else
    {
      m_pingInterval = interval * 1000;
    }

    // Wakes the sender so its wait timeout is recomputed with the new interval.
    synchronized (m_enqueuedLock)
    {
      m_enqueuedLock.notifyAll();
    }
  }

  void setSyncPingInterval(long interval)
  {
    // m_context must already be set by setConnectionContext.
    ConnectionContext conn = m_context;

    synchronized (m_pingObject)
    {
      ConnectionInfo ci = (ConnectionInfo) m_connections.elementAt(0);
      if (ci == null)
      {
        return;
      }

      // The ping thread is created once, on the first call, and parks until enabled.
      if (m_pingThread == null)
      {
        m_pingThread = new PingThread(m_pingObject, "Ping Thread for " + ci.getConnection());
        m_currentPingThread = m_pingThread;
      }

      // interval is in seconds, so 5 gives 5000 ms per ping round.
      if (interval <= 0)
      {
        m_pingObject.enabled(false);
        conn.getClientListener().setPingState(false);
      }
      else
      {
        m_pingObject.enabled(true);
        m_pingObject.setPingInterval(interval * 1000);
        conn.getClientListener().setPingState(true);
      }

      m_pingObject.notifyAll();
    }
  }

  Thread getPingThread()
  {
    return m_currentPingThread != null ? m_currentPingThread.getThread() : null;
  }

  /*
   * ack() -- remove guarenteed message from q and return it for callback
   * handling
   */
  public IMgram ack(long trkNum, IMgram ack)
  {
    int channel = ack.getChannel();
    ConnectionInfo ci = (ConnectionInfo) m_connections.elementAt(channel);
    // A channel with no ConnectionInfo gives null back to the caller.
    if (ci == null)
    {
      return null;
    }

    return ci.ack(trkNum, ack);
  }

  public boolean isAsyncDelivery(long tracking, IMgram m)
  {
    int channel = m.getChannel();
    ConnectionInfo ci = (ConnectionInfo) m_connections.elementAt(channel);

    boolean async = false;

    if (ci == null)
    {
      return async;
    }

    async = ci.isAsyncDelivery(tracking);

    return (async);
  }

  public void notifyBlockedSenders(int channel)
  {
    ConnectionInfo ci = (ConnectionInfo) m_connections.elementAt(channel);
    if (ci == null)
    {
      return;
    }

    ci.notifyBlockedSenders();
  }

  /*
   * to be called by the connection when no guaranteed ack received from the
   * broker after sending a message removed messages can then be circulated
   * around for re-sending or data retrieval
   */
  public PayloadWrapper removeNackedMsg(long trkNum, IMgram m)
  {
    int channel = m.getChannel();
    ConnectionInfo ci = (ConnectionInfo) m_connections.elementAt(channel);
    if (ci == null)
    {
      return null;
    }

    return ci.removeNackedMsg(trkNum);
  }

  @Override
  public void setMinSendPriority(int prio, int channel)
  {
    ConnectionInfo ci = (ConnectionInfo) m_connections.elementAt(channel);
    if (ci == null)
    {
      return;
    }

    ci.setMinSendPriority(prio);
    notifyMsgEnqueued(ci);
  }

  @Override
  public void sendDirect(IMgram mg)
  {
    send(mg);
  }

  @Override
  public void send(IMgram mg)
  {
    ConnectionInfo ci = (ConnectionInfo) m_connections.elementAt(mg.getChannel());

    if (ci == null) // oops!
    {
      return;
    }

    ci.send(mg);
  }

  public void notifyMsgEnqueued(IDispatchable ci)
  {
    notifyMsgEnqueued(ci, false);
  }

  // If okToDelay==true, we alow the flush of the m_out stream to be delayed for
  // at most SessionConfig.CLIENT_SEND_DELAY.
  public void notifyMsgEnqueued(IDispatchable ci, boolean okToDelay)
  {

    synchronized (m_enqueuedLock)
    {
      // A caller that cannot accept a delay, or flush-on-write mode, cancels the delayed flush for
      // the coming pass.
      if (!okToDelay || m_flushOnWrite)
      {
        m_canDelayFlush = false;
      }
      m_msgEnqueued = true;

      // The default list ignores this add, since it walks m_connections instead.
      if (ci != null) m_dispatchList.addDispatchable(ci);

      m_enqueuedLock.notifyAll();
    }
  }

  private void switchDispatchList() throws IOException
  {
    CDispatchListImpl dispatchList = new CDispatchListImpl();
    // Copies the current dispatch order into the new list. Passing false re-enqueues nothing, so
    // the walk ends after one pass.
    IDispatchable disp = m_dispatchList.startDispatch();
    while (disp != null)
    {
      dispatchList.addDispatchable(disp);

      disp = m_dispatchList.getNextDispatchable(disp, false);
    }

    m_dispatchList.removeAll(); // free mem, help gc
    m_dispatchList = dispatchList;

    MAX_CI_SEND_PER_CYCLE = 10; // logic: if # of connections is big, then we
    // should increase this

    if (checkDebugFlags(64))
    {
      debug("Switched DispatchList to " + m_dispatchList.getClass().getName()
        + " MAX_CI_SEND_PER_CYCLE= " + MAX_CI_SEND_PER_CYCLE);
    }
  }

  // Lets each JMS session connection monitor its queues
  private void monitor()
  {
    for (int channel = 0; channel < m_connections.size(); channel++)
    {
      ConnectionInfo ci = (ConnectionInfo) m_connections.elementAt(channel);

      if (ci == null) continue;

      String appid = ci.getConnection().getApplicationId();
      if (SessionConfig.isJMSSession(appid)) ci.monitor();
    }
  }

  public void setConnectionContext(ConnectionContext context) throws IOException
  {
    m_context = context;
    // m_socketStream keeps the raw socket stream for convertStream. m_out then gains an optional
    // compression wrapper and, outermost, an optional capture stream.
    m_out = m_socketStream = StreamFactory.getSenderOutputStream(m_context.getSocket(),
      m_parentConnection.getMaxSendBufferSize(),
      m_parentConnection.getMinSendBufferSize(),
      m_parentConnection.getInitialSendBufferSize(), m_isJMSConnection);

    if (DEBUG) debug("ClientSender: created OutputStream " + m_out);

    // Stash a reference to the OutputStream that we'll need to push
    // compressed output onto
    if (m_isJMSConnection && (m_parentConnection.getCompressionFactory() != null))
    {
      m_out = m_compressionStreamWrapper = new OutputStreamWrapper(m_socketStream);
    }

    // Very useful for debugging
    if (DIAG_MGRAM_HISTORY)
    {
      CaptureOutputStream cos = new CaptureOutputStream(m_out,
        SessionConfig.SENDER_CAPTURE_BUFFER_SIZE);
      m_cb = cos.getCaptureBuffer();
      m_out = cos;
    }
  }

  @Override
  public void threadMain()
  {
    Connection c;

    if (DEBUG) debug("thread starting");

    try
    {
      boolean prevCanDelayFlush = false; // Previous value of m_canDelayFlush;
      // used to track when to actually flush
      boolean doFlush = false;
      boolean hasUnflushedMessages = false;
      long oldestSend = 0;

      boolean monitor = true;
      boolean ping = false;
      long lastMonitored = System.currentTimeMillis();
      long lastPinged = lastMonitored;

      while (true)
      {
        // Is it time to send messages?
        synchronized (m_enqueuedLock)
        {
          while (!m_msgEnqueued)
          {
            doFlush = false;
            // If we have unflushed message, use a timed-wait to give an
            // additional oppty to queue more output before flushing. Because
            // we're pipelined, having a small delay will greaty improve
            // throughput.

            if (hasUnflushedMessages && SessionConfig.CLIENT_SEND_DELAY > 0)
            {
              // After this timed wait the loop is left even if nothing was enqueued, so the pass
              // below runs. doFlush is set only when no message arrived during the delay;
              // otherwise the pass writes more first.
              m_enqueuedLock.wait(SessionConfig.CLIENT_SEND_DELAY);
              // flush only if no mesages have been enqueued
              if (!m_msgEnqueued)
                doFlush = true;
              break;
            }
            // Else, if monitoring/ping is required, wait until monitoring/ping
            // is indicated or something is enqueued
            else if ((m_monitorIntervalMillis > 0) || (m_pingInterval > 0))
            {
              // Wait only until the nearer of the next monitor or ping deadline. With monitoring
              // every 30000 ms, last done 10000 ms ago, and pings disabled, timeout is 20000. A
              // deadline already passed gives timeout <= 0 and skips the wait.
              long timeout;
              if (m_monitorIntervalMillis <= 0)
              {
                timeout = (lastPinged + m_pingInterval - System.currentTimeMillis());
              }
              else if (m_pingInterval <= 0)
              {
                timeout = (lastMonitored + m_monitorIntervalMillis - System.currentTimeMillis());
              }
              else
              {
                long monitorTimeout = (lastMonitored + m_monitorIntervalMillis - System
                  .currentTimeMillis());
                long pingTimeout = (lastPinged + m_pingInterval - System.currentTimeMillis());
                timeout = Math.min(pingTimeout, monitorTimeout);
              }

              if (timeout > 0)
              {
                m_enqueuedLock.wait(timeout);
              }
              long notifyTime = System.currentTimeMillis();

              if (m_monitorIntervalMillis > 0)
              {
                // Time to monitor? Do it!
                long monitorElapsed = (notifyTime - lastMonitored);
                if (monitorElapsed >= m_monitorIntervalMillis)
                {
                  monitor = true;
                }
              }

              if (m_pingInterval > 0)
              {
                long pingElapsed = (notifyTime - lastPinged);
                if (m_msgEnqueued)
                  // Insofar as we are enqueuing messages, the ping effectively completed.
                  lastPinged = notifyTime;

                if ((pingElapsed >= m_pingInterval) && !m_msgEnqueued)
                {
                  // Time to Ping -- no need to async-ping if we have messages
                  // enqueued
                  ping = true;
                }
              }

              // If we just got told to ping or monitor, service that
              // request
              if (monitor || ping)
              {
                break;
              }
              // otherwise just loop until something's enqueued, or
              // monitoring/ping is indicated
            }
            else
            // monitoring/ping not required. wait until something is enqueued
            {
              m_enqueuedLock.wait();
            }
          }

          // Remember whether the wait that just ended allowed delaying, then re-arm the flag. A
          // notifyMsgEnqueued with okToDelay false before the next pass clears it again, and the
          // flush below may be skipped only if both values are true.
          prevCanDelayFlush = m_canDelayFlush;
          if (m_flushOnWrite)
            m_canDelayFlush = false;
          else
            m_canDelayFlush = true;

          m_msgEnqueued = false;
          // Cleared before this pass so that kill(sync) keeps waiting on m_dequeuedLock until the
          // pass below has written and possibly flushed.
          synchronized (m_dequeuedLock)
          {
            m_allDequeued = false;
          }

          // Set by newChannel once more than CMAX_CHANNELS_IN_DEF_DISPLIST channels exist. The
          // switch runs only once, and under m_enqueuedLock, so no notifyMsgEnqueued adds to the
          // old list meanwhile.
          if (m_resetDispatchClass && !m_resetDispatchClassCompleted)
          {
            switchDispatchList();
            m_resetDispatchClassCompleted = true;
          }

          m_enqueuedLock.notifyAll();
        }

        if (doFlush)
        {
          doFlush = false;
          m_out.flush();
          hasUnflushedMessages = false;
          oldestSend = 0;
        }

        // Periodically monitor the connection's queues.
        if (monitor)
        {
          monitor();
        }

        // Should we send an async ping?
        if (ping)
        {
          // The async ping carries an empty payload and tracking number 0, and is flushed at once
          // rather than waiting out the send delay.
          IMgram pingMgram = MgramFactory.getMgramFactory().buildPingRequest(new byte[0], 0);
          pingMgram.setRequestReplySend();
          synchronized (m_out)
          {
            m_converter.deliver(pingMgram, m_out);
            if (m_cb != null)
            {
              m_cb.annotate(MgramTrace.diagnosticString(null, m_parentConnection, pingMgram));
            }
            m_out.flush();
            hasUnflushedMessages = false;
            oldestSend = 0;
          }
        }

        boolean sentOneOrMore = false;

        // To ensure fair dispatch, we iterate over
        // allCI's registered for dispatch until all can not send
        // any more OR until reaching the loop high watermark
        boolean reenqueue;
        // Round-robin over the dispatch list. reenqueue is assigned in the body before the update
        // expression passes it on, so a ConnectionInfo that reached MAX_CI_SEND_PER_CYCLE gets
        // another turn.
        for (IDispatchable dispatchableCI = (ConnectionInfo) m_dispatchList.startDispatch(); dispatchableCI != null; dispatchableCI = m_dispatchList
          .getNextDispatchable(dispatchableCI, reenqueue))
        {
          int ciNumSent = 0;
          ConnectionInfo ci = (ConnectionInfo) dispatchableCI;
          // Make sure doesn't get re-enqueued
          reenqueue = false;

          IMgram nm = null;

          while ((nm = ci.getNextMgram()) != null)
          {
            // Peers below session version 28 get subject and reply format 3 only. Formats 4 and 5
            // are rewritten on a clone so the queued original stays unchanged.
            if (m_sessionVer < 28)
            {
              // clone the message and transliterate any fancy subjects into
              // normal 3.0 subjects
              boolean cloned = false;

              // xlate subject, if any
              if (nm.hasSubject())
              {
                byte fmt = nm.getSubjectFormat();

                switch (fmt)
                {
                case 4:
                case 5:
                  try
                  {
                    nm = (IMgram) nm.protectedClone();
                    cloned = true;
                  }
                  catch (CloneNotSupportedException ex)
                  {}

                  nm.setSubject(nm.getSubject(), 3);
                  break;
                default:
                  break;
                }

                // check for request reply subject
                if (nm.isRequest()
                  && (nm.getReplyFormat() >= 4))
                {
                  if (!cloned) try
                  {
                    nm = (IMgram) nm.protectedClone();
                  }
                  catch (CloneNotSupportedException ex) {};

                  nm.setReplyFormat(3);
                }
              }
            }

            if (CALLBACK)
            {
              c = ci.getConnection();
              callback("ClientSender", 0, new Object[]
              {
                  c, nm});
            }

            // is this delivery cancelled?
            if (nm.isDeliveryCancelled()) // simply discard it
            {
              long tracking = 0;
              if (nm.isGuarenteed())
              {
                tracking = nm.getGuarenteedTrackingNum();
                ci.ack(tracking, null);
              }

              if (DEBUG) debug("msg delivery cancelled (subject = "
                + nm.getSubject().getSubjectString() + ", tracking = " + tracking + ")");
            }
            else
            {
              ClientSecurityContext csc = ci.getConnection().getSecurityContext();
              // Every write to m_out holds its monitor, so bytes from the async ping,
              // convertStream and dumpMgramHistory never interleave with a message.
              synchronized (m_out)
              {
                if (nm.isSecure())
                {
                  m_converter.secureDeliver(nm, -1, csc, m_out, null);
                }
                else
                {
                  m_converter.deliver(nm, -1, m_out, null);
                }
                if (m_cb != null)
                {
                  m_cb.annotate(MgramTrace.diagnosticString(null, m_parentConnection, nm));
                }
              }

              ciNumSent += 1;
              sentOneOrMore = true;
              if (m_flushOnWrite)
              {
                m_out.flush();
              }
            }
            // (re)-enqueue the CI to allow another go around the selector loop
            if (ciNumSent == MAX_CI_SEND_PER_CYCLE)
            {
              reenqueue = true;
              break;
            }
          } // end while loop dequeue in CI
        } // end send for-loop

        // set timestamp to start of data accumulation and if we have data to be
        // flushed.
        if (sentOneOrMore && oldestSend == 0)
        {
          oldestSend = System.currentTimeMillis();
        }
        hasUnflushedMessages |= sentOneOrMore;

        // Update whether or not it's time to actually flush
        boolean needFlush = false;
        if (!m_flushOnWrite)
        {
          needFlush = hasUnflushedMessages;

          if (SessionConfig.CLIENT_SEND_DELAY > 0 && hasUnflushedMessages)
          {
            if (!sentOneOrMore)
              // if there were no messages, then we've been forcbily awaken so
              // it's time to flush
              needFlush = true;
            else
            {
              if (((System.currentTimeMillis() - oldestSend) > SessionConfig.CLIENT_SEND_DELAY))
                needFlush = true;

              else
              {
                // Still a chance we can skip this flush. If we were in the
                // "possibly okToMayStayBufferedDelay" mode last time around
                // we poll and were awoken, only flush if that condition has been
                // maintained across both waits. This allows the flush delay to be
                // implemented eith 2 wait and flush for each cycle.
                synchronized (m_enqueuedLock)
                {
                  if (prevCanDelayFlush && m_canDelayFlush)
                    // Definitely stil in the "performance delay" probation
                    // period
                    needFlush = false;
                }
              }
            }
          }
        }

        if (needFlush)
        {
          if (DEBUG)
          {
            debug("flushing buffered output");
          }
          m_out.flush();
          hasUnflushedMessages = false;
          oldestSend = 0;
        }

        synchronized (m_dequeuedLock)
        {
          m_allDequeued = true;
          m_dequeuedLock.notifyAll();
        }

        // lastPinged and lastMonitored are stamped after the pass, so the next interval counts
        // from when the work finished.
        if (ping)
        {
          ping = false;
          lastPinged = System.currentTimeMillis();
        }

        if (monitor)
        {
          // Always update monitoring -- no matter who awoke us, we'll
          // have emitted messages that will resolve the need to monitor
          lastMonitored = System.currentTimeMillis();
          monitor = false;
        }
      }
    }
    catch (IOException ex)
    {
      if (SessionConfig.DEBUG)
        SessionConfig.logMessage(ex.toString(), SessionConfig.getLevelWarning());
      if (DEBUG)
      {
        debug("caught " + ex);
      }
      // The cause is recorded before returning so that cleanupAll, run in finally, can hand it to
      // the parent's socketDropped.
      m_socketDropCause = ex;
      m_connDropped = true;
      return; // exit this thread
    }
    catch (InterruptedException ex)
    {
      if (SessionConfig.DEBUG)
        SessionConfig.logMessage(ex.toString(), SessionConfig.getLevelWarning());
      if (DEBUG)
      {
        debug("caught " + ex);
      }
      m_socketDropCause = ex;
      m_connDropped = true;
    }
    catch (Error err)
    {
      m_socketDropCause = err;
      m_connDropped = true;
      throw err;
    }
    catch (RuntimeException re)
    {
      m_socketDropCause = re;
      m_connDropped = true;
      throw re;
    }
    finally
    {
      // Releases any kill(sync) caller: with m_msgEnqueued false and m_allDequeued true, both of
      // its wait loops end once notified.
      synchronized (m_enqueuedLock)
      {
        m_dispatchList.removeAll();
        // this will have no effect on reconnect
        // in the case of multiple senders, we don't want to "lose"
        // the notification
        m_msgEnqueued = false;

        m_enqueuedLock.notifyAll();
      }

      synchronized (m_dequeuedLock)
      {
        m_allDequeued = true;
        m_dequeuedLock.notifyAll();
      }

      cleanupAll();
    }
  }

  private void cleanupAll()
  {
    ConnectionInfo parent = null;
    boolean handShaking = false;

    // clear the state of all the connections. that is, clear the disabled state
    // of all the queues (if the connection is dropped due to a disabled queue)

    synchronized (m_connections)
    {
      parent = (ConnectionInfo) m_connections.elementAt(0);
      // Read under the same lock connectSuccess uses. A drop before the handshake completes is not
      // reported to the parent.
      handShaking = !m_handShakeComplete;

      // Iterate a copy because slots of m_connections are cleared inside the loop. The slot
      // cleared is the connection's own channel, not the copy's index.
      AutoVec cloned = new AutoVec();
      for (int i = 0; i < m_connections.size(); i++)
      {
        Object o = m_connections.elementAt(i);
        if (o != null)
        {
          cloned.setElementAt(o, i);
        }
      }

      // We REALLY shouldn't need to clone m_connections here. BUT,
      // we do!
      Enumeration enu = cloned.elements();
      while (enu.hasMoreElements())
      {
        ConnectionInfo ci = (ConnectionInfo) enu.nextElement();
        if (ci == null)
        {
          continue;
        }

        Connection con = ci.getConnection();

        int channel = con.getChannel();

        // this will remove the disabled channels, if any
        // If we're JMS, channel 0 (parent) is not disabled
        m_connections.setElementAt(null, channel);

        // The socket is closed only once the last slot is empty, and any failure to close it is
        // ignored.
        if (m_connections.numElements() == 0)
        {
          try
          {
            m_context.getSocket().close();
          }
          catch (Exception ex)

          {}
        }
      }
    }

    // this will update the connection state, recover it, etc.

    if ((parent != null) && !handShaking)
    {
      // Only silently attempt to reconnect if held handshake protocol
      parent.getConnection().socketDropped(IErrorCodes.ERR_CONNECTION_DROPPED, 0, m_context,
        m_socketDropCause);
    }
  }

  public void setThreadName()
  {
    String brokerUrl = "url unavailable";
    try
    {
      // If the broker URL lookup fails, the placeholder text stays.
      brokerUrl = m_parentConnection.getBrokerURL();
    }
    catch (Throwable thr)
    {}

    String threadName = THREAD_NAME_PREFIX + " " + m_parentConnection;
    if (m_parentConnection != Connection.getAdminConnection())
    {
      threadName += " (" + brokerUrl + ")";
    }

    if (DebugState.GLOBAL_DEBUG_ON)
    {
      debugName(threadName);
    }

    // try/catch necessary if client runs under SecurityManager in library mode
    // (is a peer)
    try
    {
      setName(threadName);
    }
    catch (SecurityException e)
    {}
  }

  public final void setMonitorInterval(int secs)
  {
    // Negative values are ignored and 0 turns monitoring off. 30 seconds becomes 30000 ms.
    if (secs >= 0)
    {
      long millis = (secs * 1000);
      synchronized (m_enqueuedLock)
      {
        // Wakes the sender only on a change, so that it recomputes its wait timeout.
        if (millis != m_monitorIntervalMillis)
        {
          m_monitorIntervalMillis = millis;
          // force thread to wake up in case it is blocked
          m_enqueuedLock.notifyAll();
        }
      }
    }
  }

  public final void dumpMgramHistory()
  {
    // The history dump works only when the outermost stream implements IDumpable.
    if (this.m_out instanceof IDumpable)
    {
      StringBuffer buf = new StringBuffer();
      buf.append("Sender History Dump:\n");

      buf.append("CSC:\n");

      Connection c = m_parentConnection;
      if (c != null)
      {

        ClientSecurityContext csc = c.getSecurityContext();
        if (csc != null)
        {
          csc.dump(buf);
        }
      }

      // here we introduce blocking where this wasn't previously there!
      // hmm
      synchronized (m_out)
      {
        ((IDumpable) m_out).dump(buf);
      }

      SessionConfig.logMessage(buf.toString(), SessionConfig.SEVERE);
    }
    else
    {
      SessionConfig.logMessage("Sender output not dumpable: " + m_out, SessionConfig.SEVERE);
    }
  }

  /* + SYNC INNER CLASS +++++++++++++++++++++++++++++++++++++++++++++++++++ */
  private class PingObject
  {
    boolean m_state;
    long m_interval;

    PingObject(boolean state, long interval)
    {
      m_state = state;
      m_interval = interval;
    }

    void enabled(boolean state)
    {
      m_state = state;
    }

    boolean isEnabled()
    {
      return m_state;
    }

    void setPingInterval(long interval)
    {
      m_interval = interval;
    }

    long interval()
    {
      return m_interval;
    }
  }

  /* + PING THREAD INNER CLASS +++++++++++++++++++++++++++++++++++++++++ */

  private class PingThread implements Runnable
  {
    boolean DEBUG = false;
    volatile boolean stayAlive = true;
    Thread m_thread = null;
    PingObject m_ping = null;

    PingThread(PingObject sync, String name)
    {
      m_ping = sync;
      m_thread = new Thread(this, name);
      // Daemon, so a lingering ping thread does not keep the JVM alive.
      m_thread.setDaemon(true);
      m_thread.start();
    }

    Thread getThread()
    {
      return m_thread;
    }

    @Override
    public void run()
    {
      if (DEBUG)
        System.out.println("starting the ping thread ...");

      // The parent's ConnectionInfo supplies the connection that tracks ping jobs. Without a
      // parent the thread ends at once.
      ConnectionInfo ci = (ConnectionInfo) m_connections.elementAt(0);
      if (ci == null)
      {
        return;
      }

      Connection conn = ci.getConnection();
      m_context.getClientListener().setPingState(true);

      try
      {
        long endtime = 0;
        long interval = 0;

        while (stayAlive && (m_connections.size() != 0))
        {
          // always perform a sync'd wait for the object
          // unfortunately this necessitates that the monitor is held
          // whenever the a sync'ed notify() is issued
          synchronized (m_ping)
          {
            // A disabled ping object parks the thread here. setSyncPingInterval wakes it by
            // notifying under this monitor, and kill interrupts the wait.
            while (!m_ping.isEnabled())
            {
              m_ping.wait();
            }
            interval = m_ping.interval();
          } // end synchronized(m_ping)

          if (DEBUG)
            System.out.println("pinging the broker");

          long tracking = conn.genPubTrackingNum();
          if (DEBUG)
            System.out.println("ping tracking number is " + tracking);
          Publication p = new Publication(conn, null);
          conn.addJob(tracking, p);

          // The 8-byte payload holds the tracking number under which the Publication job waits for
          // the reply.
          byte[] payload = new byte[8];
          ArrayUtil.writeLong(payload, 0, tracking);
          // Cleared before sending, and clearPing sets it. A ping timeout is fatal only if nothing
          // set the flag during the wait.
          m_dataReceivedDuringPing = false;
          send(MgramFactory.getMgramFactory().buildPingRequest(payload, 0));

          if (DEBUG)
            System.out.println("waiting for ping response from the broker allow " + interval
              + " ms");

          endtime = System.currentTimeMillis() + interval;
          try
          {
            p.joinMillis(interval);

            if (DEBUG)
              System.out.println("received ping response from the broker");
          }
          catch (ETimeout ex)
          {
            if (DEBUG)
              System.out.println("ping request timed out after " + interval + " milliseconds");
            if (!m_dataReceivedDuringPing)
            {
              // kill interrupts this very thread, so the interrupt flag is cleared afterwards and
              // cleanupAll runs without a pending interrupt.
              kill();
              Thread.currentThread();
              Thread.interrupted();
              m_socketDropCause = ex;
              cleanupAll();
              return;
            }
          }
          catch (EInterrupted ei)
          {
            // Drop the pending job so an interrupted ping leaves no Publication waiting for a
            // reply.
            conn.removeJob(tracking);
            throw new InterruptedException();
          }
          catch (Exception ex)
          {
            if (DEBUG)
            {
              SessionConfig.logMessage(ex, SessionConfig.getLevelWarning());
            }
          }

          // Sleep out the rest of the interval so pings go out at most once per interval. With
          // interval 10000 and a reply after 2000 ms, it sleeps 8000 ms.
          long sleepTime = endtime - System.currentTimeMillis();
          if (sleepTime > 0)
          {
            Thread.sleep(sleepTime);
          }

        } // end while(stayAlive == true)
      }
      catch (InterruptedException ex)
      {
        if (DEBUG)
          SessionConfig.logMessage(ex, SessionConfig.getLevelInfo());
      }
      finally
      {
        m_context.getClientListener().setPingState(false);
      }
    }

    synchronized void kill()
    {
      // Only the first call interrupts the thread; later calls do nothing.
      if (stayAlive)
      {
        stayAlive = false;
        m_thread.interrupt();
      }
    }
  }

  // ............................ Inner Class .............................
  // Default implementation of ICDispatchList. Only
  // objects of type ConnectionInfo are supported by this implementation.
  // It keeps no list of its own: it walks the ClientSender's m_connections
  // in a round-robin fashion, so add/remove ops. do nothing.
  class CDefaultDispatchList extends DebugObject implements ICDispatchList
  {
    private long m_numStartDispatch; // total number of calls to
    // startDispatch
    private long m_loops; // total number of times that m_nextIndx
    // wrapped back to 0
    private int m_nextIndx; // traverses the Vector in a round-robin
    // fashion
    private int m_reenqueued; // number of times the CI was
    // re-enqueued in a single pass through the
    // ClientSender's Vector. This number is
    // incremented inside method
    // getNextDispatchable(). Logic: doesn't
    // make sense to keep looping over a CCI
    // that is "perpetualy" put back on the
    // runqueue.

    public CDefaultDispatchList(String ident)
    {
      super(DebugState.GLOBAL_DEBUG_ON ? "CDefaultDispatchList " + ident : null);

      if (DEBUG && (ident == null)) debugNameHelper("CDefaultDispatchList "
        + hashCodeHelper());

      if (DEBUG) debug("Constructed");
    }

    // ================== Helper methods ========================
    private void debugNameHelper(String string)
    {
      // Saves non-useful stack trace from appearing in j9 output when assert
      // fails
      debugName(string);
    }

    private int hashCodeHelper()
    {
      // Saves non-useful stack trace from appearing in j9 output when assert
      // fails
      return hashCode();
    }

    // ================== BEGIN ICDispatchList methods ========================

    /**
     * Auxiliary default constructor - sets debug-name to class name and hash
     * code and calls the one-arg constructor with null.
     */
    public CDefaultDispatchList()
    {
      this(null);
    }

    // Does nothing
    @Override
    public final boolean addDispatchable(IDispatchable obj)
    {
      return true;
    }

    public final int getSize()
    {
      // Counts slots of m_connections, which may include null entries left by removed channels.
      return m_connections.size();
    }

    // Does nothing
    @Override
    public final void remove(IDispatchable obj)
    {}

    // Does nothing
    @Override
    public final void removeAll()
    {}

    @Override
    public final IDispatchable startDispatch()
    {
      IDispatchable obj = startLoop();
      if (DEBUG) startDispatchCtr();

      return obj;
    }

    /**
     * Init the inner loop states and then find 1st ConnectionInfo obj.
     *
     * @return the 1st ConnectionInfo or null of no object found.
     */
    private IDispatchable startLoop()
    {
      // Resetting m_reenqueued here is what lets dispatch end, because each pass counts only its
      // own re-enqueues.
      m_nextIndx = 0;
      m_reenqueued = 0;
      if (DEBUG) loopCtr();

      return findNextDispatchable();
    }

    /**
     * Traverse the vector to find a non-null ConnectionInfo object
     *
     * @return the next ConnectionInfo or null of no more objects
     */
    private IDispatchable findNextDispatchable()
    {
      IDispatchable obj = null;
      while (m_nextIndx < m_connections.size())
      {
        obj = (IDispatchable) m_connections.elementAt(m_nextIndx);
        m_nextIndx++;

        if (obj != null) break;
      }

      return obj;
    }

    // Ignores 1st parm
    @Override
    public final IDispatchable getNextDispatchable(IDispatchable last, boolean reenqueue)
    {
      IDispatchable obj = null;

      if (reenqueue) m_reenqueued++;

      obj = findNextDispatchable();

      // A new pass starts only if some ConnectionInfo hit its per-cycle cap during this pass, so a
      // full pass with no re-enqueue ends dispatch. Take a cap of 1, with A holding 3 messages and
      // B holding 1. Pass 1 sends from A and B, passes 2 and 3 send from A, and pass 4 finds
      // nothing and returns null.
      if (obj == null && m_reenqueued > 0)
      { // Begin a new loop
        obj = startLoop();
      }

      return obj;
    }

    // ================== END ICDispatchList methods ========================

    /**
     * This method should only be called from the ctor.
     *
     * @param ident
     *          short arbitrary identifier for the class.
     */
    final void setIdent(String ident)
    {
      debugName("CDefaultDispatchList " + ident);
    }

    // Used for debugging only
    private void startDispatchCtr()
    {
      m_numStartDispatch++;
      printCounts();
    }

    // Also used for debugging only.
    // Represents the total number for an indef. large number of calls to
    // Sender.
    private void loopCtr()
    {
      m_loops++;
      printCounts();
    }

    private void printCounts()
    {
      // The counters reset every 100000 starts, so this debug line appears once per block.
      if (m_numStartDispatch == 100000)
      {
        debug("Num cycles= " + m_numStartDispatch + "; numloops= " + m_loops);
        m_numStartDispatch = 0;
        m_loops = 0;
      }
    }
  }
} // end class ClientSender
