/*
 * Persistent record holding one int security mode, which is read and written through
 * getSecurityMode and setSecurityMode. The getter fetches the object when ODIObjectState is
 * negative, the setter calls dirty when bit 2 is set, and the mode is stored as int field 1.
 */
package progress.message.dbsc.pse.pc.reg;

import com.odi.ClassInfo;
import com.odi.GenericObject;
import com.odi.IPersistent;
import com.odi.ObjectStore;
import com.odi.imp.ObjectReference;

public class PSEBrokerMode implements IPersistent {

   private int _SecurityMode;

   static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();


   public PSEBrokerMode(int securitymode) 
   {
      _SecurityMode = securitymode;

   }

   public int getSecurityMode() {
      if (!(ODIObjectState >= 0)) {
         ObjectStore.fetch(this);
      }
      return _SecurityMode;
   }


   // Setter functions
   public void setSecurityMode(int mode) {
      if (!((ODIObjectState & 2) == 0)) {
         ObjectStore.dirty(this);
      }
      _SecurityMode = mode;
   }

   public String toStringAll()
   {

      StringBuffer buf = new StringBuffer("PSEBrokerMode: ");
      buf.append("\tSecurityMode: " + getSecurityMode());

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
         PSEBrokerMode obj = (PSEBrokerMode)super.clone();
         obj.ODIref = null;
         obj.ODIObjectState = 0;
         return obj;
      }

   public void initializeContents(GenericObject militem) {
      ClassInfo mcl = myOdiClassInfoInstance;
      _SecurityMode = militem.getIntField(1, mcl);
   }


   public void flushContents(GenericObject militem) {
      ClassInfo mcl = myOdiClassInfoInstance;
      militem.setIntField(1, _SecurityMode, mcl);
   }


   /**
    * Resets the mode to 0, the same value as a record built with 0.
    */
   public void clearContents() {
      _SecurityMode = 0;
   }


   /**
    * Does no setup; the mode is filled in by initializeContents.
    */
   public PSEBrokerMode(ClassInfo classinfo)
   {
   }


   private static final ClassInfo getClassInfoInstance() {
      return ClassInfo.get(progress.message.dbsc.pse.pc.reg.PSEBrokerMode.class);
   }

   protected transient ObjectReference ODIref;
   public transient byte ODIObjectState;
}
