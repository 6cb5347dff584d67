/*
 * Defines the broker's base relational schema as a set of table definitions, and creates, drops
 * and upgrades it through a JDBCDatabase. The constructor turns JDBC type codes into column type
 * strings for this database once. It then registers one inner table definition per table in a map
 * keyed by table name. Each definition builds its column list from those shared type strings when
 * asked, and createAll and dropAll walk the map to create each table and then its indexes, or to
 * drop both. The DD tables are handled by a separate DbSchemaDD that exists only when a broker
 * name is supplied, and listener changes are forwarded to it.
 */
package progress.message.dbsc.sql;

import java.sql.Types;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import progress.message.db.EBrokerNameTooLong;
import progress.message.db.EDatabaseException;
import progress.message.db.jdbc.JDBCDatabase;
import progress.message.dbsc.ISchemaDef;
import progress.message.dbsc.IStatusListener;
import progress.message.dbsc.SchemaDefBase;

/**
 * Create a default database schema, 
 * using the database module. Note that createAll does not create DD tables.
 */
public class DbSchemaBasic extends SchemaDefBase 
implements ISchemaDef {
  /**
   * Table definitions keyed by table name. Because this is a TreeMap, createAll and dropAll visit
   * them in ascending String order (BrokerDBVer first, then BrokerInfo, and so on to UserIdMapping
   * last), not in the order the constructor adds them. Lookups are case-sensitive.
   */
  @SuppressWarnings("rawtypes")
  TreeMap m_tdefs;
  /**
   * Shared by every inner table definition for type strings, column definitions and all DDL calls.
   */
  JDBCDatabase m_db;
  /**
   * Null when the single-argument constructor is used. setStatusListener checks for null, but
   * createDD, dropDD and upgradeDD call it directly, so they need the two-argument constructor.
   */
  DbSchemaDD m_ddSchema;
  // commonly used schema script types
  public String bigintType;
  public String intType;
  public String timeType;
  public String longvarbin;
  public String bitType;
  public String binaryType;
  public String varbin2000;
  public String varchar12;
  public String varchar24;
  public String varchar64;
  public String varchar128;
  public String varchar254;
  public String varchar256;
  public String varchar512;
  public String varchar1024;
  public static final int MESSAGES_TABLE_OVERHEAD = 124;
  public static final int UNDELMSGS_TABLE_OVERHEAD = 87;
   
  /**
   * Runs the single-argument constructor first so the type strings and table map exist, then adds
   * the DD schema for the given broker name, which the DD methods rely on.
   */
  @SuppressWarnings("rawtypes")
  public
  DbSchemaBasic (JDBCDatabase db, String brokerName) {
    this(db);
    m_ddSchema = new DbSchemaDD(db, brokerName);
  }

  /**
   * Builds the table definitions without a DD schema.
   * @param db the database used to create the tables
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public DbSchemaBasic (JDBCDatabase db) {
    m_db = db;
    // create commonly used schema script types
    bigintType = db.makeType(Types.VARCHAR, 24);
    intType = db.makeType(Types.INTEGER);
    timeType = db.makeType(Types.TIMESTAMP);
    longvarbin = db.makeType(Types.LONGVARBINARY);
    bitType = db.makeType(Types.BIT);
    binaryType = db.makeType(Types.BINARY);
    varbin2000 = db.makeType(Types.VARBINARY, 2000);
    varchar12 = db.makeType(Types.VARCHAR, 12);
    varchar24 = db.makeType(Types.VARCHAR, 24);
    varchar64 = db.makeType(Types.VARCHAR, 64);
    varchar128 = db.makeType(Types.VARCHAR, 128);
    varchar254 = db.makeType(Types.VARCHAR, 254);
    varchar256 = db.makeType(Types.VARCHAR, 256);
    varchar512 = db.makeType(Types.VARCHAR, 512);
    varchar1024 = db.makeType(Types.VARCHAR, 1024);
    
    // Each definition is stored under its own getName(). A second definition with the same name
    // would replace the first; the seventeen names registered below are all distinct.
    m_tdefs = new TreeMap(); 
    // populate the table defs
    ITableDef tdef;
    tdef = new TableDefBrokerDBVer();
    m_tdefs.put(tdef.getName(), tdef);
    tdef = new TableDefBrokerInfo();
    m_tdefs.put(tdef.getName(), tdef);
    tdef = new TableDefBrokerMode();
    m_tdefs.put(tdef.getName(), tdef);
    tdef = new TableDefLogTime();
    m_tdefs.put(tdef.getName(), tdef);
    tdef = new TableDefMessages();
    m_tdefs.put(tdef.getName(), tdef);
    tdef = new TableDefQMessages();
    m_tdefs.put(tdef.getName(), tdef);
    tdef = new TableDefRBRegistry();
    m_tdefs.put(tdef.getName(), tdef);
    tdef = new TableDefRouteInfo();
    m_tdefs.put(tdef.getName(), tdef);
    tdef = new TableDefSelectors();
    m_tdefs.put(tdef.getName(), tdef);
    tdef = new TableDefCounters();
    m_tdefs.put(tdef.getName(), tdef);
    tdef = new TableDefQCounters();
    m_tdefs.put(tdef.getName(), tdef);
    tdef = new TableDefSubscriptions();
    m_tdefs.put(tdef.getName(), tdef);
    tdef = new TableDefSyncPoint();
    m_tdefs.put(tdef.getName(), tdef);
    tdef = new TableDefUndelMsgs();
    m_tdefs.put(tdef.getName(), tdef);
    tdef = new TableDefUserIdMapping();
    m_tdefs.put(tdef.getName(), tdef);
    tdef = new TableDefBrokerQoPCipher();
    m_tdefs.put(tdef.getName(), tdef);
    tdef = new TableDefBrokerState();
    m_tdefs.put(tdef.getName(), tdef);
  }

  /**
   * Returns the definition registered under an exact, case-sensitive table name, or null when none
   * matches. For example, "Messages" yields the Messages definition while "messages" yields null.
   */
  public
  ITableDef getTableDef( String tableName) 
    throws EDatabaseException {
    return (ITableDef) m_tdefs.get(tableName);
  }

  /**
   * Stores the listener in the base class, then passes it to the DD schema when one exists, so
   * table, index and DD progress all reach the same listener.
   */
  public 
  void setStatusListener(IStatusListener sl) {
    super.setStatusListener(sl);
    if (m_ddSchema != null)
      m_ddSchema.setStatusListener(sl);
  }
  
  @SuppressWarnings("rawtypes")
  public
  void createAll() 
    throws EDatabaseException, EBrokerNameTooLong {
    ITableDef tdef;
    // Tables are taken in ascending name order, and each table is created before its indexes
    // because the indexes refer to the new table's columns. An exception from either call ends the
    // loop and leaves the tables already created in place. A false result from an index create is
    // only reported through notifyIndexNotCreated and does not stop the loop.
    for(Iterator it = m_tdefs.keySet().iterator(); it.hasNext();) {
      tdef = (ITableDef)m_tdefs.get((String) it.next());
      tdef.createTable();
      tdef.createIndexes();
    }
  }

  public 
  void createDD() 
    throws EDatabaseException, EBrokerNameTooLong {
    // Delegates to the DD schema; see m_ddSchema for when that object exists.
    m_ddSchema.createDD();
  }
  
  @SuppressWarnings("rawtypes")
  public 
  void dropAll() {
    // Drops every table in name order, each together with the indexes its definition names. Unlike
    // createAll, this declares no checked exceptions.
    for(Iterator it = m_tdefs.keySet().iterator(); it.hasNext();) {
      ITableDef tdef = (ITableDef)m_tdefs.get((String) it.next());
      tdef.drop();
    }
  }

  public 
  void dropDD() {
    m_ddSchema.dropDD();
  }
  
  public 
  void upgradeAll(int fromVer) 
    throws EDatabaseException {
    // Gives the database and this schema object to UpgradeHelperV6ToV7, which can then use this
    // schema's public type strings and getTableDef.
    new UpgradeHelperV6ToV7(m_db, this).doUpgrade();
  }

  public 
  void upgradeDD(int fromVer) 
    throws EDatabaseException {
    // Passes the starting version on to the DD schema's own upgrade.
    m_ddSchema.upgradeDD(fromVer);
  }
  
  /**
   * Common base for the table definitions. As an inner class, each subclass reads m_db and the
   * type strings of the enclosing schema. Subclasses supply the column list and index names;
   * createTable and drop are shared, and createIndexes stays a no-op unless a subclass overrides
   * it.
   */
  abstract
  class TDefBase 
  implements ITableDef {
    String m_name;
    TDefBase(String name) {
      m_name = name;
    }
    
    public
    String getName() {
      return m_name;
    }
    
    /**
     * Builds a new list on each call; the list order is the column order handed to
     * m_db.createTable.
     */
    public abstract
    Vector getColumns();

    /**
     * Names of the indexes removed by drop; null means the table has none.
     */
    public abstract
    Vector getIndexNames();

    public 
    void createTable() 
    throws EDatabaseException, EBrokerNameTooLong {
      // notify status
      notifyTableCreate(m_name);
      // The notification goes out before the DDL, so a listener already knows which table was in
      // progress if createTable throws.
      m_db.createTable(m_name, getColumns());
    }

    public 
    void drop() {
      // drop table
      m_db.dropTable(m_name);
      // drop indexes
      Vector<String> indxNames = getIndexNames();
      // Runs after the table drop. A null list, as returned by the nine definitions without
      // indexes, skips this step. Each index is dropped by name together with its owning table
      // name.
      if (null != indxNames) {
        for (Iterator<String> it = indxNames.iterator(); it.hasNext();) {
          String idxName = (String) it.next();
          m_db.dropIndex(idxName, m_name);
        }
      }
    }

    public 
    void createIndexes() 
    throws EDatabaseException {
      // default is no indexes -- concrete classes will override  
    }
  }
  
  /**
   * Version record table holding five integer columns and a 64-character release name, with no
   * indexes.
   */
  class TableDefBrokerDBVer 
  extends TDefBase {
    TableDefBrokerDBVer() {
      super("BrokerDBVer");
    }

    public
    Vector getColumns() {
      Vector cdefs = new Vector();
      cdefs.addElement(m_db.makeColumnDef("MajorVersion", intType));
      cdefs.addElement(m_db.makeColumnDef("MinorVersion", intType));
      cdefs.addElement(m_db.makeColumnDef("RelDBVersion", intType));
      cdefs.addElement(m_db.makeColumnDef("AbsDBVersion", intType));
      cdefs.addElement(m_db.makeColumnDef("BuildNumber", intType));
      cdefs.addElement(m_db.makeColumnDef("ReleaseName", varchar64));
      
      return cdefs;
    }
    
    public
    Vector getIndexNames() {
      return null;
    }
  }

  /**
   * All three counters use bigintType, so they are stored as VARCHAR(24) text.
   */
  class TableDefCounters 
  extends TDefBase {
    TableDefCounters() {
      super("Counters");
    }

    public
    Vector getColumns() {
      Vector cdefs = new Vector();
      cdefs.addElement(m_db.makeColumnDef("SequenceNumber", bigintType));
      cdefs.addElement(m_db.makeColumnDef("TopicDBSize", bigintType));
      cdefs.addElement(m_db.makeColumnDef("MessageId", bigintType));
      
      return cdefs;
    }
    
    public
    Vector getIndexNames() {
      return null;
    }
  }

  /**
   * A single text counter column, MessageId, with no indexes.
   */
  class TableDefQCounters 
  extends TDefBase {
    TableDefQCounters() {
      super("QCounters");
    }

    public
    Vector getColumns() {
      Vector cdefs = new Vector();
      cdefs.addElement(m_db.makeColumnDef("MessageId", bigintType));
      
      return cdefs;
    }
    
    public
    Vector getIndexNames() {
      return null;
    }
  }

  /**
   * One integer column holding the last broker state, with no indexes.
   */
  class TableDefBrokerState 
  extends TDefBase {
    TableDefBrokerState() {
      super("BrokerState");
    }

    public
    Vector getColumns() {
      Vector cdefs = new Vector();
      cdefs.addElement(m_db.makeColumnDef("LastBrokerState", intType));      
      return cdefs;
    }
    
    public
    Vector getIndexNames() {
      return null;
    }
  }

  class TableDefMessages 
  extends TDefBase {
    TableDefMessages() {
      super("Messages");
    }

    /**
     * Creates two single-column indexes, on MessageId and on JMSMessageID. If the first
     * createIndex returns false, it is reported and the second is still attempted. These names
     * must match getIndexNames so that drop removes them.
     */
    public void createIndexes() throws EDatabaseException {
      notifyIndexCreate("MsgIdx");
      if (! m_db.createIndex("MsgIdx", "Messages", "MessageId", "")) {
        notifyIndexNotCreated("MsgIdx");
      }
      notifyIndexCreate("MsgIdx2");
      if (! m_db.createIndex("MsgIdx2", "Messages", "JMSMessageID", "")) {
        notifyIndexNotCreated("MsgIdx2");
      }
    }

    public
    Vector getIndexNames() {
      Vector names = new Vector();
      names.addElement("MsgIdx");
      names.addElement("MsgIdx2");
      return names;
    }

    public
    Vector getColumns() {
      Vector cdefs = new Vector();
      // MessageId is the primary key. SequenceNumber and MessageSize are also not null, while
      // Expiration, JMSMessageID and MessageBody may be null.
      cdefs.addElement(m_db.makeColumnDef("MessageId", bigintType,
          "not null primary key"));
      cdefs.addElement(m_db.makeColumnDef("SequenceNumber", bigintType,
      "not null"));
      cdefs.addElement(m_db.makeColumnDef("MessageSize", intType,
      "not null"));
      cdefs.addElement(m_db.makeColumnDef("Expiration", timeType));
      cdefs.addElement(m_db.makeColumnDef("JMSMessageID", varchar64));
      cdefs.addElement(m_db.makeColumnDef("MessageBody", longvarbin));
      
      return cdefs;
    }
  }
  
  class TableDefUserIdMapping 
  extends TDefBase {
    TableDefUserIdMapping() {
      super("UserIdMapping");
    }

    /**
     * Indexes ClientId under the name UidIdx, the same name getIndexNames returns for dropping.
     */
    public void createIndexes() throws EDatabaseException {
      notifyIndexCreate("UidIdx");
      if (! m_db.createIndex("UidIdx", "UserIdMapping", "ClientId", "")) {
        notifyIndexNotCreated("UidIdx");
      }
    }

    public
    Vector getIndexNames() {
      Vector names = new Vector();
      names.addElement("UidIdx");
      return names;
    }

    public
    Vector getColumns() {
      Vector cdefs = new Vector();
      cdefs.addElement(m_db.makeColumnDef("UserId", varchar256));
      cdefs.addElement(m_db.makeColumnDef("AppId", varchar1024));
      // ClientId and LastConnectedTime use bigintType and so are stored as text.
      cdefs.addElement(m_db.makeColumnDef("ClientId", bigintType));
      cdefs.addElement(m_db.makeColumnDef("SecContext", longvarbin));
      cdefs.addElement(m_db.makeColumnDef("Interbroker", bitType));
      cdefs.addElement(m_db.makeColumnDef("LastConnectedTime", bigintType)); 
      return cdefs;
    }    
  }

  class TableDefSubscriptions 
  extends TDefBase {
    TableDefSubscriptions() {
      super("Subscriptions");
    }

    /**
     * Indexes ClientId with the single-column createIndex overload and an empty final argument, as
     * the Messages indexes do.
     */
    public void createIndexes() throws EDatabaseException {
      notifyIndexCreate("SubIdx");
      if (! m_db.createIndex("SubIdx", "Subscriptions", "ClientId", "")) {
        notifyIndexNotCreated("SubIdx");
      }
    }

    public
    Vector getIndexNames() {
      Vector names = new Vector();
      names.addElement("SubIdx");
      return names;
    }

    public
    Vector getColumns() {
      Vector cdefs = new Vector();
      cdefs.addElement(m_db.makeColumnDef("ClientId", bigintType));
      cdefs.addElement(m_db.makeColumnDef("Expiration", timeType));
      cdefs.addElement(m_db.makeColumnDef("TimeToExpire", bigintType));
      cdefs.addElement(m_db.makeColumnDef("Guaranteed", bitType));
      cdefs.addElement(m_db.makeColumnDef("SelectorAtBroker", bitType));
      cdefs.addElement(m_db.makeColumnDef("Unfiltered", bitType));
      cdefs.addElement(m_db.makeColumnDef("VirtualClock", bigintType));
      cdefs.addElement(m_db.makeColumnDef("CreationTime", bigintType));
      cdefs.addElement(m_db.makeColumnDef("PreviousBrokerClientId", bigintType));
      cdefs.addElement(m_db.makeColumnDef("RestoreToBrokerClientId", bigintType));
      cdefs.addElement(m_db.makeColumnDef("SMOEnabled", bitType));
      // Uses a fixed 2000-byte VARBINARY column, whereas SubjectBits uses the long binary type.
      cdefs.addElement(m_db.makeColumnDef("InDoubtProxiesV7", varbin2000));
      cdefs.addElement(m_db.makeColumnDef("SubjectBits", longvarbin));
      
      return cdefs;
    }
  }

  class TableDefSelectors 
  extends TDefBase {
    TableDefSelectors() {
      super("Selectors");
    }

    public void createIndexes() throws EDatabaseException {
      notifyIndexCreate("SelIdx");
      // Uses the column-array overload of createIndex, here with a single column.
      String[] cols = {"ClientId"};
      if (! m_db.createIndex("SelIdx", "Selectors", cols)) {
        notifyIndexNotCreated("SelIdx");
      }
    }

    public
    Vector getIndexNames() {
      Vector names = new Vector();
      names.addElement("SelIdx");
      return names;
    }

    public
    Vector getColumns() {
      Vector cdefs = new Vector();
      cdefs.addElement(m_db.makeColumnDef("ClientId", bigintType));
      cdefs.addElement(m_db.makeColumnDef("SubjectBits", longvarbin));
      cdefs.addElement(m_db.makeColumnDef("Selector", varchar1024));
      
      return cdefs;
    }
  }

  class TableDefUndelMsgs 
  extends TDefBase {
    TableDefUndelMsgs() {
      super("UndelMsgs");
    }

    public void createIndexes() throws EDatabaseException {
      notifyIndexCreate("UnDlMsgIdx1");
      if (! m_db.createIndex("UnDlMsgIdx1", "UndelMsgs", "MessageId", "")) {
        notifyIndexNotCreated("UnDlMsgIdx1");
      }
      notifyIndexCreate("UnDlMsgIdx2");
      // The second index is composite, on ClientId followed by MessageId. It is built with the
      // array overload that takes a boolean argument, here true.
      String[] cols = {"ClientId",  "MessageId"};
      if (! m_db.createIndex("UnDlMsgIdx2", "UndelMsgs", cols, true)) {
        notifyIndexNotCreated("UnDlMsgIdx2");
      }
    }

    public
    Vector getIndexNames() {
      Vector names = new Vector();
      names.addElement("UnDlMsgIdx1");
      names.addElement("UnDlMsgIdx2");
      return names;
    }

    public
    Vector getColumns() {
      Vector cdefs = new Vector();
      cdefs.addElement(m_db.makeColumnDef("ClientId", bigintType));
      cdefs.addElement(m_db.makeColumnDef("MessageId", bigintType));
      // SequenceNumber and MessageSize are the only not-null columns in this table.
      cdefs.addElement(m_db.makeColumnDef("SequenceNumber", bigintType, "not null"));
      cdefs.addElement(m_db.makeColumnDef("MessageSize", intType, "not null"));
      cdefs.addElement(m_db.makeColumnDef("Redelivery", bitType));
      cdefs.addElement(m_db.makeColumnDef("Expiration", timeType));
      cdefs.addElement(m_db.makeColumnDef("FromRemoteBroker", bitType));
      cdefs.addElement(m_db.makeColumnDef("Persistent", bitType));
      cdefs.addElement(m_db.makeColumnDef("UndelSubjectIds", longvarbin));
      
      return cdefs;
    }
  }

  class TableDefQMessages 
  extends TDefBase {
    TableDefQMessages() {
      super("QMessages");
    }

    public void createIndexes() throws EDatabaseException {
      notifyIndexCreate("QMsgIdx");
      // Indexes MessageId, which getColumns also declares as the primary key.
      if (! m_db.createIndex("QMsgIdx", "QMessages", "MessageId", "")) {
        notifyIndexNotCreated("QMsgIdx");
      }
    }

    public
    Vector getIndexNames() {
      Vector names = new Vector();
      names.addElement("QMsgIdx");
      return names;
    }

    public
    Vector getColumns() {
      Vector cdefs = new Vector();
      // MessageId is the primary key. QueueName allows up to 512 characters, and the body goes in
      // the long binary column.
      cdefs.addElement(m_db.makeColumnDef("MessageId", bigintType,
          "not null primary key"));
      cdefs.addElement(m_db.makeColumnDef("QueueName", varchar512));
      cdefs.addElement(m_db.makeColumnDef("Priority", intType));
      cdefs.addElement(m_db.makeColumnDef("Persistent", bitType));
      cdefs.addElement(m_db.makeColumnDef("Redelivery", bitType));
      cdefs.addElement(m_db.makeColumnDef("MsgSize", intType));
      cdefs.addElement(m_db.makeColumnDef("Expiration", timeType));
      cdefs.addElement(m_db.makeColumnDef("MessageBody", longvarbin));
      
      return cdefs;
    }
  }

  class TableDefRBRegistry 
  extends TDefBase {
    TableDefRBRegistry() {
      super("RBRegistry");
    }

    /**
     * Single-column index named RBRegCIDIdx, matching the name getIndexNames returns.
     */
    public void createIndexes() throws EDatabaseException {
      notifyIndexCreate("RBRegCIDIdx");
      if (! m_db.createIndex("RBRegCIDIdx", "RBRegistry", "ClientId", "")) {
        notifyIndexNotCreated("RBRegCIDIdx");
      }
    }

    public
    Vector getIndexNames() {
      Vector names = new Vector();
      names.addElement("RBRegCIDIdx");
      return names;
    }

    public
    Vector getColumns() {
      Vector cdefs = new Vector();
      cdefs.addElement(m_db.makeColumnDef("ClientID", bigintType,
          "not null primary key"));
      cdefs.addElement(m_db.makeColumnDef("URL", varchar256));
      cdefs.addElement(m_db.makeColumnDef("Node", varchar512));
      cdefs.addElement(m_db.makeColumnDef("Broker", varchar64));
      cdefs.addElement(m_db.makeColumnDef("UserName", varchar256));
      // The password is stored in a long binary column rather than a text column.
      cdefs.addElement(m_db.makeColumnDef("UserPassword", longvarbin));
      cdefs.addElement(m_db.makeColumnDef("FTPeerURL", varchar256));
  
      return cdefs;
    }
  }

  /**
   * Stores a file number and a position (text via bigintType), with no indexes.
   */
  class TableDefSyncPoint 
  extends TDefBase {
    TableDefSyncPoint() {
      super("SyncPoint");
    }

    public
    Vector getIndexNames() {
      return null;
    }
    
    public
    Vector getColumns() {
      Vector cdefs = new Vector();
      cdefs.addElement(m_db.makeColumnDef("FileNumber", intType));
      cdefs.addElement(m_db.makeColumnDef("Pos", bigintType));
      
      return cdefs;
    }
  }

  /**
   * One integer column named Smode, with no indexes.
   */
  class TableDefBrokerMode 
  extends TDefBase {
    TableDefBrokerMode() {
      super("BrokerMode");
    }

    public
    Vector getIndexNames() {
      return null;
    }

    public
    Vector getColumns() {
      Vector cdefs = new Vector();
      cdefs.addElement(m_db.makeColumnDef("Smode", intType));
      
      return cdefs;
    }
  }

  
  /**
   * Six text columns holding provider names, versions, a cipher transformation and a digest
   * algorithm, with no indexes.
   */
  class TableDefBrokerQoPCipher 
  extends TDefBase {
    TableDefBrokerQoPCipher() {
      super("BrokerQoPCipher");
    }

    public
    Vector getIndexNames() {
      return null;
    }

    public
    Vector getColumns() {
      Vector cdefs = new Vector();
      cdefs.addElement(m_db.makeColumnDef("CipherProviderName", varchar256));
      cdefs.addElement(m_db.makeColumnDef("CipherProviderVersion", varchar64));
      cdefs.addElement(m_db.makeColumnDef("CipherTransformation", varchar256));
      cdefs.addElement(m_db.makeColumnDef("DigestProviderName", varchar256));
      cdefs.addElement(m_db.makeColumnDef("DigestProviderVersion", varchar64));
      cdefs.addElement(m_db.makeColumnDef("DigestAlgorithm", varchar256));
      
      return cdefs;
    }
  }

  /**
   * Holds one 24-character time string, with no indexes.
   */
  class TableDefLogTime 
  extends TDefBase {
    TableDefLogTime() {
      super("LogTime");
    }

    public
    Vector getIndexNames() {
      return null;
    }

    public
    Vector getColumns() {
      Vector cdefs = new Vector();
      cdefs.addElement(m_db.makeColumnDef("TimeString", varchar24));
      
      return cdefs;
    }
  }

  /**
   * One integer column holding the last JMS connection id, with no indexes.
   */
  class TableDefBrokerInfo 
  extends TDefBase {
    TableDefBrokerInfo() {
      super("BrokerInfo");
    }

    public
    Vector getIndexNames() {
      return null;
    }

    public
    Vector getColumns() {
      Vector cdefs = new Vector();
      cdefs.addElement(m_db.makeColumnDef("LastJMSConnID", intType));
      
      return cdefs;
    }
  }

  class TableDefRouteInfo 
  extends TDefBase {
    TableDefRouteInfo() {
      super("RouteInfo");
    }

    public void createIndexes() throws EDatabaseException {
      notifyIndexCreate("NodeGlBRIdx");
      // Composite index over the three integer code columns in this order: RoutingNodeNameSCode,
      // GlobalNameSCode, BrokerNameSCode.
      String[] cols = {"RoutingNodeNameSCode", "GlobalNameSCode", "BrokerNameSCode"};
      if (! m_db.createIndex("NodeGlBRIdx", "Routeinfo", cols)) {
        notifyIndexNotCreated("NodeGlBRIdx");
      }
    }

    public
    Vector getIndexNames() {
      Vector names = new Vector();
      names.addElement("NodeGlBRIdx");
      return names;
    }

    public
    Vector getColumns() {
      Vector cdefs = new Vector();
      cdefs.addElement(m_db.makeColumnDef("RoutingNodeNameSCode", intType));
      cdefs.addElement(m_db.makeColumnDef("GlobalNameSCode", intType));
      cdefs.addElement(m_db.makeColumnDef("BrokerNameSCode", intType));
      cdefs.addElement(m_db.makeColumnDef("RoutingNodeName", varchar512));
      cdefs.addElement(m_db.makeColumnDef("GlobalName", varchar512));
      cdefs.addElement(m_db.makeColumnDef("BrokerName", varchar64));
      // ConnectionURLs is the only column whose type is made on the spot, as VARCHAR of length
      // 4000, rather than taken from a shared type field. This makeType call therefore runs again
      // on every getColumns call.
      cdefs.addElement(m_db.makeColumnDef("ConnectionURLs", m_db.makeType(Types.VARCHAR, 4000)));
      cdefs.addElement(m_db.makeColumnDef("UserName", varchar64));
      cdefs.addElement(m_db.makeColumnDef("UserPassword", longvarbin));
      cdefs.addElement(m_db.makeColumnDef("LoadBalance", bitType));
      cdefs.addElement(m_db.makeColumnDef("Sequential", bitType));
      cdefs.addElement(m_db.makeColumnDef("Timeout", intType));
      cdefs.addElement(m_db.makeColumnDef("ForwardRoutings", bitType));
      cdefs.addElement(m_db.makeColumnDef("StaticRouting", bitType));
      cdefs.addElement(m_db.makeColumnDef("ConnectionBrokerName", varchar64));
      cdefs.addElement(m_db.makeColumnDef("CreateTime", timeType));
      cdefs.addElement(m_db.makeColumnDef("NetworkHops", intType));
      cdefs.addElement(m_db.makeColumnDef("SendingBrokerName", varchar1024));
      
      return cdefs;
    }
  }
}
