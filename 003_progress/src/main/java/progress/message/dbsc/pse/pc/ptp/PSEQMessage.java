package progress.message.dbsc.pse.pc.ptp;

import com.odi.IPersistent;
import com.odi.IPersistentHooks;

import progress.message.dbsc.pse.pc.PSEByteArrayWrapper;

/**
 * PSEQMessage houses the message store information and the
 *  message itself.  The message body is broken out into
 *  a separate object so the data is physically separate
 *  from the message header/status info and so that it can
 *  optionally be passivated when necessary to free up heap
 *  space.
 */
public class PSEQMessage implements IPersistent, IPersistentHooks
{
   //-----------------------------------------------------------------
   //  attributes
   //-----------------------------------------------------------------
   private long               _MessageId;
   /**
    * The body lives in its own wrapper object, so it can be stored and evicted apart from these
    * header fields.
    */
   private long               _Expiration;
   private int                _MsgSize;
   private int                _Priority;
   private boolean            _Persistent;
   private boolean            _Redelivery;
   private PSEQueue           _Queue;
   private PSEByteArrayWrapper _MessageBody;

   //-----------------------------------------------------------------
   //  constructor(s)
   //-----------------------------------------------------------------

   /**
    * Constructor for PSEQMessage
    * @param mid     Message Id
    * @param expiry  Expiration Time
    * @param msgSz   The message size
    * @param prio    The message priority
    * @param persis  Whether persistent
    * @param redeliv Whether is a redelivered message
    * @param queue   The PSEQueue manager 
    * @param msgBody The message body
    */
   public PSEQMessage(long mid, long expiry, int msgSz, int prio, 
                      boolean persis, boolean redeliv, PSEQueue queue, 
                      byte[] msgBody)
   {
      _MessageId = mid;
      _Expiration = expiry;
      _MsgSize = msgSz;
      _Priority = prio;
      _Persistent = persis;
      _Redelivery = redeliv;
      _Queue = queue;
      // The body is wrapped as a separate object, so preFlushContents can migrate and evict it on
      // its own.
      _MessageBody = new PSEByteArrayWrapper(msgBody);
   }   

   //-----------------------------------------------------------------
   //  methods
   //-----------------------------------------------------------------
   
   public long getMessageId()
   {
      // Every getter follows the same rule: a negative state byte means the fields are unloaded,
      // so they are fetched before they are read.
      if (ODIObjectState < 0) 
         com.odi.ObjectStore.fetch(this);
      return _MessageId;
   };
   
   public long getExpiration()
   {
      if (ODIObjectState < 0) 
         com.odi.ObjectStore.fetch(this);
      return _Expiration;
   };

   public int getMsgSize()
   {
      if (ODIObjectState < 0) 
         com.odi.ObjectStore.fetch(this);
      return _MsgSize;
   };

   public int getPriority()
   {
      if (ODIObjectState < 0) 
         com.odi.ObjectStore.fetch(this);
      return _Priority;
   };
   
   public boolean getPersistent()
   {
      if (ODIObjectState < 0) 
         com.odi.ObjectStore.fetch(this);
      return _Persistent;
   };
   
   public boolean getRedelivery()
   {
      if (ODIObjectState < 0) 
         com.odi.ObjectStore.fetch(this);
      return _Redelivery;
   };

   public PSEQueue getQueue()
   {
      if (ODIObjectState < 0) 
         com.odi.ObjectStore.fetch(this);
      return _Queue;
   };

   /**
    * Fetching loads only this object's fields. The body bytes come through the wrapper, and
    * _MessageBody is null after preDestroyPersistent or clearContents.
    */
   public byte[] getMessageBody()
   {
      if (ODIObjectState < 0) 
         com.odi.ObjectStore.fetch(this);
      // Get the body.
      return _MessageBody.getBytes();
   };

   /**
    * Checks to see if message body needs to be migrated to 
    *  same database, then evicts it.
    */
   public void preFlushContents()
   {
      // if not already persistent, no need to migrate stuff
      if ( !com.odi.ObjectStore.isPersistent((Object) this) )
         return;

      // If this message is stored but its body is not yet, the body is first moved into this
      // message's database (non-deep) so the reference stays within one database. It is then
      // evicted so its bytes need not stay on the heap.
      if (_MessageBody != null) 
      {
         if ( !com.odi.ObjectStore.isPersistent((Object) _MessageBody) )
         {
            // migrate the msg body (non-deep) 
            com.odi.ObjectStore.migrate(_MessageBody, 
                                        com.odi.Database.of(this), 
                                        false);
         }
         // evict the msg body immediately
         com.odi.ObjectStore.evict(_MessageBody, 2);
      }
   }
   
   /**
    * Destroys the message body and breaks the link to the Queue object.
    */
   public void preDestroyPersistent()
   { 
      if (ODIObjectState < 0) 
         com.odi.ObjectStore.fetch(this);
      // This is marked dirty first so that nulling the links below is written back, not lost.
      if ((ODIObjectState & 0x00000002) != 0) 
         com.odi.ObjectStore.dirty(this);
         
      // Destroy the message body object.
      com.odi.ObjectStore.destroy((Object) _MessageBody);
      // get rid of links so target objects are freed
      _MessageBody = null;
      // Nulling the queue link keeps this destroyed message from holding the queue object.
      _Queue = null;
   }

   public String toStringAll()
   {
      StringBuffer sb = new StringBuffer("PSEQMessage: ");
      sb.append("\tMid: " + getMessageId()); 
      sb.append("\tExp: " + getExpiration()); 
      sb.append("\tSize: " + getMsgSize()); 
      sb.append("\tPrio: " + getPriority()); 
      sb.append("\tPers: " + getPersistent()); 
      sb.append("\tRed: " + getRedelivery()); 
      return sb.toString();
   }

//-------------------------------------------------------------------
// ODI interface methods and data
//-------------------------------------------------------------------
   protected transient com.odi.imp.ObjectReference ODIref;

   public transient byte ODIObjectState;

   public com.odi.imp.ObjectReference ODIgetRef() 
   {
      return ODIref;
   }

   public void ODIsetRef(com.odi.imp.ObjectReference r) 
   {
      ODIref = r;
   }

   public byte ODIgetState() 
   {
      return ODIObjectState;
   }

   public void ODIsetState(byte s) 
   {
      ODIObjectState = s;
   }

   protected synchronized Object clone()
         throws CloneNotSupportedException 
   {

      if (ODIObjectState < 0)
         com.odi.ObjectStore.fetch(this);

      PSEQMessage c = (PSEQMessage) super.clone();

      c.ODIref = null;
      c.ODIObjectState = 0;

      return c;
   }

   /**
    * These hooks are required by IPersistentHooks and do nothing here.
    */
   public void postInitializeContents() {}
   public void preClearContents() {}
   
   public void initializeContents(com.odi.GenericObject gobj) 
   {
      com.odi.ClassInfo o = myOdiClassInfoInstance;

      // Field indexes 1 to 8 must match flushContents one for one, and keep the same order.
      _MessageId = gobj.getLongField(1, o);
      _Expiration = gobj.getLongField(2, o);
      _MsgSize = gobj.getIntField(3, o);
      _Priority = gobj.getIntField(4, o);
      _Persistent = gobj.getBooleanField(5, o);
      _Redelivery = gobj.getBooleanField(6, o);
      _Queue = (progress.message.dbsc.pse.pc.ptp.PSEQueue) 
                  gobj.getClassField(7, o);
      _MessageBody = (PSEByteArrayWrapper) gobj.getClassField(8, o); 
   }

   public void flushContents(com.odi.GenericObject gobj) 
   {
      com.odi.ClassInfo o = myOdiClassInfoInstance;

      gobj.setLongField(1, _MessageId, o);
      gobj.setLongField(2, _Expiration, o);
      gobj.setIntField(3, _MsgSize, o);
      gobj.setIntField(4, _Priority, o);
      gobj.setBooleanField(5, _Persistent, o);
      gobj.setBooleanField(6, _Redelivery, o);
      gobj.setClassField(7, _Queue, o);
      gobj.setClassField(8, _MessageBody, o);
   }

   public void clearContents() 
   {
      _MessageId = 0L;
      _Expiration = 0L;
      _MsgSize = 0;
      _Priority = 0;
      _Persistent = false;
      _Redelivery = false;
      _Queue = null;
      _MessageBody = null;
   }

   /**
    * This constructor takes a class descriptor and leaves the fields unset. They are filled later
    * through initializeContents.
    */
   public PSEQMessage(com.odi.ClassInfo odiClass) {}

   static com.odi.ClassInfo myOdiClassInfoInstance 
      = getClassInfoInstance();

   private static final com.odi.ClassInfo getClassInfoInstance() 
   {
      return com.odi.ClassInfo.get(PSEQMessage.class);
   }

}
