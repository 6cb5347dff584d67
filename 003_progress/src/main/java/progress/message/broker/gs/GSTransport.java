/*
 * Builds and parses the messages that carry global subscription requests, reconciliation lists,
 * pings and failure reports between brokers, each on a subject under GSA_SUBJECT_PREFIX.
 * createMgram sets routing, priority, route limit and security on each outgoing mgram; subscribe
 * and unsubscribe mgrams are also made persistent, with a tracking number from a counter shared by
 * all instances. Reconciliation payloads begin with a header (version byte, mask int, sequence
 * int, names) and then the serialized requests. Lists that reach SUB_LIST_FRAG_SIZE are split into
 * fragments, and the mask marks which fragment starts and which ends the list. Reconciliation and
 * ping messages go through the GS manager's request sender, inter-broker lists are published
 * straight to a neighbor through a NeighborSwizzlerSession, and failure reports go out on the
 * admin session.
 */
package progress.message.broker.gs;

import com.bradetec.security.pcs.AbstractCipherSuite;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.broker.IFlowController;
import progress.message.broker.INeighbor;
import progress.message.broker.MergedBrokerSubscription;
import progress.message.client.ENetworkFailure;
import progress.message.gr.RouterManager;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * A class to commonize the serialization/deserialization of gs subscriptions across the 
 * wire.
 */
public class GSTransport extends DebugObject
{
  
  // Body size at which a subscription list is split into another message.
  public static final int                   SUB_LIST_FRAG_SIZE                = (32 * 1024);
  
  // GSA (Global Subscription Agent) subjects
  public static final String GSA_SUBJECT_PREFIX                   =  "$ISYS.GSA.";
  /**
   * Every subject shares GSA_SUBJECT_PREFIX, which isGSASubject tests for; the isGSA* checks below
   * instead compare the whole subject string for an exact match.
   */
  public static final String RECONCILE_SUBJECT                    =  GSA_SUBJECT_PREFIX + "globalReconcile";
  public static final String RECONCILED_SUBJECTS                  =  GSA_SUBJECT_PREFIX +  "RECONCILED TOPICS";

  public static final String RECONCILE_REJECTS_SUBJECT            =  GSA_SUBJECT_PREFIX + "globalReconcileRejects";
  public static final String IB_RECONCILE_SUBJECT                 =  GSA_SUBJECT_PREFIX + "globalIBReconcile";
  public static final String SUBSCRIBE_SUBJECT                    =  GSA_SUBJECT_PREFIX + "globalSubscribe";
  public static final String PING_SUBJECT                         =  GSA_SUBJECT_PREFIX + "globalPingSubscriptions"; //user data for ping sub
  public static final String REQUEST_FAILURE_SUBJECT              =  GSA_SUBJECT_PREFIX + "globalRequestFailure";

  public static final String UNSUBSCRIBE_SUBJECT                  =  GSA_SUBJECT_PREFIX + "globalUnsubscribe";
  public static final String ADMIN_RECONCILE_SUBJECT              =  GSA_SUBJECT_PREFIX + "globalAdminReconcile";
  public static final String ADMIN_DELETE_SUBJECT                 =  GSA_SUBJECT_PREFIX + "globalAdminDelete";
  public static final String GS_EXPIRABLE_SUBJECT              =  GSA_SUBJECT_PREFIX + "expirableSubject";

  
                /**
                 * These op codes are carried by GSRequest; getSubject sends both update and
                 * subscribe on SUBSCRIBE_SUBJECT and unsubscribe on UNSUBSCRIBE_SUBJECT.
                 */
                public static final int                   GS_UPDATE                           = 0;
  public static final int                   GS_SUBSCRIBE                        = 1;
  public static final int                   GS_UNSUBSCRIBE                      = 2;
  
  /**
   * GS_XFER_MASK_OFFSET is the byte position of the mask int in a reconciliation payload, just
   * past the one-byte version; the masks below are bit flags ORed into that int.
   */
  public static final int                   GS_XFER_MASK_OFFSET                 = 1;
  public static final int                   GS_XFER_START_MASK                  = 1 << 0;
  public static final int                   GS_XFER_END_MASK                    = 1 << 1;
  public static final int                   GS_XFER_INITIATE_REVERSE_RECONCILE_MASK = 1 << 2;
  public static final int                   GS_XFER_SUPPRESS_FAILURE_NOTIFICATION_MASK = 1 << 3;
  
  public static final int                   GS_DELETE_MANUAL_REASON                   = 0;
  public static final int                   GS_DELETE_EXPIRED_REASON                   = 1;
  
  // Marshalling version written at the start of each payload.
  private static final byte                 CURRENT_VERSION                    = 0;
  
  /**
   * Used to reach the GS manager and the admin connection.
   */
  AgentRegistrar            m_reg;
  
  /**
   * Attached to every outgoing mgram when Config.ENABLE_QOPSECURITY is set.
   */
  IMessageProtection        m_mp                = null;

  /**
   * Created on the first sendGSIBReconciliationList call and reused on later calls.
   */
  private NeighborSwizzlerSession              m_ibs;
  
  /**
   * Static, so tracking numbers are unique across all GSTransport instances; the sequence starts
   * at 1.
   */
  private static final AtomicLong             m_clientTracking                    = new AtomicLong(1L);

  
  /**
   * Any failure to get the protection instance is logged and rethrown as EAssertFailure, so a
   * transport never exists without m_mp.
   */
  GSTransport(AgentRegistrar reg) 
  {
    super("GSTransport");
    try
    {
      m_reg = reg;
      m_mp = AbstractCipherSuite.getNewMessageProtectionInstance();
    }
    catch (Exception e)
    {
      SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
      throw new EAssertFailure(e);
    }
  }

  
  /**
   * a call to sendRequest is wired from GSManager through the RequestSender
   * to support Remote Global Subscription from the Manager Thread to a Broker
   * Queue corresponding to a remote node.
   * 
   * We create the mgram from the request, assign a tracking number, and then
   * wire it to the particular sender thread the message needs to go through.
   */
  public void sendRequest(IGSRemoteRequest request, IFlowController flowController) throws InterruptedException
  {
    try {
      IMgram mgram = request.createMgram();
      if (!mgram.isGuarenteed()) { // always is but if not then set 
        long tracking = getNextClientTracking();
        mgram.setGuarenteed(tracking);
      }
      // The mgram goes to the queue processor with the caller's flow controller; an IOException
      // from createMgram is only printed, and the method returns normally.
      AgentRegistrar.getAgentRegistrar().getQueueProc().newMgram(mgram, null, flowController);
    } catch(IOException e) { System.out.println("sendRequest returns IOException");}
    return;
  }
  
  public IMgram createMgram(GSRequest req) throws IOException
  {
    int opCode = req.getOpCode();
    
    // Only subscribe and unsubscribe are persistent and tracked; for example, GS_UPDATE (0) gets
    // SUBSCRIBE_SUBJECT but a non-persistent mgram.
    boolean persistent = (opCode == GSTransport.GS_SUBSCRIBE) || 
                         (opCode == GSTransport.GS_UNSUBSCRIBE);
    
    IMgram mgram = createMgram(req.getRemoteNodeName(),
                               getSubject(opCode), persistent);
    DataOutput out = mgram.getPayloadOutputStreamHandle();
    req.serialize(out);
    
    return mgram;
  }
  
  /**
   * In the case of a new link coming up, or reconciles that occur during 
   * a broker startup phase, this is the
   * helper routine to send a GSA subscription reconciliation message across.
   * We assemble the list of GS requests kept for the node and send them on.
   */
  
  public void sendReconciliationList(String nodeName, GSNodeInfo ni, boolean initiateReverseReconcile)
  {
    try
    {
      Hashtable h = null;
      Enumeration enu = null;
      // With a null ni there is no enumeration, so a single fragment carrying only the header and
      // clock goes out with both START and END set.
      if (ni != null)
      {
        h = ni.getRequestList(); //get the requests for this node from memory.
        enu = h.elements();
      }
      
      IMgram mgram = createMgram(nodeName, RECONCILE_SUBJECT);
      int mask = GS_XFER_START_MASK;

      // Only the first fragment can ask for failure notification, and only when no reverse
      // reconcile is requested; each later fragment sets the suppress bit.
      if(!initiateReverseReconcile)
        mask |= GS_XFER_SUPPRESS_FAILURE_NOTIFICATION_MASK;

      int seqnr = 0;
      DataOutput out = mgram.getPayloadOutputStreamHandle();
      // outWriteConfigDetails returns the sequence number plus one, so seqnr - 1 in each wrapper
      // is the number written into that fragment.
      seqnr = outWriteConfigDetails(mask, out, seqnr);
      // One clock is assigned per reconciliation and is recorded with the GS manager before
      // anything is sent. It is written after every fragment header, so all fragments carry the
      // same clock.
      GSVirtualClock masterReconcileClock = GSVirtualClock.assignVirtualClock();
      m_reg.getGSManager().onNodeReconciliation(nodeName, masterReconcileClock);
      masterReconcileClock.serialize(out);
        
      while (enu != null && enu.hasMoreElements()) {
        GSRequest req = (GSRequest) enu.nextElement();
        req.serialize(out, false); //send expanded vc out.
        // The size check runs after each request is written, so a fragment can exceed
        // SUB_LIST_FRAG_SIZE by up to one request. The full fragment is sent with its mask as
        // written, which has no END bit.
        if (mgram.getBodyLength() >= SUB_LIST_FRAG_SIZE) {
          GSReconciliationMgramWrapper request = new GSReconciliationMgramWrapper(mgram, 
              nodeName, seqnr - 1, initiateReverseReconcile);
          m_reg.getGSManager().getRequestSender().sendRequest(request);
          mgram = createMgram(ni.getNodeName(), RECONCILE_SUBJECT);
          out = mgram.getPayloadOutputStreamHandle();
          mask &= ~GS_XFER_START_MASK;
          mask |= GS_XFER_SUPPRESS_FAILURE_NOTIFICATION_MASK;
          seqnr = outWriteConfigDetails(mask, out, seqnr);
          masterReconcileClock.serialize(out);
        }
      }
      mask |= GS_XFER_END_MASK;

      if(initiateReverseReconcile)
        mask |= GS_XFER_INITIATE_REVERSE_RECONCILE_MASK;
  
      // patch the final mask into the header of the last fragment
      byte[] raw = mgram.getRawBody();
      // The END and reverse-reconcile bits are known only after the last request, so they are
      // patched into the raw body. For example, with two fragments and initiateReverseReconcile
      // false, the first carries START|SUPPRESS = 9 and the last SUPPRESS|END = 10. With it true,
      // the masks are 1 and SUPPRESS|END|INITIATE = 14.
      ArrayUtil.writeInt(raw, GS_XFER_MASK_OFFSET, mask);

      GSReconciliationMgramWrapper request = new GSReconciliationMgramWrapper(mgram, 
          nodeName, seqnr - 1, initiateReverseReconcile);
      m_reg.getGSManager().getRequestSender().sendRequest(request);
    } catch (IOException e) { System.out.println("GSASubXfer returns IOException"); }
  }
  
  /**
   * Writes the header shared by reconciliation fragments: version byte, mask int, sequence int,
   * routing node name, then broker name. removeProhibitedSubscriptions reads these fields back in
   * the same order.
   */
  static private int outWriteConfigDetails(int mask, DataOutput out, int seqnrParam)
    throws IOException
    {
      int seqnr = seqnrParam;
      //version
      out.writeByte(CURRENT_VERSION);
      
      //mask
      out.writeInt(mask);
      
      //sequence number.
      out.writeInt(seqnr++);
      
      out.writeUTF(Config.ROUTING_NODE_NAME);
      out.writeUTF(Config.BROKER_NAME);
      return seqnr;
  }

  IMgram createMgram(String nodeName, String reqSubject) {
    return createMgram(nodeName, reqSubject, false);
  }
    
  /**
   * Callers pass a null nodeName for rejects and failure replies. When persistent is true, each
   * call takes a new tracking number.
   */
  IMgram createMgram(String nodeName, String reqSubject, boolean persistent) {
      // Make sure to create a mgram with a sideband.

      IMgram mgram = MgramFactory.getMgramFactory().createMgram(true);
      mgram.setSubject(new Subject(reqSubject), 3);

      mgram.setType((byte) 2); // generic
      mgram.createSidebandDataIfNeeded(); // should already be there

      mgram.getRoutingHandle().setRouting(nodeName);
      mgram.setPriority((byte) 0);

      mgram.setRouteLimit(7);
      if (persistent) {
        mgram.setJMSPersistent(true); // plus clientTracking
        
        long tracking = getNextClientTracking();
        mgram.setGuarenteed(tracking);
      }

      if (Config.ENABLE_QOPSECURITY) {
        mgram.setMgramSecure(m_mp);

        mgram.setSecurityAttribute((byte) 0);

      } else {
        mgram.setMgramNonSecure();
      }
      return mgram;
    }
  
  private String getSubject(int opCode)
  {
    switch(opCode)
    {
      case GS_UPDATE:
      case GS_SUBSCRIBE:
        return SUBSCRIBE_SUBJECT;
      case GS_UNSUBSCRIBE:
        return UNSUBSCRIBE_SUBJECT;
      default:
        return "EH";
    }
  }
  
  public boolean isGSASubject(String subject)
  {
    // A null subject yields false instead of throwing.
    return subject != null && subject.startsWith(GSA_SUBJECT_PREFIX);
  }
  
  public boolean isGSASubscribe(IMgram mgram)
  {
    String subject = mgram.getSubject().getSubjectString();
    return subject != null && subject.equals(SUBSCRIBE_SUBJECT);
  }

  public boolean isGSAUnsubscribe(IMgram mgram)
  {
    String subject = mgram.getSubject().getSubjectString();
    return subject != null && subject.equals(UNSUBSCRIBE_SUBJECT);
  }

  public boolean isGSAPing(IMgram mgram)
  {
    String subject = mgram.getSubject().getSubjectString();
    return subject != null && subject.equals(PING_SUBJECT);
  }
  
  public boolean isGSAReconcile(IMgram mgram)
  {
    String subject = mgram.getSubject().getSubjectString();
    return subject != null && subject.equals(RECONCILE_SUBJECT);
  }
  /*
   * Return rejects mgram if any, where applicable.
   * 
   */
  public IMgram removeProhibitedSubscriptions(IClientContext fromCC, IMgram mgram)
  {
    IMgram rejectsMgram = null;
    int rejectCount = 0;
    int rejectReason = 19;
    GSRequest req;
    GSVirtualClock masterReconcileClock = null;
    String homeBroker = null;
    String homeNode = null;
    int seqnr = 0;
    try
    {
      // Subscriptions that arrive from another broker are left alone: the method returns null
      // without reading the payload.
      if(fromCC.isInterbroker() ) // we only handle the case where the gs subscriptions arrive from a leaf node.
        return null;
      
      // Reads the header in the order outWriteConfigDetails writes it, followed by the reconcile
      // clock.
      DataInput in = mgram.getPayloadInputStreamHandle();
      byte version = in.readByte();
      int mask = in.readInt();
      seqnr = in.readInt();
      homeNode = in.readUTF();
      homeBroker = in.readUTF();
      masterReconcileClock = GSVirtualClock.unserialize(in);

      // Two payloads are rebuilt side by side. The accepted copy keeps the original header. The
      // rejects payload holds the version, reason, this broker, this node, the home node, the home
      // broker and the clock, followed by each refused request.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutput out = new DataOutputStream(baos);

       //version
       out.writeByte(version);
       
       //mask
       out.writeInt(mask); 
       
       //sequence number.
       out.writeInt(seqnr);
       out.writeUTF(homeNode);
       out.writeUTF(homeBroker);
       masterReconcileClock.serialize(out);

       ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
       DataOutput rejects = new DataOutputStream(baos2);

       // serialize the partial stream.
       rejects.writeByte(version);
       rejects.writeInt(rejectReason);
       rejects.writeUTF(Config.BROKER_NAME);
       rejects.writeUTF(Config.ROUTING_NODE_NAME);
       rejects.writeUTF(homeNode);
       rejects.writeUTF(homeBroker);
       masterReconcileClock.serialize(rejects);
       
      while(true) 
      {
        req = null;
        try {
            // The loop ends only when deserialize hits the end of the payload and throws
            // EOFException.
            req = GSRequest.deserialize(in, false);
        } catch(EOFException e){ break; }
        
        // keep out topics that are not allowed to be subscribed globally.
        boolean ok = m_reg.getGSManager().okToSubscribe(homeNode, req.getTopic());
        if(DEBUG) debug("GS Reconcile:pre-check " + (ok ? "passed" : "failed") + 
            ",homeNode=" + homeNode + ",homeBroker=" + homeBroker + ",topic=" + req.getTopic() + ",vc=" + req.getVirtualClock());
        if(ok)
          req.serialize(out, false);
        else
        {
          rejectCount++;
          req.serialize(rejects, false);
        }
      }
      baos.close();
      baos2.close();
      
      // The original body is replaced only when something was refused. For example, with three
      // requests and one disallowed topic, mgram keeps the header plus two requests and the
      // returned rejects mgram holds one. With no rejects the method returns null.
      if(rejectCount > 0) //create the rejects mgram
      {
        byte[] revision = baos.toByteArray();        
        mgram.setBody(revision);
        mgram.sync();
        rejectsMgram = createMgram(null, RECONCILE_REJECTS_SUBJECT);
        byte[] rejections = baos2.toByteArray();
        rejectsMgram.setBody(rejections);
        rejectsMgram.sync();
      }

    } catch(EClientNotRegistered e) {
      SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
    } catch(IOException e) {
      SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
    }
    
    return rejectsMgram;
  }
  
  public void sendGSIBReconciliationList(INeighbor n)
  {
    try {
      if(m_ibs == null)
      {
        m_ibs = new NeighborSwizzlerSession(m_reg.getAdminConnection());
      }
      
      // This header differs from outWriteConfigDetails: it carries only the broker name, with no
      // node name and no clock.
      int mask = GS_XFER_START_MASK;
      int seqnr = 0;
      // The neighbor's client id addresses every fragment through m_ibs.
      long ncid = AddrUtil.stringToClientId(n.getName(), "Broker");
      Message m = new Message(IB_RECONCILE_SUBJECT);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutput out = new DataOutputStream(baos);
      out.writeByte(CURRENT_VERSION);
      out.writeInt(mask);
      out.writeInt(seqnr);
      out.writeUTF(Config.BROKER_NAME);
      //send all the remote subscriptions held by this broker across.

      BrokerSubscription sub;
      Enumeration enu = m_reg.getGSManager().getAllRemoteSubscriptionsPerBroker();
      while(enu.hasMoreElements()) {
        sub = (BrokerSubscription) enu.nextElement();
        String appid = sub.getClient().getAppid();
        String homeNode = sub.getClient().getRemoteNode();
        String homeBroker = RouterManager.getRemoteBrokerFromGSAppID(appid);
        // Each remote subscription is rebuilt as a GS_SUBSCRIBE request. The home node comes from
        // the subscription's client, and the home broker is derived from its appid.
        GSRequest req = new GSRequest(homeNode, homeBroker, Config.ROUTING_NODE_NAME, sub.getTopic(), 
            sub.getSelectorStrings(), GS_SUBSCRIBE, sub.getVirtualClock());
        req.serialize(out);
        baos.flush();
        // After a flush the buffer size is the fragment size. A full fragment is published as is,
        // and the next one starts with START cleared.
        if(baos.size() >= SUB_LIST_FRAG_SIZE) {
          baos.close();
          m.setBody(baos.toByteArray());
          m_ibs.publish(ncid, m, 0, false);
          m = new Message(IB_RECONCILE_SUBJECT);
          mask &= ~GS_XFER_START_MASK;
          baos = new ByteArrayOutputStream();
          out = new DataOutputStream(baos);
          out.writeByte(CURRENT_VERSION);
          out.writeInt(mask);
          out.writeInt(seqnr++);
          out.writeUTF(Config.BROKER_NAME);
        }
      }
      mask |= GS_XFER_END_MASK;
      baos.close();
      byte[] raw = baos.toByteArray();
      // END is patched into the last fragment at the mask offset, so a list that fits in one
      // fragment carries START|END = 3.
      ArrayUtil.writeInt(raw, GS_XFER_MASK_OFFSET, mask);
      m.setBody(raw);
      m_ibs.publish(ncid, m, 0, false);
    } catch(ENetworkFailure enf) {
      // Network failures are logged only when the broker is not shutting down.
      if(!Broker.isInShutdown()) {
        SessionConfig.logMessage(enf, SessionConfig.getLevelWarning());
      }
    } catch(IOException e) { SessionConfig.logMessage(e, SessionConfig.getLevelWarning()); }
  }

  
  public void sendPing(BrokerSubscription bs)
  {
    try
    {
      // Assumes a MergedBrokerSubscription; any other BrokerSubscription throws ClassCastException
      // here.
      MergedBrokerSubscription mbs = (MergedBrokerSubscription) bs;
      String homeNode = mbs.getClient().getTargetNodeName();
      String homeBroker = null;
      LongHashTable subs = mbs.getContributors();
      LongHashTable shallowClone = null;
      // The contributors table is cloned under its own lock, so the loop below enumerates a
      // snapshot that is unaffected by later changes to the table.
      synchronized(subs) {
        shallowClone = (LongHashTable) subs.clone();
      }

      IMgram mgram = createMgram(homeNode, PING_SUBJECT);
      mgram.setTTE(getPingTTE());
      DataOutput out = mgram.getPayloadOutputStreamHandle();
      out.writeByte(CURRENT_VERSION);

      Enumeration entries = shallowClone.elements();
      out.writeUTF(Config.ROUTING_NODE_NAME);
      out.writeUTF(Config.BROKER_NAME);
      // After the version and this broker's node and name, each contributor adds its home node,
      // home broker, topic and clock. No count is written, so the entries simply run to the end of
      // the payload.
      while (entries.hasMoreElements()) 
      {
        BrokerSubscription bbs = (BrokerSubscription) entries.nextElement();
        String appid = bbs.getClient().getAppid();
        homeBroker = RouterManager.getRemoteBrokerFromGSAppID(appid);
        out.writeUTF(homeNode);
        out.writeUTF(homeBroker);
        out.writeUTF(bbs.getTopic());
        bbs.getVirtualClock().serialize(out);
      }

      GSPingMgramWrapper request = new GSPingMgramWrapper(mgram, homeNode, bs.getTopic());
      m_reg.getGSManager().getRequestSender().sendRequest(request);
      
    } catch(IOException e){ System.out.println("sendPing:" + e); }
  }

  /**
   * Returns an absolute expiry time in milliseconds. For example, a cleanup interval of 0 falls
   * back to 600 s and gives now + 600000; an interval of 120 gives now + 120000.
   */
  private long getPingTTE()
  {
    //we don't want ping messages lying in our node queues waiting for a subscribe response,
    //so we set ttl to wait till queue cleanup interval, or by default 10 mins.
    long secsTTL = Config.QUEUE_CLEANUP_INTERVAL; //secs
    if(secsTTL == 0) secsTTL = 600; //10 mins

    return System.currentTimeMillis() + secsTTL * 1000L;
  }
  public void sendRequestFailure(GSRequest gsRequest, String remoteNode, int reason, String reportingBroker)
  {
    // The payload is the version, op code, remote node, home broker, reporting broker, topic,
    // clock and reason. If writing fails, nothing is sent.
    IMgram reply = createMgram(null, REQUEST_FAILURE_SUBJECT);
    DataOutput out = reply.getPayloadOutputStreamHandle();
    try 
    {
      out.writeByte(CURRENT_VERSION); // version for marshalling
      out.writeInt(gsRequest.getOpCode());
      out.writeUTF(remoteNode);
      out.writeUTF(gsRequest.getHomeBrokerName()); //the routing home broker.
      out.writeUTF(reportingBroker); 
      out.writeUTF(gsRequest.getTopic());
      GSVirtualClock vClock = gsRequest.getVirtualClock();
      vClock.serialize(out);
      out.writeInt(reason);
      
    } catch(IOException ex)
    {
      if(DEBUG) debug("sendRequestFailure: can't create a reply to a failed remote subscribe request");
      return; //do nothing
    }
    // The serialized body is wrapped in a Message with a persistent label and published on the
    // admin session as passthrough and persistent.
    Envelope env = new Envelope(new Message(REQUEST_FAILURE_SUBJECT, reply.getRawBody()));
    Label label = new Label();
    label.setPersistent(true);
    env.setLabel(label);
    try {
      AgentRegistrar.getAgentRegistrar().getAdminSession().publishInternal(env, 0, 
          true /*passthrough*/, true/*persistent*/);
    } catch(ENetworkFailure enf) {
      // A publish failure becomes EAssertFailure, except for a network failure during shutdown,
      // which is ignored.
      if(!Broker.isInShutdown()) {
        SessionConfig.logMessage(enf, SessionConfig.getLevelWarning());
        throw new EAssertFailure("internal error: sendRequestFailure: cannot send admin event");
      }
    } catch(Exception e) {
      SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
      throw new EAssertFailure("internal error: sendRequestFailure: cannot send admin event");
    }
  }

  public long getNextClientTracking() {
    // getAndIncrement gives each caller a distinct value, even across threads.
    return m_clientTracking.getAndIncrement();
  }
}
