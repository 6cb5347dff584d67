/*
 * Stores and reads broker routing data in a PSE object database, in two parts: route holders keyed
 * by node name joined with global name, each holding per-broker route entries, and a tree-set
 * registry of remote brokers looked up by client id. Route methods convert between
 * RouteInfo/RoutingConnectionInfo objects and persistent PSERouteHolder/PSERouteInfo objects,
 * while remote broker reads return plain Object array rows. init must run first, because it sets
 * up the database context and the read and update operation contexts that the locking methods use.
 * Methods ending in Tx check for an update lock the caller already holds and never commit, whereas
 * remote broker writes take the update lock and commit themselves.
 */
package progress.message.dbq.pse;

import com.odi.ObjectStore;
import com.odi.ObjectStoreException;
import com.odi.util.OSHashtable;
import com.odi.util.OSTreeSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import progress.message.broker.Config;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.db.EDatabaseException;
import progress.message.db.pse.PSEBrokerDb;
import progress.message.db.pse.util.OpContext;
import progress.message.dbq.IRoutingDBQ;
import progress.message.dbsc.pse.pc.gr.PSERemoteBroker;
import progress.message.dbsc.pse.pc.gr.PSERouteHolder;
import progress.message.dbsc.pse.pc.gr.PSERouteInfo;
import progress.message.gr.RouteInfo;

/**
 * Routing database queries against the PSE database.
 * 
 */
public class RoutingDBQImplPSE extends DBQPSEBase implements IRoutingDBQ {
	/**
	 * Database handle, used for the context and for the names of the two database roots.
	 */
	private PSEBrokerDb m_pseDb;
	/**
	 * When set, these fields are returned by the root getters; when null, each getter call fetches
	 * the root from the database.
	 */
	private OSTreeSet m_rootRBRegistry;
	private OSHashtable m_rootRouteHolders;
	
	/**
	 * Statistics for debug output only: added, replaced and deleted are reset every 100 counted
	 * calls by checkDebug, while numRoutes is a running total that is never reset there.
	 */
	private int added;
	private int deleted;
	private int replaced;
	private int calls;
	/**
	 * Set from a real count only in init when debugging is on; otherwise it starts at zero and
	 * moves by the adds and deletes seen since then.
	 */
	private int numRoutes;
	
	/**
	 * @param db the broker database
	 */
	public RoutingDBQImplPSE(PSEBrokerDb db) {
		super("RoutingDBQImplPSE ");
		m_pseDb = db;
	}
	
	/** 
	 * Initialize resources used by this object.
	 */
	@Override
	public void init() throws EDatabaseException {
		// The context is fetched only when none exists yet, so repeated init calls reuse it; the
		// two operation contexts are rebuilt each time.
		if (m_dbCtx == null)
			m_dbCtx = m_pseDb.getCtx(2);
		m_opCtxUpdate = new OpContext(OpContext.OPTYPE_UPDATE, m_dbCtx); 
		m_opCtxRead = new OpContext(OpContext.OPTYPE_READ, OpContext.READ_SERIALIZABLE, m_dbCtx);

		acquireLock(m_opCtxRead);
		try {
			boolean DEBUG1 = isDebugLevel1();
			if (DEBUG1) {
				int ct = getRootRBRegistry().size();
				debug("count of RBRegistry= " +ct);
			}
			if (DEBUG1 || getDebug()) {
				int ct = getRootRouteHolders().size();
				// Walks every holder and sums its routes, so this cost is paid only when a debug
				// level is on.
				Iterator it = getRootRouteHolders().elements();
				PSERouteHolder rh;
				int routeCt = 0;
				while (it.hasNext()) {
					rh = (PSERouteHolder) it.next();
					routeCt += rh.getCountRoutes();
				}
				debug("count of RouteHolders= " +ct + " countRoutes= " +routeCt);
				long dbSize = m_dbCtx.getDatabase().getSizeInBytes();
				debug("Routing db size= " +dbSize);
				numRoutes = routeCt;
			}
		} catch (ObjectStoreException e) {
			m_dbCtx.handlePSEException(e);
		} finally {
			releaseLock(m_opCtxRead);
		}
	}

	@Override
	public Vector getRoutes() throws EDatabaseException {
		acquireLock(m_opCtxRead);
		try {
			// Runs under the read lock this method owns; compare getRoutesTx, where the caller's
			// update lock covers the read.
			return getRoutesInternal();
		} finally {
			releaseLock(m_opCtxRead);
		}
	}

	@Override
	public Vector getRoutesTx() throws EDatabaseException {
		// Does not take a lock itself, so it can run inside the caller's open update transaction
		// and see its uncommitted changes.
		checkUpdateLock();
		return getRoutesInternal();
	}
		
	/**
	 * @return Vector containing RouteInfo objects
	 */
	public Vector getRoutesInternal() throws EDatabaseException {
		// Builds one RouteInfo per stored PSERouteInfo across all holders, with node and global
		// name copied from the holder.
		Vector routes = new Vector(1000);
		boolean DEBUG1 = isDebugLevel1();
		if (DEBUG1)
			debug("entering getRoutes");
		try {
			RoutingConnectionInfo routing = null;
			RouteInfo route = null;
			Iterator it = getRootRouteHolders().elements();
			while (it.hasNext()) {
				PSERouteHolder rh = (PSERouteHolder) it.next();
				Iterator routeIterator = rh.getRoutes();
				while(routeIterator.hasNext()) {
					PSERouteInfo ri = (PSERouteInfo) routeIterator.next();
					route = new RouteInfo();
					route.setNodeName(rh.getRoutingNodeName());
					route.setGlobalName(rh.getGlobalName());
					String brokerName = ri.getBrokerName(); 
					// A stored broker name of null becomes an empty string, and the same rule is
					// applied below to the outbound and sending broker names.
					if (brokerName == null)
						brokerName = "";
					route.setBrokerName(brokerName);
					if (getDebug()) {
						debug("getRoutes node= " +route.getNodeName() + " globalName= " +route.getGlobalName() + " brokername= " + route.getBrokerName());
					}
					String urls = ri.getConnectionURLs();
					// Connection details exist only for routes saved with URLs; without them the
					// route carries no RoutingConnectionInfo.
					if (urls != null) {
						routing = new RoutingConnectionInfo(route.getNodeName());
						routing.setConnectionURLs(urls);
						routing.setUserName(ri.getUserName());
						routing.setPassword(ri.getUserPassword());
						routing.setLoadBalance(ri.getLoadBalance());
						routing.setSequentialLoadBalancing(ri.getSequential());
						routing.setTimeout(ri.getTimeout());
						routing.setForwardRoutings(ri.getForwardRoutings());
						routing.setStaticRouting(ri.getStaticRouting());
						brokerName = ri.getConnectionBrokerName();
						if (brokerName == null)
							brokerName = "";
						routing.setOutboundBrokerName(brokerName);
						route.setConnectionInfo(routing);
					}
					route.setTimestamp(ri.getCreateTime());
					route.setHops(ri.getNetworkHops());
					brokerName = ri.getSendingBrokerName();
					if (brokerName == null)
						brokerName = "";
					route.setSendingBrokerName(brokerName);
					routes.addElement(route);
				}
			}
		} catch (ObjectStoreException e) {
			m_dbCtx.handlePSEException(e);
		} finally {
			if (DEBUG1)
				debug("leaving getRoutes; number of routes= " +routes.size() + " numRoutes counter=  " + numRoutes);
		}
		// If a PSE exception is passed to handlePSEException and that call returns, the routes
		// gathered so far are still returned.
		return routes;
	}
	
	/**
	 * @param route RouteInfo object containing the route to add
	 */
	@Override
	public void addRouteTx(RouteInfo route) throws EDatabaseException {
		boolean DEBUG = getDebug();
		String nodename = route.getNodeName();
		String globalname = route.getGlobalName();
		String brokername = route.getBrokerName();
		if (DEBUG)
			debug("addRouteTx starting node= "	+nodename + " globalName= " +globalname + " brokername= " + brokername);
		RoutingConnectionInfo routing = route.getConnectionInfo();
		checkUpdateLock();
		try {
			OSHashtable ht = getRootRouteHolders();
			// The key is a plain concatenation, so node "N1" with global name "G" is stored under
			// "N1G".
			PSERouteHolder rh = (PSERouteHolder) ht.get(nodename + globalname);
			if (rh == null) {
				rh = new PSERouteHolder(nodename, globalname);
				ht.put((nodename + globalname), rh);
			}
			// Connection fields are copied only when the route has connection info, mirroring how
			// getRoutesInternal rebuilds it only when URLs are present.
			PSERouteInfo ri = new PSERouteInfo(brokername);
			ri.setCreateTime(route.getTimestamp());
			ri.setNetworkHops(route.getHops());
			ri.setSendingBrokerName(route.getSendingBrokerName());
			if (routing != null) {
				ri.setConnectionURLs(routing.getConnectionURLs());
				ri.setUserName(routing.getUserName());
				ri.setUserPassword(routing.getPasswordBytes());
				ri.setLoadBalance(routing.isLoadBalance());
				ri.setSequential(routing.isSequentialLoadBalancing());
				ri.setTimeout(routing.getTimeout());
				ri.setForwardRoutings(routing.isForwardRoutings());
				ri.setStaticRouting(routing.isStaticRouting());
				ri.setConnectionBrokerName(routing.getOutboundBrokerName());
			}
			int beforeAdd = rh.getCountRoutes();
			//Check to see if matching PSERouteInfo exists. If so, replace it.
			rh.addRoute(ri);
			int afterAdd = rh.getCountRoutes();
			// For example, a holder with 3 routes that still has 3 after addRoute gives diff 0,
			// which is counted as a replacement and leaves numRoutes unchanged.
			int diff = afterAdd - beforeAdd;
			//calling addRoute does not necessarily mean a new route info has been added. 
			//it might mean that an existing has been replaced.
			if(diff == 0) {
				replaced++;
			}else {
				// Extra debug dump when the route being saved names this broker itself.
				if (DEBUG && Config.BROKER_NAME.equals(brokername)) {
					debug("*****addRouteTx: saving route for THIS broker= " +brokername + " globalName= " +globalname + " node= "+nodename + " sendingBrokerName= "+route.getSendingBrokerName());
					debug(ri.toStringAll());
				}
				added++;
				numRoutes++;
			}
			checkDebug();
		} catch (ObjectStoreException e) {
			m_dbCtx.handlePSEException(e);
		}
		if (DEBUG)
			debug("addRouteTx added: node= "	+nodename + " globalName= " +globalname + " brokername= " + brokername);
	}

	/**
	 * @param nodeName String
	 * @param globalName String
	 */
	@Override
	public void deleteRoutesByNodeGlobalTx(String nodeName, String globalName)
			throws EDatabaseException {
		boolean DEBUG = getDebug();
		if (DEBUG)
			debug("entering deleteRoutesByNodeGlobal: nodeName= " + nodeName + " globalName= " + globalName);
		checkUpdateLock();
		int ct = 0;
		try {
			String key = nodeName + globalName;
			OSHashtable ht = getRootRouteHolders();
			PSERouteHolder rh = (PSERouteHolder) ht.get(key);
			if (rh != null) {
				// The count is read before the holder is destroyed, because destroying it removes
				// the routes with it.
				ct = rh.getCountRoutes();
				retrieveKeyAndDestroy(ht, key, rh);
				configDeletedAndNumRoutes(ct);
			}
		} catch (ObjectStoreException e) {
			m_dbCtx.handlePSEException(e);
		}
		if (DEBUG)
			debug("completed deleteRoutesByNodeGlobal: nodeName= " + nodeName + " globalName= " + globalName+ " numRoutesDeleted= " + ct + " numRoutes= " + numRoutes);
	}

	/**
	 * @param nodeName String
	 * @param globalName String
	 * @param brokerName String
	 */
	@Override
	public void deleteRoutesByNodeGlobalBrokerTx(
			String nodeName,
			String globalName,
			String brokerName)
			throws EDatabaseException {
		boolean DEBUG = getDebug();
		if (DEBUG)
			debug("entering deleteRoutesByNodeGlobalBroker: nodeName= " + nodeName + " globalName= " + globalName + " brokerName= " + brokerName);
		checkUpdateLock();
		int ct = 0;
		try {
			String key = nodeName + globalName;
			OSHashtable ht = getRootRouteHolders();
			PSERouteHolder rh = (PSERouteHolder) ht.get(key);
			if (rh != null) {
				// removeRoute returns how many entries matched the broker name, and that number
				// feeds the deleted and numRoutes counters.
				ct = rh.removeRoute(brokerName);
				// A holder left with no routes is removed from the table and destroyed rather than
				// kept empty.
				if (rh.getCountRoutes() == 0)
					retrieveKeyAndDestroy(ht, key, rh);
			}
			// Runs even when no holder matched; then ct is 0, so only the call counter in
			// checkDebug moves.
			configDeletedAndNumRoutes(ct);
		} catch (ObjectStoreException e) {
			m_dbCtx.handlePSEException(e);
		}
		if (DEBUG)
			debug("leaving deleteRoutesByNodeGlobalBroker: nodeName= " + nodeName + " globalName= " + globalName + " brokerName= " + brokerName + " numRoutesDeleted= " +ct);
	}
	
	/**
	 * Looks up the key object actually stored in the table and destroys it together with the
	 * holder, since removing the table entry alone does not delete either persistent object.
	 */
	private void retrieveKeyAndDestroy(OSHashtable ht, String key, PSERouteHolder rh) {
		Object keyObj = ht.getKey(key);
		ht.remove(keyObj);
		ObjectStore.destroy(keyObj);
		ObjectStore.destroy((Object) rh);
	}
	
	/**
	 * Applies a deletion of ct routes to both statistics and counts the call toward the periodic
	 * debug summary.
	 */
	private void configDeletedAndNumRoutes(int ct) {
		deleted += ct;
		numRoutes -= ct;
		checkDebug();
	}
	
	/**
	 * Gets top-level OSHashtable object of routingholder/routes database.
	 */
	private OSHashtable getRootRouteHolders() {
		if (m_rootRouteHolders != null)
			return m_rootRouteHolders;
		return (OSHashtable) m_dbCtx.getDatabase().getRoot(m_pseDb.rootName("RouteInfo"));
	}
	
	@Override
	public Vector getRemoteBrokers() throws EDatabaseException {
		boolean DEBUG = getDebug();
		Vector remoteBrokers = new Vector(1000);
		if (DEBUG)
			debug("entering getRemoteBrokers");
		acquireLock(m_opCtxRead);
		try {
			Object[] nextRow = null;
			PSERemoteBroker rb;
			Iterator it = getRBRegistryIterator();
			while (it.hasNext()) {
				// Each row has seven slots in this order: client id as Long, URL, fault-tolerant
				// peer URL, user name, password as String, node, broker.
				nextRow = new Object[7];
				rb = (PSERemoteBroker) it.next();
				nextRow[0] = new Long(rb.getClientId());
				nextRow[1] = rb.getURL();
				nextRow[2] = rb.getFTPeerURL();
				nextRow[3] = rb.getUserName();
				byte[] passwordBytes = rb.getUserPassword();
				if (passwordBytes == null)
					passwordBytes = new byte[0];
				// The stored password holds two bytes per character, as written by
				// writeAndRetrieveByteArray; for example, 4 stored bytes give 2 characters, and an
				// odd trailing byte is ignored.
				char[] passwordChars = new char[passwordBytes.length/2];
				
				//Convert bytes to chars
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(passwordBytes));
				try {
					for (int i = 0; i < passwordChars.length; i++)
						passwordChars[i] = dis.readChar();
				} catch (IOException e) {
				}
				// A missing password yields an empty string, not null.
				nextRow[4] = new String(passwordChars);
				nextRow[5] = rb.getNode();
				nextRow[6] = rb.getBroker();
				remoteBrokers.addElement(nextRow);
			}
		} catch (ObjectStoreException e) {
			m_dbCtx.handlePSEException(e);
		} finally {
			releaseLock(m_opCtxRead);
		}
		if (DEBUG)
			debug("leaving getRemoteBrokers; numBrokers= " +remoteBrokers.size());
		return remoteBrokers;
	}
	
	@Override
	public void addRemoteBroker(
		long ClientID,
		String URL,
		String FTPeerURL,
		String Node,
		String Broker,
		String UserName,
		String UserPassword)
		throws EDatabaseException {
		boolean DEBUG = getDebug();
		if (DEBUG)
			debug("entering addRemotebroker");
		acquireLock(m_opCtxUpdate);
		byte[] passwordBytes = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			if (DEBUG)
				debug("UserPassword = ****");
			// The password is stored as bytes, not as a String, in the two-bytes-per-character
			// form that getRemoteBrokers reads back.
			passwordBytes = writeAndRetrieveByteArray(dos, UserPassword, baos);
			if (DEBUG)
				debug("passwordBytes.length = " +passwordBytes.length);
			PSERemoteBroker rb = new PSERemoteBroker(ClientID);
			rb.setURL(URL);
			rb.setFTPeerURL(FTPeerURL);
			rb.setUserName(UserName);
			rb.setUserPassword(passwordBytes);
			rb.setNode(Node);
			rb.setBroker(Broker);
			// Added to the registry inside the update lock and committed at once, since this
			// method owns its own transaction.
			getRootRBRegistry().add(rb);
			commit();
		} catch (ObjectStoreException e) {
			m_dbCtx.handlePSEException(e);
		} finally {
			releaseLock(m_opCtxUpdate);
		}
		if (DEBUG)
			debug("leaving addRemoteBroker");
	}

	@Override
	public void updateRemoteBroker(
		long ClientID,
		String URL,
		String FTPeerURL,
		String Node,
		String Broker,
		String UserName,
		String UserPassword)
		throws EDatabaseException {
		boolean DEBUG = getDebug();
		if (DEBUG)
			debug("entering updateRemotebroker");
		byte[] passwordBytes = null;
		acquireLock(m_opCtxUpdate);
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			passwordBytes = writeAndRetrieveByteArray(dos, UserPassword, baos);
			// Looks up the existing entry by client id and overwrites all of its fields, including
			// the password, before committing.
			PSERemoteBroker rb = getRB(ClientID);
			rb.setURL(URL);
			rb.setFTPeerURL(FTPeerURL);
			rb.setUserName(UserName);
			rb.setUserPassword(passwordBytes);
			rb.setNode(Node);
			rb.setBroker(Broker);
			commit();
		} catch (ObjectStoreException e) {
			m_dbCtx.handlePSEException(e);
		} finally {
			releaseLock(m_opCtxUpdate);
		}
		if (DEBUG)
			debug("leaving updateRemoteBroker");
	}
	
	/**
	 * DataOutputStream.writeChars writes each character as two big-endian bytes, so "ab" becomes 4
	 * bytes; a write IOException is ignored and whatever the buffer holds is returned.
	 */
	private byte[] writeAndRetrieveByteArray(
		DataOutputStream dos,
		String UserPassword,
		ByteArrayOutputStream baos) {
		try {
			dos.writeChars(UserPassword);
			dos.flush();
		} catch (IOException e){ }
		return baos.toByteArray();
	}

	@Override
	public void deleteRemoteBroker(long ClientID) throws EDatabaseException {
		boolean DEBUG = getDebug();
		if (DEBUG)
			debug("entering deleteRemotebroker");
		acquireLock(m_opCtxUpdate);
		try {
			PSERemoteBroker rb = getRB(ClientID);
			if (rb != null)
				getRootRBRegistry().remove(rb);
			ObjectStore.destroy((Object) rb);
			commit();
		} catch (ObjectStoreException e) {
			m_dbCtx.handlePSEException(e);
		} finally {
			releaseLock(m_opCtxUpdate);
		}
		if (DEBUG)
			debug("leaving deleteRemoteBroker");
	}
	
	/**
	 * Client ids are boxed to Long to match the primary index key of the registry set.
	 */
	private PSERemoteBroker getRB(long cid) {
		Long key = new Long(cid);
		return (PSERemoteBroker) getRootRBRegistry().getFromPrimaryIndex(key);
	}

	private Iterator getRBRegistryIterator() {
		return getRootRBRegistry().iterator();
	}

	/**
	 * Gets top-level OSTreeSet of remote broker database.
	 */
	private OSTreeSet getRootRBRegistry() {
		if (m_rootRBRegistry != null)
			return m_rootRBRegistry;
		return (OSTreeSet) m_dbCtx.getDatabase().getRoot(m_pseDb.rootName("RBRegistry"));
	}
	
	/**
	 * With debug level 1 on, every 100th counted call (100, 200, and so on) logs the counters and
	 * then restarts added, replaced and deleted from zero.
	 */
	private void checkDebug() {
		calls++;
		if (isDebugLevel1()) {
			if (calls % 100 == 0) {
				debug("calls= " +calls + " added= " +added + " replaced= " + replaced + " deleted= " + deleted + " numRoutes=  "+numRoutes);
				added = 0;
				replaced = 0;
				deleted = 0;
			}
		}
	}
}
