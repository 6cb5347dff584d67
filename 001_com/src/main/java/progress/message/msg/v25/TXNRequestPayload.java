/*
 * Holds the body of a transaction request mgram: a flags short that packs a chained bit, a subtype
 * in bits 1 to 4 and an exactly-once bit, then reply tracking, tid and client id. The no-dup
 * subtypes add a transaction id and lifespan, and the channel no-dup subtypes add a channel id and
 * state after those. initPayloadFromStream reads these fields in that order once the parent has
 * consumed its part. sync writes them in the same order before delegating to the parent. Because
 * the subtype decides which optional fields exist, setType and the matching setters must run
 * before sync, or the written bytes will not parse back the same way.
 */
package progress.message.msg.v25;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;

import progress.message.msg.ITXNRequestHandle;
import progress.message.msg.MgramConstants;
import progress.message.msg.StreamUtilCounter;
import progress.message.zclient.EMgramFormatError;

final class TXNRequestPayload extends DefaultPayload implements ITXNRequestHandle
{
   //
   // Flags field mask and bit-position constants

   private static short TX_REQUEST_MASK_CHAINED =   0x0001; // bit 0
   /**
    * The subtype occupies bits 1 to 4, so it ranges over 0 to 15. For example, subtype 5 is stored
    * as 5 << 1 = 0x000a.
    */
   private static short TX_REQUEST_MASK_SUBTYPE =   0x001e; // bits 1 through 4

   private static short TX_REQUEST_SHIFT_SUBTYPE = 1;

   /**
    * Bit 5 lies outside the subtype mask, so setType leaves the exactly-once flag alone.
    */
   private static short TX_REQUEST_MASK_XONCE   =   0x0020; // bit 5

   public TXNRequestPayload(Mgram m)
   {
      super(m);
   }



   protected void initPayloadFromStream(InputStream mgpayload, StreamUtilCounter msgLen) throws IOException, EMgramFormatError
   {
      // The parent must read first so that getPayloadInputStreamHandle is positioned at this
      // payload's own fields.
      super.initPayloadFromStream(mgpayload, msgLen);

      DataInput mgds = getPayloadInputStreamHandle();

      // Flags Field - short
      m_flags         = mgds.readShort();

      m_replyTracking = mgds.readInt();
      m_tid           = mgds.readInt();
      m_clientId      = mgds.readLong();

      // The flags must already be read here, since getType decodes the subtype from m_flags.
      int type = getType();
      // The optional fields are read in exactly the order sync writes them. Any change here needs
      // the same change in sync.
      if (type == MgramConstants.TX_REQUEST_COMMIT_NO_DUP_SUBTYPE ||
          type == MgramConstants.TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE ||
          type == MgramConstants.TX_REQUEST_UPDATE_CHANNEL_NO_DUP_SUBTYPE ||
          type == MgramConstants.TX_REQUEST_DELETE_CHANNEL_NO_DUP_SUBTYPE)
      {
        m_transactionId = mgds.readUTF();
        m_lifespan      = mgds.readLong();
      }  
          
      // Every channel subtype is also in the no-dup set above, so the channel id and state always
      // follow the transaction id and lifespan.
      if (type == MgramConstants.TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE ||
          type == MgramConstants.TX_REQUEST_UPDATE_CHANNEL_NO_DUP_SUBTYPE ||
          type == MgramConstants.TX_REQUEST_DELETE_CHANNEL_NO_DUP_SUBTYPE)
      {
        m_channelID = mgds.readUTF();
        m_channelState = mgds.readInt();
      }
      
   }

   /**
    * Guards sync so the fields are written only once. Later calls return before writing or calling
    * super.sync, and nothing in this class clears the guard.
    */
   boolean m_syncd = false;

   protected void sync()
   {
      if (m_syncd)
         return;
         
      try
      {
         DataOutput ds = getPayloadOutputStreamHandle();
         // The write order mirrors initPayloadFromStream field for field.
         ds.writeShort(m_flags);
         ds.writeInt(m_replyTracking);
         ds.writeInt(m_tid);
         ds.writeLong(m_clientId);

         int type = getType();

         if (type == MgramConstants.TX_REQUEST_COMMIT_NO_DUP_SUBTYPE ||
             type == MgramConstants.TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE ||
             type == MgramConstants.TX_REQUEST_UPDATE_CHANNEL_NO_DUP_SUBTYPE ||
             type == MgramConstants.TX_REQUEST_DELETE_CHANNEL_NO_DUP_SUBTYPE)
        {
            ds.writeUTF(m_transactionId);
            ds.writeLong(m_lifespan);
        } 

        if (type == MgramConstants.TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE ||
            type == MgramConstants.TX_REQUEST_UPDATE_CHANNEL_NO_DUP_SUBTYPE ||
            type == MgramConstants.TX_REQUEST_DELETE_CHANNEL_NO_DUP_SUBTYPE)
        {
           ds.writeUTF(m_channelID);
           ds.writeInt(m_channelState);
        }

      }
      catch(IOException e)
      {
          // An IOException is printed and not rethrown, so the guard is still set and super.sync
          // still runs.
          e.printStackTrace();
      }

      m_syncd = true;
      
      super.sync();
   }

   private short  m_flags;
   private int    m_replyTracking   = 0;
   /**
    * A tid of -1 and a channel state of -1 are the values kept until a setter or the stream
    * supplies others.
    */
   private int    m_tid             = -1;
   private long   m_clientId;
   private String m_transactionId;
   private long   m_lifespan = 0;
   private int    m_channelState = -1;
   private String m_channelID;


   public int getType()
   {
      // For example, flags 0x0027 gives 0x0027 & 0x001e = 0x0006, and 0x0006 >>> 1 yields subtype
      // 3.
      return((m_flags & TX_REQUEST_MASK_SUBTYPE) >>> TX_REQUEST_SHIFT_SUBTYPE);
   }

   public void    setType(int subType)
   {
      m_flags &= ~TX_REQUEST_MASK_SUBTYPE;
      // subType must be in 0 to 15, because the shifted value is not masked. A value of 16 would
      // land on bit 5 and set the exactly-once flag.
      m_flags |= (subType << TX_REQUEST_SHIFT_SUBTYPE);
   }

   public boolean isChained()
   {
      return((m_flags & TX_REQUEST_MASK_CHAINED) == TX_REQUEST_MASK_CHAINED);
   }

   public void    setChained(boolean chained)
   {
      if (chained)
      {
         m_flags |= TX_REQUEST_MASK_CHAINED;
      }
      else
      {
         m_flags &= ~TX_REQUEST_MASK_CHAINED;
      }
   }

   /**
    * Returns a short operation name. Any subtype not matched, including plain commit, falls
    * through to "commit".
    */
   public String opStr()
   {
      int type = getType();

      if (type == MgramConstants.TX_REQUEST_ABORT_SUBTYPE)
      {
         return "abort";
      }
      else if (type == MgramConstants.TX_REQUEST_BEGIN_SUBTYPE)
      {
         return "begin";
      }
      else if (type == MgramConstants.TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE)
      {
         return "commitchannodup";
      }
      else if (type == MgramConstants.TX_REQUEST_DELETE_CHANNEL_NO_DUP_SUBTYPE)
      {
         return "deletechannodup";
      }
      else if (type == MgramConstants.TX_REQUEST_UPDATE_CHANNEL_NO_DUP_SUBTYPE)
      {
         return "updatechannodup";
      }
      else if (type == MgramConstants.TX_REQUEST_COMMIT_NO_DUP_SUBTYPE)
      {
         return "commitnodup";
      }
      else
      {
         return "commit";
      }
   }

   /**
    * Like opStr, but the no-dup branches also append their payload fields. The delete branch shows
    * only the transaction and channel ids, even though a lifespan and channel state were read for
    * it.
    */
   private String typStr()
   {
      int type = getType();

      if (type == MgramConstants.TX_REQUEST_ABORT_SUBTYPE)
      {
         return "abort";
      }
      else if (type == MgramConstants.TX_REQUEST_BEGIN_SUBTYPE)
      {
         return "begin";
      }
      else if (type == MgramConstants.TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE)
      {
         return new StringBuffer().append( "commit chan nodup,").
                                   append( m_transactionId).
                                   append( ",").
                                   append( m_lifespan ).
                                   append( ",").
                                   append( m_channelID ).
                                   append( ",").
                                   append( m_channelState ).toString();
      }
      else if (type == MgramConstants.TX_REQUEST_DELETE_CHANNEL_NO_DUP_SUBTYPE)
      {
         return new StringBuffer().append("delete chan nodup,").
                                   append(m_transactionId).
                                   append(",").
                                   append(m_channelID).toString();
      }
      else if (type == MgramConstants.TX_REQUEST_UPDATE_CHANNEL_NO_DUP_SUBTYPE)
      {
         return new StringBuffer().append("update chan nodup,").
                                   append(m_transactionId).
                                   append(",").
                                   append(m_lifespan).
                                   append(",").
                                   append(m_channelID).
                                   append(",").
                                   append(m_channelState).toString();
      }
      else if (type == MgramConstants.TX_REQUEST_COMMIT_NO_DUP_SUBTYPE)
      {
         return new StringBuffer().append("commit nodup,").
                                   append(m_transactionId).
                                   append(",").
                                   append(m_lifespan).toString();
      }
      else
      {
         return "commit";
      }
   }

   public boolean isXonce()
   {
      return((m_flags & TX_REQUEST_MASK_XONCE) == TX_REQUEST_MASK_XONCE);
   }

   public void    setXonce(boolean xonce)
   {
      if (xonce)
      {
         m_flags |= TX_REQUEST_MASK_XONCE;
      }
      else
      {
         m_flags &= ~TX_REQUEST_MASK_XONCE;
      }
   }

   public int	  getReplyTracking()
   {
      return(m_replyTracking);
   }

   public int 	  getTID()
   {
      return(m_tid);
   }

   public long 	  getClientId()
   {
      return(m_clientId);
   }

   public String  getTransactionId()
   {
      return(m_transactionId);
   }

   public long    getLifespan()
   {
      return(m_lifespan);
   }

   public String  getChannelID()
   {
      return(m_channelID);
   }
   
   public int     getChannelState()
   {
      return(m_channelState);
   }

   public void    setReplyTracking(int n)
   {
      m_replyTracking = n;
   }

   public void 	  setTID(int n)
   {
      m_tid = n;
   }

   public void 	  setClientId(long n)
   {
      m_clientId = n;
   }

   public void    setTransactionId(String s)
   {
      m_transactionId = s;
   }

   public void    setLifespan(long n)
   {
      m_lifespan = n;
   }

   public void    setChannelID(String s)
   {
      m_channelID = s;
   }

   public void    setChannelState(int n)
   {
      m_channelState = n;
   }

   public ITXNRequestHandle getTXNRequestHandle()
   {
      return(this);
   }

    public String summaryString()
    {
       // Each suffix becomes empty when its flag is clear, so the parentheses then hold only the
       // typStr text.
       String chainStr = ",chained";
       if(!this.isChained()) {
         chainStr = "";
       }
       String xoStr = ",xo";
       if(!this.isXonce()) {
         xoStr = "";
       }
       StringBuffer s = new StringBuffer();
       s.append("tid=");
       s.append(m_tid);
       s.append(",cid=");
       s.append(m_clientId);
       s.append(",replyTracking=");
       // Masking with 0xFFFFFFFFL widens the int as unsigned, so a reply tracking of -1 prints as
       // 4294967295.
       s.append(m_replyTracking & 0xFFFFFFFFl);
       s.append(",flags=");
       // The raw flags are printed as a signed decimal short, not in hex.
       s.append(m_flags);
       s.append("(");
       s.append(this.typStr());
       s.append(chainStr);
       s.append(xoStr);
       s.append(")");
       return s.toString();
    }

}
