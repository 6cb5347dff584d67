package progress.message.dbsc.sql;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import progress.message.db.EDatabaseException;
import progress.message.db.jdbc.JDBCDatabase;
import progress.message.dbsc.IStatusListener;
import progress.message.util.DebugState;
import progress.message.util.EnhancedByteArrayOutputStream;
import progress.message.zclient.DebugObject;
import progress.message.zclient.ISubject;
import progress.message.zclient.Subject;

public class UpgradeHelperV6ToV7 extends DebugObject
{
 
  //
  //  Fields
  //

  JDBCDatabase m_db;

  DbSchemaBasic m_schemadef;




//
//  Constructors
//

/**
 * UpgradeHelperV6ToV7.
 *
 * UpgradeHelperV6ToV7 constructor.  Initializes fields.
 *
 * @param db dbschemagen database
 * @param schemadef the database schema definition
 */
UpgradeHelperV6ToV7(JDBCDatabase db, DbSchemaBasic schemadef)
{
  super(DebugState.GLOBAL_DEBUG_ON ? ("UpgradeHelperV6ToV7 " + db) : null);

  
  m_db = db;
  m_schemadef = schemadef;
}

/**
 * Upgrades the schema from V6 to V7. Subscriptions gets InDoubtProxiesV7 in place of
 * InDoubtProxies, and Subscriptions and Selectors store a serialized subject in SubjectBits in
 * place of Subject. Each step relies on the one before it: data is read while the old columns
 * still exist and copied before they are dropped.
 */
void doUpgrade() throws EDatabaseException 
{

  /*
   * This method will
   *
   * 1) copy all subscription information from the Subscriptions table into a
   * private data structure
   * 2) add a new column to Subscriptions table to hold the inDoubtProxies
   * information.  Update this column in Subscriptions with the inDoubtProxies
   * information.
   * 3) remove the InDoubtProxies column from Subscriptions
   *
   */

  IStatusListener listener = m_schemadef.getStatusListener();

  // 1) add a new column to Subscriptions table to hold the inDoubtProxies
  // information

   if (DEBUG) debug ("Subscriptions: adding column InDoubtProxiesV7");
   if (listener != null) listener.upgradingSchema("Subscriptions: adding column InDoubtProxiesV7");

   Vector vaddcol = new Vector();
   // The new column is added before the old rows are read, so both columns exist while the values
   // are copied across.
   vaddcol.addElement(m_db.makeColumnDef("InDoubtProxiesV7", m_schemadef.varbin2000));
   m_db.alterTable ( "Subscriptions", vaddcol);

   // 2) copy all subscription information from the Subscriptions table into a
   // private data structure

   Connection con = m_db.acquireInternalConnection();	
   // Maps each client id (Long) to a Vector of its SubDBData rows; later steps delete and reinsert
   // rows one client id at a time.
   HashMap subs = new HashMap();

   // One subscription row as read under the V6 schema.
   class SubDBData
   { 
     String cid;
     String subject;

     Timestamp expireTime;
     boolean guaranteed;
     boolean isSelectorAtBroker;
     boolean unfiltered;
     String virtualClockStr;

     String creationTime;
     String previousBrokerCID;
     String restoreToBrokerCID;
     String tteStr;
     boolean isSMOEnabled;

     byte[] inDoubtProxies;
   }

   try
   {
     if(DEBUG) debug("Subscriptions: reading subscriptions");
     if (listener != null) listener.upgradingSchema("Subscriptions: reading subscriptions");

     String select = "select ClientId, Subject, Expiration, Guaranteed, " +
		  "SelectorAtBroker, Unfiltered, VirtualClock, " +
		  "CreationTime, PreviousBrokerClientId, RestoreToBrokerClientId, " +
		    "TimeToExpire, SMOEnabled, inDoubtProxies from " + m_db.table("Subscriptions");

     Statement stmt = con.createStatement();

     ResultSet rs = stmt.executeQuery(select);

     int count = 0;

     while (rs.next()) 
     {
       count ++;

       SubDBData subdata = new SubDBData();

       subdata.cid = rs.getString(1);
       subdata.subject = rs.getString(2);
       
       subdata.expireTime = rs.getTimestamp(3);
       subdata.guaranteed = rs.getBoolean(4);
       subdata.isSelectorAtBroker = rs.getBoolean(5);
       // A NULL SelectorAtBroker is read as false; the reinsert writes this value back, so NULL
       // never survives the upgrade.
       if (rs.wasNull()) subdata.isSelectorAtBroker = false;
       subdata.unfiltered = rs.getBoolean(6);
       // A NULL Unfiltered is read as true, unlike SelectorAtBroker; the reinsert stores true for
       // these rows.
       if (rs.wasNull()) subdata.unfiltered = true;
       subdata.virtualClockStr = rs.getString(7);
       subdata.creationTime = rs.getString(8);
       subdata.previousBrokerCID = rs.getString(9);
       subdata.restoreToBrokerCID = rs.getString(10);
       subdata.tteStr = rs.getString(11);

       subdata.isSMOEnabled = rs.getBoolean(12);

       // get inDoubtProxies
       subdata.inDoubtProxies = rs.getBytes(13);

       // ClientId is stored as a string but must parse as a long; a non-numeric id throws
       // NumberFormatException, which is not caught by the SQLException handler below.
       long cid = Long.parseLong (subdata.cid);

       // get Vector of subs for this cid
       Vector vdata = (Vector) subs.get(new Long (cid));
       if (vdata == null)
       {
	vdata = new Vector();
	subs.put(new Long (cid), vdata);
      }

       vdata.addElement(subdata);
     }
     rs.close();
     stmt.close();

     if (listener != null) 
       listener.upgradingSchema("Subscriptions: read " + count + " subscriptions");
     
     if (DEBUG) debug("Subscriptions: read " + count + " subscriptions");
   }
   catch (SQLException ex)
   {
     m_db.handleSQLException(ex);
   }
   finally 
   {
     // The connection is released even when reading fails; handleSQLException decides whether the
     // upgrade stops.
     m_db.releaseInternalConnection();
   }	

   // 3) update Subscriptions with the inDoubtProxies information
   
   if (DEBUG) debug ("Subscriptions: updating InDoubtProxiesV7");
   if (listener != null) listener.upgradingSchema("Subscriptions: updating InDoubtProxiesV7");

   con = m_db.acquireInternalConnection();

   try 
   {
     PreparedStatement pst = con.prepareStatement("update "
						  + m_db.table("Subscriptions") + " set InDoubtProxiesV7 = ? " + 
						  "where ClientId = ? and Subject = ? ");

     con.setAutoCommit(false);
     int count = 0;
     Iterator i = subs.keySet().iterator();

     int numUpdated = 0;

     // XXX perf - could be more efficient if we updated all
     // subscriptions at a time.

     while (i.hasNext())
     {
       Long cid = (Long) i.next();
       Vector subdata = (Vector) subs.get(cid);
            
       Iterator iter = subdata.iterator();
       while (iter.hasNext())
       {
	// XXX perf - pool the streams
	 
	 SubDBData data = (SubDBData) iter.next();

	 // Rows without in-doubt proxies are skipped, leaving InDoubtProxiesV7 NULL for them.
	 if ( data.inDoubtProxies != null ) 
	 {
	   // Drivers without setBytes support get the bytes as a stream whose length is the full array
	   // size.
	   if (m_db.m_dbsetbytes)
	   {
	     pst.setBytes(1, data.inDoubtProxies);
	   }
	   else
	   {
	     ByteArrayInputStream ba = new ByteArrayInputStream( data.inDoubtProxies);
	     ba.reset();
	     pst.setBinaryStream(1, ba, ba.available());
	   }

	   pst.setString(2, data.cid);
	   pst.setString(3, data.subject);
         
	   // ClientId and Subject together are expected to pick one row; more than one is only logged
	   // under debug.
	   int rc = pst.executeUpdate();
	   count += rc;
	   numUpdated += rc;

	   if (DEBUG && rc > 1) 
	     debug ("Subscriptions: updating InDoubtProxiesV7; rowCount= " + rc +
		    " cid= " + data.cid + " Subject= " + data.subject);
         
	   // Commits every 1000 changed rows while count lands exactly on a multiple of 1000; an
	   // update that matches several rows can step past the mark, and then the commit waits for
	   // the final one.
	   if ( (count % 1000)  == 0)
	   {
	     con.commit();
	     count = 0;
	   }
	 }
       }	
     }
     
     // Commits whatever remains below the batch size.
     con.commit();
     count = 0;
     pst.close();

     if (listener != null) listener.upgradingSchema("Subscriptions: updating InDoubtProxiesV7; numUpdated= " + numUpdated);
     if (DEBUG) debug ("Subscriptions: updating InDoubtProxiesV7; numUpdated= " + numUpdated);
   }
   catch (SQLException ex)
   {
     m_db.handleSQLException(ex);
   }
   finally 
   {
     // Auto-commit is restored even on failure, because the internal connection is handed back to
     // be reused.
     try { con.setAutoCommit(true); } catch (SQLException ignore) { }
     m_db.releaseInternalConnection();
   }	

   // 4) drop column InDoubtProxies
   if (DEBUG) debug ("Subscriptions: dropping column InDoubtProxies");
   if (listener != null) listener.upgradingSchema("Subscriptions: dropping column InDoubtProxies");
   
   Vector vdropcol = new Vector();
   // Dropped only after the copy above has been committed into InDoubtProxiesV7.
   vdropcol.addElement(m_db.makeColumnDrop("InDoubtProxies"));
   m_db.alterTable ( "Subscriptions", vdropcol);

   // 5) add SubjectBits to Subscriptions.

   if (listener != null) listener.upgradingSchema("Subscriptions: adding column SubjectBits");
   if (DEBUG) debug ("Subscriptions: adding column SubjectBits");

   Vector vaddcol2 = new Vector();
   vaddcol2.addElement(m_db.makeColumnDef("SubjectBits", m_schemadef.longvarbin));
   m_db.alterTable ( "Subscriptions", vaddcol2);


   // 6) init SubjectBits where it is clientid and same other subscription info

   con = m_db.acquireInternalConnection();
   
   try 
   {
     if (listener != null) listener.upgradingSchema("Subscriptions: initializing SubjectBits");
     if (DEBUG) debug ("Subscriptions: initializing SubjectBits");

     // Rows are rebuilt by deleting every subscription of a client id and reinserting them from
     // the map, so the map read earlier must hold every row for that id or rows are lost.
     PreparedStatement pstdel = con.prepareStatement("delete from "
						     + m_db.table("Subscriptions") + " where ClientId = ? ");

     // Subject is not in the column list; each row now carries the serialized subject in
     // SubjectBits, and the Subject column is dropped at the end.
     PreparedStatement pstins = con.prepareStatement("insert into "
						     + m_db.table("Subscriptions") + "(ClientId, SubjectBits, Expiration, " +
					    "Guaranteed, SelectorAtBroker, Unfiltered, VirtualClock, CreationTime, " +
					     "PreviousBrokerClientId, RestoreToBrokerClientId, TimeToExpire, SMOEnabled, " +
						     "InDoubtProxiesV7) " + 
						     " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
     
     con.setAutoCommit(false);
     int count = 0;

     // perf-note: for every cid row we might have 1000s of subscriptions to write
     // at that point we should commit.
     
     Iterator i = subs.keySet().iterator();

     int numUpdated = 0;

     // XXX perf - could be more efficient if we updated all
     // subscriptions at a time.

     while (i.hasNext())
     {
       Long cid = (Long) i.next();
       Vector subdata = (Vector) subs.get(cid);

       // delete all subscriptions for this cid
       pstdel.setString(1, String.valueOf(cid));
       int rc = pstdel.executeUpdate();
       count += rc;	 

       Iterator iter = subdata.iterator();

       while (iter.hasNext())
       {
	 SubDBData data = (SubDBData) iter.next();	 

	 pstins.setString(1, data.cid);

	 // The subject string is turned into its serialized form; the buffer is sized from
	 // getSerializedLength so the whole serialized subject fits.
	 ISubject tempsubimpl = new Subject(data.subject);

         EnhancedByteArrayOutputStream ostream =
          new EnhancedByteArrayOutputStream(tempsubimpl.getSerializedLength());

	 try
	 {
           tempsubimpl.writeToStream(ostream);
         }
	 catch (IOException ex)
	 {
           // A serialization failure is rethrown as EDatabaseException, which ends the upgrade
           // part way through.
           throw new EDatabaseException(ex.toString());
         }

	 if (m_db.m_dbsetbytes)
	 {
	   // The whole buffer from getBuffer is stored; this relies on its length matching the
	   // serialized length given to the constructor.
	   pstins.setBytes(2, ostream.getBuffer());
	 }
	 else
	 {
	   ByteArrayInputStream ba = new ByteArrayInputStream( ostream.getBuffer());
	   ba.reset();
	   pstins.setBinaryStream(2, ba, ba.available());
	 }

	 // A null expiration must be written as a typed NULL.
	 if (data.expireTime == null) 
	 {
	   
	   //
	   // In order to set the stored expiration time to null, the
	   // driver must be told the correct type.  Java.sql.Date
	   // and java.sql.Timestamp are subclasses of
	   // java.util.Date, so they both end up having their full
	   // type information lost when inserted into a database
	   // column that expects a java.util.Date or similar
	   // subclass (e.g.:java.sql.Timestamp).  However, since
	   // neither Date nor Timestamp are valid for cancelling the
	   // stored value of a date column, we need to pick one and
	   // tell the driver to use it.  Here we use java.sql.Timestamp
	   // if it's supported, otherwise java.sql.Date.
	   //
	   if (m_db.m_dbsettstamp) {
	     pstins.setNull(3, Types.TIMESTAMP);
	   } else {
	     pstins.setNull(3, Types.DATE);
	   }
	 }
	 else 
	 { 
	   if (m_db.m_dbsettstamp)
	   {
	     pstins.setTimestamp(3, data.expireTime);
	   }
	   else
	   {
	     pstins.setDate(3, new Date(data.expireTime.getTime()));
	   }
	 }

	 pstins.setBoolean(4, data.guaranteed);
	 pstins.setBoolean(5, data.isSelectorAtBroker);
	 pstins.setBoolean(6, data.unfiltered);
	 pstins.setString(7, data.virtualClockStr);
	 pstins.setString(8, data.creationTime);
	 pstins.setString(9, data.previousBrokerCID);
	 pstins.setString(10, data.restoreToBrokerCID); 
	 pstins.setString(11, data.tteStr);
	 pstins.setBoolean(12, data.isSMOEnabled);

	 if (data.inDoubtProxies == null) 
	 {
	   // Missing in-doubt proxies are written as a typed VARBINARY NULL.
	   pstins.setNull(13, Types.VARBINARY);
	 }
	 else 
	 {
	   if (m_db.m_dbsetbytes)
	   {
	     pstins.setBytes(13, data.inDoubtProxies);
	   }
	   else
	   {
	     ByteArrayInputStream ba = new ByteArrayInputStream( data.inDoubtProxies);
	     ba.reset();
	     pstins.setBinaryStream(13, ba, ba.available());
	   }
	 }
	 
	 rc = pstins.executeUpdate();

	 count += 1;
	 numUpdated += 1;
       }

       // perf-note: commit after every 1000 items have been written
       
       if (count >= 1000)
       {
	 con.commit();
	 count = 0;
       }
	
     }
     
     con.commit();
     count = 0;
     con.setAutoCommit(true);

     pstdel.close();
     pstins.close();

     if (DEBUG) debug ("Subscriptions: initializing SubjectBits; numUpdated= " + numUpdated);
     if (listener != null) listener.upgradingSchema("Subscriptions: initializing SubjectBits; numUpdated= " + numUpdated);
   }
   catch (SQLException ex)
   {
     m_db.handleSQLException(ex);
   }
   finally 
   {
     try { con.rollback(); } catch (SQLException ignore) { }
     try { con.setAutoCommit(true); } catch (SQLException ignore) { }

     Object selectorenum = null;
     
     m_db.releaseInternalConnection();
   }	

   // 6) drop and recreate index for Selectors

   if (DEBUG) debug ("Selectors: recreating index for Selectors");
   if (listener != null) listener.upgradingSchema("Selectors: recreating index for selectors");
   // The Selectors index is dropped and rebuilt from the current table definition before the
   // column changes.
   m_db.dropIndex("SelIdx","Selectors");
   ITableDef table = m_schemadef.getTableDef("Selectors");
   table.createIndexes();

   // 5) alter Selector table add SubjectBits

   if (DEBUG) debug ("Selectors: adding column SubjectBits");
   if (listener != null) listener.upgradingSchema("Selectors: adding column SubjectBits");

   Vector vaddcol3 = new Vector();
   vaddcol3.addElement(m_db.makeColumnDef("SubjectBits", m_schemadef.longvarbin));
   m_db.alterTable ( "Selectors", vaddcol3);

   // 6) update SubjectBits where it is clientid and same other subscription info

   if (DEBUG) debug ("Selectors: initializing SubjectBits");
   if (listener != null) listener.upgradingSchema("Selectors: initializing SubjectBits");

   con = m_db.acquireInternalConnection();

   try
   {
     if(DEBUG) debug("Selectors: getting selectors data");

     HashMap selectors = new HashMap();
     String select = "select ClientId, Subject, Selector from " + m_db.table("Selectors");

     // One selector row as read under the V6 schema; Selectors is rebuilt with the same
     // delete-and-reinsert approach used for Subscriptions.
     class SelDBData
     {
       String cid;
       String subject;
       String selector;
     }

     Statement stmt = con.createStatement();
     ResultSet rs = stmt.executeQuery(select);

     int count = 0;

     while (rs.next()) 
     {
       count ++;

       SelDBData selectordata = new SelDBData();

       selectordata.cid = rs.getString(1);
       selectordata.subject = rs.getString(2);
       selectordata.selector = rs.getString(3);

       // A non-numeric ClientId throws NumberFormatException here as well.
       long cid = Long.parseLong (selectordata.cid);

       // get Vector of selectors for this cid
       Vector vdata = (Vector) selectors.get(new Long (cid));
       if (vdata == null)
       {
	vdata = new Vector();
	selectors.put(new Long (cid), vdata);
      }

       vdata.addElement(selectordata);
     }
     rs.close();
     stmt.close();

     if (DEBUG) debug ("Selectors: read " + count + " selectors");

     con.setAutoCommit(false);
     int count3 = 0;

     PreparedStatement  pstdel = con.prepareStatement("delete from "
						      + m_db.table("Selectors") + " where ClientId = ? ");

     PreparedStatement  pstins = con.prepareStatement("insert into "
						      + m_db.table("Selectors") + "(ClientId, SubjectBits, Selector) " + 
						      " values (?, ?, ?)");
	    
     int numUpdated = 0;

     // perf-note: for every cid row we might have at least 100s of selectors to write
     // at that point we should commit.
	 
     Iterator i = selectors.keySet().iterator();
     
     while (i.hasNext())
     {
       Long aCID = (Long) i.next();
       Vector selectordata = (Vector) selectors.get(aCID);	

       // delete all selectors for this cid
	  
       pstdel.setString(1, String.valueOf(aCID));
       int rc = pstdel.executeUpdate();
       count3 += rc;

       Iterator iter2 = selectordata.iterator();

       while (iter2.hasNext())
       {
	 SelDBData data = (SelDBData) iter2.next();	 
	 pstins.setString(1, data.cid);

	 ISubject tempsubimpl = new Subject(data.subject);

         EnhancedByteArrayOutputStream ostream =
          new EnhancedByteArrayOutputStream(tempsubimpl.getSerializedLength());

	 try
	 {
           tempsubimpl.writeToStream(ostream);
         }
	 catch (IOException ex)
	 {
           throw new EDatabaseException(ex.toString());
         }

	 if (m_db.m_dbsetbytes)
	 {
	   pstins.setBytes(2, ostream.getBuffer());
	 }
	 else
	 {
	   ByteArrayInputStream ba = new ByteArrayInputStream( ostream.getBuffer());
	   ba.reset();
	   pstins.setBinaryStream(2, ba, ba.available());
	 }

	 pstins.setString(3, data.selector);
	      
	 rc = pstins.executeUpdate();

	 count3 += 1;
	 numUpdated += 1;
       }

       // perf-note: commit after every 1000 items have been written

       if (count3 >= 1000)
       {
	 con.commit();
	 count3 = 0;
       } 	
     }

     con.commit();
     count3 = 0;
     con.setAutoCommit(true);

     pstdel.close();
     pstins.close();

     if (DEBUG) debug ("Selectors: initializing SubjectBits; numUpdated= " + numUpdated);
     if (listener != null) listener.upgradingSchema("Selectors: initializing SubjectBits; numUpdated= " + numUpdated);
   }
   catch (SQLException ex)
   {
     m_db.handleSQLException(ex);
   }
   finally 
   {
     try { con.rollback(); } catch (SQLException ignore) { }
     try { con.setAutoCommit(true); } catch (SQLException ignore) { }
     m_db.releaseInternalConnection();
   }	

   // 7) drop column Subject

   if (DEBUG) debug ("Subscriptions: dropping column Subject");
   if (listener != null) listener.upgradingSchema("Subscriptions: dropping column Subject");

   Vector vdropcolSub = new Vector();
   // Subject is dropped only after both tables hold SubjectBits for every row read.
   vdropcolSub.addElement(m_db.makeColumnDrop("Subject"));
   m_db.alterTable ( "Subscriptions", vdropcolSub);

   if (DEBUG) debug ("Selectors: dropping column Subject");
   if (listener != null) listener.upgradingSchema("Selectors: dropping column Subject");

   Vector vdropcolSubFromsel = new Vector();
   vdropcolSubFromsel.addElement(m_db.makeColumnDrop("Subject"));
   m_db.alterTable ( "Selectors", vdropcolSubFromsel);

   // 8) add column UndelSubjectIds to UndelMsgs

   if (DEBUG) debug ("UndelMsgs: adding column UndelSubjectIds");
   if (listener != null) listener.upgradingSchema("UndelMsgs: adding column UndelSubjectIds");

   Vector vaddcolToUndelMsgs = new Vector();
   vaddcolToUndelMsgs.addElement(m_db.makeColumnDef("UndelSubjectIds", m_schemadef.longvarbin));
   // UndelMsgs only gains a new column; no existing rows are filled in.
   m_db.alterTable ( "UndelMsgs", vaddcolToUndelMsgs);
   
   if (DEBUG) debug ("Completed ");
   
}
}
