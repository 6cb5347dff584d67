package progress.message.msg.v25;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.util.ArrayUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.SessionConfig;

/*
* The following bytes constitute the MgramStaticHeader.
*<PRE>
*    MgramVersion            1 byte
*    PayloadType             1 byte
*    Sections containing field type, flags, and priority (differs per payload type)
*      SECTION 3             1 byte
*      SECTION 4             1 byte
*      SECTION 5             1 byte
*      SECTION 6             1 byte
*      SECTION 7             1 byte
*      SECTION 8             1 byte
*    TTE                     8 bytes
*    Channel                 4 bytes
*</PRE>
 */
final public class StaticHeader implements Cloneable
{
    // Bit field 1 masks
    private static final byte JMS_PERSIST_MASK = 0x04;
    /**
     * Bit field 1 carries the TXN, successor, txn-publish and JMS-persistent flags in bits 2 to 5,
     * and the high two bits of the 3-bit route limit in bits 0 and 1.
     */
    private static final byte TXN_MASK = 0x08;
    private static final byte SUCSR_MASK = 0x10;
    private static final byte TXNPUBLISH_MASK = 0x20;
    private static final int RTE_MASK1 = 0x03;
    private static final int RTE_SHIFT1 = 0x01;

    // Bit field 2 masks
    private static final byte GUAR_MASK = 0x04;
    /**
     * Bit field 2 carries the request/reply type in bits 0 and 1, the GUAR, TTE, security,
     * discardable and ID flags in bits 2 to 6, and the low bit of the route limit in bit 7.
     */
    private static final byte TTE_MASK = 0x08;
    private static final int SECURITY_MASK = 0x10;
    private static final byte DISCARDABLE_MASK = 0x20;
    private static final byte ID_MASK = 0x40;
    private static final byte RRS_MASK = 0x03;
    private static final int RTE_MASK2 = 0x80;
    private static final int RTE_SHIFT2 = 0x07;

    // Version mgram flag masks (share the priority byte)
    private static final byte POST_V22_MASK = 0x01;
    private static final byte HAS_SESSION_VER_MASK = 0x02;

    /**
     * This must equal the sum of the layout offsets: 8 single bytes, an 8-byte TTE and a 4-byte
     * channel give 20.
     */
    public static final int HEADER_LEN = 20;

    // Header location definitions
    private static final int s_versionLoc     = 0;                         
    private static final int s_typeLoc        = s_versionLoc + 1;         
    private static final int s_priorityLoc    = s_typeLoc + 1;         
    /**
     * The version-mgram flags reuse the priority byte, so on a version mgram setPriority
     * overwrites them and they read back as priority bits.
     */
    private static final int s_postSV22Loc    = s_priorityLoc;
    private static final int s_sessionVersByteLoc  = s_priorityLoc;
    /**
     * The +3 skips the priority byte and the two section bytes after it, so bit field 1 sits at
     * offset 5, bit field 2 at 6, the address-format byte at 7, TTE at 8 and channel at 16.
     */
    private static final int s_bitField1Loc   = s_postSV22Loc + 3;
    private static final int s_bitField2Loc   = s_bitField1Loc + 1;
    private static final int s_afByteLoc      = s_bitField2Loc + 1;
    private static final int s_tteLoc         = s_afByteLoc + 1;
    private static final int s_channelLoc     = s_tteLoc + 8;
    
    /**
     * This is built once and is only ever copied out by getDefaultByteArray, so callers never hold
     * the shared template.
     */
    private static byte s_defaultStaticHeader[] = buildDefaultStaticHeader();

    /**
     * Writes exactly HEADER_LEN bytes: the first 8 bytes as they are, then the TTE, then either
     * teOffset or the stored channel in the channel slot.
     */
    public static void writeToStream(OutputStream os, byte[] aStaticHeader,
                                     int teOffset, boolean newTTE)
        throws IOException
    { 
        os.write(aStaticHeader, 0, 8);
        long tte = getTTE(aStaticHeader);
        // When newTTE is set and the TTE flag is on, the absolute expiry is sent as time
        // remaining, e.g. expiry 10,000 with the clock at 9,000 writes 1,000; the result may be
        // negative once expired.
        if (newTTE && hasTTE(aStaticHeader))
                StreamUtil.writeLong((tte - System.currentTimeMillis()), os);
        else
             StreamUtil.writeLong(tte, os);
        // A teOffset of -1 means keep the stored channel; any other value replaces it in the
        // output only, not in the array.
        if (teOffset != -1)
            StreamUtil.writeInt(teOffset, os);
       else
        os.write(aStaticHeader, s_channelLoc, 4);
    }
    
    /**
    * Sets the field indicating if this version of the mgram is a post v2.2 version.We set the bit corresponding to postSV22Loc .
    * @param postSV22 the boolean value that indicates if this mgram is a post v2.2 mgram.
    * @param aStaticHeader  the mgram static header represented as a byte array
    */
    static void setPostV22(boolean postSV22, byte[] aStaticHeader) 
    {  
        if (postSV22)
            aStaticHeader[s_postSV22Loc] |=POST_V22_MASK;
         else
             aStaticHeader[s_postSV22Loc] &=  (~POST_V22_MASK);
    }
         
    /**
     * Only the presence bit is set; the sessionVer argument is never stored, and nothing here
     * clears the bit again.
     */
    public static void setSessionVer(byte sessionVer, byte[] aStaticHeader)
    {
        aStaticHeader[s_sessionVersByteLoc] |=  HAS_SESSION_VER_MASK;
    }
    
    /**
    * Returns true if the request reply field type of the mgram is request.
    * @param aStaticHeader the mgram static header represented as a byte array
    */  
    static  boolean   isRequest(byte[] aStaticHeader)
    {        
        if (getRequestReplyFieldType(aStaticHeader) == 2)
            return true;
        else 
            return false;
    }

    static boolean    isSend(byte[] aStaticHeader)
    {
        if (getRequestReplyFieldType(aStaticHeader) == 0)
            return true;
        else 
            return false;
    }

    static  boolean   isPostSV22(byte[] aStaticHeader)
    {        
        return (aStaticHeader[s_postSV22Loc] & POST_V22_MASK)>0;
    }
    
    static  boolean   hasSessionVer(byte[] aStaticHeader)
    {        
        return (aStaticHeader[s_sessionVersByteLoc] & HAS_SESSION_VER_MASK)>0;
    }

    static  boolean   isReply(byte[] aStaticHeader)
    {        
        if (getRequestReplyFieldType(aStaticHeader) == 3)
            return true;  
        else 
            return false;     
    }

    /**
    * Returns the boolean value that indicates if the mgram is secure.We check the bit corresponding to SECURITY  and see if it is set or not. 
    * @param aStaticHeader - the mgram static header represented as a byte array
    */
    static boolean isSecure(byte[] aStaticHeader) 
    {
        return((aStaticHeader[s_bitField2Loc] & SECURITY_MASK) != 0);
    }
    
    /**
    * Sets the field indicating if the mgram is secure or not. 
    * @param secure the boolean value that indicates if this mgram is secure;
    * @param aStaticHeader the mgram static header represented as a byte array
    */
    static void setMgramSecure(boolean secure, byte[] aStaticHeader)
    {        
        // Clearing before setting makes the call idempotent and lets false turn the flag off; the
        // other flag setters follow the same pattern.
        aStaticHeader[s_bitField2Loc] &= ~SECURITY_MASK;
        if (secure)
            aStaticHeader[s_bitField2Loc] |= SECURITY_MASK;
    }

    /**
    * Sets the priority of mgram.
    * @param priority the byte that represents priority.
    * @param aStaticHeader the static header as a byte array.
    */
    public static final void setPriority(byte priority, byte[] aStaticHeader)
    {
        aStaticHeader[s_priorityLoc] = priority;
    }
   
    /**
    * Returns the boolean value that indicates if this mgram has an ID part or not.We check the bit corresponding to ID and see if it is set or not. 
    * @param aStaticHeader - the mgram static header represented as a byte array
    */
    static boolean    hasID(byte[] aStaticHeader)
    {
        return((aStaticHeader[s_bitField2Loc] & ID_MASK) != 0);
    }

    static void	   enableID(byte[] aStaticHeader)
    {
        aStaticHeader[s_bitField2Loc] |= ID_MASK;
    }

    static boolean    hasTTE(byte[] aStaticHeader)
    {
        return((aStaticHeader[s_bitField2Loc] & TTE_MASK) != 0);
    }

    /**
    * Sets the TTE bit if inSet is true, else clears it.
    * @param inSet boolean value signifying whether time to expire is to be set
    * @param aStaticHeader - the byte array representing the static header
    */
    static void       enableTTE(boolean inSet, byte[] aStaticHeader)
    {
        aStaticHeader[s_bitField2Loc] &= ~TTE_MASK;
        if (inSet)
            aStaticHeader[s_bitField2Loc] |= TTE_MASK;
    }

    /**
    * Returns the boolean value that indicates if this mgram is guaranteed or not.We check the bit corresponding to GUAR and see if it is set or not.
    * @param aStaticHeader - the mgram represented as a byte array
    */
    static boolean    isGuarenteed(byte[] aStaticHeader)
    {
        // The mask fits in the positive range of a byte, so "> 0" is equivalent to "!= 0" here.
        return((aStaticHeader[s_bitField2Loc] & GUAR_MASK) > 0);
    }

    /**
    * Sets the GUAR (guaranteed) flag, which specifies whether this message is guaranteed.
    * @param guaranteed - true means message is guaranteed
    * @param aStaticHeader - the mgram represented as a byte array
    */
    static void       setGuarenteed(boolean guaranteed, byte[] aStaticHeader)
    {
        aStaticHeader[s_bitField2Loc] &= ~GUAR_MASK;
        if (guaranteed)
            aStaticHeader[s_bitField2Loc] |= GUAR_MASK;
    }

    /**
    * Returns the boolean value that indicates if this mgram is transactional.We check the bit corresponding to TXN  and see if it is set or not.
    * @param aStaticHeader - the mgram represented as a byte array
    */
    static boolean    hasTxn(byte[] aStaticHeader)
    {
        return((aStaticHeader[s_bitField1Loc] & TXN_MASK) != 0);
    }

    /**
    * Sets the time to expire (tte); a value of 0 disables it.
    * @param tte - the time to expire
    * @param aStaticHeader - the message represented as a byte array
    */
    static void       setTTE(long tte, byte[] aStaticHeader)
    {
        // Zero is the sentinel for no expiry: only the flag is cleared and the old TTE bytes stay
        // in the array, so readers must check hasTTE before trusting getTTE.
        if (tte==0)
            enableTTE(false, aStaticHeader);
        else
        {
            enableTTE(true, aStaticHeader);
            ArrayUtil.writeLong(aStaticHeader, s_tteLoc, tte);      
        }
    }

   /**
    * Set/unset the TXN transaction bit.
    * @param txn  - true means set it
    * @param aStaticHeader - the message represented as a byte array
    */
    static void       setTxn(boolean txn,  byte[] aStaticHeader)
    {
        aStaticHeader[s_bitField1Loc] &= ~TXN_MASK;
        if (txn)
            aStaticHeader[s_bitField1Loc] |= TXN_MASK;
    }

    static void setTxnPublish(boolean publish, byte[] aStaticHeader)
    {
        aStaticHeader[s_bitField1Loc] &= ~TXNPUBLISH_MASK;
        if (publish)
            aStaticHeader[s_bitField1Loc] |= TXNPUBLISH_MASK;
    }

    static boolean isTxnPublish(byte[] aStaticHeader)
    {
        return((aStaticHeader[s_bitField1Loc] & TXNPUBLISH_MASK) != 0);
    }

    /**
    * Return the destination address type
    * @param aStaticHeader - the message represented as a byte array
    */
    static int getDestinationAddressFormat(byte[] aStaticHeader)
    {
        return(aStaticHeader[s_afByteLoc] & 0x0F);
    }

    /**
    *  Clears the destination or simply removes the destination address associated with the mgram. 
    * @param aStaticHeader - the mgram represeted as a byte array
    */
    static void clearAddresses(byte[] aStaticHeader)
    {
        setDestinationAddressFormat(0, aStaticHeader);
    }    

    /**
    * Return the request reply type which maybe one of {send, request, reply}
    * @param aStaticHeader - the mgram represented as a byte array
    */
    static int  getRequestReplyFieldType(byte[] aStaticHeader)
    {
        // The value is 0 to 3; isSend, isRequest and isReply test 0, 2 and 3, and 1 matches none
        // of them.
        return (aStaticHeader[s_bitField2Loc] &  RRS_MASK) & 0xff;
    }

    static int 	getRouteLimit(byte[] aStaticHeader)
    {
        // Rebuilds the 3-bit route limit split over two bytes. For 7, bits 0-1 of field 1 are 0b11
        // giving 6, and bit 7 of field 2 gives 1, so 6 | 1 = 7. Masking field 2 with 0x80 as an
        // int keeps the sign-extended bit 7 only.
        return((aStaticHeader[s_bitField1Loc] & RTE_MASK1)  << RTE_SHIFT1) | ((aStaticHeader[s_bitField2Loc] & RTE_MASK2) >>> RTE_SHIFT2);
    }

    /**
    * Returns the time to expire (tte).
    * @param aStaticHeader - a byte array representing the static header
    */
    static long  	 getTTE(byte[] aStaticHeader)
    {
        return(ArrayUtil.readLong(aStaticHeader, s_tteLoc));
    }
  
    /**
    * Sets the route limit (rte), which specifies mgram routing boundaries.
    * @param rte - the mgram routing boundary of the route limit . 
    * @param  aStaticHeader - a byte array representing the static header
    */
    static void	setRouteLimit(int rte, byte[] aStaticHeader)
    {
        // Both halves are cleared first so a smaller limit does not leave old bits set; values
        // above 7 lose their extra bits.
        aStaticHeader[s_bitField1Loc] &= ~RTE_MASK1;
        aStaticHeader[s_bitField2Loc] &= ~RTE_MASK2;
        // Bits 1-2 of rte go to bits 0-1 of field 1, and bit 0 goes to bit 7 of field 2. For
        // example, rte 5 (0b101) stores 0b10 in field 1 and 0x80 in field 2.
        aStaticHeader[s_bitField1Loc] |= ((rte & 0x06) >> RTE_SHIFT1);
        aStaticHeader[s_bitField2Loc] |= ((rte & 0x01) << RTE_SHIFT2);
    }
    
    static boolean isSucessor(byte[] aStaticHeader)
    {
        return((aStaticHeader[s_bitField1Loc] & SUCSR_MASK) != 0);
    }

    static void setSucessor(boolean set, byte[] aStaticHeader)
    {
        aStaticHeader[s_bitField1Loc] &= ~SUCSR_MASK;
        if (set)
            aStaticHeader[s_bitField1Loc] |= SUCSR_MASK;
    }

    static boolean isJMSPersistent(byte[] aStaticHeader)
    {
        return((aStaticHeader[s_bitField1Loc] & JMS_PERSIST_MASK) != 0);
    }

    static void setJMSPersistent(boolean set, byte[] aStaticHeader)
    {
        aStaticHeader[s_bitField1Loc] &= ~JMS_PERSIST_MASK;
        if (set)
            aStaticHeader[s_bitField1Loc] |= JMS_PERSIST_MASK;
    }

    static void setDiscardable(boolean discardable, byte[] aStaticHeader) 
    {
        aStaticHeader[s_bitField2Loc] &= ~DISCARDABLE_MASK;
        if (discardable) 
            aStaticHeader[s_bitField2Loc] |= DISCARDABLE_MASK;
    }

    static boolean isDiscardable(byte[] aStaticHeader) 
    {
        return((aStaticHeader[s_bitField2Loc] & DISCARDABLE_MASK) != 0);
    }
    
    /**
    * Returns the type of mgram.
    * @param aStaticHeader - the mgram represented as a byte array
    */
    final static byte getType(byte[] aStaticHeader)
    {
       return(aStaticHeader[s_typeLoc]);
    }
    
    /**
    * Sets the type of mgram
    * @param type the type to set the mgram to
    * @param aStaticHeader - the mgram represented as a byte array
    */
    final public static void setType(byte type, byte[] aStaticHeader)
    {
       aStaticHeader[s_typeLoc] = type;
    }
    
    
    static int getChannel(byte[] aStaticHeader)
    {
        return(ArrayUtil.readInt(aStaticHeader, s_channelLoc));
    }                                      
    
    final public static void setChannel(int channel, byte[] aStaticHeader)
    {
        ArrayUtil.writeInt(aStaticHeader, s_channelLoc, channel);
    }                                      
    
   /** Get the Priority.
    *  @return the Priority for this message.
    */
    static byte getPriority(byte[] aStaticHeader)
    {
        return(aStaticHeader[s_priorityLoc]);
    }    
    
    /**
    * set whether a request for response/ack is desired.
    * @param type  - the request reply type which maybe one of {send, request, reply}
    * @param aStaticHeader - the mgram represented as a byte array
    */
    final public static void setRequestReplyType(int type, byte[] aStaticHeader)
    {
        aStaticHeader[s_bitField2Loc] &= ~RRS_MASK;
        // Only the low two bits are kept, so an out-of-range type silently wraps into 0 to 3.
        aStaticHeader[s_bitField2Loc] |= (type & 0x03); 
    }

    /**
    * Set the destination address format
    * @param destAddrFormat - the destination address format
    * @param aStaticHeader - the mgram represented as a byte array
    */
    static void setDestinationAddressFormat(int destAddrFormat, byte[] aStaticHeader)
    {
        // This overwrites the whole byte, so the high nibble is always cleared; only the low 4
        // bits carry the format.
        aStaticHeader[s_afByteLoc] = (byte)(destAddrFormat & 0x0F);
    }

    /**
    * @param header the mgram represented as a byte array
    * @return returns true if the destination address format is AF_VAR and the mgram is a reply mgram else false
    */
    static boolean canHaveReplyTracking(byte[] header)
    {
        int requestReplyFieldType = getRequestReplyFieldType(header);
        int destinationAddressFormat = getDestinationAddressFormat(header);
     
        // Type 3 is reply, as in isReply, and format 3 is the one printAddressFormat shows as
        // AF_VAR.
        return  (requestReplyFieldType == 3 &&
                 destinationAddressFormat == 3);
    }

    private static byte[] buildDefaultStaticHeader()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            
            // The default is version 25, type 2 (shown as NORMAL by dump), all flags and priority
            // zero, no TTE and channel 0; 20 bytes in total.
            baos.write(25);
            baos.write(2);
            baos.write(0);
            baos.write(0);
            baos.write(0);
            baos.write(0);
            baos.write(0);
            baos.write(0);
            StreamUtil.writeLong(0, baos);
            StreamUtil.writeInt(0, baos);
        }
        catch (IOException ioe)
        {}
        return(baos.toByteArray());        
    }

    public static byte[] getDefaultByteArray()
    {
        // The array is sized by HEADER_LEN rather than the template length; the two must stay
        // equal or the tail is left as zeros.
        byte[] aStaticHeader = new byte[HEADER_LEN];
        System.arraycopy(s_defaultStaticHeader, 0, aStaticHeader, 0, 
                                                s_defaultStaticHeader.length);
        return(aStaticHeader);
    }

    /**
    * Get the mgram version.
    * @param aStaticHeader - a byte array reopresenting a header
    */
    static byte getVersion(byte[] aStaticHeader)
    {
        return(aStaticHeader[s_versionLoc]);
    }    
            
    public static void setVersion(byte version, byte[] aStaticHeader)
    {
        aStaticHeader[s_versionLoc] = version;
    }
    
        
   static void dump( byte[] aStaticHeader )
   {
      PrintStream dumpStream = SessionConfig.getLog();
      synchronized ( dumpStream )
      {                                  
         dumpStream.println("Mgram Version: " + getVersion( aStaticHeader ) );
         printMgramType( aStaticHeader );             

         // version mgram
         if ( getType( aStaticHeader ) == 4 )
         {
            printVersionMgramFlags( aStaticHeader );            
            dumpStream.println("Channel: " + getChannel(aStaticHeader) );
         }
         else
         {
            dumpStream.println("Mgram Priority: " + getPriority( aStaticHeader ) );
            printMgramFlags( aStaticHeader );           
            printMgramDestinationAddressFormat( aStaticHeader );
            printMgramExpirationDate( aStaticHeader );
            dumpStream.println("Channel: " + getChannel(aStaticHeader) );
            dumpStream.println( ((isSecure(aStaticHeader)) ? "Mgram is Secure" : "Mgram is NOT secure") );
         }
      }
   }


   private static void printMgramType( byte[] aStaticHeader )
   {
      PrintStream dumpStream = SessionConfig.getLog();
      synchronized ( dumpStream )
      {
         dumpStream.print("Mgam Type: ");

         switch ( getType(aStaticHeader) )
         {
         case  -1 : 
            dumpStream.println("ERROR");
            break;
         case  0: 
             dumpStream.println("PING");
             break;
         case  1: 
             dumpStream.println("CONNECT");
             break;
         case  2: 
             dumpStream.println("NORMAL");
             break;
         case  3: 
             dumpStream.println("ACK");
             break;
         case  4: 
             dumpStream.println("VERSION");
             break;
         case  5: 
             dumpStream.println("IB_CONVERT");
             break;              
         case  6: 
             dumpStream.println("FLOW_CONTROL_TYPE");
             break;              
         case  7: 
             dumpStream.println("DISCONNECT");
             break;              
         case  11: 
             dumpStream.println("QUEUE_ACKFORWARD");
             break;              
         case  12: 
             dumpStream.println("QUEUE_NORMAL");
             break;              
         case  13: 
             dumpStream.println("QUEUE_GET");
             break;              
         case  14: 
             dumpStream.println("QUEUE_ACK");
             break;              
         case  18: 
             dumpStream.println("BLOCK_TYPE");
             break;              
         case  19: 
             dumpStream.println("RESUME_TYPE");
             break;              
         case  20: 
             dumpStream.println("NACK_TYPE");
             break;              
         default:
            dumpStream.println("UNKNOWN TYPE");
         }
      }
   }


   private static void printMgramDestinationAddressFormat( byte[] aStaticHeader )
   {
      PrintStream dumpStream = SessionConfig.getLog();
      int format = getDestinationAddressFormat( aStaticHeader );

      synchronized ( dumpStream )
      {
         dumpStream.print("Destination Address Format: ");
         printAddressFormat( format );
      }
   }


   private static void printAddressFormat( int format )
   {
      PrintStream dumpStream = SessionConfig.getLog();
      synchronized ( dumpStream )
      {
         switch (format)
         {
         case  0 : 
             dumpStream.println("NONE");
             break;
         case  1: 
             dumpStream.println("AF_STRING");
             break;
         case  2: 
             dumpStream.println("AF_FIXED");
             break;
         case  3: 
             dumpStream.println("AF_VAR");
             break;
         default:
            dumpStream.println("UNKNOWN");
         }
      }
   }


   // Print the information specific to version mgrams
   private static void printVersionMgramFlags( byte[] aStaticHeader )
   {
      PrintStream dumpStream = SessionConfig.getLog();
      synchronized ( dumpStream )
      {
         dumpStream.print("Flags: ");
         // postSV22  part of the mgram or not
         if (isPostSV22(aStaticHeader))
             dumpStream.print("postSV22 ");
         // has sessionVersion or not
         if (hasSessionVer(aStaticHeader))
             dumpStream.print("sessionVersion ");
      }
   }
   

   private static void printMgramFlags( byte[] aStaticHeader )
   {
      PrintStream dumpStream = SessionConfig.getLog();
      synchronized ( dumpStream )
      {
         dumpStream.print("Flags: ");
         
         // sucessor part of multi-part mgram
         if (isSucessor(aStaticHeader)) 
            dumpStream.print("successor ");
         // transactional
         if (hasTxn(aStaticHeader)) 
            dumpStream.print("transactional ");
         // JMS persistent
         if (isJMSPersistent(aStaticHeader)) 
            dumpStream.print("persistent ");
         // Route Limit
         switch (getRouteLimit(aStaticHeader))
         {
         case 0:
             dumpStream.print("route_limit_broker ");
             break;
         case 1:
             dumpStream.print("route_limit_local ");
             break;
         case 2:
             dumpStream.print("route_limit_collective ");
             break;
         case 7:
             dumpStream.print("route_limit_global ");
             break;
         default: // do nothing
         }
         // ID property included
         if (hasID(aStaticHeader)) 
            dumpStream.print("message_id ");
         // security
         if (isSecure(aStaticHeader)) 
             dumpStream.print("secure ");
         // time-to-expire
         if (hasTTE(aStaticHeader)) 
            dumpStream.print("expiration ");
         // guaranteed
         if (isGuarenteed(aStaticHeader)) 
            dumpStream.print("guaranteed ");
         // send
         if (isSend(aStaticHeader)) 
            dumpStream.print("send ");
         // request
         if (isRequest(aStaticHeader)) 
            dumpStream.print("request ");
         // reply
         if (isReply(aStaticHeader)) 
            dumpStream.print("reply ");

         dumpStream.println("");
      }
   }


   private static void printMgramExpirationDate( byte[] aStaticHeader )
   {
      PrintStream dumpStream = SessionConfig.getLog();
      synchronized ( dumpStream )
      {
          dumpStream.print("Expiration Date: ");
      
          if ( hasTTE(aStaticHeader) )
              dumpStream.println( getTTE(aStaticHeader) );
          else
              dumpStream.println( "NONE" );
      }
   }
}
