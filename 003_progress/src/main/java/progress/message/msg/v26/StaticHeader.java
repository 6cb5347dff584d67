/*
 * Reads and writes the fields of a 20-byte mgram static header kept in a byte array the caller
 * owns, so every accessor is static and takes the array as its last argument. Single-bit flags use
 * a clear-then-set pattern that leaves the other bits of the shared byte unchanged, while
 * multi-byte values go through ArrayUtil. Some offsets mean different things depending on the type
 * byte: for a type 4 (version) mgram, byte 2 holds version flags and bytes 3 to 5 hold stream and
 * compression data, whereas for other types byte 2 is the priority and byte 5 a flag field.
 * getDefaultByteArray supplies a fresh template, writeToStream serialises the header, and dump
 * prints it to the session log.
 */
package progress.message.msg.v26;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.util.ArrayUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.SessionConfig;

/**
 * Static helpers that read and write the fields of an mgram static header held in a byte array.
 * <p>
 * NOTE: The flags and fields DO NOT have meaning unless they are accessed individually and set
 * individually.
 * 
 * @exclude
 */
public final class StaticHeader implements Cloneable {
    /**
     * Bits of bit field 1 (byte 5); its two lowest bits are not flags but the upper part of the
     * route limit, selected by RTE_MASK1.
     */
    private static final byte JMS_PERSIST_MASK = 0x4;
    private static final byte TXN_MASK = 0x8;
    private static final byte SUCSR_MASK = 0x10;
    private static final byte TXNPUBLISH_MASK = 0x20;
    private static final byte REJECTABLE_MASK = 0x40;
    private static final int RTE_MASK1 = 0x3;
    private static final int RTE_SHIFT1 = 1;
    private static final int INSTRUMENTED_MASK = 0x80;

    // Flags within the guar-tte field of the 2.6 message.
    private static final byte GUAR_MASK = 0x4;
    private static final byte TTE_MASK = 0x8;
    private static final int SECURITY_MASK = 0x10;
    private static final byte DISCARDABLE_MASK = 0x20;
    private static final byte ID_MASK = 0x40;
    /**
     * The low two bits of byte 6 hold the request/reply type, which getRequestReplyFieldType
     * returns as a value from 0 to 3.
     */
    private static final byte RRS_MASK = 0x3;
    /**
     * Bit 7 of byte 6 holds the lowest bit of the three-bit route limit; the other two bits live
     * in byte 5.
     */
    private static final int RTE_MASK2 = 0x80;
    private static final int RTE_SHIFT2 = 7;

    /**
     * Flags in byte 2 that only mean something for a version mgram, where that byte is not a
     * priority.
     */
    private static final byte POST_V22_MASK = 0x1;
    private static final byte HAS_SESSION_VER_MASK = 0x2;
    private static final byte HAS_STRM_VER_MASK = 0x4;
    private static final byte COMPRESSION_MASK = 0x8;

    /**
     * Version (1) + type (1) + bytes 2 to 7 (6) + TTE long at 8 (8) + channel int at 16 (4) = 20.
     */
    public static final int HEADER_LEN = 20;
    private static final int s_versionLoc = 0;
    private static final int s_typeLoc = 1;
    private static final int s_priorityLoc = 2;

    /**
     * Offsets 2 to 5 are reused: these version-mgram views overlap the priority at 2 and bit field
     * 1 at 5.
     */
    private static final int s_versionFlagsLoc = 2;
    private static final int s_postSV22Loc = 2;
    private static final int s_sessionVersByteLoc = 2;
    private static final int s_hasStreamVersLoc = 2;
    private static final int s_streamVersLoc = 3;
    private static final int s_streamFlagsLoc = 4;
    private static final int s_compressionIdLoc = 5;

    private static final int s_bitField1Loc = 5;
    private static final int s_bitField2Loc = 6;
    private static final int s_afByteLoc = 7;
    private static final int s_tteLoc = 8;
    private static final int s_channelLoc = 16;

    /**
     * Built once at class load; getDefaultByteArray hands out copies, so callers never get this
     * array itself.
     */
    private static byte[] s_defaultStaticHeader = buildDefaultStaticHeader();

    /**
     * Clone this static header.
     */
    @Override
    public StaticHeader clone() throws CloneNotSupportedException {
        return (StaticHeader) super.clone();
    }

    /**
     * Write the static header stored in the given buffer to the specified stream.
     * <p>
     * 
     * @param os
     *            The stream to write the static header to; must not be null.
     * @param buffer
     *            The buffer to be written; must not be null.
     * @param channel
     *            the channel to be written; if -1 then the channel in the buffer is written,
     *            otherwise, this channel is used.
     * @param tteTTLConvert
     *            <code>true</code> if the time to expire value in the static header should be
     *            converted from an absolute time to a time to live, <code>false</code> otherwise.
     * @throws IOException
     *             if there are problems writing the buffer or channel to the stream.
     */
    static void writeToStream(OutputStream os, byte[] buffer, int channel, boolean tteTTLConvert)
            throws IOException {
        // Bytes 0 to 7 (version, type and the flag bytes) are written exactly as stored.
        os.write(buffer, 0, s_tteLoc);

        long tte = getTTE(buffer);
        // With conversion requested and the TTE flag set, the absolute time becomes the remaining
        // milliseconds: a TTE 5000 ms after now is written as 5000, and one already past comes out
        // negative. Otherwise the eight stored bytes are written unchanged.
        if (tteTTLConvert && StaticHeader.hasTTE(buffer)) {
            StreamUtil.writeLong(tte - System.currentTimeMillis(), os);
        } else {
            StreamUtil.writeLong(tte, os);
        }

        // -1 means use the stored channel; any other value, 0 included, replaces the last four
        // output bytes only and leaves the buffer untouched. Either branch writes 20 bytes in
        // total.
        if (channel != -1) {
            StreamUtil.writeInt(channel, os);
        } else {
            os.write(buffer, s_channelLoc, 4);
        }
    }

    /**
     * Casting the negated mask to byte clears just bit 0 of byte 2 and keeps the other version
     * flags.
     */
    static void setPostV22(boolean value, byte[] buffer) {
        if (value) {
            buffer[s_postSV22Loc] |= POST_V22_MASK;
        } else {
            buffer[s_postSV22Loc] &= (byte) ~POST_V22_MASK;
        }
    }

    /**
     * Only sets the has-session-version flag in byte 2; other bits of that byte are kept.
     */
    static void setSessionVer(byte ver, byte[] buffer) {
        buffer[s_sessionVersByteLoc] |= HAS_SESSION_VER_MASK;
    }

    static boolean hasStreamVersion(byte[] buffer) {
        // A masked byte is never negative here, so the > 0 test matches a != 0 test; the same
        // holds for the other > 0 checks in this class.
        return ((buffer[s_hasStreamVersLoc] & HAS_STRM_VER_MASK) > 0);
    }

    static byte getStreamVersion(byte[] buffer) {
        return buffer[s_streamVersLoc];
    }

    /**
     * Clearing first and setting only for a non-zero value makes 0 mean no stream version: 3 sets
     * the flag and stores 3 at byte 3, while 0 clears the flag and stores 0.
     */
    static void setStreamVersion(byte value, byte[] buffer) {
        buffer[s_hasStreamVersLoc] &= (byte) ~HAS_STRM_VER_MASK;
        if (value != 0) {
            buffer[s_hasStreamVersLoc] |= HAS_STRM_VER_MASK;
        }
        buffer[s_streamVersLoc] = value;
    }

    static byte getStreamFlags(byte[] buffer) {
        return buffer[s_streamFlagsLoc];
    }

    static void setStreamFlags(byte value, byte[] buffer) {
        buffer[s_streamFlagsLoc] = value;
    }

    /**
     * The compression flag shares byte 2 with the other version flags; the compression id itself
     * is stored at byte 5.
     */
    static void setCompressionEnabled(boolean value, byte[] buffer) {
        if (value) {
            buffer[s_versionFlagsLoc] |= COMPRESSION_MASK;
        } else {
            buffer[s_versionFlagsLoc] &= (byte) ~COMPRESSION_MASK;
        }
    }

    static boolean isCompressionEnabled(byte[] buffer) {
        return (buffer[s_versionFlagsLoc] & COMPRESSION_MASK) > 0 ? true : false;
    }

    static byte getCompressionId(byte[] buffer) {
        return buffer[s_compressionIdLoc];
    }

    static void setCompressionId(byte id, byte[] buffer) {
        buffer[s_compressionIdLoc] = id;
    }

    /**
     * isRequest, isSend and isReply each compare the same two-bit field for equality with one
     * constant.
     */
    static boolean isRequest(byte[] buffer) {
        if (getRequestReplyFieldType(buffer) == Mgram.RRS_REQUEST) {
            return true;
        }
        return false;
    }

    static boolean isSend(byte[] buffer) {
        if (getRequestReplyFieldType(buffer) == Mgram.RRS_SEND) {
            return true;
        }
        return false;
    }

    static boolean isPostSV22(byte[] buffer) {
        return ((buffer[s_postSV22Loc] & POST_V22_MASK) > 0 ? true : false);
    }

    static boolean hasSessionVer(byte[] buffer) {
        return ((buffer[s_sessionVersByteLoc] & HAS_SESSION_VER_MASK)
                > 0 ? true : false);
    }

    static boolean isReply(byte[] buffer) {
        if (getRequestReplyFieldType(buffer) == Mgram.RRS_REPLY) {
            return true;
        }
        return false;
    }

    static boolean isSecure(byte[] buffer) {
        return ((buffer[s_bitField2Loc] & SECURITY_MASK) != 0) ? true : false;
    }

    static void setMgramSecure(boolean isSecure, byte[] buffer) {
        // The int from ~SECURITY_MASK is narrowed back to byte by the compound assignment,
        // clearing only bit 4; clearing first lets false reset a flag that was set before.
        buffer[s_bitField2Loc] &= ~SECURITY_MASK;
        if (isSecure) {
            buffer[s_bitField2Loc] |= SECURITY_MASK;
        }
    }

    /**
     * Byte 2 is also the version flags byte, so calling this on a type 4 header overwrites those
     * flags.
     */
    public static final void setPriority(byte value, byte[] buffer) {
        buffer[s_priorityLoc] = value;
    }

    static boolean hasID(byte[] buffer) {
        return ((buffer[s_bitField2Loc] & ID_MASK) != 0);
    }

    /**
     * No method in this class clears the ID flag once it is set.
     */
    static void enableID(byte[] buffer) {
        buffer[s_bitField2Loc] |= ID_MASK;
    }

    static boolean hasTTE(byte[] buffer) {
        return ((buffer[s_bitField2Loc] & TTE_MASK) != 0) ? true : false;
    }

    static void enableTTE(boolean value, byte[] buffer) {
        buffer[s_bitField2Loc] &= ~TTE_MASK;
        if (value) {
            buffer[s_bitField2Loc] |= TTE_MASK;
        }
    }

    static boolean isGuarenteed(byte[] buffer) {
        return ((buffer[s_bitField2Loc] & GUAR_MASK) > 0 ? true : false);
    }

    static void setGuarenteed(boolean val, byte[] buffer) {
        buffer[s_bitField2Loc] &= ~GUAR_MASK;
        if (val) {
            buffer[s_bitField2Loc] |= GUAR_MASK;
        }
    }

    static boolean hasTxn(byte[] buffer) {
        return ((buffer[s_bitField1Loc] & TXN_MASK) != 0);
    }

    /**
     * Zero marks no expiration: it only clears the TTE flag and leaves bytes 8 to 15 as they were,
     * so getTTE can still return an older value, which is why printMgramExpirationDate checks
     * hasTTE first.
     */
    static void setTTE(long value, byte[] buffer) {
        if (value == 0L) {
            enableTTE(false, buffer);
        } else {
            enableTTE(true, buffer);
            ArrayUtil.writeLong(buffer, s_tteLoc, value);
        }
    }

    static void setTxn(boolean val, byte[] buffer) {
        buffer[s_bitField1Loc] &= ~TXN_MASK;
        if (val) {
            buffer[s_bitField1Loc] |= TXN_MASK;
        }
    }

    static void setTxnPublish(boolean value, byte[] buffer) {
        buffer[s_bitField1Loc] &= ~TXNPUBLISH_MASK;
        if (value) {
            buffer[s_bitField1Loc] |= TXNPUBLISH_MASK;
        }
    }

    static boolean isTxnPublish(byte[] buffer) {
        return ((buffer[s_bitField1Loc] & TXNPUBLISH_MASK) != 0 ? true : false);
    }

    static final void setRejectable(boolean value, byte[] buffer) {
        buffer[s_bitField1Loc] &= ~REJECTABLE_MASK;
        if (value) {
            buffer[s_bitField1Loc] |= REJECTABLE_MASK;
        }
    }

    static final boolean isRejectable(byte[] buffer) {
        return ((buffer[s_bitField1Loc] & REJECTABLE_MASK) != 0 ? true : false);
    }

    static final void setInstrumented(boolean value, byte[] buffer) {
        buffer[s_bitField1Loc] &= ~INSTRUMENTED_MASK;
        if (value) {
            buffer[s_bitField1Loc] |= INSTRUMENTED_MASK;
        }
    }

    static final boolean isInstrumented(byte[] buffer) {
        return ((buffer[s_bitField1Loc] & INSTRUMENTED_MASK) != 0 ? true : false);
    }

    /**
     * Only the low four bits of byte 7 form the format, so results range from 0 to 15.
     */
    static int getDestinationAddressFormat(byte[] buffer) {
        return buffer[s_afByteLoc] & 0xF;
    }

    /**
     * Format 0 is the one printAddressFormat shows as NONE.
     */
    static void clearAddresses(byte[] buffer) {
        setDestinationAddressFormat(0, buffer);
    }

    /** @return int - the reqRepFieldType -- */
    static int getRequestReplyFieldType(byte[] buffer) {
        // Masking with RRS_MASK already limits the result to 0 to 3 and drops the sign extension
        // of the byte.
        return (buffer[s_bitField2Loc] & RRS_MASK & 0xFF);
    }

    // The route limit is split: two high bits in bit field 1, low bit in the top of bit field 2.
    static int getRouteLimit(byte[] buffer) {
        // Example: byte 5 low bits 11 and byte 6 bit 7 set give (3 << 1) | 1 = 7. Masking before
        // the shift means the byte's sign does not leak into the result.
        return ((buffer[s_bitField1Loc] & RTE_MASK1) << RTE_SHIFT1)
                | ((buffer[s_bitField2Loc] & RTE_MASK2) >>> RTE_SHIFT2);
    }

    static long getTTE(byte[] buffer) {
        return ArrayUtil.readLong(buffer, s_tteLoc);
    }

    /**
     * Both bit groups are cleared first; then bits 1 and 2 of routeLimit go to bits 0 and 1 of
     * byte 5, and bit 0 goes to bit 7 of byte 6. For 2 (binary 010): (2 & 6) >> 1 = 1 goes into
     * byte 5, and (2 & 3) << 7 = 256 loses its ninth bit when narrowed to byte, so byte 6 gets 0;
     * getRouteLimit then returns 2. Bits above the third are dropped.
     */
    static void setRouteLimit(int routeLimit, byte[] buffer) {
        buffer[s_bitField1Loc] &= ~RTE_MASK1;
        buffer[s_bitField2Loc] &= ~RTE_MASK2;
        buffer[s_bitField1Loc] |= (routeLimit & (RTE_MASK1 << RTE_SHIFT1)) >> RTE_SHIFT1;
        buffer[s_bitField2Loc] |= (routeLimit & RTE_MASK1) << RTE_SHIFT2;
    }

    static boolean isSucessor(byte[] buffer) {
        return ((buffer[s_bitField1Loc] & SUCSR_MASK) != 0 ? true : false);
    }

    static void setSucessor(boolean value, byte[] buffer) {
        buffer[s_bitField1Loc] &= ~SUCSR_MASK;
        if (value) {
            buffer[s_bitField1Loc] |= SUCSR_MASK;
        }
    }

    /**
     * Reports if the mgram has been marked JMS persistent.
     */
    static boolean isJMSPersistent(byte[] buffer) {
        return ((buffer[s_bitField1Loc] & JMS_PERSIST_MASK) != 0);
    }

    /**
     * Sets the given mgram to be flagged as JMS persistent or not.
     */
    static void setJMSPersistent(boolean value, byte[] buffer) {
        buffer[s_bitField1Loc] &= ~JMS_PERSIST_MASK;
        if (value) {
            buffer[s_bitField1Loc] |= JMS_PERSIST_MASK;
        }
    }

    static void setDiscardable(boolean value, byte[] buffer) {
        buffer[s_bitField2Loc] &= ~DISCARDABLE_MASK;
        if (value) {
            buffer[s_bitField2Loc] |= DISCARDABLE_MASK;
        }
    }

    static boolean isDiscardable(byte[] buffer) {
        return ((buffer[s_bitField2Loc] & DISCARDABLE_MASK) != 0);
    }

    /** @return byte the type -- */
    static final byte getType(byte[] buffer) {
        return buffer[s_typeLoc];
    }

    /**
     * Set the message type.
     * 
     * @param type
     *            The type to set the message as.
     */
    public static final void setType(byte type, byte[] buffer) {
        buffer[s_typeLoc] = type;
    }

    static int getChannel(byte[] buffer) {
        return ArrayUtil.readInt(buffer, s_channelLoc);
    }

    /**
     * Writes bytes 16 to 19 through ArrayUtil; this is the value writeToStream emits when its
     * channel argument is -1.
     */
    public static final void setChannel(int channel, byte[] buffer) {
        ArrayUtil.writeInt(buffer, s_channelLoc, channel);
    }

    static byte getPriority(byte[] buffer) {
        return buffer[s_priorityLoc];
    }

    /**
     * Sets the Request Reply type.
     * 
     * @param value
     *            The type.
     */
    public static final void setRequestReplyType(int value, byte[] buffer) {
        // Clears the two low bits of byte 6 and stores value modulo 4, leaving the discardable,
        // ID, security, TTE, guaranteed and route bits intact.
        buffer[s_bitField2Loc] &= (byte) ~RRS_MASK;
        buffer[s_bitField2Loc] |= (byte) (value & RRS_MASK);
    }

    static void setDestinationAddressFormat(int daf, byte[] buffer) {
        // Overwrites all of byte 7, so any upper bits are zeroed along with the new format.
        buffer[s_afByteLoc] = (byte) (daf & 0xF);
    }

    /**
     * Determines if this message can have its reply and request id set, by examining the request
     * reply type.
     * 
     * @return boolean <code>true</code> if the message is a reply; <code>false</code> otherwise.
     */
    static boolean canHaveReplyTracking(byte[] buffer) {
        int rrs = getRequestReplyFieldType(buffer);
        return (rrs == Mgram.RRS_REPLY);
    }

    /**
     * Builds the template: current version, type 2 (shown as NORMAL), zero priority and flags, TTE
     * 0 and channel 0, which adds up to HEADER_LEN. The stream writes to memory; the catch exists
     * because the stream helpers declare IOException.
     */
    private static byte[] buildDefaultStaticHeader() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            //-- Version
            os.write(Mgram.CURR_VERSION);
            //-- Type Message
            os.write(2);
            //-- Priority and remaining flag bytes.
            os.write(0);
            os.write(0);
            os.write(0);
            os.write(0);
            os.write(0);
            os.write(0);
            StreamUtil.writeLong(0L, os);
            StreamUtil.writeInt(0, os);
        } catch (java.io.IOException ioe) {
        }
        return os.toByteArray();
    }

    /**
     * Returns a new array that contains a default MGram static header in it.
     * 
     * @return The newly created byte array.
     */
    public static byte[] getDefaultByteArray() {
        // The result is always HEADER_LEN long; the template is the same length, so the copy fills
        // it entirely.
        byte[] result = new byte[HEADER_LEN];
        System.arraycopy(s_defaultStaticHeader, 0, result, 0, s_defaultStaticHeader.length);
        return result;
    }

    static byte getVersion(byte[] buffer) {
        return buffer[s_versionLoc];
    }

    static void setVersion(byte version, byte[] buffer) {
        buffer[s_versionLoc] = version;
    }

    /**
     * Holds the log's monitor for the whole dump so lines from other threads on the same stream do
     * not interleave; the print helpers lock again, which reentrant monitors allow when getLog
     * returns the same stream.
     */
    static void dump(byte[] buffer) {
        PrintStream log = SessionConfig.getLog();
        synchronized (log) {
            log.println("Mgram Version: " + getVersion(buffer));
            printMgramType(buffer);
    
            byte type = getType(buffer);
    
            // Special case for printing out versioning mgram because in this instance the format
            // is different.
            if (type == 4) {
                printVersionMgramFlags(buffer);
                log.println("Stream Version: " + getStreamVersion(buffer));
                log.println("Stream Flags  : " + getStreamFlags(buffer));
                if (StaticHeader.isCompressionEnabled(buffer)) {
                    log.println("Compression Id: " + getCompressionId(buffer));
                }
                log.println("Channel       : " + getChannel(buffer));
                // Returning here keeps bytes 2 and 5 from being printed again as priority and
                // ordinary flag bits.
                return;
            }
    
            log.println("Mgram Priority: " + getPriority(buffer));
            printMgramFlags(buffer);
            printMgramDestinationAddressFormat(buffer);
            printMgramExpirationDate(buffer);
    
            // The channel id is located in the last 4 bytes of the static header.
            log.println("Channel: " + getChannel(buffer));
            log.println(isSecure(buffer) ? "Mgram is Secure" : "Mgram is NOT secure");
        }
    }

    private static void printMgramType(byte[] buffer) {
        PrintStream log = SessionConfig.getLog();
        synchronized (log) {
            log.print("Mgam Type: ");
            byte type = getType(buffer);
            // Each listed numeric code gets a name; any other type prints as UNKNOWN TYPE with its
            // raw value.
            switch(type) {
    	        case -1 :
    		    log.println("ERROR");
    	        break;
    	        case 0:
    		    log.println("PING");
    	        break;
                case 1 :
    		    log.println("CONNECT");
    	        break;
                case 2 :
    		    log.println("NORMAL");
    	        break;
                case 3 :
    		    log.println("ACK");
    	        break;
                case 20 :
    		    log.println("NACK_TYPE");
    	        break;
                case 11 :
    		    log.println("QUEUE_ACKFORWARD");
    	        break;
                case 12 :
    		    log.println("QUEUE_NORMAL");
    	        break;
                case 13 :
    		    log.println("QUEUE_GET");
    	        break;
                case 14 :
    		    log.println("QUEUE_ACK");
    	        break;
                case 18 :
    		    log.println("BLOCK_TYPE");
    	        break;
                case 19 :
    		        log.println("RESUME_TYPE");
    		    break;
                case 6 :
    		        log.println("FLOW_CONTROL_TYPE");
    		    break;
    	        case 4  :
    		    log.println("VERSION");
    	        break;
    	        case 5  :
    		        log.println("IB_CONVERT");
    	        break;
                case 7  :
                    log.println("DISCONNECT");
                break;
                default:
    		        log.println("UNKNOWN TYPE " + type);
    		    break;
            }
        }
    }
        
    private static void printMgramDestinationAddressFormat(byte[] buffer) {
        PrintStream log = SessionConfig.getLog();
	    // The format is read outside the lock; only the printing is held together.
	    int daf = getDestinationAddressFormat(buffer);
        synchronized (log) {
	    log.print("Destination Address Format: ");
	    printAddressFormat(daf);
        }
    }
        
    private static void printAddressFormat(int format) {
        PrintStream log = SessionConfig.getLog();
        synchronized (log) {
	    switch(format) {
	    case 0:
	        log.println("NONE");
		break;
	    case 1: 
	        log.println("AF_STRING");
		break;
	    case 2:
	        log.println("AF_FIXED");
		break;
	    case 3:
	        log.println("AF_VAR");
		break;
	    default:
	        log.println("UNKNOWN");
		break;
	    }
        }
    }
	
    private static void printVersionMgramFlags(byte[] buffer) {
        PrintStream log = SessionConfig.getLog();
        synchronized (log) {
            log.print("Flags: ");
            // These bits come from byte 2 and only mean something for a type 4 mgram.
            if (StaticHeader.isPostSV22(buffer))
    	        log.print("postSV22 ");
            if (StaticHeader.hasSessionVer(buffer)) {
    	        log.print("sessionVersion ");
            }
            if (StaticHeader.hasStreamVersion(buffer)) {
    	        log.print("streamVersion ");
            }
            if (StaticHeader.isCompressionEnabled(buffer)) {
    	        log.print("compression_on");
            }
            log.println("");
        }
    }

    private static void printMgramFlags(byte[] buffer) {
        PrintStream log = SessionConfig.getLog();
        synchronized (log) {
            log.print("Flags: ");
            if (StaticHeader.isSucessor(buffer)) {
    	        log.print("successor ");
            }
            if (StaticHeader.hasTxn(buffer)) {
    	        log.print("transactional ");
            }
            if (StaticHeader.isJMSPersistent(buffer)) {
    	        log.print("persistent ");
            }
            // Only route limits 0, 1, 2 and 7 have labels; 3 to 6 add nothing to the flag line.
            switch(StaticHeader.getRouteLimit(buffer)) {
            case 0:
                log.print("route_limit_broker ");
                break;
            case 1:
                log.print("route_limit_local ");
                break;
            case 2:
                log.print("route_limit_collective ");
                break;
            case 7:
                log.print("route_limit_global ");
                break;
            default:
                break;
            }
            if (StaticHeader.hasID(buffer))
                log.print("message_id ");
            if (StaticHeader.isSecure(buffer)) 
                log.print("secure ");
            if (StaticHeader.hasTTE(buffer))
                log.print("expiration ");
            if (StaticHeader.isGuarenteed(buffer)) {
                log.print("guaranteed ");
            }
            if (StaticHeader.isSend(buffer)) {
                log.print("send ");
            }
            if (StaticHeader.isRequest(buffer)) {
                log.print("request ");
            }
            if (StaticHeader.isReply(buffer)) {
                log.print("reply ");
            }
            log.println();
        }
    }

    private static void printMgramExpirationDate(byte[] buffer) {
        PrintStream log = SessionConfig.getLog();
        synchronized (log) {
            log.print("Expiration Date: ");
	    // The stored TTE is printed as a raw long, without conversion to a date or to remaining
	    // time.
	    if (StaticHeader.hasTTE(buffer)) {
		log.println(getTTE(buffer));
	    } else {
		log.println("NONE");
	    }
        }
    }
}
