/*
 * Keeps one long message-id counter as a persistent object. getMessageId first fetches stored
 * contents when the state byte is negative. setMessageId marks the object dirty when bit 0x2 of
 * that byte is set. initializeContents and flushContents copy the counter to and from field 1 of a
 * generic object, and clearContents resets it to zero.
 */
package progress.message.dbsc.pse.pc.ptp;

import com.odi.IPersistent;

/** Used to keep track of the current messageId.
 */
public class PSEQCounters implements IPersistent
{
   //-----------------------------------------------------------------
   //  attributes
   //-----------------------------------------------------------------
   private long _MessageId;
   
   //-----------------------------------------------------------------
   //  constructor(s)
   //-----------------------------------------------------------------
   public PSEQCounters() {}
   
   //-----------------------------------------------------------------
   //  methods
   //-----------------------------------------------------------------
   public void setMessageId(long x)
   {
      // When bit 0x2 of the state byte is set, the object is reported dirty before the field
      // changes.
      if ( (ODIObjectState & 0x00000002) != 0) 
      {
         com.odi.ObjectStore.dirty(this);
      }
      _MessageId = x;
   }

   public long getMessageId()
   {
      // A negative state means the contents are not loaded, so fetch fills _MessageId first.
      if (ODIObjectState < 0) 
      {
         com.odi.ObjectStore.fetch(this);
      }
      return _MessageId;
   };

   public String toStringAll()
   {
      StringBuffer sb = new StringBuffer("PSEQCounters: ");
      sb.append("\tMessageId: " + getMessageId());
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

      // Fetching first gives the copy the stored counter instead of the unloaded default of zero.
      if (ODIObjectState < 0)
         com.odi.ObjectStore.fetch(this);

      PSEQCounters c = (PSEQCounters) super.clone();

      // With no reference and state 0, the copy is not tied to the stored original.
      c.ODIref = null;
      c.ODIObjectState = 0;

      return c;
   }

   public void initializeContents(com.odi.GenericObject gobj) 
   {
      com.odi.ClassInfo o = myOdiClassInfoInstance;

      // Index 1 must match the index used in flushContents.
      _MessageId = gobj.getLongField(1, o);
   }

   public void flushContents(com.odi.GenericObject gobj) 
   {
      com.odi.ClassInfo o = myOdiClassInfoInstance;

      gobj.setLongField(1, _MessageId, o);
   }

   public void clearContents() 
   {
      // Handle field _MessageId
      _MessageId = 0L;
   }

   public PSEQCounters(com.odi.ClassInfo odiClass) {}

   /**
    * Looked up once at class load and shared by initializeContents and flushContents.
    */
   static com.odi.ClassInfo myOdiClassInfoInstance 
      = getClassInfoInstance();

   private static final com.odi.ClassInfo getClassInfoInstance() 
   {
      return com.odi.ClassInfo.get(PSEQCounters.class);
   }

}
