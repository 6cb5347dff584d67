/*
 * Reads and writes the fixed 20-byte header at the start of an mgram, working on a byte array the
 * caller passes in rather than on instance state. Each static accessor addresses one offset:
 * version at byte 0, type at 1, priority or version-mgram flags at 2, two bit-field bytes at 5 and
 * 6, the address format at 7, the time to expire at 8 to 15 and the channel at 16 to 19. A header
 * is typically started from getDefaultByteArray, filled in through the setters and sent with
 * writeToStream, which can rewrite the expiry and channel as it writes. The dump helpers print a
 * decoded view of the same bytes to the session log.
 */
package progress.message.msg.v25;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.util.ArrayUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.SessionConfig;

public final class StaticHeader implements Cloneable
{

  /**
   * Emits exactly HEADER_LEN bytes: bytes 0 to 7 as stored, then eight expiry bytes, then four
   * channel bytes. With convertTTE and the expiry flag both set, the stored absolute expiry is
   * turned into milliseconds remaining; for example, a stored 1,000,000 with the clock at 400,000
   * writes 600,000. Only the output changes; the array keeps its absolute value.
   */
  public static void writeToStream(OutputStream os,
                                   byte[] arr,
                                   int channelOverRide,
                                   boolean convertTTE) throws IOException
  {
    // write everything up to the time to expire
    os.write(arr, 0, s_tteLoc);

    long tte = getTTE(arr);

    if (convertTTE && hasTTE(arr))
      StreamUtil.writeLong(tte - System.currentTimeMillis(), os);
    else
      StreamUtil.writeLong(tte, os);

    // -1 means no override; any other value replaces the stored channel in the output only,
    // leaving bytes 16 to 19 of the array as they are.
    if (channelOverRide != -1)
      StreamUtil.writeInt(channelOverRide, os);
    else
      os.write(arr, s_channelLoc, 4);
  }

  /**
   * Bit 0 of byte 2, the same byte that holds the priority; dump decodes this byte as flags only
   * for type 4 mgrams and as a priority for every other type.
   */
  static void setPostV22(boolean v, byte[] mhb)
  {
    if (v)
      mhb[s_postSV22Loc] |= POST_V22_MASK;
    else
      mhb[s_postSV22Loc] &= ~POST_V22_MASK;
  }

  public static void setSessionVer(byte sessionVer, byte[] mhb)
  {
    // only the flag is set; the version value itself is not stored here
    mhb[s_sessionVersByteLoc] |= HAS_SESSION_VER_MASK;
  }

  /**
   * The request/reply kind is a two-bit code in the low bits of bit field 2, so at most one of
   * isSend, isRequest and isReply is true, and none is for any other code.
   */
  static boolean isRequest(byte[] mhb)
  {
    if (getRequestReplyFieldType(mhb) == Mgram.RRS_REQUEST)
      return true;
    else
      return false;
  }

  static boolean isSend(byte[] mhb)
  {
    if (getRequestReplyFieldType(mhb) == Mgram.RRS_SEND)
      return true;
    else
      return false;
  }

  static boolean isPostSV22(byte[] mhb)
  {
    return (mhb[s_postSV22Loc] & POST_V22_MASK) > 0;
  }

  static boolean hasSessionVer(byte[] mhb)
  {
    return (mhb[s_sessionVersByteLoc] & HAS_SESSION_VER_MASK) > 0;
  }

  /* package */static boolean isReply(byte[] mhb)
  {
    if (getRequestReplyFieldType(mhb) == Mgram.RRS_REPLY)
      return true;
    else
      return false;
  }

  static boolean isSecure(byte[] mhb)
  {
    return (mhb[s_bitField2Loc] & SECURITY_MASK) != 0;
  }

  /**
   * The bit is cleared first so that false resets a bit set earlier, while the other bits of the
   * byte are kept; the other flag setters follow the same pattern.
   */
  static void setMgramSecure(boolean securedMgram, byte[] mhb)
  {
    mhb[s_bitField2Loc] &= ~SECURITY_MASK;
    if (securedMgram)
      mhb[s_bitField2Loc] |= SECURITY_MASK;
  }

  /**
   * Writes the whole of byte 2, which also holds the post-V22 and session-version flags in bits 0
   * and 1, so those bits take the low bits of p.
   */
  public final static void setPriority(byte p, byte[] mhb)
  {
    mhb[s_priorityLoc] = p;
  }

  /* package */static boolean hasID(byte[] mhb)
  {
    return (mhb[s_bitField2Loc] & ID_MASK) != 0;
  }

  /* package */static void enableID(byte[] mhb)
  {
    // Only ever sets the bit; nothing in this class clears it once set.
    mhb[s_bitField2Loc] |= ID_MASK;
  }

  /* package */static boolean hasTTE(byte[] mhb)
  {
    return (mhb[s_bitField2Loc] & TTE_MASK) != 0;
  }

  /* package */static void enableTTE(boolean enable, byte[] mhb)
  {
    mhb[s_bitField2Loc] &= ~TTE_MASK;
    if (enable)
      mhb[s_bitField2Loc] |= TTE_MASK;
  }

  static boolean isGuarenteed(byte[] mhb)
  {
    return (mhb[s_bitField2Loc] & GUAR_MASK) > 0;
  }

  /* package */static void setGuarenteed(boolean guar, byte[] mhb)
  {
    mhb[s_bitField2Loc] &= ~GUAR_MASK;
    if (guar)
      mhb[s_bitField2Loc] |= GUAR_MASK;
  }

  /* package */static boolean hasTxn(byte[] mhb)
  {
    return (mhb[s_bitField1Loc] & TXN_MASK) != 0;
  }

  /**
   * A zero expiry only clears the flag and leaves the eight stored bytes as they were. getTTE
   * reads those bytes whatever the flag says, so check hasTTE before trusting the value.
   */
  static void setTTE(long tte, byte[] mhb)
  {
    if (tte == 0)
    {
      enableTTE(false, mhb);
      return;
    }
    enableTTE(true, mhb);
    ArrayUtil.writeLong(mhb, s_tteLoc, tte);
  }

  /* package */static void setTxn(boolean isTxn, byte[] mhb)
  {
    mhb[s_bitField1Loc] &= ~TXN_MASK;

    if (isTxn)
      mhb[s_bitField1Loc] |= TXN_MASK;
  }

  static void setTxnPublish(boolean v, byte[] mhb)
  {
    mhb[s_bitField1Loc] &= ~TXNPUBLISH_MASK;

    if (v)
      mhb[s_bitField1Loc] |= TXNPUBLISH_MASK;
  }

  /* package */static boolean isTxnPublish(byte[] mhb)
  {
    return (mhb[s_bitField1Loc] & TXNPUBLISH_MASK) != 0;
  }

  /* package */static int getDestinationAddressFormat(byte[] mhb)
  {
    // Low four bits of byte 7; the high nibble is ignored here.
    return mhb[s_afByteLoc] & 0x0f;
  }

  /* package */static void clearAddresses(byte[] mhb)
  {
    setDestinationAddressFormat(Mgram.AF_NONE, mhb);
  }

  /* package */static int getRequestReplyFieldType(byte[] mhb)
  {
    return (mhb[s_bitField2Loc] & RRS_MASK) & 0xff;
  }

  /* package */static int getRouteLimit(byte[] mhb)
  {
    // The three-bit limit is split: bits 0 and 1 of bit field 1 hold its upper two bits, and bit 7
    // of bit field 2 holds its lowest bit. For limit 7, bit field 1 has 0x03 and bit field 2 has
    // 0x80, giving (3 << 1) | 1 = 7. Masking with 0x80 cuts the sign-extended byte down to 0 or
    // 0x80 before the unsigned shift, so the low part is 0 or 1.
    return ((mhb[s_bitField1Loc] & RTE_MASK1) << RTE_SHIFT1)
           | ((mhb[s_bitField2Loc] & RTE_MASK2) >>> RTE_SHIFT2);
  }

  static long getTTE(byte[] mhb)
  {
    return ArrayUtil.readLong(mhb, s_tteLoc);
  }

  /* package */static void setRouteLimit(int limit, byte[] mhb)
  {
    // Both parts are cleared first so a smaller limit leaves no old bits behind; for example,
    // limit 2 stores 1 in bit field 1 and 0 in bit 7 of bit field 2.
    mhb[s_bitField1Loc] &= ~RTE_MASK1;
    mhb[s_bitField2Loc] &= ~RTE_MASK2;
    // the upper two bits of the limit go into bit field 1, the lowest into bit field 2
    mhb[s_bitField1Loc] |= ((limit & 0x6) >> RTE_SHIFT1);
    mhb[s_bitField2Loc] |= ((limit & 0x1) << RTE_SHIFT2);
  }

  static boolean isSucessor(byte[] mhb)
  {
    return (mhb[s_bitField1Loc] & SUCSR_MASK) != 0;
  }

  /* package */static void setSucessor(boolean isSuccessor, byte[] mhb)
  {
    mhb[s_bitField1Loc] &= ~SUCSR_MASK;

    if (isSuccessor)
      mhb[s_bitField1Loc] |= SUCSR_MASK;
  }

  /* package */static boolean isJMSPersistent(byte[] mhb)
  {
    return (mhb[s_bitField1Loc] & JMS_PERSIST_MASK) != 0;
  }

  /* package */static void setJMSPersistent(boolean isJMSPersistent, byte[] mhb)
  {
    mhb[s_bitField1Loc] &= ~JMS_PERSIST_MASK;

    if (isJMSPersistent)
      mhb[s_bitField1Loc] |= JMS_PERSIST_MASK;
  }

  /* package */static void setDiscardable(boolean disc, byte[] mhb)
  {
    mhb[s_bitField2Loc] &= ~DISCARDABLE_MASK;

    if (disc)
      mhb[s_bitField2Loc] |= DISCARDABLE_MASK;
  }

  /* package */static boolean isDiscardable(byte[] mhb)
  {
    return (mhb[s_bitField2Loc] & DISCARDABLE_MASK) != 0;
  }

  final static byte getType(byte[] mhb)
  {
    return mhb[s_typeLoc];
  }

  public final static void setType(byte type, byte[] mhb)
  {
    mhb[s_typeLoc] = type;
  }

  /*package */static int getChannel(byte[] mhb)
  {
    return ArrayUtil.readInt(mhb, s_channelLoc);
  }

  public final static void setChannel(int ch, byte[] mhb)
  {
    ArrayUtil.writeInt(mhb, s_channelLoc, ch);
  }

  //  start offsets
  private final static int s_versionLoc = 0;
  private final static int s_typeLoc = 1;
  private final static int s_priorityLoc = 2;
  /**
   * Priority, the post-V22 flag and the session-version flag share byte 2. Bytes 3 and 4 are
   * written as zero in the default header and have no accessor here.
   */
  private final static int s_postSV22Loc = 2;
  private final static int s_sessionVersByteLoc = 2;
  private final static int s_bitField1Loc = 5;
  private final static int s_bitField2Loc = 6;
  private final static int s_afByteLoc = 7;
  private final static int s_tteLoc = 8;
  private final static int s_channelLoc = 16;

  //   masks and shifts
  private final static byte JMS_PERSIST_MASK = 0x04;
  private final static byte TXN_MASK = 0x08;
  private final static byte SUCSR_MASK = 0x10;
  private final static byte TXNPUBLISH_MASK = 0x20;
  /**
   * Bit field 1 holds the high route-limit bits (0x03) plus the JMS persistent, transactional,
   * successor and txn-publish flags. Bit field 2 holds the request/reply code (0x03), the
   * guaranteed, expiry, secure, discardable and ID flags, and the low route-limit bit at 0x80.
   */
  private final static int RTE_MASK1 = 0x03;
  private final static int RTE_SHIFT1 = 1;
  private final static byte GUAR_MASK = 0x04;
  private final static byte TTE_MASK = 0x08;
  private final static int SECURITY_MASK = 0x10;
  private final static byte DISCARDABLE_MASK = 0x20;
  private final static byte ID_MASK = 0x40;
  private final static byte RRS_MASK = 0x03;
  private final static int RTE_MASK2 = 0x80;
  private final static int RTE_SHIFT2 = 7;

  private final static byte POST_V22_MASK = 0x01;
  private final static byte HAS_SESSION_VER_MASK = 0x02;

  /**
   * Matches the byte count built by buildDefaultStaticHeader (1+1+1+2+1+1+1+8+4 = 20) and written
   * by writeToStream; getDefaultByteArray sizes its copies with it.
   */
  public final static int HEADER_LEN = 20;

  /**
   * Built once when the class loads and used only as a template; getDefaultByteArray hands out
   * copies so callers never write into it.
   */
  static private byte[] s_defaultStaticHeader = buildDefaultStaticHeader();

  /**
   * Type 2 is what printMgramType shows as NORMAL. Every other field starts at zero, which gives
   * no flags, route limit 0, no expiry flag and channel 0.
   */
  private static byte[] buildDefaultStaticHeader()
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();

    // 1 byte version
    try
    {
      b.write(Mgram.CURR_VERSION);
      // 1b type
      b.write(2);
      // 1 b priority
      b.write(0);
      // bytes 3 and 4
      b.write(0);
      b.write(0);
      // 1b bit field 1
      b.write(0);
      // 1b bit field 2
      b.write(0);
      // 1b address format byte
      b.write(0);
      // 8b time to expire
      StreamUtil.writeLong(0, b);

      // 4 bytes channel
      StreamUtil.writeInt(0, b);
    }
    catch (IOException ioE)
    {

    }
    return b.toByteArray();
  }

  public static byte[] getDefaultByteArray()
  {
    // A fresh array on each call, so each mgram's header can be changed without touching the
    // template or other headers.
    byte[] arr = new byte[HEADER_LEN];
    System.arraycopy(s_defaultStaticHeader, 0, arr, 0, s_defaultStaticHeader.length);
    return arr;

  }

  // 1 byte
  static byte getVersion(byte[] mhb)
  {
    return mhb[s_versionLoc];
  }

  public static void setVersion(byte v, byte[] mhb)
  {
    mhb[s_versionLoc] = v;
  }

  /* package */static void dump(byte[] mhb)
  {
    PrintStream out = SessionConfig.getLog();
    // Holds the log stream's lock for the whole dump so its lines are not interleaved with other
    // writers that lock the same stream. The print helpers lock the stream again, which Java
    // monitors allow when the same thread re-enters.
    synchronized (out)
    {

      out.println("Mgram Version: " + getVersion(mhb));
      printMgramType(mhb);

      byte type = getType(mhb);

      // check for version mgram
      if (type == 4)
      {
        // A version mgram uses byte 2 for flags, so priority, the bit fields, the address format
        // and the expiry are not decoded for it.
        printVersionMgramFlags(mhb);
        out.println("Channel: " + getChannel(mhb));
        return;
      }

      out.println("Mgram Priority: " + getPriority(mhb));
      printMgramFlags(mhb);
      printMgramDestinationAddressFormat(mhb);
      printMgramExpirationDate(mhb);
      out.println("Channel: " + getChannel(mhb));
      out.println((isSecure(mhb)) ? "Mgram is Secure" : "Mgram is NOT secure");
    }
  }

  private static void printMgramType(byte[] mhb)
  {
    PrintStream out = SessionConfig.getLog();
    synchronized (out)
    {
      out.print("Mgam Type: ");
      byte type = getType(mhb);

      // Codes without a case, such as 8 to 10 and 15 to 17, print UNKNOWN TYPE.
      switch (type)
      {
        case 3:
          out.println("ACK");
          break;

        case 1:
          out.println("CONNECT");
          break;

        case 7:
          out.println("DISCONNECT");
          break;

        case -1:
          out.println("ERROR");
          break;

        case 6:
          out.println("FLOW_CONTROL_TYPE");
          break;

        case 18:
          out.println("BLOCK_TYPE");
          break;

        case 19:
          out.println("RESUME_TYPE");
          break;

        case 20:
          out.println("NACK_TYPE");
          break;

        case 5:
          out.println("IB_CONVERT");
          break;

        case 2:
          out.println("NORMAL");
          break;

        case 0:
          out.println("PING");
          break;

        case 4:
          out.println("VERSION");
          break;

        // queue types
        case 14:
          out.println("QUEUE_ACK");
          break;

        case 11:
          out.println("QUEUE_ACKFORWARD");
          break;

        case 13:
          out.println("QUEUE_GET");
          break;

        case 12:
          out.println("QUEUE_NORMAL");
          break;

        default:
          out.println("UNKNOWN TYPE");
      }
    }
  }

  private static void printMgramDestinationAddressFormat(byte[] mhb)
  {
    PrintStream out = SessionConfig.getLog();
    int daf = getDestinationAddressFormat(mhb);

    synchronized (out)
    {
      out.print("Destination Address Format: ");
      printAddressFormat(daf);
    }
  }

  private static void printAddressFormat(int format)
  {
    PrintStream out = SessionConfig.getLog();

    synchronized (out)
    {
      switch (format)
      {
        case Mgram.AF_NONE:
          out.println("NONE");
          break;
        case Mgram.AF_STRING:
          out.println("AF_STRING");
          break;
        case Mgram.AF_FIXED:
          out.println("AF_FIXED");
          break;
        case Mgram.AF_VAR:
          out.println("AF_VAR");
          break;
        default:
          out.println("UNKNOWN");
      }
    }
  }

  private static void printVersionMgramFlags(byte[] mhb)
  {
    PrintStream out = SessionConfig.getLog();
    synchronized (out)
    {
      out.print("Flags: ");
      if (isPostSV22(mhb))
      {
        out.print("postSV22 ");
      }
      if (hasSessionVer(mhb))
      {
        out.print("sessionVersion ");
      }
    }
  }

  private static void printMgramFlags(byte[] mhb)
  {
    PrintStream out = SessionConfig.getLog();
    synchronized (out)
    {
      out.print("Flags: ");
      if (isSucessor(mhb))
      {
        out.print("successor ");
      }
      if (hasTxn(mhb))
      {
        out.print("transactional ");
      }
      if (isJMSPersistent(mhb))
      {
        out.print("persistent ");
      }
      // Route limits 3 to 6 print nothing.
      switch (getRouteLimit(mhb))
      {
        case 0:
          out.print("route_limit_broker ");
          break;
        case 2:
          out.print("route_limit_collective ");
          break;
        case 1:
          out.print("route_limit_local ");
          break;
        case 7:
          out.print("route_limit_global ");
          break;
      }
      if (hasID(mhb))
      {
        out.print("message_id ");
      }
      if (isSecure(mhb))
      {
        out.print("secure ");
      }
      if (hasTTE(mhb))
      {
        out.print("expiration ");
      }
      if (isGuarenteed(mhb))
      {
        out.print("guaranteed ");
      }
      if (isSend(mhb))
      {
        out.print("send ");
      }
      if (isRequest(mhb))
      {
        out.print("request ");
      }
      if (isReply(mhb))
      {
        out.print("reply ");
      }
      out.println();
    }
  }

  private static void printMgramExpirationDate(byte[] mhb)
  {
    PrintStream out = SessionConfig.getLog();
    synchronized (out)
    {
      out.print("Expiration Date: ");

      // Prints the raw stored value, which is the absolute expiry rather than the remaining time
      // that writeToStream can send.
      if (hasTTE(mhb))
        out.println(getTTE(mhb));
      else
        out.println("NONE");
    }
  }

  static byte getPriority(byte[] mhb)
  {
    return mhb[s_priorityLoc];
  }

  public final static void setRequestReplyType(int rtype, byte[] mhb)
  {
    // Only the low two bits of rtype are kept, so 5 is stored as 1. The other bits of bit field 2
    // are preserved.
    mhb[s_bitField2Loc] &= ~RRS_MASK;
    mhb[s_bitField2Loc] |= (byte) (rtype & RRS_MASK);
  }

  /* package */static void setDestinationAddressFormat(int daf, byte[] mhb)
  {
    // Replaces the whole byte, so any high-nibble bits are cleared along with the old format.
    mhb[s_afByteLoc] = (byte) (daf & 0x0f);
  }

  /** Only a reply with a variable destination address format can carry reply tracking. */
  static boolean canHaveReplyTracking(byte[] header)
  {
    int type = getRequestReplyFieldType(header);
    int adt = getDestinationAddressFormat(header);

    return type == Mgram.RRS_REPLY && adt == Mgram.AF_VAR;
  }

  /**
   * Object.clone gives a shallow copy; the header data itself lives in the callers' arrays.
   */
  public StaticHeader clone() throws CloneNotSupportedException
  {
    StaticHeader copy = (StaticHeader) super.clone();
    return (copy);
  }
}
