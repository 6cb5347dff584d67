/*
 * Builds one-line text descriptions of mgrams for debug tracing, and prints them to standard
 * output through diagnose. diagnosticString switches on the mgram type byte to gather per-type
 * details, either from the mgram's handles or by decoding raw payload bytes. It then joins a fixed
 * set of fields with ":" separators, together with the socket, application, user and subject
 * values. Lookups that depend on where the code runs go through a helper. That helper is loaded
 * once by reflection, a broker class when SessionConfig.IN_BROKER is set and a client class
 * otherwise, and cached in a static field. Two static tables, built once from parallel arrays, map
 * type bytes to names and back.
 */
package progress.message.zclient.xonce;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;

import progress.message.jclient.MessagePart;
import progress.message.jclient.Part;
import progress.message.jimpl.xmessage.MultipartMessage;
import progress.message.msg.IErrorHandle;
import progress.message.msg.IFlowControlHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IPTPFlowControlHandle;
import progress.message.msg.IStateEventHandle;
import progress.message.util.ArrayUtil;
import progress.message.util.WrappedDataInputStream;
import progress.message.zclient.BaseConnection;
import progress.message.zclient.ClientConnectParms;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.ISubject;
import progress.message.zclient.Request;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * A static class containing debugging code for tracing mgrams.
 */
public class MgramTrace {
  /**
   * Mgram type bytes, deliberately not sorted: entry i is paired with entry i of _type_strings by
   * the static initializer, so both arrays must keep the same length and order when a type is
   * added.
   */
  private static byte[] _types = {
    -2,
    -1,
    0,
    1,
    2,
    3,
    4,
    5,
    6,
    7,
    8,
    26,
    11,
    12,
    13,
    14,
    16,
    17,
    18,
    19,
    20,
    21,
    32,
    23,
    25,
    33,
    28,
    24,
    22,
    29,
    34,
    27,
    30,
    31,
    35,
    36,
    37,
    38,
  };

  /**
   * Index into _subtypes for the hello subtype; when the first connect body byte equals it,
   * getConnectSubtype also appends the extended hello options.
   */
  private static final int CLIENT_HELLO_SUBTYPE = 1;
  /**
   * Index into _subtypes for the redirect subtype; when the first connect body byte equals it,
   * getConnectSubtype also appends the redirect URL.
   */
  private static final int BROKER_REDIRECTED_SUBTYPE = 9;
  /**
   * Connect subtype names indexed by the first raw body byte of a CONNECT mgram; a byte outside
   * 0..9 is printed as its number instead, and the two constants above must stay equal to their
   * names' positions here.
   */
  private static String[] _subtypes = {
    "ZERO",
    "CLIENT_HELLO_SUBTYPE", 
    "BROKER_HELLO_SUBTYPE", 
    "CLIENT_ID_SUBTYPE", 
    "CHALLENGE_1_SUBTYPE", 
    "CHALLENGE_2_SUBTYPE", 
    "RESPONSE_SUBTYPE", 
    "SUCCESS_SUBTYPE", 
    "SEC_DISABLED_SUBTYPE",
    "BROKER_REDIRECTED_SUBTYPE" 
  };


  // type names, in the same order as _types
  private static String[] _type_strings = {
    "TXN_FILE_EOF_MARKER",
    "ERROR",
    "PING",
    "CONNECT",
    "NORMAL",
    "ACK",
    "VERSION",
    "IB_CONVERT",
    "FLOW_CONTROL",
    "DISCONNECT",
    "TXN_REQUEST",
    "EXTENDED_TXN_REQUEST",
    "QUEUE_ACKFORWARD",
    "QUEUE_NORMAL",
    "QUEUE_GET",
    "QUEUE_ACK",
    "GR_CONVERT",
    "GR_ROUTEINFO",
    "BLOCK",
    "RESUME",
    "NACK",
    "FAILOVER_STATUS_NOTIFICATION",
    "CONNECTION_SYNC",
    "IDR",
    "OPERATION",
    "WINDOWED_TXN_ACK",
    "ACK_LIST",
    "STATE_EVENT",
    "FT_CONVERT",
    "DATABASE",
    "REPLICATION_REQUEST_REPLY",
    "BATCH",
    "QUEUE_OPEN_REMOTE_RECEIVER",
    "QUEUE_CLOSE_REMOTE_RECEIVER",
    "REPLICATED_MGRAM",
    "SPLIT_DELIVERY_ACK",
    "PTP_FLOW_CONTROL",
    "REPORT_FLOW_CONTROL",
  };

  /**
   * Name-to-Byte lookup used by stringToType; filled only in the static block and only read
   * afterwards.
   */
  private static Hashtable _string_to_type_table;
  /**
   * Byte-to-name lookup used by typeToString; filled only in the static block and only read
   * afterwards.
   */
  private static Hashtable _type_table;

  /**
   * Created lazily by getMgramTraceHelper and kept for the life of the class; volatile so a helper
   * stored by one thread is seen by others, though two threads racing on first use can each create
   * one and the last write stays.
   */
  private static volatile IMgramTraceHelper _helper = null;

  static {
    _type_table = new Hashtable();
    _string_to_type_table = new Hashtable();
    // Fills both tables in one pass; if a name appeared twice, the later byte would replace the
    // earlier one in the name-to-type table.
    for (int i = 0; i < _types.length; i++) {
      Byte b = new Byte(_types[i]);
      _type_table.put(b, _type_strings[i]);
      _string_to_type_table.put(_type_strings[i], b);
    }
  }

  /**
   * Returns the cached helper or creates it by class name; any failure such as a missing class or
   * a failed cast propagates as an Exception, leaving _helper null so the next call tries again,
   * and each caller in this class turns it into "???".
   */
  private static IMgramTraceHelper getMgramTraceHelper() throws Exception {
    if (_helper != null)
      return _helper;

    if (SessionConfig.IN_BROKER) {
      _helper = (IMgramTraceHelper) Class.forName("progress.message.broker.BrokerMgramTraceHelper").newInstance();
    } else {
      _helper = (IMgramTraceHelper) Class.forName("progress.message.zclient.xonce.ClientMgramTraceHelper").newInstance();
    }
    return _helper;
  }


  /**
   * Returns which mgram type the given mgram type string corresponds to;
   * returns -1 if the string does not correspond to an exisiting type
   */
  public static byte stringToType(String s) {
    // Example: a name present in _type_strings returns the byte at the same index of _types, while
    // a name not in the table gets null from the lookup and yields -1.
    Byte b = (Byte) _string_to_type_table.get(s);
    if (b == null)
      return -1;
    return b.byteValue();
  }

  /**
   * Returns the name of the mgram type associated with a given byte
   */
  public static String typeToString(byte b) {
    // Unknown bytes fall back to their decimal text, e.g. a byte 99 with no table entry gives
    // "99", so the result is never null.
    String s = (String) _type_table.get(new Byte(b));
    if (s == null)
      s = Byte.toString(b);
    return s;
  }



  /**
   * Prints the trace line for m without the message body; a null mgram prints the text null, since
   * diagnosticString returns "null" for it.
   */
  public static void diagnose(String pre, BaseConnection c, IMgram m) {
    String s = diagnosticString(pre, c, m, false);
    if (s != null)
      System.out.println(s);
  }

  /**
   * Same as above, but when includeBody is true and m is NORMAL or QUEUE_NORMAL the decoded body
   * follows on its own line.
   */
  public static void diagnose(String pre, BaseConnection c, IMgram m, boolean includeBody) {
    String s = diagnosticString(pre, c, m, includeBody);
    if (s != null)
      System.out.println(s);
  }

  /**
   * Short label for a mgram's subtype, needing no connection; types other than the four cases
   * below return "UNKNOWN", and so do replies of either transaction request type.
   */
  public static String subTypeString(IMgram m) {
    String result = "UNKNOWN";
    int type = 0;
    byte b = 0;
    switch (m.getType()) {
      case 8: // TXN_REQUEST
        m.getTXNRequestHandle();
        if (m.isReply() == false) {
          result = m.getTXNRequestHandle().opStr();
        }
        break;
      case 26: // EXTENDED_TXN_REQUEST
        if (m.isReply() == false) {
          result = m.getExtendedTXNRequestHandle().opStr();
        }
        break;
      // Only operation codes 13 and 14 get names here; any other code is shown as its number, e.g.
      // 3 gives "3".
      case 25: // OPERATION
        type = m.getOperationHandle().getOperationType();
        switch (type) {
          case 13:
            result = "LBS_WITH_LOOKUP";
            break;
          case 14:
            result = "LBS_WITHOUT_LOOKUP";
            break;
          default:
            result = Integer.toString(type);
            break;
        }
        break;
      case 1: // CONNECT
        // The first raw body byte picks the connect subtype name; a byte outside the table range,
        // such as 12 or -5, is printed as a number, and the body must hold at least one byte.
        b = m.getRawBody()[0];
        if (b < 0 || b > _subtypes.length - 1) {
          result = Integer.toString(b);
        } else {
          result = _subtypes[b];
        }
        break;
    }
    return result;
  }

  /**
   * Shortcut with no prefix and no connection: the line then starts with "null:" because a null
   * prefix is concatenated as text, and helper lookups receive a null connection.
   */
  public static String diagnosticString(IMgram m) {
    return diagnosticString(null, null, m, false);
  }

  public static String diagnosticString(String pre, BaseConnection c, IMgram m) {
    return diagnosticString(pre, c, m, false);
  }

  /**
   * Each case below fills only the fields it knows about, leaving the others empty; the default
   * case covers every type without its own case, including NORMAL and QUEUE_NORMAL, and after the
   * switch all fields are joined in one fixed order.
   */
  public static String diagnosticString(String pre, BaseConnection c, IMgram m, boolean includeBody) {
    if (m == null)
      return "null";
    // typ starts as the type name, and the cases append details to it, such as "=subtype" or
    // ",key=value".
    String typ = typeToString(m.getType());
    String guar = "";
    String tx = "";
    String reply = "";
    String succ = "";
    String secure = "";
    String pri = "";
    String msgProps = "";
    String msgBody = "";
    // routing stays null unless the default case finds a routing handle; when null, the routing
    // field and its "::" are left out of the line entirely, whereas every other field still prints
    // even when empty.
    String routing = null;
    String length = "";
    // Read offset into the raw body for cases that decode bytes by position.
    int p = 0;

    switch (m.getType()) {
      case -1: { // ERROR
        IErrorHandle ehandle = m.getErrorHandle();
        typ += ",errcode=" + ehandle.getErrCode() + ",errinfo=" + ehandle.getErrInfo();
        break;
      }
      case 0: // PING
        reply += getRequestReplyDescription(c, m);
        break;
      case 1: // CONNECT
        typ += "=" + getConnectSubtype(m);
        break;
      case 3: // ACK
      case 14: // QUEUE_ACK
        // ACK and QUEUE_ACK share this branch: the tracking number and client id come from the ack
        // handle, and the guarantee and transaction fields are filled only when present.
        typ += "=" + m.getAckHandle().getTrackingNumber() + ":CLIENTID:" + m.getAckHandle().getClientID();
        if (m.isGuarenteed())
          guar = "GUAR=" + m.getGuarenteedTrackingNum();
        if (m.hasTxn())
          tx = "TX=" + m.getTxnId();
        break;
      case 4: // VERSION
        typ += "=Mgram=" + m.getVersion() + ",Session=" + m.getSessionVersion();
        break;
      case 6: { // FLOW_CONTROL
        IFlowControlHandle handle = m.getFlowControlHandle();
        typ += ",minpri=" + handle.getMinPriority();
        break;
      }
      case 7: // DISCONNECT
        if (m.isGuarenteed())
          guar = "GUAR=" + m.getGuarenteedTrackingNum();
        break;
      case 8: // TXN_REQUEST
        if (m.isReply() == false) {
          typ += "=" + m.getTXNRequestHandle().summaryString();
        } else {
          // Reply payload layout: a 2-byte status at offset 0, then a 4-byte tracking number at
          // offset 2, so the body must hold at least 6 bytes.
          byte[] pay = m.getRawBody();
          short status = ArrayUtil.readShort(pay, 0);
          int replyTracking = ArrayUtil.readInt(pay, 2);
          typ += "=" + replyTracking + ",status=" + status;
        }
        if (m.isGuarenteed())
          guar = "GUAR=" + m.getGuarenteedTrackingNum();
        // Transaction requests show the request/reply tracking field, which can be filled for both
        // requests and replies.
        reply = getRequestReplyDescription(c, m);
        break;
      case 26: // EXTENDED_TXN_REQUEST
        if (m.isReply() == false) {
          typ += "=" + m.getExtendedTXNRequestHandle().summaryString();
        } else {
          byte[] pay = m.getRawBody();
          short status = ArrayUtil.readShort(pay, 0);
          int replyTracking = ArrayUtil.readInt(pay, 2);
          typ += "=" + replyTracking + ",status=" + status;
        }
        if (m.isGuarenteed())
          guar = "GUAR=" + m.getGuarenteedTrackingNum();
        reply = getRequestReplyDescription(c, m);
        break;
      case 13: { // QUEUE_GET
        // QUEUE_GET layout: a short get type at offset 0, then an int prefetch count at offset 2;
        // get type 2 shows as RCVNOWAIT and any other value as RCVWAIT.
        p = 0;
        byte[] raw = m.getRawBody();
        short getType = ArrayUtil.readShort(raw, p);
        p = p + 2;
        int preFetch = ArrayUtil.readInt(raw, p);
        String getTypeStr = (getType == 2 ? "RCVNOWAIT" : "RCVWAIT");
        typ += ",subtype=" + getTypeStr + ",prefetch=" + preFetch;
        break;
      }
      case 16: { // GR_CONVERT
        p = 0;
        byte[] pay = m.getRawBody();
        // The GR_CONVERT subtype is the 8-byte long at offset 0 of the body.
        long code = ArrayUtil.readLong(pay, p);
        typ += ",subtype=" + code;
        break;
      }
      case 18: // BLOCK
      case 19: // RESUME
        reply = getRequestReplyDescription(c, m);
        typ += "=" + m.getQueueFlowControlHandle().getFlowDestination();
        break;
      case 20: // NACK
        typ += "=" + m.getAckHandle().getTrackingNumber();
        if (m.isGuarenteed())
          guar = "GUAR=" + m.getGuarenteedTrackingNum();
        break;
      case 21: // FAILOVER_STATUS_NOTIFICATION
        typ += "=" + m.getFailoverStatusNotificationHandle().summaryString();
        break;
      case 23: // IDR
        typ += "=" + m.getIDRHandle().summaryString();
        break;
      case 24: { // STATE_EVENT
        IStateEventHandle shandle = m.getStateEventHandle();
        IStateEvent se = shandle.getStateEvent();
        // Six-character flag string, one position per state event property and '-' when false;
        // e.g. an event that is only an action and must be buffered gives "-AB---".
        char[] flags = new char[6];
        flags[0] = se.canBeDelayed() ? 'D' : '-';
        flags[1] = se.isAction() ? 'A' : '-';
        flags[2] = se.mustBeBuffered() ? 'B' : '-';
        flags[3] = se.usesClientRegistry() ? 'C' : '-';
        flags[4] = se.usesSubscriptionTable() ? 'S' : '-';
        flags[5] = se.utilizeActionProcessor() ? 'P' : '-';
        typ += ",state=" + se + ",flags=" + new String(flags);
        break;
      }
      case 25: // OPERATION
        // The operation code is shown in brackets, then a name is appended inside the try, because
        // payload reads can throw IOException; such a failure is logged as a warning and the line
        // still prints whatever typ had gathered.
        typ += "[" + m.getOperationHandle().getOperationType() + "]";
        try {
          switch (m.getOperationHandle().getOperationType()) {
            case 1:
              // These operations start their payload with a long client id, which the helper turns
              // into a user name.
              typ += "=FIRST_MSG_NOTIFICATION-" + getUserFromClientId(m.getPayloadInputStreamHandle().readLong());
              break;
            case 2:
              typ += "=LAST_MSG_NOTIFICATION-" + getUserFromClientId(m.getPayloadInputStreamHandle().readLong());
              break;
            case 3: {
              typ += "=SINGLE_TARGET_MSG:TARGET=" + getUserFromClientId(m.getPayloadInputStreamHandle().readLong());
              // For a single-target message, the guarantee and successor flag come from the first
              // wrapped mgram, and that mgram's own trace line is nested into msgProps by a
              // recursive call with prefix "Mgram 1".
              IMgram first = (IMgram) m.getOperationHandle().getMgramList().getFirst();
              guar = getGuarWithTrackingNum(first, guar);
              succ = "SUCC=" + first.isSuccessor();
              msgProps = diagnosticString("Mgram 1", c, (IMgram) m.getOperationHandle().getMgramList().getFirst());
              break;
            }
            case 13:
            case 14: {
              // Codes 13 and 14 share one branch and differ only in the label; the guarantee,
              // successor and priority fields come from the outer mgram itself.
              if (m.getOperationHandle().getOperationType() == 14)
                typ += "=OP_GROUP_SUBSCRIPTION_WITHOUT_LOOKUP";
              else
                typ += "=OP_GROUP_SUBSCRIPTION_WITH_LOOKUP";
              guar = getGuarWithTrackingNum(m, guar);
              succ = "SUCC=" + m.isSuccessor();
              pri = "PRI=" + m.getPriority();
              typ += ":" + getLBSInfo(m);
              IMgram first = (IMgram) m.getOperationHandle().getMgramList().getFirst();
              // The nested trace is added only when the mgram list has a first element.
              if (first != null)
                msgProps = diagnosticString("Mgram 1", c, (IMgram) m.getOperationHandle().getMgramList().getFirst());
              break;
            }
            case 30: {
              typ += "=REJECTION_ACK_OP";
              DataInput di = m.getPayloadInputStreamHandle();
              try {
                String msg = "";
                // Payload: a boolean saying whether a UTF message follows, then an int error code;
                // an IOException partway stops the appending silently, and the rejected mgram is
                // still traced afterwards.
                if (di.readBoolean()) {
                  typ += ",msg=" + di.readUTF();
                }
                typ += ",err=" + di.readInt();
              } catch (IOException e) {
              }
              msgProps = diagnosticString("Rejected Mgram", c, (IMgram) m.getOperationHandle().getMgramList().getFirst());
              break;
            }
            case 23: {
              typ += "=FT_OPERATION,SUBTYPE=";
              guar = getGuarWithTrackingNum(m, guar);
              DataInput di = m.getPayloadInputStreamHandle();
              // The first payload byte is skipped, and the second selects the FT subtype; only
              // subtype 2 reads further, an int tid and then a short flags value.
              di.readByte();
              byte subType = di.readByte();
              switch (subType) {
                case 1:
                  typ += "END_SYNCPOINT";
                  break;
                case 2:
                  int tid = di.readInt();
                  short flags = di.readShort();
                  typ += "REPLICATE_TXN_MGRAM:tid=" + tid + ":flags=" + flags;
                  break;
                case 3:
                  typ += "USERIDMAPPING_SYNC_OP";
                  break;
                case 4:
                  typ += "SUBSCRIPTION_SYNC_OP";
                  break;
                case 5:
                  typ += "TXN_SYNC_COMPLETE_OP";
                  break;
                case 6:
                  typ += "REPLICATE_DUR_MGRAM_OP";
                  break;
                case 7:
                  typ += "REPLICATE_DUP_DETECT_OP";
                  break;
                case 8:
                  typ += "RBREGISTRY_SYNC_OP";
                  break;
                case 9:
                  typ += "ROUTEINFOS_SYNC_OP";
                  break;
                case 10:
                  typ += "QUEUE_DYNAMIC_SYNC_DONE_OP";
                  break;
                default:
                  typ += "UNKNOWN";
                  break;
              }
              break;
            }
            case 12: {
              typ += "=DURABLE_TRACKING_MGRAM_OP";
              DataInput di = m.getPayloadInputStreamHandle();
              try {
                // Payload: a version byte followed by a UTF tracking string; a read failure leaves
                // only the label.
                byte ver = di.readByte();
                String tracking = di.readUTF();
                typ += ",V=" + ver + ",Trk=" + tracking;
              } catch (IOException e) {
              }
              break;
            }
            case 15: {
              DataInput di = m.getPayloadInputStreamHandle();
              // Payload: a version byte, then a long client id resolved to a user name.
              byte ver = di.readByte();
              long user = di.readLong();
              typ += "=CWADS_PING-V" + ver + "," + getUserFromClientId(user);
              break;
            }
            case 16: {
              typ += "=CWADS_PING_REPLY:";
              break;
            }
            case 17: {
              DataInput di = m.getPayloadInputStreamHandle();
              byte ver = di.readByte();
              // Payload: a version byte and then a phase byte, shown as "ver/phase", e.g. "1/2".
              byte phase = di.readByte();
              typ += "=CWADS_LIST_XFER_OP-Ver/Phase:" + ver + "/" + phase;
              break;
            }
            case 18: {
              typ += "=CWADS_LIST_XFER_REPLY_OP";
              break;
            }
            case 19: {
              DataInput di = m.getPayloadInputStreamHandle();
              byte ver = di.readByte();
              long user = di.readLong();
              typ += "=CWADS_INFO_OP-V" + ver + "," + getUserFromClientId(user);
              break;
            }
            case 31: {
              typ += "=DIAG_OP";
              DataInput di = m.getPayloadInputStreamHandle();
              try {
                // The operation is read as a short and widened to int, so its sign is kept.
                int operation = di.readShort();
                typ += ",operation=" + operation;
              } catch (IOException e) {
              }
              break;
            }
            case 26: {
              typ += "=QOP_UPDATE";
              DataInput di = m.getPayloadInputStreamHandle();
              // Each entry is one quality-of-protection byte read from di, followed by a subject
              // read through the wrapper over di; bytes 0, 1 and 2 show as NONE, INTEGRITY and
              // PRIVACY, and any other value as UNKNOWN.
              WrappedDataInputStream is = new WrappedDataInputStream(di);
              // The count is a short; a zero or negative count appends nothing.
              short count = di.readShort();
              for (int i = 0; i < count; i++) {
                byte a = di.readByte();
                ISubject s = Subject.createFromStream(is);
                String qop = "[UNKNOWN";
                if (a == 0) {
                  qop = "[NONE";
                } else if (a == 1) {
                  qop = "[INTEGRITY";
                } else if (a == 2) {
                  qop = "[PRIVACY";
                }
                typ += qop + " for " + s.toString() + "]";
              }
              break;
            }
            case 20:
              // Payload starts with a long client id resolved to a user name.
              typ += "=REMOTE_RESTORE_PHASES_DONE-" + getUserFromClientId(m.getPayloadInputStreamHandle().readLong());
              break;
          }
        } catch (IOException ioe) {
          // Only the operation details are lost; the remaining fields of the line are still built.
          SessionConfig.logMessage("Error Tracing operation mgram!", ioe, SessionConfig.getLevelWarning());
        }
        break;
      case 27: { // BATCH
        // BATCH shows the batch's own guarantee, security, priority and transaction fields, then
        // its size and the tracking numbers of its guaranteed inner mgrams.
        if (m.isGuarenteed())
          guar = "GUAR=" + m.getGuarenteedTrackingNum();
        secure = "SECURE=" + securitySummary(m);
        pri = "PRI=" + m.getPriority();
        if (m.hasTxn())
          tx = "TX=" + m.getTxnId();
        if (m.getBatchHandle().isAtomic()) {
          typ += "[ATOMIC]";
        }
        typ += "=SIZE-" + m.getBatchHandle().getBatchSize();
        Iterator it = m.getBatchHandle().getBatchIterator();
        typ += "=GUARS-";
        // Each guaranteed inner mgram adds its tracking number and a comma; e.g. inner numbers 5
        // and 9 with one unguaranteed mgram between them give "=GUARS-5,9,".
        while (it.hasNext()) {
          IMgram m2 = (IMgram) it.next();
          if (m2.isGuarenteed()) {
            typ += m2.getGuarenteedTrackingNum() + ",";
          }
        }
        break;
      }
      case 28: // ACK_LIST
        typ += "=" + m.getAckListHandle().summaryString();
        break;
      case 32: // CONNECTION_SYNC
        typ += "=" + m.getConnectionSyncHandle().summaryString();
        break;
      case 33: // WINDOWED_TXN_ACK
        typ += "=" + m.getWindowAckHandle().windowAckSummaryString();
        break;
      case 37: { // PTP_FLOW_CONTROL
        IPTPFlowControlHandle phandle = m.getPTPFlowControlHandle();
        typ += ",subtype=" + getPTPFlowControlSubtype(phandle.getSubType()) + ",dest:" + phandle.getFlowSubject().getSubjectString();
        break;
      }
      case 38: { // REPORT_FLOW_CONTROL
        DataInput di = m.getPayloadInputStreamHandle();
        try {
          // Two payload bytes: a first byte of 2 adds "GR", and a second byte of 1 shows "BLK",
          // otherwise "RES"; e.g. bytes 2,1 give ",GRBLK" and bytes 0,0 give ",RES".
          byte b1 = di.readByte();
          byte b2 = di.readByte();
          String s = (b1 == 2) ? ",GR" : ",";
          s += (b2 == 1) ? "BLK" : "RES";
          typ += s;
        } catch (IOException e) {
        }
        break;
      }
      default:
        // Every type without its own case lands here, so these fields are filled for data mgrams
        // as well as any type added later without a case.
        if (m.isGuarenteed())
          guar = "GUAR=" + m.getGuarenteedTrackingNum();
        if (m.supportsRouting()) {
          if (m.getRoutingHandle() != null) {
            routing = m.getRoutingHandle().getAllRoutingString();
          }
        }
        // QUEUE_NORMAL or NORMAL
        if (m.getType() == 12 || m.getType() == 2) {
          // Markers are appended to whatever guar already holds, so an unguaranteed persistent
          // mgram gives just "[PERS]" and a guaranteed one "GUAR=n[PERS]".
          if (m.isJMSPersistent())
            guar += "[PERS]";
          if (m.isDiscardable())
            guar += "[DISC]";
          if (m.isNonPersistentReplicated())
            guar += "[NPR]";
          // Payload and body lengths are shown only for the two data types.
          length = "pLen: " + m.getPayloadLength() + ",bLen: " + m.getBodyLength();
        }
        reply = getRequestReplyDescription(c, m);
        succ = "SUCC=" + m.isSuccessor();
        secure = "SECURE=" + securitySummary(m);
        pri = "PRI=" + m.getPriority();
        if (m.hasTxn())
          tx = "TX=" + m.getTxnId();
        msgProps = propsStr(m);
    }
    //each field in the line is separated by ":"
    //Socket Id
    String sockStr = getSocketId(c);
    //APPLICATION ID - USERID
    String appstr = getApplicationId(c, m) + "-" + getUserId(c, m);
    // Empty for ACK, or when reading the subject fails.
    String s = getSubject(m);

    // NORMAL or QUEUE_NORMAL
    if (includeBody && (m.getType() == 12 || m.getType() == 2)) {
      // Decoding the body is done only on request and only for the two data types, since bodyStr
      // reads the whole raw body.
      msgBody = bodyStr(m);
    }

    // Field order: pre, socket, app-user, typ, guar, tx, succ, pri, secure, reply, an empty slot,
    // length, optional routing, subject and props; empty fields keep their colons so field
    // positions stay stable, and a non-empty body goes on a new line.
    return pre + ":" + sockStr + ":" + appstr + ":" + typ + ":" + guar + ":" + tx + ":" + succ + ":" + pri + ":" +
            secure + ":" + reply + "::" + length + ":" + ((routing != null) ? (routing + "::") : "") + s + ":" + msgProps + (msgBody.length() > 0 ? "\n" + msgBody : "");
  }

  /**
   * Returns guarParam unchanged when m is not guaranteed, so a value set earlier is kept rather
   * than cleared.
   */
  private static String getGuarWithTrackingNum(IMgram m, String guarParam) {
    String guar = guarParam;
    if (m.isGuarenteed()) {
      guar = "GUAR=" + m.getGuarenteedTrackingNum();
    }
    return guar;
  }

  /**
   * Decodes the body according to the sideband body type and returns "" when there is no body or
   * no sideband; types 7 and 6 read one UTF string, type 2 converts the raw bytes with the
   * platform default charset, and type 1 is decoded only for a multipart extended type.
   */
  public static String bodyStr(IMgram m) {
    InputStream is = null;
    //first do sideband
    if (m.hasBody() && m.hasSidebandData()) {
      short m_type = m.getSidebandData().getBodyType();
      // text or xml body
      if (m_type == 7 || m_type == 6) {
        byte[] body = m.getRawBody();
        progress.message.zclient.Message zm = new progress.message.zclient.Message(body);
        try {
          return zm.readUTF();
        } catch (Exception e) {
          return ("BAD UTF FOR TEXT OR XML MESSAGE");
        }
      } else if (m_type == 1) {
        String ext = (String) m.getSidebandData().getProperty("JMS_SonicMQ_ExtendedType");
        if (ext != null && ext.equals("x-sonicmq-multipart")) {
          //do multipart
          try {
            // Only the first part of a multipart message is shown; a non-message part gives its
            // content bytes as text, a message part is decoded only when it is a text message, and
            // any exception while parsing gives "INVALID CONTENT".
            MultipartMessage multiMessage = new MultipartMessage(new Envelope(new progress.message.zclient.Message(m.getRawBody())));
            int count = multiMessage.getPartCount();
            // A part count below one is reported instead of calling getPart(0).
            if (count < 1) return "MULTIPART COUNT IS INVALID!";

            Part part = multiMessage.getPart(0);
            if (!part.isMessagePart()) {
              return new String(part.getContentBytes());
            } else {
              MessagePart mp = (MessagePart) part;
              javax.jms.Message jmsMsg = mp.getMessage();
              if (jmsMsg instanceof javax.jms.TextMessage) {
                try {
                  progress.message.jimpl.TextMessage textJmsMsg = (progress.message.jimpl.TextMessage) jmsMsg;
                  byte[] body = textJmsMsg.getEnvelope().getMessage().getBody();
                  progress.message.zclient.Message zm = new progress.message.zclient.Message(body);
                  return zm.readUTF();
                } catch (Exception e) {
                }
                return "INVALID FIRST MESSAGE PART BAD UTF!";
              } else {
                return "FIRST MESSAGE PART IS NOT A TEXT MESSAGE!";
              }
            }
          } catch (Exception e) {
            return "INVALID CONTENT";
          }
        }
      } else if (m_type == 2) {
        byte[] body = m.getRawBody();
        // The raw bytes become text with the platform default charset, so non-ASCII content may
        // show differently on other hosts.
        return new String(body);
      } else {
        return "";
      }
    }
    return "";
  }

  /**
   * Joins the sideband properties as key=value pairs separated by commas, in the Hashtable's
   * iteration order, which is not fixed; e.g. two properties give "a=1,b=2" or "b=2,a=1", and no
   * sideband or no properties gives "".
   */
  public static String propsStr(IMgram m) {
    Hashtable props = null;
    String msgProps = "";
    //first do sideband
    if (m.hasSidebandData()) {
      props = m.getSidebandData().getProperties();
    }

    if (props != null && !props.isEmpty()) {
      Iterator i = props.keySet().iterator();
      // The first pair is written without a comma so the result has no leading separator.
      if (i.hasNext()) {
        Object key = i.next();
        Object val = props.get(key);
        msgProps+=(key + "=" + val);
      }
      while (i.hasNext()) {
        Object key = i.next();
        Object val = props.get(key);
        msgProps+=("," + key + "=" + val);
      }
    }
    return msgProps;
  }

  /**
   * Same range check as the CONNECT branch of subTypeString, but the hello and redirect subtypes
   * also get their payload details appended.
   */
  public static String getConnectSubtype(IMgram m) {
    byte b = m.getRawBody()[0];
    if ( b< 0 || b > _subtypes.length-1) {
      return Integer.toString(b);
    } else {
      if ( b== CLIENT_HELLO_SUBTYPE) { // hello
        return _subtypes[b] + getExtendedHelloOptions(m);
      } else if (b == BROKER_REDIRECTED_SUBTYPE) {
        return _subtypes[b] + getRedirectUrls(m);
      }
      return _subtypes[b];
    }
  }

  /**
   * Returns "???" when the helper cannot be loaded or throws.
   */
  public static String getSocketId(BaseConnection c) {
    try {
      return getMgramTraceHelper().getSocketId(c);
    } catch (Exception e) {
      return "???";
    }
  }

  /**
   * Reads further only when the body holds more than the subtype byte: it skips that byte and
   * reads one UTF URL; an IOException is logged and the empty result is returned.
   */
  public static String getRedirectUrls(IMgram m) {
    String res="";
    try {
      if (m.getRawBody().length>1) {
      DataInput dis = m.getPayloadInputStreamHandle();
      dis.readByte();
      res = ",url="+dis.readUTF();
      }
    } catch (IOException ioe) {
      SessionConfig.logMessage("Error Tracing connect redirect mgram!", ioe, SessionConfig.getLevelWarning());
    }
    return res;
  }
  
  /**
   * Hello payload: two bytes are skipped, then a short of flag bits, 1 for lb, 2 for ft, 4 for
   * resume, 8 for LB data present and 16 for connect params present; e.g. flags 19 set lb, ft and
   * cparms. Bodies of two bytes or fewer leave every flag false.
   */
  public static String getExtendedHelloOptions(IMgram m) {
    boolean lb= false,lbdata= false, cp= false, ft=false, recovery=false;
    String cparms="";
    try {
      if (m.getRawBody().length>2) {
        DataInput dis = m.getPayloadInputStreamHandle();
        dis.readByte();
        dis.readByte();
        short lflags = dis.readShort();
        lb = (lflags & 1) > 0;
        lbdata = (lflags & 8)>0;
        ft = (lflags & 2)> 0;
        cp = (lflags & 16)>0;
        recovery = (lflags & 4)>0;

        // The LB data string is read only to move past it, so that the connect parameters that
        // follow are unserialized from the right position.
        if (lbdata) {
          dis.readUTF();
        }

        if (cp) {
          ClientConnectParms clientParameters = ClientConnectParms.unserialize(dis);
          cparms=clientParameters.toString();
        }
      }
    } catch (IOException ioe) {
      SessionConfig.logMessage("Error Tracing operation mgram!", ioe, SessionConfig.getLevelWarning());
    }
    
    return ",lb=" + lb + ",ft=" + ft + ",resume=" + recovery+",cparms="+cparms;
  }

  public static String getApplicationId(BaseConnection c, IMgram m) {
    try {
      return getMgramTraceHelper().getApplicationId(c, m);
    } catch (Exception e) {
      return "???";
    }
  }

  public static String getUserFromClientId(long id) {
    try {
      return getMgramTraceHelper().getUserFromClientId(id);
    } catch (Exception e) {
      return "???";
    }
  }

  /**
   * ACK mgrams get no subject; any Throwable while reading the subject, or a null subject string,
   * also yields "".
   */
  public static String getSubject(IMgram m) {
    String s = new String("");
    try {
      switch (m.getType()) {
        case 3: // ACK
          break;
        default:
          s = m.getSubject().getSubjectString();
          break;
      }
    } catch (Throwable e) {
      ;
    }
    return (s == null ? "" : s);
  }


  static String getUserId(BaseConnection bc, IMgram m) {
    try {
      return getMgramTraceHelper().getUserId(bc, m);
    } catch (Exception e) {
      return "???";
    }
  }

  static String getLBSInfo(IMgram m) {
    try {
      return getMgramTraceHelper().getLBSInfo(m);
    } catch (Exception e) {
      return "???";
    }
  }

  /**
   * Looks up the pending request with this tracking number on the connection and returns "," plus
   * its mgram's subject, or "" when there is no request or no mgram.
   */
  private static String getAssociatedRequestDescription(Connection c, long track) {
    Request r = c.getRequest(track);
    IMgram m = null;
    if (r != null) {
      m = r.getRequest().getMgram();
    }
    if (m == null) {
      return "";
    }
    return "," + m.getSubject();
  }

  /**
   * Returns "false" when not secure, "??" if reading the security byte throws, and "NONE" for 0;
   * otherwise it returns Q or NQ followed by a marker for each SecurityLogic test that holds, e.g.
   * "NQ,SD,SE".
   */
  private static String securitySummary(IMgram m) {
    StringBuffer sb = new StringBuffer();
    if (m.isSecure() == false) {
      return "false";
    }
    byte sa = (byte) 0;
    try {
      sa = m.getSecurity();
    } catch (Throwable e) {
      return "??";
    }
    if (sa == 0) {
      sb.append("NONE");
      return sb.toString();
    }
    sb.append(SecurityLogic.isQuery(sa) ? "Q" : "NQ");
    sb.append(SecurityLogic.isSKeyDigest(sa) ? ",SD" : "");
    sb.append(SecurityLogic.isSKeyEncryption(sa) ? ",SE" : "");
    sb.append(SecurityLogic.isMKeyDigest(sa) ? ",MD" : "");
    sb.append(SecurityLogic.isMKeyMacHeader(sa) ? ",MM" : "");
    sb.append(SecurityLogic.isMKeyEncryption(sa) ? ",ME" : "");
    return sb.toString();
  }

  /**
   * Replies show "REPLY=" plus the tracking number and the matching request's subject, but only
   * when c is a Connection; otherwise, and for mgrams that are neither request nor reply, the
   * result is "". Any Throwable gives the prefix reached so far followed by "???".
   */
  private static String getRequestReplyDescription (BaseConnection c, IMgram m) {
    String reqrep = "REQUEST/REPLY=";
    String reply = "";
    try {
      if (m.isReply()) {
        reqrep = "REPLY=";
        // The tracking int is widened to long and masked to 32 bits so it prints unsigned, e.g. an
        // int of -1 prints as 4294967295.
        long replyTrack = ((long) m.getReplyTracking()) & 0x00000000FFFFFFFFL;
        if (c instanceof Connection) {
          reply = reqrep + replyTrack +
                  getAssociatedRequestDescription((Connection) c, replyTrack);
        }
      } else if (m.isRequest()) {
        reqrep = "REQUEST=";
        reply = reqrep + (((long) m.getReplyTracking()) & 0x00000000FFFFFFFFL);
      }
    } catch (Throwable t) {
      reply = reqrep + "???";
    }
    return reply;
  }


  /**
   * Maps a PTP flow-control subtype byte to its name; the case order does not matter, and unlisted
   * bytes print as their number.
   */
  private static String getPTPFlowControlSubtype(byte st) {
    switch (st) {
      case 1:
        return "BLOCK";
      case 2:
        return "RESUME_BEGIN";
      case 4:
        return "RESUME_COMPLETE";
      case 3:
        return "RESUME_REPLY";
      default:
        return Byte.toString(st);
    }
  }
}
