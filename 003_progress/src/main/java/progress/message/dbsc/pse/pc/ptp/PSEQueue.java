package progress.message.dbsc.pse.pc.ptp;

import com.odi.IPersistent;
import com.odi.IPersistentHooks;
import com.odi.util.OSTreeSet;

import progress.message.util.EAssertFailure;

/** Embodies the queues separate from the messages. 
 *   Each queue can manage its associated messages.
 */
public class PSEQueue implements IPersistent,
                                 IPersistentHooks
{
   //-----------------------------------------------------------------
   //  static members 
   //-----------------------------------------------------------------
   private static Class msgClass;

   /**
    * This is initialized before the static block below because static initializers run in textual
    * order.
    */
   static com.odi.ClassInfo myOdiClassInfoInstance 
      = getClassInfoInstance();

   /**
    * PSEQMessage must be loaded before any message set is created, because msgClass is passed to
    * the OSTreeSet constructor. If loading fails, only a trace is printed and msgClass stays null.
    */
   static
   {
      // these classes MUST be loaded before any
      //  private tree sets are instantiated
      String baseName = "progress.message.dbsc.pse.pc.ptp";
      String msgClassName = baseName + ".PSEQMessage";
      try
      {
         msgClass = Class.forName(msgClassName);
      }
      catch ( ClassNotFoundException cnfe )
      {
         (new EAssertFailure("Class Not Found: "
            + msgClassName)).printStackTrace();
      }
   }

   //-----------------------------------------------------------------
   //  attributes
   //-----------------------------------------------------------------
   private String _QueueName;
   private OSTreeSet _QMessages;

   //-----------------------------------------------------------------
   //  constructor(s)
   //-----------------------------------------------------------------

   /**
    * Constructor for PSEQueue.
    * @param name The name of the queue (String).
    * @param qDb  The database to use for all queue objects
    */
   public PSEQueue(String name, com.odi.Database qDb)
   {
      _QueueName = new String(name);
      
      // The set is indexed on getMessageId(), so getMessage can look a message up by its id. It is
      // created in the given database.
      _QMessages = new OSTreeSet(qDb, msgClass, "getMessageId()");
   }

   //-----------------------------------------------------------------
   //  methods
   //-----------------------------------------------------------------
   
   // get queue name
   public String getQueueName()
   {
      if (ODIObjectState < 0) 
         com.odi.ObjectStore.fetch(this);
      return _QueueName;
   }
   
   // get message via storage id
   public PSEQMessage getMessage(long messageId)
   {
      if (ODIObjectState < 0) 
         com.odi.ObjectStore.fetch(this);
      PSEQMessage theMsg = null;
      
      // get the message if present;
      Long tmpObj = new Long(messageId);
      // This returns null when no message with this id is in the set.
      theMsg = (PSEQMessage) _QMessages.getFromPrimaryIndex(tmpObj);
      return theMsg;
   }

   // add messages
   public boolean addMessage(PSEQMessage theMsg)
   {
      if (ODIObjectState < 0) 
         com.odi.ObjectStore.fetch(this);
      boolean retVal;
      // This returns false if the set already holds this message.
      retVal = _QMessages.add(theMsg);
      return retVal;
   }

   // remove messages
   public boolean removeMessage(PSEQMessage theMsg)
   {
      if (ODIObjectState < 0) 
         com.odi.ObjectStore.fetch(this);
      boolean retVal;
      retVal = _QMessages.remove(theMsg);
      return retVal;
   }

   // iterator
   public java.util.Iterator getMessageIterator()
   {
      if (ODIObjectState < 0) 
         com.odi.ObjectStore.fetch(this);
      return _QMessages.iterator();
   }
   
   /**
    * Destroys the message set and the queue name before this
    *  queue is destroyed.
    */
   public void preDestroyPersistent()
   {
      if (ODIObjectState < 0) 
         com.odi.ObjectStore.fetch(this);
      // make sure we're not destroying an active object
      if (!_QMessages.isEmpty())
      {
         (new EAssertFailure("Destroying non-empty PSEQueue "
            + _QueueName)).printStackTrace();
      }
      
      // get rid of the instance variable components
      com.odi.ObjectStore.destroy(_QMessages);
      com.odi.ObjectStore.destroy(_QueueName);

      // This is marked dirty before the fields are nulled, so the cleared links are written back
      // to the store.
      if ((ODIObjectState & 0x00000002) != 0) 
         com.odi.ObjectStore.dirty(this);
      // get rid of links to the components
      _QMessages = null;
      _QueueName = null;
   }

   public String toStringAll()
   {
      if (ODIObjectState < 0) 
         com.odi.ObjectStore.fetch(this);
      StringBuffer sb = new StringBuffer("PSEQueue: ");
      sb.append("\tName: " + getQueueName());
      // This reads _QMessages directly, so it relies on the fetch above, and it fails after
      // preDestroyPersistent has nulled the set.
      sb.append("\tMsgCount: " + _QMessages.size());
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

      PSEQueue c = (PSEQueue) super.clone();

      c.ODIref = null;
      c.ODIObjectState = 0;

      return c;
   }

   public void postInitializeContents() {}   
   public void preFlushContents() {}   
   public void preClearContents() {}
   
   public void initializeContents(com.odi.GenericObject gobj) 
   {
      com.odi.ClassInfo o = myOdiClassInfoInstance;

      // Index 1 holds the name and index 2 holds the message set. This must stay in step with
      // flushContents.
      _QueueName = gobj.getStringField(1, o);
      _QMessages = (com.odi.util.OSTreeSet) gobj.getClassField(2, o);
   }

   public void flushContents(com.odi.GenericObject gobj) 
   {
      com.odi.ClassInfo o = myOdiClassInfoInstance;

      gobj.setStringField(1, _QueueName, o);
      gobj.setClassField(2, _QMessages, o);
   }

   public void clearContents() 
   {
      _QueueName = null;
      _QMessages = null;
   }

   public PSEQueue(com.odi.ClassInfo odiClass) {}

   private static final com.odi.ClassInfo getClassInfoInstance() 
   {
      return com.odi.ClassInfo.get(PSEQueue.class);
   }

}
