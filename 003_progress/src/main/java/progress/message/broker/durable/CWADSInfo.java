/*
 * Holds a snapshot of one durable subscription as sent between brokers for connection-web ADS. The
 * snapshot is filled either from a local client context and its BrokerSubscription through
 * loadFromLocalInfo, or from a stream through deserializeInfo. serializeInfo and deserializeInfo
 * write and read the fields in the same fixed order, so a change to one must be mirrored in the
 * other. The getters expose the fields, and the calc methods turn uid/appid pairs into client ids
 * through AddrUtil. toString resolves local client ids through the AgentRegistrar for diagnostics.
 */
package progress.message.broker.durable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.util.WrappedDataInputStream;
import progress.message.util.WrappedDataOutputStream;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.Subject;

/**
 * Description: CWADSInfo is the class used to transfer durable information as
 * needed to implement ConnectionWeb ADS. This information is either loaded
 * from this broker's local knowledge about durable subscriptions, or read back
 * from a request message sent by a remote broker.
 */

public class CWADSInfo implements ICWADSInfo {
    // represents the information that we pass for a given durable subscription.
    // It is flattened into a stream which is sent in a connectionWebADS operation.
    protected long m_cid;
    protected boolean m_isConnected; // is this connected?
    protected String m_active_uid; // who starts delivery.
    protected String m_active_appid;
    protected String m_previous_uid;
    protected String m_previous_appid;
    /**
     * A client id local to the broker that built the info; it stays -1 when the subscriber has no
     * restoring broker.
     */
    protected long m_restoringBrokerCID;
    /**
     * When loaded locally, the sender is always this broker's uid with the appid "Broker";
     * calcSenderClientId turns this pair into an id.
     */
    protected String m_sender_uid;
    protected String m_sender_appid;
    protected long m_timestamp;
    protected String m_uid;
    protected String m_appid;
    protected ISubject m_subject;
    protected String m_selector;
    protected boolean m_selectorAtBroker;
    protected Label m_label;
    protected long m_TTE;
    protected boolean m_durableSMO;
    protected long m_rootClientId;
    /**
     * One of the codes named in getTypeString; the default is 100, which prints as CWADS_UPDATE.
     */
    protected int m_type;
    /**
     * The default constructor does not set this field, so it is false until the info is loaded or
     * read.
     */
    private boolean m_isResumable;

    /**
     * The Message is used directly as the DataInput, so fields are read in the order serializeInfo
     * writes them.
     */
    public final void loadFromRequest(Message req) throws IOException {
        deserializeInfo(req);
    }

    // see loadFromRequest...
    public CWADSInfo() {
        // "$INACTIVE" marks an absent active or previous broker, and -1 marks an unset id, time or
        // TTE; the sender uid and appid stay null until the info is loaded.
        m_cid = -1;
        m_isConnected = false;
        m_active_uid = "$INACTIVE";
        m_active_appid = "$INACTIVE";
        m_previous_uid = "$INACTIVE";
        m_previous_appid = "$INACTIVE";
        m_restoringBrokerCID = -1;
        m_timestamp = -1;
        m_uid = null;
        m_appid = null;
        m_subject = null;
        m_selector = null;
        m_selectorAtBroker = false;
        m_label = null;
        m_TTE = -1;
        m_durableSMO = false;
        m_rootClientId = -1;
        m_type = 100;
    }

    /**
     * The subscription is looked up from the context itself, because no BrokerSubscription is
     * passed.
     */
    public CWADSInfo(IClientContext durcc) throws ESubscriptionNotFound {
        this();
        loadFromLocalInfo(durcc, null);
    }

    public CWADSInfo(IClientContext cc, BrokerSubscription bs) throws ESubscriptionNotFound {
        this();
        loadFromLocalInfo(cc, bs);
    }

    // this function will load the class from the information that we have locally
    // about the subscription represented by the parameter cc.
    protected final void loadFromLocalInfo(IClientContext cc, BrokerSubscription bsParam) throws ESubscriptionNotFound {
        BrokerSubscription bs = bsParam;
        // An explicitly passed subscription takes precedence; otherwise the context's durable
        // subscription is used. If there is none, the exception leaves the constructor, so no
        // half-filled instance escapes.
        if (bs == null) {
            bs = cc.getDurableBrokerSubscription();
            if (bs == null) {
                throw new ESubscriptionNotFound("Null subscription loading CWADSInfo for " + cc);
            }
        }

        m_cid = cc.getId();
        m_isConnected = cc.isConnected();

        // store the uid/appid of the active broker. If it is local, we pass
        // this broker's BROKER_UID instead.
        IClientContext activecc = cc.getCWADSActiveBroker();
        String activeuid = "$INACTIVE";
        String activeappid = "$INACTIVE";
        // Without an active broker the "$INACTIVE" marker is kept. A non-interbroker context
        // stands for this broker, so its uid and "Broker" are sent, which the remote side can
        // resolve.
        if (activecc != null) {
            if (activecc.isInterbroker()) {
                activeuid = activecc.getUid();
                activeappid = activecc.getAppid();
            } else {
                activeuid = Config.BROKER_UID;
                activeappid = "Broker";
            }
        }
        m_active_uid = activeuid;
        m_active_appid = activeappid;

        long previousCID = -1;
        IClientContext previouscc = cc.getCWADSPreviousBroker();
        if (previouscc != null) {
            if (previouscc.isInterbroker()) {
                m_previous_uid = previouscc.getUid();
                m_previous_appid = previouscc.getAppid();
            } else {
                m_previous_uid = Config.BROKER_UID;
                m_previous_appid = "Broker";
            }
        } else {
            m_previous_uid = "$INACTIVE";
            m_previous_appid = "$INACTIVE";
        }

        // Store the CID of the restoring broker.
        IClientContext restoringBrokercc = cc.getCWADSRestoringBroker();
        // A restoring broker with the same id as the subscriber means this broker, so its id is
        // derived from BROKER_UID and "Broker". Otherwise the restoring broker's own local id is
        // used.
        if (restoringBrokercc != null) {
            if (restoringBrokercc.getId() == cc.getId()) { // if this local it will be me
              m_restoringBrokerCID = AddrUtil.stringToClientId(Config.BROKER_UID, "Broker");
            } else {
              m_restoringBrokerCID = restoringBrokercc.getId();
            }
        }

        m_timestamp = bs.getCreationTime();
        m_uid = cc.getUid();
        m_appid = cc.getAppid();
        m_subject = bs.getSubject();
        m_selector = bs.getSelectorString();
        m_selectorAtBroker = bs.getSelectorAtBroker();
        m_label = bs.getLabel();
        m_TTE = bs.getTTE();
        m_sender_uid = Config.BROKER_UID;
        m_sender_appid = "Broker";
        m_durableSMO = bs.getDurableStrictMessageOrder();
        m_isResumable = cc.isResumable();
        // If the client is not registered, the field keeps -1 from the default constructor.
        try {
            m_rootClientId = cc.getRootId();
        } catch (EClientNotRegistered ex) {
            // the root client id stays unset when the client is not registered
        }
    }

    /**
     * The type is written second in the stream, right after the client id.
     */
    public final void setType(int type) {
        m_type = type;
    }

    /**
     * This function writes the elements necessary to send this
     * class to the remote broker into doutput.
     * 
     * @param doutput
     */
    public void serializeInfo(DataOutput doutput) throws IOException {
        // The wrapper is used only for the subject's writeToStream, and all other fields go
        // straight to doutput on the same stream. The order here must match deserializeInfo field
        // for field.
        WrappedDataOutputStream dos = new WrappedDataOutputStream(doutput);
        doutput.writeLong(m_cid);
        doutput.writeInt(m_type);
        doutput.writeBoolean(m_isConnected);
        doutput.writeUTF(m_active_uid); // who starts delivery.
        doutput.writeUTF(m_active_appid);
        doutput.writeUTF(m_previous_uid);
        doutput.writeUTF(m_previous_appid);
        doutput.writeLong(m_restoringBrokerCID);
        doutput.writeUTF(m_sender_uid);
        doutput.writeUTF(m_sender_appid);
        doutput.writeLong(m_timestamp);
        doutput.writeUTF(m_uid);
        doutput.writeUTF(m_appid);

        // The subject and label are dereferenced, so the instance must have been loaded; a
        // default-constructed instance still holds null for both.
        m_subject.writeToStream(dos);

        // A null selector is written as the marker "$NULL$", and deserializeInfo turns that marker
        // back into null, so a selector whose text is exactly "$NULL$" also reads back as null.
        if (m_selector == null) {
            doutput.writeUTF("$NULL$");
        } else {
            doutput.writeUTF(m_selector);
        }

        doutput.writeBoolean(m_selectorAtBroker);
        doutput.writeBoolean(m_durableSMO);
        m_label.serialize(doutput);
        doutput.writeLong(m_TTE);
        doutput.writeBoolean(m_isResumable);
        doutput.writeLong(m_rootClientId);
    }

    protected void deserializeInfo(DataInput dinput) throws IOException {
        // Reads in the same order serializeInfo writes; the subject goes through the wrapper, as
        // it was written through one.
        WrappedDataInputStream dis = new WrappedDataInputStream(dinput);
        m_cid = dinput.readLong();
        m_type = dinput.readInt();
        m_isConnected = dinput.readBoolean();
        m_active_uid = dinput.readUTF(); // who starts delivery.
        m_active_appid = dinput.readUTF();
        m_previous_uid = dinput.readUTF();
        m_previous_appid = dinput.readUTF();
        m_restoringBrokerCID = dinput.readLong();
        m_sender_uid = dinput.readUTF();
        m_sender_appid = dinput.readUTF();
        m_timestamp = dinput.readLong();
        m_uid = dinput.readUTF();
        m_appid = dinput.readUTF();
        m_subject = Subject.createFromStream(dis);
        m_selector = dinput.readUTF();
        if (m_selector.equals("$NULL$")) {
            m_selector = null;
        }

        m_selectorAtBroker = dinput.readBoolean();
        m_durableSMO = dinput.readBoolean();
        m_label = Label.unserialize(dinput);
        m_TTE = dinput.readLong();
        m_isResumable = dinput.readBoolean();
        m_rootClientId = dinput.readLong();
    }

    @Override
    public final long getId() {
        return m_cid;
    }

    @Override
    public final boolean getIsConnected() {
        return m_isConnected;
    }

    @Override
    public final boolean getIsResumable() {
        return m_isResumable;
    }

    @Override
    public final String getActiveUid() {
        return m_active_uid;
    }

    @Override
    public final String getActiveAppid() {
        return m_active_appid;
    }

    @Override
    public final boolean getDurableSMO() {
        return m_durableSMO;
    }

    @Override
    public final String getPreviousUid() {
        return m_previous_uid;
    }

    @Override
    public final String getPreviousAppid() {
        return m_previous_appid;
    }

    @Override
    public final long getRestoringBrokerId() {
        return m_restoringBrokerCID;
    }

    @Override
    public final long getTimestamp() {
        return m_timestamp;
    }

    @Override
    public final String getUid() {
        return m_uid;
    }

    @Override
    public final String getAppid() {
        return m_appid;
    }

    @Override
    public final ISubject getSubject() {
        return m_subject;
    }

    @Override
    public final String getSelector() {
        return m_selector;
    }

    @Override
    public final boolean getSelectorAtBroker() {
        return m_selectorAtBroker;
    }

    @Override
    public final Label getLabel() {
        return m_label;
    }

    @Override
    public final long getTTE() {
        return m_TTE;
    }

    @Override
    public final String getSenderUid() {
        return m_sender_uid;
    }

    @Override
    public final String getSenderAppid() {
        return m_sender_appid;
    }

    @Override
    public final long getRootClientId() {
        return m_rootClientId;
    }

    @Override
    public int getType() {
        return m_type;
    }

    // the client id of the sender of this info, derived from its uid/appid.
    public final long calcSenderClientId() {
        // The sender is this broker when the info was loaded locally, or the broker named in the
        // received stream.
        return AddrUtil.stringToClientId(getSenderUid(), getSenderAppid());
    }

    /**
     * calcTargetClientId
     * 
     * Returns the client id of the durable subscriber this info describes. It may not
     * exist yet on this side, but we can still reference it; the id is derived from
     * the uid and appid of the subscriber.
     */
    public final long calcTargetClientId() {
        return AddrUtil.stringToClientId(getUid(), getAppid());
    }

    /**
     * When there is no previous broker, the pair is "$INACTIVE"/"$INACTIVE", and it is passed to
     * AddrUtil as it stands.
     */
    public final long calcPreviousClientId() {
        return AddrUtil.stringToClientId(getPreviousUid(), getPreviousAppid());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The id is resolved from this broker's registry and compared with the uid/appid carried
        // in the info. For example, an unregistered cid gives "UNREGISTERED:u/a", which ends with
        // "u/a", so no error is flagged. A cid of -1 gives "NO_PARENT", which does not match, so
        // the ERROR note is appended.
        String expectedIdStr = m_uid + '/' + m_appid;
        String localIdStr = getClientString(m_cid, expectedIdStr);
        sb.append(" id=").append(localIdStr);
        if (!expectedIdStr.endsWith(localIdStr)) { // one is a substring of other, ck if end match
            sb.append(" (ERROR: expected=").append(expectedIdStr).append(')');
        }

        sb.append(" sender_uid/appid=").append(m_sender_uid).append('/').append(m_sender_appid);
        sb.append(" active_uid/appid=").append(m_active_uid).append('/').append(m_active_appid);
        sb.append(" previous_uid/appid=").append(m_previous_uid).append('/').append(m_previous_appid);
        // the client id is local, only resolvable on this side
        sb.append(" restoringBroker_cid=").append(getClientString(m_restoringBrokerCID, "" + m_restoringBrokerCID));
        sb.append(" timestamp=").append(m_timestamp);
        sb.append(" subject=").append(m_subject);
        sb.append(" selector=").append(m_selector);
        sb.append(" selectorAtBroker=").append(m_selectorAtBroker);
        sb.append(" durableSMO=").append(m_durableSMO);
        sb.append(" tte=").append(m_TTE);
        sb.append(" isConnected=").append(m_isConnected);
        sb.append(" rootClientId=").append(m_rootClientId);
        sb.append(" isResumable=").append(m_isResumable);
        sb.append(" type=").append(getTypeString(m_type));
        return sb.toString();
    }

    /**
     * Codes not listed here, including any set through setType, print as UNKNOWN.
     */
    static final String getTypeString(int type) {
        switch (type) {
            case 100:
                return "CWADS_UPDATE";
            case 102:
                return "UNSUBSCRIBE";
            case 103:
                return "DISCONNECT";
            case 104:
                return "NEW_PREVIOUS_NOTIFICATION";
            case 111:
                return "STARTDELIVERY";
            case 113:
                return "STOPDELIVERY";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * -1 is the unset id and prints as "NO_PARENT". A registered id prints its current uid/appid,
     * and any other id prints "UNREGISTERED:" followed by the caller's fallback text.
     */
    static final String getClientString(long clientid, String defaultString) {
        if (clientid == -1) {
            return "NO_PARENT";
        }

        try {
            IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(clientid);
            return cc.getUid() + '/' + cc.getAppid();
        } catch (EClientNotRegistered ex) {
            return "UNREGISTERED:" + defaultString;
        }
    }

} // CWADSInfo
