package progress.message.dbsc.pse.pc.pubsub;

import com.odi.ClassInfo;
import com.odi.Database;
import com.odi.GenericObject;
import com.odi.IPersistent;
import com.odi.IPersistentHooks;
import com.odi.ObjectStore;
import com.odi.imp.ObjectReference;
import com.odi.util.DuplicateKeyException;
import com.odi.util.IndexIterator;
import com.odi.util.IndexMap;
import com.odi.util.OSTreeSet;

import java.util.Date;

import progress.message.dbsc.pse.pc.PSEByteArrayWrapper;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

/**
 * The "Messages" root of the stores before version 7.0.2: the persistent set of all messages
 * (PSEMessage), keyed by message id, with a second unique index on JMS message id.
 */
public class PSEMessages implements IPSEMessages, IPersistent, IPersistentHooks {

    private OSTreeSet _AllMessages;

    static private Class msgClass;

    static {
        String msgClassName = "progress.message.dbsc.pse.pc.pubsub.IPSEMessage";
        try {
            // The interface, not PSEMessage, is the indexed class, so any IPSEMessage can be held
            // in the set.
            msgClass = Class.forName(msgClassName);
        } catch(ClassNotFoundException cnfe) {
            new EAssertFailure("Class Not Found: " + msgClassName).printStackTrace();
        }
    }


    public PSEMessages(Database db) {
        // Message id is the primary key; JMS message id gets a second index, so both must be set
        // before a message is added.
        _AllMessages = new OSTreeSet(db, msgClass, "getMessageId()");
        _AllMessages.addIndex(msgClass, "getJMSMessageId()", true, true);
    }

    public void postInitializeContents() {

        // DEBUG stays false unless global debug is on, so debug() never runs without _debugObj.
        if (DebugState.GLOBAL_DEBUG_ON == true) {
            _debugObj = new DebugObject("PSEMessages");
            DEBUG = _debugObj.getDebug();
        }
    }

    public long getMaxMessageId() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        long max = 0;
        // With no messages, getMaxMessageId returns 0.
        Long maxL = (Long)_AllMessages.getMaxPrimaryKey();
        if (maxL != null)
            max = maxL.longValue();

        return max;
    }

    public boolean messageExists(long id) {
        IPSEMessage msg = get(id);
        // A message placed by getMessage without a body does not count as existing.
        if (msg != null && msg.hasBody())
            return true;
        else
            return false;
    }

    public int getCount() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _AllMessages.size();
    }

    /**
     * Returns false for an unknown id or for a message that still has recipients.
     */
    public boolean deleteIfNoRecips(long id) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        boolean result = false;

        IPSEMessage msg = get(id);
        if (msg != null && !msg.hasRecipients()) {
            // The message is taken out of the set before it is destroyed so the indexes never
            // point at a destroyed object.
            _AllMessages.remove(msg);
            ObjectStore.destroy(msg);
            result = true;
        }
        return result;
    }

    /**
     * msg must not be null, because hasRecipients is called on it first.
     */
    public boolean deleteIfNoRecips(IPSEMessage msg) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        boolean result = false;

        if (msg.hasRecipients() == false) {
            // Destroys only when the message was in this set, so a message from elsewhere is left
            // alone.
            result = _AllMessages.remove(msg);
            if (result == true)
                ObjectStore.destroy(msg);
        }
        return result;
    }

    /**
     * Returns what the set's add returns. addMessage catches the DuplicateKeyException that can
     * come out of this call.
     */
    private boolean add(IPSEMessage msg) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);

        // A missing JMS id is replaced by the decimal message id so the JMS id index always has a
        // key, e.g. mid 42 gets "42".
        if (msg.getJMSMessageId() == null) {
            msg.setJMSMessageId(Long.toString(msg.getMessageId()));
        }

        return _AllMessages.add(msg);
    }

    /**
     * Get a message by Id. If not found, create the message
     * w/o its body and return that message.
     */
    public IPSEMessage getMessage(long mid, long seq, int size,
                                  Date exp, Date timestamp) {
        // seq, size and exp are used only when the message is created here; timestamp is never
        // used.
        IPSEMessage msg = get(mid);
        if (msg == null) {
            // The placeholder has no body and no JMS id, so add gives it its message id as JMS id.
            msg = new PSEMessage(mid, seq, size, exp, null, null);
            if (DEBUG) debug("Adding message w/o body; mid= " + mid);
            add(msg);
        }
        return msg;
    }


    public boolean addMessage(long mid, long seq, int size,
                              Date exp, Date timestamp,
                              String jmsId, byte[] msgBody) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);

        if (DEBUG) debug("PSEMessages: Adding mid= " + mid + " jmsId= " + jmsId);
        if (msgBody == null) {
            // Unlike the wrapper overload, this one requires a body.
            throw new EAssertFailure("Message body cannot be null");
        }
        IPSEMessage msg = null;
        boolean added = false;

        try {
            msg = new PSEMessage(mid, seq, size, exp, jmsId, msgBody);
            added = add(msg);
        } catch (DuplicateKeyException dke) {
            added = false;
        }

        // if the message already exists without a body, add the body to it
        if (!added) {
            // Assumes the duplicate was on message id; if only the JMS id clashed, get(mid) can
            // return null here.
            msg = get(mid);
            // A message that already has a body is left as it is, and false is returned. With a
            // null jmsId the message keeps the JMS id that add gave the placeholder.
            if (!msg.hasBody()) {
                if (DEBUG) debug("addMessage(mid,...,body): Adding body to msg; mid= " + mid);
                msg.setMessageBodyIfNull(msgBody);
                added = true;
                // re-index the message under its new JMS id
                if (jmsId != null) {
                    // The message must leave the JMS id index before its key changes and rejoin it
                    // after, or the index would keep the old placeholder key.
                    _AllMessages.removeFromIndex(msgClass, "getJMSMessageId()", msg);
                    msg.setJMSMessageId(jmsId);
                    _AllMessages.addToIndex(msgClass, "getJMSMessageId()", msg);
                }
            }
        }

        if (added) {
            // The new message is moved into this set's database, then evicted so its body is not
            // kept in memory.
            ObjectStore.migrate(msg, Database.of(this), false);

            ObjectStore.evict(msg, 3);
        }

        return added;
    }

    /**
     * Unlike the byte[] overload, body may be null here, which gives a message without a body.
     */
    public boolean addMessage(long mid, long seq, int size,
                              Date exp, Date timestamp,
                              String jmsId, PSEByteArrayWrapper body) {

        if (DEBUG) debug("PSEMessages: Adding mid= " + mid + " jmsId= " + jmsId);

        IPSEMessage msg = null;
        boolean added = false;

        try {
            // The wrapper is set after construction; a duplicate is just reported as false here,
            // with no body merge or migration.
            msg = new PSEMessage(mid, seq, size, exp, jmsId, null);
            msg.setMessageBody(body);
            added = add(msg);
        } catch (DuplicateKeyException dke) {
            added = false;
        }
        return added;
    }

    /**
     * Only the JMS id index entry goes; the message stays in the primary index.
     */
    public void removingMsg(IPSEMessage msg) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);

        _AllMessages.removeFromIndex(msgClass, "getJMSMessageId()", msg);
    }

    public IPSEMessage get(String jmsid) {
        return (IPSEMessage)getJMSMsgIdIndex().get(jmsid);
    }

    public IPSEMessage get(long id) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return (IPSEMessage)_AllMessages.getFromPrimaryIndex(new Long(id));
    }

    public IndexIterator getIterator() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _AllMessages.primaryIndexIterator();
    }

    public IndexIterator getIterator(long strt) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);

        // A negative start iterates from the lowest id.
        if (strt >= 0)
            return _AllMessages.primaryIndexIterator(new Long(strt));
        else
            return _AllMessages.primaryIndexIterator();
    }

    /**
     * A null start iterates from the beginning of the JMS id index.
     */
    public IndexIterator getJMSIdIterator(String strt) {

        IndexIterator it = null;
        if (strt != null) {
            it = getJMSMsgIdIndex().iterator(strt);
        } else
            it = getJMSMsgIdIndex().iterator();
        return it;
    }

    public String toStringAll() {
        StringBuffer buf = new StringBuffer("PSEMessages: ");
        buf.append("\tCountMessages: " + getCount());
        return buf.toString();
    }

    public String toString() {
        return "PSEMessages ";
    }

    public void preDestroyPersistent() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        // Destroying the set does not destroy the messages it holds.
        ObjectStore.destroy(_AllMessages);
    }

    private IndexMap getMsgIdIndex() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _AllMessages.getPrimaryIndex();
    }

    private IndexMap getJMSMsgIdIndex() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _AllMessages.getIndex(msgClass, "getJMSMessageId()", true );
    }

    private void debug(String str) {
        _debugObj.debug(str);
    }
    /**
     * Transient, so every object loaded from the store starts with debugging off until
     * postInitializeContents runs.
     */
    private transient boolean DEBUG;
    private transient DebugObject _debugObj;


    /**
     * For use by the ODI runtime.
     */
    protected transient ObjectReference ODIref;
    public transient byte ODIObjectState;

    public ObjectReference ODIgetRef() {
        return ODIref;
    }

    public void ODIsetRef(ObjectReference odiref) {
        ODIref = odiref;
    }

    public byte ODIgetState() {
        return ODIObjectState;
    }

    public void ODIsetState(byte newstate) {
        ODIObjectState = newstate;
    }

    protected synchronized Object clone()
        throws CloneNotSupportedException {
        if (ODIObjectState < 0) ObjectStore.fetch(this);

        // The copy shares _AllMessages, because super.clone copies the reference.
        PSEMessages obj = (PSEMessages)super.clone();
        obj.ODIref = null;
        obj.ODIObjectState = 0;
        return obj;
    }

    public void preFlushContents() {
    }

    public void preClearContents() {
    }

    /**
     * Field number 1 must match flushContents and the persistent class layout.
     */
    public void initializeContents(GenericObject go) {
        ClassInfo classInfo = myOdiClassInfoInstance;
        _AllMessages = (OSTreeSet)go.getClassField(1, classInfo);
    }

    public void flushContents(GenericObject go) {
        ClassInfo classInfo = myOdiClassInfoInstance;
        go.setClassField(1, _AllMessages, classInfo);
    }

    public void clearContents() {
        _AllMessages = null;
    }

    /**
     * The parameter is ignored, and _AllMessages stays null until initializeContents sets it.
     */
    public PSEMessages(ClassInfo classinfo) {
    }

    /**
     * Looked up once, when the class loads, and used for every numbered field access.
     */
    static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();


    private static final ClassInfo getClassInfoInstance() {
        return ClassInfo.get(PSEMessages.class);
    }
}
