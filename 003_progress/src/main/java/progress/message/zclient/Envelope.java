/*
 * Wraps a client message, its delivery Label and an internal IMgram, and moves data between them
 * in both directions. On send, syncAll copies label and message fields into the mgram, binds the
 * connection channel, applies the security settings and then syncs the mgram. On receive, the
 * mgram constructor rebuilds a Label and Message from a received mgram. Delivery tracking counts
 * handlers through a MessageSorter to decide when to send the guaranteed ack and when to free
 * queue memory. Clones and split-delivery parts link to a parent envelope through m_parentEnv and
 * forward handler, ack and user-ack calls up that chain, while message ID, timestamp and
 * properties live in sideband data that is created lazily on the mgram.
 */
package progress.message.zclient;

import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.client.EEnvelopeIsNotRequest;
import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EMessageNotSent;
import progress.message.client.ENotImplemented;
import progress.message.client.ESecurityGeneralException;
import progress.message.jclient.DeliveryMode;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.Hex;

public final class Envelope implements Cloneable {

    private static final boolean DEBUG_SECURITY = false;
    /**
     * Separates the three hex fields of a message ID built by buildMessageID.
     */
    private static final String SEP = ":";

    /**
     * getMessage casts this to Message, so any other IMessage implementation stored here causes a
     * ClassCastException there.
     */
    private IMessage m_message;

    // Protection of this mgram
    // if !isReply(), based on the attributes for the
    // subject being sent to. Otherwise, based on the "agreed Protection"
    // field of the mgram.
    // Will be set if SecurityContext.isQopSecurityEnabled(), otherwise not.
    private byte m_Protection;

    // if this mgram isReply, this is the "agreed protection"
    // of the corresponding mgram.  It was set when set request
    // was called. Ignored if !isReply.
    // Will be set if SecurityContext.isQopSecurityEnabled(), otherwise not.
    private byte m_RequestProtection;

    // Set to true when debuging is needed
    boolean DEBUG1 = false;

    /**
     * Null until getLabel, initMLabel, setLabel or the mgram constructor supplies one; after
     * protectedClone it may be shared with another envelope, which m_labelProtected records.
     */
    private Label m_label;

    /**
     * Set only by setTrackHandlers; while false, handlerDone, noMoreHandlers and acknowledge do
     * nothing for a top-level envelope.
     */
    private boolean m_trackHandlers;
    private MessageSorter m_msgSorter;
    /**
     * Incremented by addHandler and decremented by handlerDone; the guaranteed counter moves only
     * when both the handler and the mgram are guaranteed, so the two calls stay symmetric.
     */
    private int m_handlerCount;
    private int m_guarHandlerCount;
    /**
     * Set by noMoreHandlers; neither the automatic ack nor the memory release can happen before
     * it, even when both counts are already zero.
     */
    private boolean m_noMoreHandlers;
    /**
     * Guards the guaranteed ack so it is sent at most once; it is tested and set under this
     * envelope's lock in checkSendAck, commitAck and the split-delivery paths.
     */
    private boolean m_acked;
    /**
     * Ensures freeQueueMemory is requested at most once per envelope.
     */
    private boolean m_releasedQueueMemory;
    private boolean m_acknowledgeAndForward;
    private boolean m_pubSubMsgAckedAsQMsg;
    private boolean m_explicitAck;// if the handler did an explicit ack

    //If we create a message from a batch, we set the parent to the original message
    private Envelope m_parentEnv;
    //For this stuff we use the m_parentEnv as a flag
    //to indicate we are a split delivery part and not a parent of a split delivery.
    //To be a parent of a split delivery either it will be null or point to
    //another enenvlope for the parent
    private boolean m_splitDeliveryPart = false;
    /**
     * Set by setSplitDelivery to the number of parts, and decremented once by each part on its
     * first acknowledge; commitAck sends the parent's ack only when it reaches zero.
     */
    private int m_unackedSplitDeliveryCount = 0;
    private boolean m_splitDelivery = false;

    // set in subscriber if the advisory has a subject subscribed
    public boolean m_subject_ok = true;

    //internal types
    private IMgram m_mgram = null;
    /**
     * True once protectedClone has shared m_label with a copy; unprotectLabel then replaces the
     * label with a private clone before getLabel hands it out.
     */
    private boolean m_labelProtected = false;
    /**
     * Notified from setUserAcked with the guaranteed tracking number once a top-level envelope
     * becomes user-acked.
     */
    private IAckCommitListener m_ackCommitListener;

    // Stores ack info for Reply and Split Delivery
    private boolean m_isUserAcked = false;
    /**
     * True when setTimestamp stored a value that syncEnvelopeData has not yet written into the
     * mgram's sideband data.
     */
    private boolean m_timestampDirty;
    /**
     * Valid only while m_timestampCached is true; -1 until it is read from the sideband or set.
     */
    private long m_timestamp = -1L;
    private boolean m_timestampCached;

    /**
     * The async flag is kept on the mgram's JMS client handle rather than on the envelope, so it
     * travels with the mgram.
     */
    public boolean isAsyncDelivery() {
        return m_mgram.getJMSClientHandle().isJMSAsynchronous();
    }

    public void setAsyncDelivery(boolean asyncDelivery) {
        m_mgram.getJMSClientHandle().setJMSAsynchronous(asyncDelivery);
    }

    public final void setRejectionTracker(RejectionTracker tracker) {
        m_mgram.getJMSClientHandle().setRejectionTracker(tracker);
    }

    public final RejectionTracker getRejectionTracker() {
        return m_mgram.getJMSClientHandle().getRejectionTracker();
    }

    public final void setRejectable(boolean rejectable) {
        m_mgram.setRejectable(rejectable);
    }

    public IAckCommitListener getAckCommitListener() {
        return m_ackCommitListener;
    }

    public void setAckCommitListener(IAckCommitListener l) {
        m_ackCommitListener = l;
    }

    /**
     * Only types 11, 12 and 13 are accepted; any other value throws EAssertFailure before the
     * mgram is changed.
     */
    public void setPtp(byte type) {
        if ((type != 12) && (type != 13) && (type != 11)) {
            throw new EAssertFailure("Illegal set of a non-PTP type");
        }

        m_mgram.setType(type);
    }

    /**
     * Changes a queue mgram, as judged by isQueueMessage, to type 2; any other mgram is left as it
     * is.
     */
    public void ptpToPubsub() {
        if (isQueueMessage()) {
            m_mgram.setType((byte) 2);
        }
    }

    /**
     * Type 11 counts as a queue message even when isPTP returns false.
     */
    public boolean isQueueMessage() {
        return (m_mgram.isPTP() || (m_mgram.getType() == 11));
    }

    /**
     * Creates a fresh mgram from the factory with protection 0; the label stays null until
     * something asks for it.
     */
    public Envelope(IMessage msg) {
        m_message = msg;
        m_mgram = MgramFactory.getMgramFactory().createMgram(true);
        m_Protection = 0;
    }

    public Envelope(IMessage msg, Label label) {
        m_message = msg;
        m_label = label;

        m_mgram = MgramFactory.getMgramFactory().createMgram(true);
        m_Protection = 0;
    }

    public Message getMessage() {
        return (Message) m_message;
    }

    public boolean isRequest() {
        return m_mgram.isRequest();
    }

    /**
     * Not implemented; always throws ENotImplemented.
     */
    public long getId()
        throws EGeneralException, EMessageNotSent
    {
        throw new ENotImplemented("getId()");
    }

    /**
     * Unprotects first, so a label shared by protectedClone is copied before the caller can change
     * it, then creates an empty label if none exists; the returned label belongs to this envelope
     * alone.
     */
    public Label getLabel() {
        unprotectLabel();
        if (m_label == null) {
            m_label = new Label();
            m_labelProtected = false;
        }

        return m_label;
    }

    /**
     * A label passed in here is treated as owned by this envelope, so the protection flag is
     * cleared.
     */
    public void setLabel(Label label) {
        m_labelProtected = false;
        m_label = label;
    }

    public void setMessage(IMessage msg) {
        m_message = msg;
    }

    /**
     * Leaves the message null; trueLength then counts it as 0 bytes.
     */
    Envelope() {
        m_mgram = MgramFactory.getMgramFactory().createMgram(true);
    }

    // Copy constructor; the message, label and mgram are shared with env
    private Envelope(Envelope env) {
        // Handler counts, ack flags and the cached timestamp are copied by value, so the copy
        // starts from the source's state; split-delivery fields, the ack-commit listener and the
        // cached length are not copied, so the copy starts as a non-split envelope with no
        // listener and recomputes its length.
        m_message = env.m_message;
        m_Protection = env.m_Protection;
        m_RequestProtection = env.m_RequestProtection;
        DEBUG1 = env.DEBUG1;
        m_label = env.m_label;
        m_trackHandlers = env.m_trackHandlers;
        m_msgSorter = env.m_msgSorter;
        m_handlerCount = env.m_handlerCount;
        m_guarHandlerCount = env.m_guarHandlerCount;
        m_noMoreHandlers = env.m_noMoreHandlers;
        m_acked = env.m_acked;
        m_releasedQueueMemory = env.m_releasedQueueMemory;
        m_acknowledgeAndForward = env.m_acknowledgeAndForward;
        m_pubSubMsgAckedAsQMsg = env.m_pubSubMsgAckedAsQMsg;
        m_explicitAck = env.m_explicitAck;
        // this may cause null here and that is good
        m_parentEnv = env.m_parentEnv;

        m_subject_ok = env.m_subject_ok;

        //internal types
        m_mgram = env.m_mgram;
        m_labelProtected = env.m_labelProtected;

        // Stores ack info for Reply and Split Delivery
        m_isUserAcked = env.m_isUserAcked;
        m_timestamp = env.m_timestamp;
        m_timestampCached = env.m_timestampCached;
        m_timestampDirty = env.m_timestampDirty;

    }

    /**
     * A size of -1 leaves the length to be computed lazily by length().
     */
    public Envelope(IMgram nm,
        boolean authenticate,
        Connection conn,
        IMessageProtection mp)
        throws UTFDataFormatException, ESecurityGeneralException
    {
        this(nm, authenticate, conn, mp, -1);
    }

    /**
     * Rebuilds a Label and a Message from a received mgram; getLabel creates the label because
     * m_label is still null. With authenticate set and QOP security enabled on the connection, an
     * insecure mgram is rejected with EIntegrityCompromised before any label field is set.
     */
    public Envelope(IMgram nm,
        boolean authenticate,
        Connection conn,
        IMessageProtection mp,
        int size)
        throws ESecurityGeneralException
    {
        Label lab;

        m_mgram = nm;
        lab = getLabel();

        if (authenticate) {
            if (conn == null) {
                throw new EAssertFailure("conn == null");
            }
            ClientSecurityContext csc = conn.getSecurityContext();
            if (csc.isQopSecurityEnabled() && !m_mgram.isSecure()) {
                throw new EIntegrityCompromised();
            }
        }

        lab.setRouteLimit(m_mgram.getRouteLimit());
        // A mgram that is JMS persistent but also non-persistent-replicated reads back as
        // non-persistent in the label.
        lab.setPersistent(m_mgram.isJMSPersistent() && !m_mgram.isNonPersistentReplicated());
        if (m_mgram.isRequest()) {
            // Reply priority is copied only for requests, matching syncEnvelopeData, which writes
            // it only for requests.
            lab.setReplyPriority((byte) m_mgram.getReplyPriority());
        }

        if (m_mgram.isTTE()) {
            lab.setExpirationTime(m_mgram.getTTE());
        }

        lab.setPriority(m_mgram.getPriority());

        Message msg = new Message();
        if (m_mgram.hasSubject()) {
            msg.setSubject(m_mgram.getSubject());
        }
        if (m_mgram.hasBody()) {
            msg.setBody(m_mgram.getRawBody());
        }
        m_message = msg;
        // Any size other than -1 seeds the length cache, so length() never calls trueLength for
        // this envelope.
        if (size != -1) {
            m_cachedLength = size;
        }
    }

    /**
     * mgram.sync() runs last so it sees the body, subject, channel and security attributes written
     * by the three steps before it.
     */
    public void syncAll(Connection connection, IMessageProtection mp)
    throws IOException {
        syncEnvelopeData();

        syncConnection(connection);

        syncSecurity(connection, mp);

        m_mgram.sync();
    }

    public void syncConnection(Connection connection) {
        m_mgram.setChannel(connection.getChannel());
    }

    /**
     * With QOP disabled, the mgram is marked insecure and protection is reset to 0. A reply
     * derives its protection from m_RequestProtection, which only setReply fills in, so setReply
     * must come first. Any other message uses privacy when per-message encryption is on, and
     * otherwise the connection's QOP for the message subject.
     */
    public void syncSecurity(Connection connection, IMessageProtection mp) throws IOException {
        ClientSecurityContext SecCtx = connection.getSecurityContext();
        if (SecCtx.isQopSecurityEnabled()) {
            m_mgram.setMgramSecure(mp);
            if (m_mgram.isReply()) {
                // For the reply, we use the message protection.
                // However, the message protection must have been negotiated.
                m_Protection = SecurityLogic.AttribsFromPrivate(SecurityLogic.STAGE_REPLY, m_RequestProtection);
                m_mgram.setSecurityAttribute(m_Protection);
            }
            else {
                m_Protection = m_mgram.getJMSClientHandle().isPerMsgEncrypted() ? SecurityLogic
                        .AttribsFromPublic(SecurityLogic.STAGE_CLIENT_SEND, (byte) SecurityLogic.QOP_PRIVACY) : connection
                        .getInternalQop(m_message.getSubject());

                m_mgram.setSecurityAttribute(m_Protection);

                // For mgram type 27 the batch handle's own security and per-message encryption are
                // synced as well.
                if (m_mgram.getType() == 27) {
                    m_mgram.getBatchHandle().syncBatchSecurity();
                    m_mgram.getBatchHandle().syncPerMsgEnc(SecCtx, mp);
                }
            }
        }
        else {
            setNonSecure();
        }
    }

    public void setNonSecure() throws IOException {
        m_mgram.setMgramNonSecure();

        m_Protection = 0;
    }

    /**
     * For every type except 27, copies expiration, persistence, priority, route limit, reply
     * priority, any pending timestamp and the body from the label and message into the mgram; the
     * subject is set for all types. Without a label, priority defaults to 0 and route limit to 7,
     * but a request with no label throws NullPointerException, so requests need a label first.
     */
    public void syncEnvelopeData() {
        if (m_mgram.getType() != 27) {
            configTTEandJmsPersistent();
            if (m_label == null) {
                // add default label info
                m_mgram.setPriority((byte) 0);
                m_mgram.setRouteLimit(7);
            }
            else {
                m_mgram.setPriority(m_label.getPriority());
                m_mgram.setRouteLimit(m_label.getRouteLimit());
            }
            if (m_mgram.isRequest()) {
                if (m_label == null) {
                    throw new NullPointerException("'Label m_label' in "
                            + getClass().getName()
                            + " cannot be null.");
                }
                m_mgram.setReplyPriority(m_label
                        .getReplyPriority());
            }

            // The timestamp is written only when setTimestamp was called since the last sync;
            // clearing the flag keeps later syncs from writing it again.
            if (m_timestampDirty) {
                m_mgram.createSidebandDataIfNeeded();
                m_mgram.getSidebandData().setTimestamp(m_timestamp);
                m_timestampDirty = false;
            }

            m_mgram.setBody(m_message.getRawBody(), m_message
                    .getRawBodyLength());
        }
        // The mgram receives a protected clone of the message subject rather than the message's
        // own subject instance.
        m_mgram.setSubject(m_message.getSubject().protectedClone(), 5);

    }

    /**
     * Unlike syncEnvelopeData, this applies no default priority or route limit without a label,
     * writes no reply priority and does not clone the subject. It always stamps the current time,
     * both into the sideband and into the local cache through setTimestamp, which also marks the
     * timestamp dirty.
     */
    public void syncEnvelopeBatch() {
        configTTEandJmsPersistent();
        if (m_label != null) {
            m_mgram.setPriority(this.m_label.getPriority());
            m_mgram.setRouteLimit(this.m_label.getRouteLimit());
        }
        m_mgram.setBody(m_message.getRawBody(), m_message
                .getRawBodyLength());
        m_mgram.setSubject(m_message.getSubject(), 5);
        long currentTime = System.currentTimeMillis();
        m_mgram.getSidebandData().setTimestamp(currentTime);
        setTimestamp(currentTime);
    }

    /**
     * An expiration of 0 or more on the label sets the TTE; otherwise any TTE is removed.
     * setExpirationTime stores -1 for non-positive times, so setExpirationTime(0) ends in
     * removeTTE here.
     */
    private void configTTEandJmsPersistent() {

        boolean hasTTE = (m_label != null && m_label.getExpirationTime() >= 0);

        if (hasTTE) {
            m_mgram.setTTE(m_label.getExpirationTime());
        }
        else {
            m_mgram.removeTTE();
        }

        boolean jmsPersistent = (m_label != null && m_label.isPersistent());

        // When the label is not persistent, the flag is cleared only for mgrams that are not
        // non-persistent-replicated; otherwise the mgram's current JMS-persistent flag is left
        // alone.
        if (jmsPersistent) {
            m_mgram.setJMSPersistent(true);
        }
        else if (!m_mgram.isNonPersistentReplicated()) {
            m_mgram.setJMSPersistent(false);
        }
    }

    public void setTxnBatchable(int tid) {
        // Replaces m_mgram with a mgram built by the factory from the current one and tid; every
        // later call on this envelope acts on the new mgram.
        m_mgram = MgramFactory.getMgramFactory().buildTxnBatchMgram(m_mgram, tid);
    }

    public void setPerMsgEncrypted(boolean perMsgEnc) {
        m_mgram.getJMSClientHandle().setPerMsgEncrypted(perMsgEnc);
    }

    public void addToBatch(Envelope env) {
        // Adds the other envelope's mgram object to this mgram's operation handle.
        m_mgram.getOperationHandle().addMgram(env.getMgram());
    }

    /**
     * Clears the mgram ID, resets its request/reply state for sending and detaches any parent, so
     * this envelope becomes top-level again.
     */
    void clearSysFields() {
        m_mgram.clearID();
        m_mgram.setRequestReplySend();
        m_parentEnv = null;
    }

    void setGuaranteed(long tracking) {
        m_mgram.setGuarenteed(tracking);
    }

    public void setDiscardable(boolean value) {
        m_mgram.setDiscardable(value);
    }

    /**
     * Each flag is true only for its own mode; for example, DISCARDABLE gives persistent false,
     * discardable true and replicated false, while any other mode clears all three.
     */
    public void setDeliveryMode(int deliveryMode) {
        boolean isPersistent = (deliveryMode == DeliveryMode.PERSISTENT);
        boolean isDiscardable = (deliveryMode == DeliveryMode.DISCARDABLE);
        boolean isNonPersistentReplicated = (deliveryMode == DeliveryMode.NON_PERSISTENT_REPLICATED);

        // Unlike getLabel, initMLabel does not copy a protected label before it is written to.
        this.initMLabel();
        m_label.setPersistent(isPersistent);
        this.setDiscardable(isDiscardable);
        this.m_mgram.setNonPersistentReplicated(isNonPersistentReplicated);
    }

    public void setUndeliveredDestination(boolean value) {
        m_mgram.setUndeliveredDestination(value);
    }

    public void setPriority(byte priority) {
        initMLabel();
        m_label.setPriority(priority);
    }

    public byte getPriority() {
        initMLabel();
        return m_label.getPriority();
    }

    /**
     * A missing label or a negative stored expiration both read as 0; for example, a stored -1
     * returns 0.
     */
    public long getExpirationTime() {
        if (m_label == null) {
            return 0;
        }
        long expTime = m_label.getExpirationTime();
        if (expTime < 0) {
            return 0;
        }
        return expTime;
    }

    public void setExpirationTime(long time) {
        initMLabel();
        m_label.setExpirationTime(time > 0 ? time : -1);
    }

    /**
     * Delivery time is stored as the sideband property JMSDeliveryTime and defaults to 0 when
     * absent; setDeliveryTime autoboxes to Long, which this cast expects.
     */
    public long getDeliveryTime() {
        Long deliveryTime = (Long) getProperty("JMSDeliveryTime");
        if (deliveryTime == null) {
            return 0;
        }

        return deliveryTime.longValue();
    }

    public void setDeliveryTime(long deliveryTime) {
        getProperties().put("JMSDeliveryTime", deliveryTime);
    }

    public boolean isPersistent() {
        initMLabel();
        return this.m_label.isPersistent();
    }

    private void initMLabel() {
        if (this.m_label == null) {
            this.m_label = new Label();
        }
    }

    public boolean isNonPersistentReplicated() {
        return this.m_mgram.isNonPersistentReplicated();
    }

    public boolean isDiscardable() {
        return this.m_mgram.isDiscardable();
    }

    void setTxn(int tid) {
        m_mgram.setTxn(tid);
    }

    public void removeTxn() {
        m_mgram.removeTxn();
    }

    public void setRequest(int tracking, String subject) {
        m_mgram.setRequest(tracking, subject);
    }

    public IMgram getMgram() {
        return m_mgram;
    }

    /**
     * Rejects non-request envelopes. It then builds the reply mgram from the request mgram, copies
     * the resulting subject into the message and takes the request's negotiated protection for
     * later use by syncSecurity.
     */
    public void setReply(Envelope req)
        throws EEnvelopeIsNotRequest
    {
        if (!req.isRequest()) {
            throw new EEnvelopeIsNotRequest();
        }
        m_mgram.setReply(req.getMgram());
        getMessage().setSubject(m_mgram.getSubject());
        m_RequestProtection = req.m_RequestProtection;

        // getLabel() may clone a protected label
        getLabel().setPriority(req.getLabel().getReplyPriority());
    }

    public int getReplyTracking()
        throws ENoTrackingNum
    {
        return m_mgram.getReplyTracking();
    }

    public ISubject getReplySubject() {
        return m_mgram.getReplySubject();
    }

    public ISubject getSubject() {
        return m_mgram.getSubject();
    }

    public boolean isReply() {
        return m_mgram.isReply();
    }

    public boolean isGuaranteed() {
        return m_mgram.isGuarenteed();
    }

    public boolean isSuccessor() {
        return m_mgram.isSuccessor();
    }

    public long getGuarTracking() {
        return m_mgram.getGuarenteedTrackingNum();
    }

    public void setSuccessor(boolean s) {
        m_mgram.setSuccessor(s);
    }

    public void unprotectSuccessor() {
        m_mgram.unprotectSuccessor();
    }

    /**
     * Updates the mgram and the message each only when present, keeping the two subjects in step.
     */
    public void setSubject(ISubject s, int msf) {
        if( m_mgram != null) {
            m_mgram.setSubject(s, msf);
        }
        if( m_message != null) {
            ( ( Message ) m_message ).setSubject( s );
        }
    }

    /**
     * Turns on handler counting; the sorter is then used for acks, split-delivery acks and queue
     * memory release.
     */
    void setTrackHandlers(MessageSorter sorter) {
        m_trackHandlers = true;
        m_msgSorter = sorter;
    }

    /**
     * Stops tracking and detaches the parent, so later handlerDone, noMoreHandlers and acknowledge
     * calls on this envelope do nothing.
     */
    synchronized void clearTrackHandlers() {
        m_trackHandlers = false;
        m_parentEnv = null;
    }

    /** clear body references to free up memory for the gc
     */
    public void clearInternalBodyData() {
        this.getMgram().setBody(null);
        this.getMessage().setBody(null);
    }

    /**
     * Calls made before setTrackHandlers are not counted, yet later handlerDone calls still
     * decrement, so tracking must be enabled before handlers are added.
     */
    synchronized void addHandler(boolean guaranteed) {
        if (m_trackHandlers) {
            ++m_handlerCount;

            if (guaranteed) {
                if (m_mgram.isGuarenteed()) {
                    ++m_guarHandlerCount;
                }
            }
        }
    }

    public void handlerDone(boolean guaranteed) {
        handlerDone(guaranteed, false);
    }

    /**
     * An envelope with a parent forwards the completion to its parent and, if it is a guaranteed
     * split part, may send its own split ack through the sorter; it then returns without touching
     * its own counters. A top-level tracked envelope updates its counts and decides on ack and
     * memory release under its lock, then does the sorter calls outside it.
     */
    public void handlerDone(boolean guaranteed, boolean explicitAck) {
        boolean sendAck, freeMem;

        if (m_parentEnv != null) {
            // we need to decrement the handlers for 
            // both ourself and our parent.
            if (DEBUG1 && m_splitDeliveryPart) {
                System.out.println("Handler Done for split delivery:  Subject: "
                    + m_mgram.getSubject().getSubjectString()
                    + " Guar: " + m_mgram.isGuarenteed()
                    + ", explicitAck: " + explicitAck
                    + ", parent Acked: " + m_parentEnv.isAcked()
                    + ", trk: " + m_mgram.getGuarenteedTrackingNum()
                    + ", s trk: " + m_mgram.getSubject().getSubjectTracking()
                    + ", handlerCount: " + m_parentEnv.m_handlerCount);
            }
            m_parentEnv.handlerDone(guaranteed, explicitAck);

            boolean sendSplitAck = false;
            // The part's ack is sent once at most, and not at all if the parent is already acked,
            // the part already sent one, or a handler said it would ack explicitly.
            if (m_splitDeliveryPart && m_mgram.isGuarenteed()) {
                synchronized (this) {
                    if (explicitAck) {
                        m_explicitAck = true;
                    }

                    // we will not send our ack to the broker, 
                    // if our parent has been acked already, or if the user 
                    // is going to ack us in the handler, or if we have already
                    // sent the ack.
                    if (! m_parentEnv.isAcked() && !m_acked && !m_explicitAck
                        && m_mgram.isGuarenteed()) 
                    {
                        if (DEBUG1) {
                            System.out.println("Sending handler done split delivery ack for:  Subject: "
                                +m_mgram.getSubject().getSubjectString()
                                + " Guar: " + m_mgram.isGuarenteed()
                                + ", explicitAck: " + explicitAck
                                + ", parent Acked: " + m_parentEnv.isAcked()
                                + ", trk: " + m_mgram.getGuarenteedTrackingNum()
                                + ", s trk: " + m_mgram.getSubject().getSubjectTracking());
                        }
                        sendSplitAck = true;
                        // we have sent the ack.
                        m_acked = true;
                    }
                }
                if (sendSplitAck) {
                    m_msgSorter.sendSyncSplitDeliveryAck (m_mgram.getGuarenteedTrackingNum(),
                        (short)getSubject().getSubjectTracking());
                    }
            }
            return;
        }
        if (m_trackHandlers) {
            sendAck = false;
            synchronized (this) {
                if (explicitAck) {
                    m_explicitAck = true;
                }

                // A negative count is only logged, and only inside the broker; it is not clamped.
                --m_handlerCount;

                if ((m_handlerCount < 0) && (SessionConfig.IN_BROKER)) {
                    SessionConfig.logMessage("Negative Handler Count: len= " + length(),
                        SessionConfig.getLevelWarning());
                }

                if (guaranteed) {
                    if (m_mgram.isGuarenteed()) {
                        --m_guarHandlerCount;

                        if ((m_guarHandlerCount < 0) && (SessionConfig.IN_BROKER)) {
                            SessionConfig.logMessage("Negative guarHandler Count: len= " + length(),
                                SessionConfig.getLevelWarning());
                        }
                        sendAck = checkSendAck();
                    }
                }

                // The memory check runs on every completion, guaranteed or not, so non-guaranteed
                // messages are freed here too.
                freeMem = checkFreeQueueMemory();
            }

            // Called outside the synchronized block so the sorter calls never run while this
            // envelope's lock is held.
            sendAckAndFreeMemory(freeMem, sendAck);

            if (DEBUG1 && (sendAck || freeMem)) {
                System.out.println(
                    "handlerDone " + length() +
                    " m_handlerCount " + m_handlerCount +
                    " sendAck= " + sendAck +
                    " m_guarHandlerCount " + m_guarHandlerCount +
                    " freemem= " + freeMem + " m_explicitAck= " + m_explicitAck);
            }
        }
    }

    /** indicates that calls to message handlers are completed
     */
    void noMoreHandlers() {
        // Forwarded to the parent when there is one. Example with two guaranteed handlers: two
        // addHandler calls give counts 2 and 2, two handlerDone calls bring them to 0 but nothing
        // is sent because m_noMoreHandlers is still false, and this call then sends the ack and
        // frees the memory.
        boolean sendAck, freeMem;

        if (m_parentEnv != null) {
            m_parentEnv.noMoreHandlers();
            return;
        }

        if (m_trackHandlers) {
            synchronized (this) {
                m_noMoreHandlers = true;
                sendAck = checkSendAck();
                freeMem = checkFreeQueueMemory();
            }

            sendAckAndFreeMemory(freeMem, sendAck);

            if (DEBUG1 && (sendAck || freeMem)) {
                System.out.println(
                    "noMoreHandlers " + length() +
                    " m_handlerCount " + m_handlerCount +
                    " m_guarHandlerCount " + m_guarHandlerCount +
                    " sendAck= " + sendAck + " freemem= " + freeMem);
            }
        }
    }

    /**
     * The ack is sent before the memory release; the release uses length() and the label priority,
     * and getLabel creates a label if none exists.
     */
    private void sendAckAndFreeMemory(boolean freeMem, boolean sendAck) {
        if (sendAck) {
            m_msgSorter.sendAck(m_mgram.getGuarenteedTrackingNum());
        }

        if (freeMem) {
            m_msgSorter.freeQueueMemory(length(), getLabel().getPriority());
        }
    }

    /** sends the acks for this envelope to the broker
     */
    final void acknowledge(Connection con, boolean dupsOk, boolean skipAckSend)
        throws EGeneralException
    {
        // On its first acknowledge, a split part decrements the parent's unacked count and
        // acknowledges the parent, then sends its own split ack only if the parent is still
        // unacked. Example with count 2: part A brings the count to 1 and sends its own ack; part
        // B brings it to 0, so the parent's commitAck sends the parent ack and B skips its own.
        if (m_splitDeliveryPart) {
            logAckParameters(skipAckSend);

            boolean sendAck = false;
            synchronized (this) {
                // while this part has not been acked, decrement the
                // parent's unacked split delivery count, because the
                // parent cannot be acked while this count is not zero.
                if (! m_acked) {
                    sendAck = true;
                }
            }
            if (sendAck) {
                m_parentEnv.decrementSplitDeliveryAckCount();
                m_parentEnv.acknowledge(con,dupsOk, skipAckSend);
            }
            if (m_mgram.isGuarenteed()) {
                synchronized (this) {
                    // we will not send our ack to the broker, 
                    // if our parent has been acked already,
                    // or if we have already sent the ack.
                    if (! m_parentEnv.isAcked() && !m_acked) {
                        sendAck = true;

                        // Mark that we have acked now, so that 
                        // only we will send the ack.
                        m_acked = true;
                    }
                    else {
                        sendAck = false;
                    }
                }
                sendSplitDeliveryAck(con, dupsOk, skipAckSend, sendAck);
            }
            return;
        }
        // A clone or reply with a parent leaves the whole ack to the parent.
        if (m_parentEnv != null) {
            m_parentEnv.acknowledge(con,dupsOk, skipAckSend);
            return;
        }
        if (m_trackHandlers) {
            // Only a connection whose sorter set up tracking can commit the ack; acknowledge
            // through any other connection is ignored.
            if (con.getMsgSorter() == m_msgSorter) {
                if (DEBUG1 && m_splitDelivery) {
                    System.out.println(
                        "Split Delivery parent ack for trk: "
                            + m_mgram.getGuarenteedTrackingNum()
                            + "m_unackedSplitDeliveryCount: "
                            + m_unackedSplitDeliveryCount
                            + "m_acked: " + m_acked);
                }

                commitAck(con, dupsOk, skipAckSend);
            }
        }
    }

    private void logAckParameters(boolean skipAckSend) {
        if (DEBUG1) {
            System.out.println("Acknowledge for split delivery:  Subject: "
                +m_mgram.getSubject().getSubjectString()
                + " Guar: " + m_mgram.isGuarenteed()
                + ", explicitAck: " + m_explicitAck
                + ", skipAckSend: " + skipAckSend
                + ", parent Acked: " + m_parentEnv.isAcked()
                + ", trk: " + m_mgram.getGuarenteedTrackingNum()
                + ", s trk: " + m_mgram.getSubject().getSubjectTracking()
                + ", handlerCount: " + m_parentEnv.m_handlerCount);
        }
    }

    /**
     * The caller has already marked the part acked, so skipAckSend suppresses only the network
     * send. A dupsOk ack is sent without waiting; otherwise the synchronous split ack is used.
     */
    private void sendSplitDeliveryAck(Connection con,
        boolean dupsOk,
        boolean skipAckSend,
        boolean sendAck)
        throws EGeneralException
    {
        if (sendAck && !skipAckSend) {
            // If we get this far, we will send the sub part ack.
            if (DEBUG1) {
                System.out.println("Split delivery ack being sent for:  trk "
                    + m_mgram.getGuarenteedTrackingNum()
                    + " s trk " + m_mgram.getSubject().getSubjectTracking());
            }

            if (dupsOk) {
                con.sendSplitDeliveryAck(m_mgram.getGuarenteedTrackingNum(),
                    (short)getSubject().getSubjectTracking());
            }
            else {
                con.sendSyncSplitDeliveryAck(m_mgram.getGuarenteedTrackingNum(),
                    false, 0, con, (short)getSubject().getSubjectTracking());
            }
        }
    }

    /**
     * The decision and the m_acked update happen under the lock, so concurrent callers send at
     * most one ack; with skipAckSend the envelope still counts as acked even though nothing is
     * sent.
     */
    private void commitAck(Connection con, boolean dupsOk, boolean skipAckSend)
        throws EGeneralException
    {
        boolean sendAck;
        IMgram ack;
        synchronized (this) {
            sendAck =   m_mgram.isGuarenteed()
             && !m_acked
             && m_unackedSplitDeliveryCount == 0;

             if (sendAck) { 
                 m_acked = true;
             }
        }

        if (sendAck && !skipAckSend) {
            if (dupsOk) {
                ack = con.sendAck(m_mgram.getGuarenteedTrackingNum());
                // Only the dupsOk path reports the ack mgram to the connection info.
                con.getConnectionInfo().guarMsgAcked(ack);
            }
            else {
                con.sendSynchronousAck(m_mgram.getGuarenteedTrackingNum(), false, 0, con);
            }
        }
    }

    /**
     * Called with the lock held. Memory is freed once all handlers are finished, no more are
     * coming and it has not already been released; without an explicit ack, a guaranteed message
     * must also be acked first. Example: a guaranteed message whose handler acks explicitly is
     * freed as soon as the handler count is 0, even before m_acked is set.
     */
    private boolean checkFreeQueueMemory() {
        // if we have not released the memory, and the number of handlers
        // are zero, then we can free the memory.
        boolean freeMem =   (m_handlerCount == 0)
            && m_noMoreHandlers
            && !m_releasedQueueMemory;

        if (!m_explicitAck) {
            // Without an explicit ack, a guaranteed message's memory is
            // only freed once it has been acked.
            freeMem = freeMem &&
                (!m_mgram.isGuarenteed() || m_acked);

        }

        if (freeMem) {
            m_releasedQueueMemory = true;
        }

        if (DEBUG1) {
            if((m_splitDelivery || m_splitDeliveryPart) && freeMem) {
                System.out.println("Free q memory for: " + m_mgram.getSubject().getSubjectString()
                    + " trk: " + m_mgram.getGuarenteedTrackingNum());
            }
        }

        return freeMem;
    }

    
    /**
     * Called with the lock held. An explicit ack from a handler suppresses the automatic ack
     * completely, leaving acknowledge to send it.
     */
    private boolean checkSendAck() {
        // send ack if guaranteed
        // and count is zero
        // and we have not already ack'ed
        boolean sendAck = !m_explicitAck
            && m_mgram.isGuarenteed()
            && m_guarHandlerCount == 0
            && m_noMoreHandlers
            && !m_acked;

        if (sendAck) {
            m_acked = true;
        }

        return sendAck;
    }

    /**
     * For a split part, both the parent and the part itself must be acked; a clone or reply simply
     * reports its parent's state.
     */
    boolean isAcked() {
        if (m_parentEnv != null) {
            // Our parent has been acked and if we are a split delivery part
            // we have had user ack called on us.
            // So return true.
            return m_parentEnv.isAcked() && (!m_splitDeliveryPart || m_acked);
        }
        return this.m_acked;
    }

    /**
     * Returns a value indicating whether the message was explicitly
     * acknowledged by the client application.  The 'ack' operation
     * notifies the broker that the client system assumes delivery
     * responsibility for the specified message.  Failure to perform the
     * 'ack' on a persistent and/or guaranteed message causes the broker
     * to retain the message copy while sending message copies to later
     * consumer(s).  Multiple consumers could be recipients of repeated
     * deliveries of the same message when the 'ack' is not properly
     * issued (or performed on a transactional commit basis).
     * @return true if 'acknowledge' was previously called on the specified IMessage
     */
    public boolean isUserAcked()
    {
        // For reply or split delivery, we just follow parent message
        if (m_parentEnv != null) {
            return m_parentEnv.isUserAcked();
        }

        return this.m_isUserAcked;
    }

    /** sets the user ack state.
     *  
     *  This merely sets a flag for the user to access using isUserAcked()
     *  This must be set so that dispatches of batches of messages are
     *  not messed up, and so that split deliveries can determine if the
     *  parent has been acked.
     */
    public void setUserAcked()
    {
        // For reply or split delivery, we must normalize here
        if (m_parentEnv != null) {
            // The normalization is different for parts of a split
            // delivery than the parent of a split delivery.

            // for a part of a split delivery
            if (m_splitDeliveryPart) {
                // The flag is tested and set under the lock so that only the first user ack of
                // each part is passed on to the parent.
                boolean ackParent = false;
                synchronized(this) {
                    if (!m_isUserAcked) {
                        ackParent = true;
                    }
                    m_isUserAcked = true;
                }
                // parent needs to be ack'ed only once.
                if (ackParent) {
                    m_parentEnv.setUserAcked();
                }
            }
            else {
                // reply message
                m_parentEnv.setUserAcked();
            }
        }
        else {
            // Now take of the various cases:
            // For a split delivery parent, only set the state
            // to acked, if the children have been acked.
            if (m_splitDelivery) {
                // The unacked count drops only in acknowledge, so a split parent that is
                // user-acked while parts are still unacknowledged keeps its flag false.
                synchronized(this) {
                    if (m_unackedSplitDeliveryCount <= 0) {
                        m_isUserAcked = true;
                    }
                }
            }
            else {
                // for normal messages, regular session ack, commit, and abort methods.
                this.m_isUserAcked = true;
            }

            // Each call that finds the flag set notifies the listener, including repeated calls.
            if (m_ackCommitListener != null && this.m_isUserAcked) {
                m_ackCommitListener.ackCommitted(this.getGuarTracking());
            }
        }
    }

    /**
     * Walks up the parent chain and returns the top envelope's count.
     */
    int getUnackedSplitDeliveryCount() {

        if (m_parentEnv != null) {
            return m_parentEnv.getUnackedSplitDeliveryCount();
        }
        return m_unackedSplitDeliveryCount;
    }

    /**
     * A split part returns its direct parent; any other linked envelope asks its parent, so the
     * walk stops at the first split part or returns null at the top.
     */
    Envelope getSplitDeliveryParent() {

        if (m_splitDeliveryPart) {
            return m_parentEnv;
        }
        else {
            if (m_parentEnv != null) {
                return m_parentEnv.getSplitDeliveryParent();
            }
            else {
                return null;
            }
        }
    }

    /**
     * Shallow-clones the mgram; the message and label are shared.
     */
    public Object clone() {
        // The mgram is shallow-cloned, while message and label stay shared. The copy's parent is
        // set to this only when it had none, so clones of linked envelopes keep pointing at the
        // same parent and do not form longer chains.
        Envelope env = new Envelope(this);

        try {
            env.m_mgram = (IMgram) env.m_mgram.shallowClone();
            configMParentEnvToThis(env);
        }
        catch (CloneNotSupportedException e) {
            throw new EAssertFailure(e.toString(), e);
        }

        return env;
    }

    public Object protectedClone() {
        // Both sides end up with the flag set, because the copy constructor copies it, so
        // whichever side calls getLabel first takes a private copy of the shared label.
        m_labelProtected = true;
        Envelope env = new Envelope(this);

        try {
            env.m_message = (IMessage) ((Message) m_message).protectedClone();
            configMParentEnvToThis(env);
            env.m_mgram = (IMgram) m_mgram.protectedClone();
        }
        catch (CloneNotSupportedException e) {
            throw new EAssertFailure(e.toString(), e);
        }

        return env;
    }

    /**
     * Needs m_parentEnv, normally set by clone, and otherwise throws NullPointerException. It
     * registers one handler with the parent, which is counted only if the parent already tracks
     * handlers.
     */
    public final void setSplitDeliveryPart() {
        m_splitDeliveryPart = true;

        // Now lets add ourselves as a handler to our parent.
        m_parentEnv.addHandler(m_mgram.isGuarenteed());
    }

    final boolean isSplitDeliveryPart() {
        return m_splitDeliveryPart
            || (m_parentEnv != null && m_parentEnv.isSplitDeliveryPart());
    }

    /**
     * count should equal the number of parts that will acknowledge, because commitAck on this
     * parent waits for it to reach zero.
     */
    public final void setSplitDelivery(int count) {
        m_splitDelivery = true;
        m_unackedSplitDeliveryCount = count;
    }

    private final synchronized void decrementSplitDeliveryAckCount() {
        --m_unackedSplitDeliveryCount;
    }

    /**
     * Copies the shared label only once; after that the flag is clear and this envelope owns its
     * label.
     */
    private void unprotectLabel() {
        if (m_labelProtected && m_label != null) {
            m_label = (Label) m_label.clone();
            m_labelProtected = false;
        }
    }

    /**
     * Message and label are fully cloned and only the mgram is shallow-cloned, so the copy's label
     * is unprotected; the copy is still linked to this envelope as its parent.
     */
    public Object deepClone() {
        Envelope env = new Envelope(this);

        try {
            env.m_message = (IMessage) ((Message) m_message).clone();
            if (m_label != null) {
                env.m_label = (Label) m_label.clone();
            }
            configMParentEnvToThis(env);
            env.m_mgram = (IMgram) m_mgram.shallowClone();
            env.m_labelProtected = false;
        }
        catch (CloneNotSupportedException e) {
            throw new EAssertFailure(e.toString(), e);
        }

        return env;
    }

    /**
     * Leaves an existing parent untouched, so the copy stays attached to the same top-level or
     * split parent.
     */
    private void configMParentEnvToThis(Envelope env) {
        // Setup our parent envlope. If we have one, it must be the parent
        if (env.m_parentEnv == null) {
            env.m_parentEnv = this;
        }
    }

    /**
     * Always uses the topmost envelope in the chain, with an empty prefix.
     */
    public String getOriginalMessageID()
    {
        if (m_parentEnv == null) {
            return getMessageID("");
        }
        else {
            return m_parentEnv.getOriginalMessageID();
        }
    }

    /**
     * -1 means not computed yet; it can also be seeded by the mgram constructor or by
     * overrideLength.
     */
    private int m_cachedLength = -1;

    /**
     * Computed once; later changes to the message body do not update it unless overrideLength is
     * called.
     */
    public int length()
    {
        if (m_cachedLength == -1) {
            m_cachedLength = trueLength();
        }

        return m_cachedLength;
    }

    /**
     * Message length, plus the fixed Label length when a label exists, plus 5 more (4 then 1); for
     * example, a 100-byte message with no label gives 105.
     */
    public int trueLength()
    {
        int result = 0;
        result += (m_message == null) ? 0 : m_message.length();
        result += (m_label == null) ? 0 : Label.length();
        result += 4;
        result ++;
        return result;
    }

    public void overrideLength(int length)
    {
        m_cachedLength = length;
    }

    /**
     * Every sideband accessor creates the sideband data first, so reads never find it missing;
     * reads then go through the read-only view.
     */
    public short getBodyType()
    {
        m_mgram.createSidebandDataIfNeeded();
        return m_mgram.getSidebandDataReadOnly().getBodyType();
    }

    public void setBodyType(short bodyType)
    {
        m_mgram.createSidebandDataIfNeeded();
        m_mgram.getSidebandData().setBodyType(bodyType);
    }

    public String getType()
    {
        m_mgram.createSidebandDataIfNeeded();
        return m_mgram.getSidebandDataReadOnly().getType();
    }

    public void setType(String type)
    {
        m_mgram.createSidebandDataIfNeeded();
        m_mgram.getSidebandData().setType(type);
    }

    public void setMessageID(long brokerID, long messageID, String prefix)
    {
        m_mgram.createSidebandDataIfNeeded();
        m_mgram.getSidebandData().setMessageID(brokerID, messageID, prefix);
    }

    /**
     * The timestamp comes from getTimestamp, so a value set locally but not yet synced already
     * appears in the ID.
     */
    public String getMessageID(String prefix)
    {
        return buildMessageID(prefix, getBrokerID(), getConnectionAndLocalID(), getTimestamp());
    }

    /**
     * Builds the optional prefix, the broker ID in hex, ":", the connection-and-local ID in hex,
     * ":" and the timestamp in hex; a null or empty prefix adds nothing.
     */
    private static String buildMessageID(String prefix,
        long brokerID,
        long connectionAndLocalID,
        long timestamp)
    {
        StringBuffer id = new StringBuffer(256);

        if ((prefix != null) && (prefix.length() > 0)) {
            id.append(prefix);
        }

        Hex.longToHexString(brokerID, id, false);
        id.append(SEP);
        Hex.longToHexString(connectionAndLocalID, id, false);
        id.append(SEP);
        Hex.longToHexString(timestamp, id, true);
        return id.toString();
    }

    /**
     * Unlike the instance method, this returns null when the mgram has no sideband data and never
     * applies a prefix.
     */
    public static String getMessageID(IMgram mgram)
    {
        ISidebandData sd = mgram.getSidebandDataReadOnly();
        if (sd != null) {
            return buildMessageID(null,
                sd.getBrokerID(),
                sd.getConnectionAndLocalID(),
                sd.getTimestamp());
        }
        return null;
    }

    public String getCorrelationID()
    {
        m_mgram.createSidebandDataIfNeeded();
        return m_mgram.getSidebandDataReadOnly().getCorrelationID();
    }

    public void setCorrelationID(String id)
    {
        m_mgram.createSidebandDataIfNeeded();
        m_mgram.getSidebandData().setCorrelationID(id);
    }

    public String getReplyTo()
    {
        m_mgram.createSidebandDataIfNeeded();
        return m_mgram.getSidebandDataReadOnly().getReplyTo();
    }

    public void setReplyTo(String replyTo)
    {
        m_mgram.createSidebandDataIfNeeded();
        m_mgram.getSidebandData().setReplyTo(replyTo);
    }

    public String getRouting()
    {
        return m_mgram.getRoutingHandle().getRouting();
    }

    public Vector getAllRouting()
    {
        return m_mgram.getRoutingHandle().getAllRouting();
    }

    public String getAllRoutingString()
    {
        return m_mgram.getRoutingHandle().getAllRoutingString();
    }

    public void setRouting(String routing)
    {
        m_mgram.getRoutingHandle().setRouting(routing);
    }

    /**
     * The first call reads the sideband value and caches it; later direct changes to the sideband
     * are not seen here.
     */
    public long getTimestamp()
    {
        if (!m_timestampCached) {
            m_mgram.createSidebandDataIfNeeded();
            m_timestamp = m_mgram.getSidebandDataReadOnly().getTimestamp();
            m_timestampCached = true;
        }
        return m_timestamp;
    }

    /**
     * Marks the value dirty so the next syncEnvelopeData writes it into the sideband.
     */
    public void setTimestamp(long timestamp)
    {
        m_timestamp = timestamp;
        m_timestampDirty = true;
        m_timestampCached = true;
    }

    /**
     * Returned from the writable sideband view, so puts made by callers, such as setDeliveryTime
     * and setExtendedType, change the mgram directly.
     */
    public Hashtable getProperties()
    {
        m_mgram.createSidebandDataIfNeeded();
        return m_mgram.getSidebandData().getProperties();
    }

    public Object getProperty(String property)
    {
        m_mgram.createSidebandDataIfNeeded();
        return m_mgram.getSidebandDataReadOnly().getProperty(property);
    }

    public void setProperties(Hashtable properties)
    {
        m_mgram.createSidebandDataIfNeeded();
        m_mgram.getSidebandData().setProperties(properties);
    }

    public long getBrokerID()
    {
        m_mgram.createSidebandDataIfNeeded();
        return m_mgram.getSidebandDataReadOnly().getBrokerID();
    }

    public long getConnectionAndLocalID()
    {
        m_mgram.createSidebandDataIfNeeded();
        return m_mgram.getSidebandDataReadOnly().getConnectionAndLocalID();
    }

    public void setAcknowledgeAndForward()
    {
        // Only recorded here and reported by forwardAcknowledged; nothing else in this class reads
        // it.
        m_acknowledgeAndForward = true;
    }

    public boolean forwardAcknowledged()
    {
        return m_acknowledgeAndForward;
    }

    public void setPubSubMsgAckedAsQMsg()
    {
        m_pubSubMsgAckedAsQMsg = true;
    }

    public boolean pubSubMsgAckedAsQMsg()
    {
        return m_pubSubMsgAckedAsQMsg;
    }

    // Methods to access extended message type
    public String getExtendedType() {
        // Stored as a sideband property whose value is expected to be a String.
        return (String)getProperty("JMS_SonicMQ_ExtendedType");
    }
    
    public void setExtendedType(String type) {
        getProperties().put("JMS_SonicMQ_ExtendedType", type);
    }
}
