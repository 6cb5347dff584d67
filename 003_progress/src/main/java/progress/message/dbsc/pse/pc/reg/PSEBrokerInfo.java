/*
 * Persistent record holding one value, the last JMS connection id, which is read and written
 * through getLastConnId and setLastConnId. The getter fetches the object when ODIObjectState is
 * negative, the setter calls dirty when bit 2 is set, and the value is stored as long field 1.
 */
package progress.message.dbsc.pse.pc.reg;

import com.odi.ClassInfo;
import com.odi.GenericObject;
import com.odi.IPersistent;
import com.odi.ObjectStore;
import com.odi.imp.ObjectReference;

public class PSEBrokerInfo implements IPersistent {

   private long _LastJMSConnID;

   static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();


   public PSEBrokerInfo(long lastconnid) 
   {
      _LastJMSConnID = lastconnid;
   }

   // Getter functions

   public long getLastConnId() {
      if (!(ODIObjectState >= 0)) {
         ObjectStore.fetch(this);
      }
      return _LastJMSConnID;
   }


   // Setter functions
   public void setLastConnId(long id) {
      if (!((ODIObjectState & 2) == 0)) {
         ObjectStore.dirty(this);
      }
      _LastJMSConnID = id;
   }

   public String toStringAll()
   {

      StringBuffer buf = new StringBuffer("PSEBrokerInfo: ");
      buf.append("\tLastConnId: " + getLastConnId());

      return buf.toString();
   }


   /**
    * The copy is given a null ODIref and state 0, so it is no longer tied to the stored object.
    */
   protected synchronized Object clone()
      throws CloneNotSupportedException
      {
         if(!(ODIObjectState >= 0)) {
            ObjectStore.fetch(this);
         }
         PSEBrokerInfo obj = (PSEBrokerInfo)super.clone();
         obj.ODIref = null;
         obj.ODIObjectState = 0;
         return obj;
      }

   public void initializeContents(GenericObject militem) {
      _LastJMSConnID = militem.getLongField(1, myOdiClassInfoInstance);
   }


   public void flushContents(GenericObject militem) {
      ClassInfo mcl = myOdiClassInfoInstance;
      militem.setLongField(1, _LastJMSConnID, mcl);
   }


   /**
    * Resets the id to 0, the same value as a fresh record built with 0.
    */
   public void clearContents() {
      _LastJMSConnID = 0;
   }


   /**
    * Does no setup; the id is filled in by initializeContents.
    */
   public PSEBrokerInfo(ClassInfo classinfo)
   {
   }


   private static final ClassInfo getClassInfoInstance() {
      return ClassInfo.get(progress.message.dbsc.pse.pc.reg.PSEBrokerInfo.class);
   }

   protected transient ObjectReference ODIref;
   public transient byte ODIObjectState;
}
