/*
 * Stores routing entries and a remote-broker registry in two SQL tables through JDBC prepared
 * statements built once by init, which must run before any other method. Route reads and writes go
 * through a dedicated connection with auto-commit off, guarded by a lock: each Tx method joins the
 * caller's transaction when the lock is held, or else takes the lock and opens an implicit
 * transaction that stays open until commit or rollback ends it. Remote-broker methods instead run
 * single statements prepared from the database's internal connection, bracketed by acquire and
 * release calls on that connection. Route rows store each name next to a code from
 * SubjectUtil.computeSCode, and remote-broker passwords are written and read back as two-byte
 * chars. SQL errors go to the database's handleSQLException, after a rollback on the transactional
 * path.
 */
package progress.message.dbq.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import progress.message.broker.RoutingConnectionInfo;
import progress.message.db.EDatabaseException;
import progress.message.db.jdbc.JDBCDatabase;
import progress.message.db.jdbc.SyncLock;
import progress.message.dbq.IRoutingDBQ;
import progress.message.gr.RouteInfo;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.SubjectUtil;

//
// This class implements the IRoutingDBQ interface for an SQL database.
//
public class RoutingDBQImplSQL extends DebugObject implements IRoutingDBQ
{
	//
	// Reference to JDBCDatabase object which is used for exclusive database
	// access and for connections.
	//
	private JDBCDatabase m_db = null;

	// misc. extended debugging
	boolean DEBUG1;

	/**
	 * Connection owned by this object for the route statements; init turns auto-commit off, so its
	 * work only becomes durable through commit and is undone by rollback.
	 */
	private Connection m_txConn = null;
	/**
	 * Guards the transaction on m_txConn; held either by a caller around several Tx calls or taken
	 * implicitly by checkTxLock.
	 */
	private SyncLock m_dbqLock = new SyncLock();
	/**
	 * True while checkTxLock, not the caller, took the lock; commit and rollback clear it and
	 * release the lock, so the lock stays held across Tx calls until one of them runs.
	 */
	private boolean m_implicitTx = false;
	// prepared statements; the "Tx" ones use the transaction connection
	private PreparedStatement m_getRoutes = null;
	/**
	 * Prepared on m_txConn in init; the Tx methods set and run them only after checkTxLock, so
	 * their shared parameter slots are filled under m_dbqLock.
	 */
	private PreparedStatement m_getRoutesTx = null;
	private PreparedStatement m_addRouteTx = null;
	private PreparedStatement m_addRouteWithConnectionTx = null;
	private PreparedStatement m_delRoutesByNodeGlobalTx = null;
	private PreparedStatement m_delRoutesByNodeGlobalBrokerTx = null;
	/**
	 * Prepared on the internal connection in init; the remote-broker methods use them between
	 * acquireAutoLock and releaseAutoLock.
	 */
	private PreparedStatement m_getRemoteBrokers = null;
	private PreparedStatement m_addRemoteBroker = null;
	private PreparedStatement m_delRemoteBroker = null;
	private PreparedStatement m_updateRemoteBroker = null;

	/**
	 * constructor is passed a JDBCDatabase object
	 * 
	 * @param db
	 */
	public RoutingDBQImplSQL(JDBCDatabase db) 
	{
		if (DebugState.GLOBAL_DEBUG_ON) {
			debugName("RoutingDBQImplSQL ");
		}
		// Bit 0x40 of the inherited debugFlags enables the extended transaction tracing, e.g.
		// flags 0x41 give true and 0x01 give false; it is read once here, so later flag changes do
		// not affect it.
		DEBUG1 = (debugFlags & 0x40) > 0;
		m_db = db;
	}

	/*
	 * Builds the SQL statements, opens the transaction connection and
	 * creates the prepared statements.
	 */
	public void init() throws EDatabaseException 
	{
		try {
			// The column order here fixes the indexes getRoutesInternal reads: 1 to 3 the names, 4
			// to 12 connection data, 13 CreateTime, 14 NetworkHops, 15 SendingBrokerName.
			String getRoutes =
				"select RoutingNodeName, GlobalName, BrokerName, "
					+ "ConnectionURLs, UserName, UserPassword, LoadBalance, Sequential, "
					+ "Timeout, ForwardRoutings, StaticRouting, ConnectionBrokerName, "
					+ "CreateTime, NetworkHops, SendingBrokerName from "
					+ m_db.table("RouteInfo");
			// Eighteen placeholders: three name codes, three names, nine connection columns, then
			// time, hops and sending broker; addRouteTx binds them in this order.
			String addRouteWithConnection =
				"insert into "
					+ m_db.table("RouteInfo")
					+ "(RoutingNodeNameSCode, GlobalNameSCode, BrokerNameSCode, "
					+ "RoutingNodeName, GlobalName, BrokerName, ConnectionURLs, "
					+ "UserName, UserPassword, LoadBalance, Sequential, Timeout, ForwardRoutings, "
					+ "StaticRouting, ConnectionBrokerName, CreateTime, NetworkHops, SendingBrokerName)"
					+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
			// Insert for routes without connection info; the connection columns are not listed,
			// and the timestamp is placeholder 7 of 9.
			String addRoute =
				"insert into "
					+ m_db.table("RouteInfo")
					+ "(RoutingNodeNameSCode, GlobalNameSCode, BrokerNameSCode, "
					+ "RoutingNodeName, GlobalName, BrokerName, CreateTime, NetworkHops, SendingBrokerName)"
					+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
			// Each name is matched both by its code and by its text, so a row only matches when
			// its stored codes were computed the same way addRouteTx computes them.
			String delRoutesNodeGlobal =
				"delete from "
					+ m_db.table("RouteInfo")
					+ " where RoutingNodeNameSCode = ? "
					+ "and GlobalNameSCode = ? "
					+ "and RoutingNodeName = ? "
					+ "and GlobalName = ?";
			// Adds the broker name to the match, narrowing the delete to one broker's routes for
			// the node and global name.
			String delRoutesNodeGlobalBroker =
				"delete from "
					+ m_db.table("RouteInfo")
					+ " where RoutingNodeNameSCode = ? "
					+ "and GlobalNameSCode = ? "
					+ "and BrokerNameSCode = ? "
					+ "and RoutingNodeName = ? " 
					+ "and GlobalName = ? "
					+ "and BrokerName = ?";
			// This column order matches the Object[7] layout getRemoteBrokers builds.
			String getRemoteBrokers =
				"select ClientID, URL, FTPeerURL, "
					+ "UserName, UserPassword, Node, Broker from "
					+ m_db.table("RBRegistry");
			// Binding positions follow this column list, not the parameter order of
			// addRemoteBroker, which takes node and broker before the user fields.
			String addRemoteBroker =
				"insert into "
					+ m_db.table("RBRegistry")
					+ "(ClientID, URL, FTPeerURL, UserName, UserPassword, Node, Broker)"
					+ " values ( ?, ?, ?, ?, ?, ?, ? )";
			String delRemoteBroker =
				"delete from "
					+ m_db.table("RBRegistry")
					+ " where ClientID = ?";

			// ClientID is the last placeholder, so the set columns are bound at 1 to 6.
			String updateRemoteBroker =
                "update "
                    + m_db.table("RBRegistry")
                    + " set URL = ?, FTPeerURL = ?, "
                    + "UserName = ?, UserPassword = ?, Node = ?, Broker = ? where ClientID = ?";

			// The internal connection is held only while statements are prepared on it, and the
			// finally releases it even if a prepare fails.
			Connection conn = m_db.acquireInternalConnection();

			// start a transaction
			m_txConn = m_db.newConnection();
			// With auto-commit off, several Tx calls form one unit that commit or rollback
			// finishes.
			m_txConn.setAutoCommit(false);

			try {
				m_getRoutes = conn.prepareStatement(getRoutes);
				m_getRoutesTx = m_txConn.prepareStatement(getRoutes);
				m_addRouteTx  = m_txConn.prepareStatement(addRoute);
				m_addRouteWithConnectionTx = m_txConn.prepareStatement(addRouteWithConnection);
				m_delRoutesByNodeGlobalTx = m_txConn.prepareStatement(delRoutesNodeGlobal);
				m_delRoutesByNodeGlobalBrokerTx = m_txConn.prepareStatement(delRoutesNodeGlobalBroker);
				m_getRemoteBrokers = conn.prepareStatement(getRemoteBrokers);
				m_addRemoteBroker = conn.prepareStatement(addRemoteBroker);
				m_delRemoteBroker = conn.prepareStatement(delRemoteBroker);
				m_updateRemoteBroker = conn.prepareStatement(updateRemoteBroker);

			} finally {
				m_db.releaseInternalConnection();
			}

		} catch (SQLException se) {
			// SQL failures from opening m_txConn or from preparing are passed to the database's
			// handler instead of leaving as SQLException.
			m_db.handleSQLException(se);
		}
	}
	
	/**
	 * The returned connection is discarded; these wrappers only pair acquire and release on the
	 * internal connection, and each caller releases in a finally.
	 */
	private void acquireAutoLock(){
		m_db.acquireInternalConnection();
	}
	private void releaseAutoLock(){
		m_db.releaseInternalConnection();
	}

	/*
	 * Returns a vector of references to RouteInfo objects.
	 */
	public Vector getRoutes() throws EDatabaseException 
	{
		if (DEBUG) debug("entering getRoutes");

		Vector routes = null;
		// The lock is taken here so the read and the commit run under one hold, which the finally
		// releases even if either throws.
		acquireLock();
		try {
			routes = getRoutesTx();
			// Ends the read transaction on m_txConn, which has auto-commit off.
			commit();
		} finally {
			releaseLock();
		}

		if (DEBUG) debug("leaving getRoutes");

		return routes;
	}

	/**
	 * Joins the caller's transaction when the lock is held; otherwise checkTxLock starts an
	 * implicit one that stays open, with the lock held, until the caller commits or rolls back.
	 */
	public Vector getRoutesTx() throws EDatabaseException 
	{
		Vector routes = null;
		if (DEBUG) debug("entering getRoutesTx");		
		
		checkTxLock();
		try {
			// The statement runs on m_txConn, so the read sees inserts and deletes made earlier in
			// the same open transaction.
			ResultSet rs = m_getRoutesTx.executeQuery();
			routes = getRoutesInternal(rs);
		} catch (SQLException e) {
			// Rollback runs before the handler so the transaction is ended, and an implicit lock
			// released, before the error is passed on; if the handler returns, null is returned.
			rollback();
			m_db.handleSQLException(e);
		}

		if (DEBUG)
			debug("leaving getRoutesTx; number of routes= "
				+ ((routes != null) ? ("" + routes.size()) : "???") );

		return routes;
	}

	//
	// Internal method that fetches rows from a result set and returns a vector
	// of RouteInfo objects
	private final Vector getRoutesInternal(ResultSet rs) throws SQLException {
		RoutingConnectionInfo conInfo = null;
		// Capacity 1000 only presizes the vector; more rows still fit.
		Vector result = new Vector(1000);
		String nodName = null;
		String glbName = null;
		String brName = null;
		
		// Each row yields one RouteInfo; an empty table gives an empty vector, not null.
		while (rs.next()) {
			RouteInfo curRouteInfo = new RouteInfo();

			nodName = rs.getString(1);
			curRouteInfo.setNodeName(nodName);
			
			glbName = rs.getString(2);
			curRouteInfo.setGlobalName(glbName);
			
			brName = rs.getString(3);
			// A null broker name becomes an empty string; the outbound and sending broker names
			// below are treated the same way.
			if(brName == null)
				brName = "";
				
			curRouteInfo.setBrokerName(brName);

			if (DEBUG) debug("getRoutes node= " + curRouteInfo.getNodeName() +
				" globalName= " + curRouteInfo.getGlobalName() +
				" brokername= " + curRouteInfo.getBrokerName());

			String connectionURLs = rs.getString(4);
			// A null ConnectionURLs marks a route without connection info; columns 5 to 12 are
			// then not read and the RouteInfo gets no connection info.
			if (connectionURLs != null) {
				// then a connection exists
				conInfo = new RoutingConnectionInfo(curRouteInfo.getNodeName());
				conInfo.setConnectionURLs(connectionURLs);
				conInfo.setUserName(rs.getString(5));

				conInfo.setPassword(rs.getBytes(6));

				conInfo.setLoadBalance(rs.getBoolean(7));
				conInfo.setSequentialLoadBalancing(rs.getBoolean(8));
				conInfo.setTimeout(rs.getInt(9));
				conInfo.setForwardRoutings(rs.getBoolean(10));
				conInfo.setStaticRouting(rs.getBoolean(11));

				String cbn	= rs.getString(12);
				if (cbn == null) {
					cbn	= "";
				}
				conInfo.setOutboundBrokerName(cbn);				

				curRouteInfo.setConnectionInfo(conInfo);
			}

			Timestamp tmp = rs.getTimestamp(13);
			// The nanos field is added as whole milliseconds to getTime, e.g. nanos 250000000 adds
			// 250; getTimestamp gives null for SQL NULL, and getTime would then throw, so every
			// row needs a CreateTime.
			long msecs = tmp.getTime() +
						(tmp.getNanos()/1000000);
			curRouteInfo.setTimestamp(new Date(msecs));
			
			curRouteInfo.setHops(rs.getInt(14));
			
			String sndbr = rs.getString(15);
			if(sndbr == null)
				sndbr = "";			
			curRouteInfo.setSendingBrokerName(sndbr);

			result.addElement(curRouteInfo);
		}

		return result;
	}

	/**
	 * Inserts one route within the current transaction, using the eighteen-column insert when
	 * connection info is present and the nine-column one when it is null.
	 */
	public void addRouteTx(RouteInfo curRoute)
		throws EDatabaseException {

		String nodName = curRoute.getNodeName();
		String glbName = curRoute.getGlobalName();
		String brName = curRoute.getBrokerName();

		if (DEBUG) debug("entering addRoute" +
			" node= " + nodName +
			" globalName= " + glbName +
			" brokername= " + brName);

		// note: the connection info can legitimately be null; the route is
		// then stored without connection columns
		RoutingConnectionInfo conInfo = curRoute.getConnectionInfo();
		checkTxLock();
		try {
			if (conInfo == null) {
				// Each code is computed over the whole string, as the delete methods compute it,
				// so those deletes can match this row.
				m_addRouteTx.setInt(1, SubjectUtil.computeSCode(nodName, 0, nodName.length()));
				m_addRouteTx.setInt(2, SubjectUtil.computeSCode(glbName, 0, glbName.length()));
				m_addRouteTx.setInt(3, SubjectUtil.computeSCode(brName, 0, brName.length()));
				m_addRouteTx.setString(4, nodName);
				m_addRouteTx.setString(5, glbName);
				m_addRouteTx.setString(6, brName);
				// The database flag chooses between binding a Timestamp and a java.sql.Date, both
				// built from the route's time in milliseconds.
				if (this.m_db.m_dbsettstamp) {
					///
					/// Use ODBC-agnostic mechanism to set Timestamp
					///
					m_addRouteTx.setTimestamp(7, new Timestamp(curRoute.getTimestamp().getTime()));
				} else {
					///
					/// Use non-ODBC-agnostic mechanism to set Date
					///
					m_addRouteTx.setDate(7, new java.sql.Date(curRoute.getTimestamp().getTime()));
				}
				m_addRouteTx.setInt(8, curRoute.getHops());
				m_addRouteTx.setString(9, curRoute.getSendingBrokerName());
				m_addRouteTx.executeUpdate();
			} else {
				m_addRouteWithConnectionTx.setInt(1, SubjectUtil.computeSCode(nodName, 0, nodName.length()));
				m_addRouteWithConnectionTx.setInt(2, SubjectUtil.computeSCode(glbName, 0, glbName.length()));
				m_addRouteWithConnectionTx.setInt(3, SubjectUtil.computeSCode(brName, 0, brName.length()));
				m_addRouteWithConnectionTx.setString(4, nodName);
				m_addRouteWithConnectionTx.setString(5, glbName);
				m_addRouteWithConnectionTx.setString(6, brName);
				m_addRouteWithConnectionTx.setString(7, conInfo.getConnectionURLs());
				m_addRouteWithConnectionTx.setString(8, conInfo.getUserName());

				// m_dbsetbytes chooses between binding the password bytes directly and streaming
				// them with an explicit length.
				if (m_db.m_dbsetbytes) {
					///
					/// Use ODBC-agnostic mechanism to set bytes
					///
					m_addRouteWithConnectionTx.setBytes(9, conInfo.getPasswordBytes());
				} else {
					///
					/// Use non-ODBC-agnostic mechanism to stream into server
					///
					ByteArrayInputStream bytes_in =
						new ByteArrayInputStream(conInfo.getPasswordBytes());
					// On a fresh stream reset keeps the position at 0, so available is the full
					// array length, e.g. 8 bytes give a stream length of 8.
					bytes_in.reset();

					int bytes_in_len = bytes_in.available();
					m_addRouteWithConnectionTx.setBinaryStream(9, bytes_in, bytes_in_len);
				}

				m_addRouteWithConnectionTx.setBoolean(10, conInfo.isLoadBalance());
				m_addRouteWithConnectionTx.setBoolean(11, conInfo.isSequentialLoadBalancing());
				m_addRouteWithConnectionTx.setInt(12, conInfo.getTimeout());
				m_addRouteWithConnectionTx.setBoolean(13, conInfo.isForwardRoutings());
				m_addRouteWithConnectionTx.setBoolean(14, conInfo.isStaticRouting());
				m_addRouteWithConnectionTx.setString(15, conInfo.getOutboundBrokerName());

				if (this.m_db.m_dbsettstamp) {
					///
					/// Use ODBC-agnostic mechanism to set Timestamp
					///
					m_addRouteWithConnectionTx.setTimestamp(16, new Timestamp(curRoute.getTimestamp().getTime()));
				} else {
					///
					/// Use non-ODBC-agnostic mechanism to set Date
					///
					m_addRouteWithConnectionTx.setDate(16, new java.sql.Date(curRoute.getTimestamp().getTime()));
				}
				m_addRouteWithConnectionTx.setInt(17, curRoute.getHops());
				m_addRouteWithConnectionTx.setString(18, curRoute.getSendingBrokerName());
				
				m_addRouteWithConnectionTx.executeUpdate();
			}

		} catch (SQLException e) {
			// Rollback ends the whole transaction, so any earlier uncommitted Tx work in it is
			// discarded too, not only this insert.
			rollback();
			m_db.handleSQLException(e);
		}

		if (DEBUG) debug("leaving addRoute");

	}

	/**
	 * Removes every route row for the node and global name across all brokers, inside the current
	 * transaction; zero matches is not an error, and ctDeleted is only logged.
	 */
	public void deleteRoutesByNodeGlobalTx(String nodname, String glbname)
		throws EDatabaseException 
	{
		if (DEBUG)
			debug(
				"entering deleteRoutesByNodeGlobalTx"
					+ " node= " + nodname
					+ " globalName= " + glbname);

		int ctDeleted = 0;
		checkTxLock();
		try {
			m_delRoutesByNodeGlobalTx.setInt(1, SubjectUtil.computeSCode(nodname, 0, nodname.length()));
			m_delRoutesByNodeGlobalTx.setInt(2, SubjectUtil.computeSCode(glbname, 0, glbname.length()));
			m_delRoutesByNodeGlobalTx.setString(3, nodname);
			m_delRoutesByNodeGlobalTx.setString(4, glbname);
			ctDeleted = m_delRoutesByNodeGlobalTx.executeUpdate();
		} catch (SQLException e) {
			rollback();
			m_db.handleSQLException(e);
		}

		if (DEBUG)
			debug("leaving deleteRoutesByNodeGlobalTx; ctDeleted= " + ctDeleted);
	}

	/**
	 * Like the two-name delete but also matches the broker name, so only that broker's routes for
	 * the pair are removed.
	 */
	public void deleteRoutesByNodeGlobalBrokerTx(String nodname, String glbname, String brname)
		throws EDatabaseException 
	{
		if (DEBUG)
			debug("entering deleteRoutesByNodeGlobalBrokerTx"
					+ " node= " + nodname
					+ " globalName= " + glbname
					+ " brokername= " + brname);

		int ctDeleted = 0;
		checkTxLock();
		try {
			m_delRoutesByNodeGlobalBrokerTx.setInt(1, SubjectUtil.computeSCode(nodname, 0, nodname.length()));
			m_delRoutesByNodeGlobalBrokerTx.setInt(2, SubjectUtil.computeSCode(glbname, 0, glbname.length()));
			m_delRoutesByNodeGlobalBrokerTx.setInt(3, SubjectUtil.computeSCode(brname, 0, brname.length()));
			m_delRoutesByNodeGlobalBrokerTx.setString(4, nodname);
			m_delRoutesByNodeGlobalBrokerTx.setString(5, glbname);
			m_delRoutesByNodeGlobalBrokerTx.setString(6, brname);

			ctDeleted = m_delRoutesByNodeGlobalBrokerTx.executeUpdate();
		} catch (SQLException e) {
			rollback();
			m_db.handleSQLException(e);
		}

		if (DEBUG)
			debug("leaving deleteRoutesByNodeGlobalBrokerTx; ctDeleted= " + ctDeleted);
	}

	/**
	 * Reads every registry row outside the route transaction, returning Object[7] arrays of Long
	 * client ID, URL, FT peer URL, user name, decoded password, node and broker.
	 */
	public Vector getRemoteBrokers() throws EDatabaseException {
		Vector regList = new Vector(1000);
		long clientID;
		String url;
		String ftpURL;
		String userName;
		String userPassword = null;
		String node;
		String broker;

		if (DEBUG) debug("entering getRemoteBrokers");

		acquireAutoLock();
		try {
			ResultSet rs = m_getRemoteBrokers.executeQuery();

			Object curRemoteBroker[];

			while (rs.next()) {
				curRemoteBroker = new Object[7];
				// ClientID is stored as decimal text by addRemoteBroker, so it is parsed back,
				// e.g. "42" becomes 42L.
				clientID = Long.parseLong(rs.getString(1));
				curRemoteBroker[0] = new Long(clientID);

				url = rs.getString(2);
				curRemoteBroker[1] = url;

				ftpURL = rs.getString(3);
				curRemoteBroker[2] = ftpURL;

				userName = rs.getString(4);
				curRemoteBroker[3] = userName;

				// the password is stored as a sequence of two-byte chars
				byte[] blob = rs.getBytes(5);
				// A null column decodes to an empty password.
				if (blob == null) {
					blob = new byte[0];
				}
				// Each char takes two bytes, so a 6-byte blob yields 3 chars and a 7-byte one also
				// 3, its last byte left unread.
				char[] chars = new char[blob.length / 2];
				DataInputStream dat_in =
					new DataInputStream(new ByteArrayInputStream(blob));
				try {
					// The loop reads only the whole byte pairs present, so readChar does not run
					// past the end for these lengths.
					for (int i = 0; i < chars.length; i++) {
						chars[i] = dat_in.readChar();
					}
				} catch (IOException ignore) {
				}
				userPassword = new String(chars);
				curRemoteBroker[4] = userPassword;

				node = rs.getString(6);
				curRemoteBroker[5] = node;

				broker = rs.getString(7);
				curRemoteBroker[6] = broker;

				regList.addElement(curRemoteBroker);
			}

		} catch (SQLException e) {
			// If the handler returns, the rows read before the failure are still returned in
			// regList.
			m_db.handleSQLException(e);
		} finally{ 
			releaseAutoLock();
		}

		if (DEBUG)
			debug("leaving getRemoteBrokers; numBrokers= " + regList.size());

		return regList;
	}

	/**
	 * Inserts one registry row outside the route transaction, under the internal-connection hold
	 * taken by acquireAutoLock.
	 */
	public void addRemoteBroker(
		long clientID,
		String url,
		String ftpURL,
		String node,
		String broker,
		String userName,
		String userPassword)
		throws EDatabaseException {

		if (DEBUG) debug("entering addRemotebroker");

		acquireAutoLock();
		try {
			ByteArrayOutputStream bytes_out = new ByteArrayOutputStream();
			DataOutputStream dat_out = new DataOutputStream(bytes_out);
			if (DEBUG) debug("UserPassword = ********");

			try {
				///
				/// queue userPassword as binary
				///
				dat_out.writeChars(userPassword);
				dat_out.flush();
			} catch (IOException ignore) {
			}

			// writeChars emits two big-endian bytes per char, so "abc" becomes 6 bytes, the layout
			// getRemoteBrokers decodes.
			byte[] bytes_out_bytes = bytes_out.toByteArray();

			if (DEBUG)
				debug(
					"passwordBytes.length = " + bytes_out_bytes.length);

			// The client ID is stored as decimal text, e.g. 42 as "42".
			m_addRemoteBroker.setString(1, String.valueOf(clientID));
			m_addRemoteBroker.setString(2, url);
			m_addRemoteBroker.setString(3, ftpURL);
			m_addRemoteBroker.setString(4, userName);

			if (m_db.m_dbsetbytes) {
				///
				/// Use ODBC-agnostic mechanism to set bytes
				///
				m_addRemoteBroker.setBytes(5, bytes_out_bytes);
			} else {
				///
				/// Use non-ODBC-agnostic mechanism to stream into server
				///
				ByteArrayInputStream bytes_in =
					new ByteArrayInputStream(bytes_out_bytes);
				bytes_in.reset();

				int bytes_in_len = bytes_in.available();

				if (DEBUG)
					debug(
						"bytes_in.length = " + bytes_in_len);
				m_addRemoteBroker.setBinaryStream(5, bytes_in, bytes_in_len);
			}

			m_addRemoteBroker.setString(6, node);
			m_addRemoteBroker.setString(7, broker);

			m_addRemoteBroker.executeUpdate();

		} catch (SQLException e) {
			m_db.handleSQLException(e);
		} finally{ 
			releaseAutoLock();
		}

		if (DEBUG) debug("leaving addRemoteBroker");

	}

	/**
	 * Rewrites every stored column of the row with this client ID, encoding the password as
	 * addRemoteBroker does; an ID with no row updates nothing and raises no error.
	 */
	public void updateRemoteBroker(
		long clientID,
		String url,
		String ftpURL,
		String node,
		String broker,
		String userName,
		String userPassword)
		throws EDatabaseException {

		if (DEBUG) debug("entering updateRemotebroker");

		acquireAutoLock();
		try {
			ByteArrayOutputStream bytes_out = new ByteArrayOutputStream();
			DataOutputStream dat_out = new DataOutputStream(bytes_out);

			try {
				///
				/// queue userPassword as binary
				///
				dat_out.writeChars(userPassword);
				dat_out.flush();
			} catch (IOException ignore) {
			}

			byte[] bytes_out_bytes = bytes_out.toByteArray();

			// NOTE: the client ID is the where-clause parameter (7)
			m_updateRemoteBroker.setString(7, String.valueOf(clientID));
			m_updateRemoteBroker.setString(1, url);
			m_updateRemoteBroker.setString(2, ftpURL);
			m_updateRemoteBroker.setString(3, userName);
			if (m_db.m_dbsetbytes) {
				///
				/// Use ODBC-agnostic mechanism to set bytes
				///
				m_updateRemoteBroker.setBytes(4, bytes_out_bytes);
			} else {
				///
				/// Use non-ODBC-agnostic mechanism to stream into server
				///
				ByteArrayInputStream bytes_in = new ByteArrayInputStream(bytes_out_bytes);
				bytes_in.reset();
				int bytes_in_len = bytes_in.available();
				m_updateRemoteBroker.setBinaryStream(4, bytes_in, bytes_in_len);
			}
			m_updateRemoteBroker.setString(5, node);
			m_updateRemoteBroker.setString(6, broker);

			m_updateRemoteBroker.executeUpdate();
		} catch (SQLException e) {
			m_db.handleSQLException(e);
		} finally{
			releaseAutoLock();
		}

		if (DEBUG) debug("leaving updateRemoteBroker");

	}

	/**
	 * Removes the registry row whose ID matches as decimal text; a missing ID deletes nothing,
	 * without error.
	 */
	public void deleteRemoteBroker(long clientID) throws EDatabaseException {

		if (DEBUG) debug("entering deleteRemotebroker");

		acquireAutoLock();
		try {
			m_delRemoteBroker.setString(1, String.valueOf(clientID));
			m_delRemoteBroker.executeUpdate();
		} catch (SQLException e) {
			m_db.handleSQLException(e);
		} finally{
			releaseAutoLock();
		}

		if (DEBUG) debug("leaving deleteRemoteBroker");
	}

	/*
	 * DBQ Transaction and lock management methods
	 */
	//
	// checks if there is a lock on this DBQ. if there isn't a lock, acquires
	// it and sets a flag for implicit transaction management.
	private void checkTxLock() {
		// Only when the lock is not already held does this take it and mark the transaction
		// implicit, so a caller already holding it decides when the transaction ends.
		if (!m_dbqLock.hasLock()) {
			acquireLock();
			m_implicitTx = true;
			if (DEBUG1)
				debug("Started Implicit transaction Thread= "+Thread.currentThread());
		}
	}

	/**
	 * Called without the lock, this takes it through checkTxLock, and the finally releases it
	 * again because the transaction then counts as implicit.
	 */
	public void commit() throws EDatabaseException {
		checkTxLock();
		try {
			m_txConn.commit();
		} catch (SQLException e) {
			// For an implicit transaction, rollback clears the flag and releases the lock itself,
			// so this finally finds the flag false and does not release a second time.
			rollback();
			m_db.handleSQLException(e);
		} finally {
			// for implicit transactions, when we commit or rollback, we must
			// end the transaction and also unlock the DBQ.
			if (m_implicitTx) {
				m_implicitTx = false;
				this.releaseLock();
				if (DEBUG1)
					debug("Completed Implicit transaction (commit); Thread= "+Thread.currentThread());
			}
		}
		return;
	}

	/**
	 * Discards all uncommitted Tx work on m_txConn; like commit, it ends an implicit transaction
	 * by clearing the flag and releasing the lock, even when the rollback throws.
	 */
	public void rollback() throws EDatabaseException {
		checkTxLock();
		try {
			m_txConn.rollback();
		} catch (SQLException e) {
			m_db.handleSQLException(e);
		} finally {
			// for implicit transactions, when we commit or rollback, we must
			// end the transaction and also unlock the DBQ.
			if (m_implicitTx) {
				m_implicitTx = false;
				this.releaseLock();
				if (DEBUG1)
					debug("Completed Implicit transaction (rollback); Thread= "+Thread.currentThread());
			}
		}
	}

	//
	// acquire the DBQ lock.
	public void acquireLock() {
		// A caller taking this lock around several Tx calls makes them one transaction, which it
		// must end with commit or rollback followed by releaseLock, since those two release only
		// implicit holds.
		m_dbqLock.acquire();
	}

	//
	// release the DBQ lock.
	public void releaseLock() {
		m_dbqLock.release();
	}
}
