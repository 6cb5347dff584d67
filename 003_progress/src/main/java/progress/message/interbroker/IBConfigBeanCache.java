/*
 * Keeps the in-memory graph of brokers and collectives, linked both ways, plus a transient routing
 * configuration, and turns administrative requests into versioned change events. Each prepare
 * method checks a request against the current graph and returns an event stamped with this cache's
 * start time and the next version, or null when there is nothing to do. processEvent accepts only
 * events with a matching start time and a newer version. It then dispatches through the event's
 * callProcessMethod to the matching process method, which changes the graph. Brokers and
 * collectives are keyed by an integer code computed from their names.
 */
package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.FTPairPeerInfoHolder;
import progress.message.broker.RoutingConfiguration;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.client.EGeneralException;
import progress.message.db.EDatabaseException;
import progress.message.interbroker.admin.EAlreadyInCluster;
import progress.message.interbroker.admin.EBrokerNotIsolated;
import progress.message.interbroker.admin.EClusterNotEmpty;
import progress.message.interbroker.admin.ECycleFormed;
import progress.message.interbroker.admin.EDuplicateClusterName;
import progress.message.interbroker.admin.ENoSuchBroker;
import progress.message.interbroker.admin.ENoSuchCluster;
import progress.message.resources.prMessageFormat;
import progress.message.util.LongHashTable;
import progress.message.zclient.SubjectUtil;
import progress.message.broker.Config;

final class IBConfigBeanCache
    implements Serializable
{
    // maps broker id to InnerBroker
    private LongHashTable m_brokers;

    // maps collective id to InnerCollective
    private LongHashTable m_collectives;

    /**
     * Transient, so a deserialized cache has none until setRoutingConfig supplies one;
     * processEvent skips routing events while it is null.
     */
    private transient RoutingConfiguration m_routingConfig = null;

    /**
     * Transient; after deserialization it stays null until setTheBean supplies the bean used as
     * the source of new events.
     */
    private transient IBConfigBean m_parent;

    // the start time associated with the first cache instance
    private long m_basic_starttime;

    // the start time associated with this cache instance
    private long m_starttime;

    // the version time of the last operation that this cache instance transformed
    private int m_vtime;

    /**
     * Registers every peer as a broker, then creates one collective named clusterName and links
     * each peer into it from both sides. The version starts at 1, so the first prepared event
     * carries 2.
     */
    IBConfigBeanCache(IBConfigBean parent,
		      Hashtable peers,
		      String clusterName)
	throws EDatabaseException
    {
	m_parent = parent;
	m_brokers = new LongHashTable();
	m_collectives = new LongHashTable();

        m_basic_starttime = AgentRegistrar.getAgentRegistrar().getLogTime();
	m_starttime = m_basic_starttime;
	m_vtime = 1;

	m_routingConfig =
	    AgentRegistrar.getAgentRegistrar().getRoutingConfig();

	AgentRegistrar.getAgentRegistrar().
	    setCollective(clusterName);

	Enumeration enu = peers.keys();
	Vector membs = new Vector();

        while(enu.hasMoreElements())
        {
            String brokerName = (String) enu.nextElement();
	    FTPairPeerInfoHolder info = (FTPairPeerInfoHolder) peers.get(brokerName);
	    membs.addElement(brokerName);
	    InnerBroker b = new InnerBroker(brokerName, info);
	    m_brokers.put(b.getId(), b);
        }

	if (InterbrokerConfig.DEBUG)
	    BrokerComponent.getComponentContext().logMessage(
            "IBConfigBeanCache: initializing cluster " + clusterName,
                Config.INFO);
	InnerCollective c = new InnerCollective(clusterName);
	m_collectives.put(c.getId(), c);
	int numMembs = membs.size();
	for (int j = 0; j < numMembs; ++j) {
	    InnerBroker b = (InnerBroker)m_brokers.get(
			nameToId((String)membs.elementAt(j)));
	    if (b == null)
		BrokerComponent.getComponentContext().logMessage(
		"Unknown broker " +
		membs.elementAt(j) +
		" in cluster " + c.getName(),
                Config.WARNING);
	    else {
		b.addCollective(c);
		c.addBroker(b);
	    }
	}
    }

    RoutingConfiguration getRoutingConfig()
    {
	return m_routingConfig;
    }

    void setRoutingConfig(RoutingConfiguration routingConfig)
    {
	m_routingConfig = routingConfig;
    }

    /**
     * A null or empty name returns every broker with its peer info and every collective with all
     * its members. A broker name returns only that broker's collectives. Each member list leaves
     * out the broker itself, while the broker list gathers every collective's members, including
     * it, once per collective. Example: A in C1{A,B} and C2{A,D} gives collectives [C1,C2],
     * members [[B],[D]] and brokers [A,B,A,D]. An unknown broker gets four empty vectors.
     */
    IBConfiguration getConfiguration(String brokerName)
    {
	InnerBroker broker = null;
	Vector retBroks = new Vector();
	Vector retInfos = new Vector();
	Vector retCols = new Vector();
	Vector retMembs = new Vector();
	boolean wholeNet = false;

	Enumeration cols;

	if (brokerName == null || brokerName.equals("")) {
	    // whole net
	    wholeNet = true;

	    cols = m_collectives.elements();

	    Enumeration broks = m_brokers.elements();
	    InnerBroker b;
	    while (broks.hasMoreElements()) {
		b = (InnerBroker)broks.nextElement();
		retBroks.addElement(b.getName());
		retInfos.addElement(b.getPeerInfo());
	    }

	} else {
	    // a single broker specified
	    broker = (InnerBroker)m_brokers.get(nameToId(brokerName));
	    if (broker == null) {
		return new IBConfiguration(new Vector(0), new Vector(0),
					   new Vector(0), new Vector(0));
	    }
	    cols = broker.getCollectives().elements();
	}

	while (cols.hasMoreElements()) {
	    InnerCollective c = (InnerCollective)cols.nextElement();
	    retCols.addElement(c.getName());

	    Vector broks = c.getMembers();
	    int numBroks = broks.size();
	    Vector membs = new Vector(numBroks);

	    InnerBroker b;
	    for (int i = 0; i < numBroks; ++i) {
		b = (InnerBroker)broks.elementAt(i);
		// In whole-net mode broker is null, so this test leaves no member out.
		if (!b.equals(broker))
		    membs.addElement(b.getName());
		if (!wholeNet) {
		    retBroks.addElement(b.getName());
		    retInfos.addElement(b.getPeerInfo());
		}
	    }

	    retMembs.addElement(membs);
	}

	return new IBConfiguration(retBroks, retInfos,
				   retCols, retMembs);
    }

    boolean existsBroker(int brokerUid)
    {
	return m_brokers.containsKey(brokerUid);
    }

    long getBasicStartTime()
    {
	return m_basic_starttime;
    }

    long getStartTime()
    {
	return m_starttime;
    }

    NewCollectiveEvent prepareNewCollectiveEvent(String collectiveName)
	throws EDuplicateClusterName
    {
	if (m_collectives.containsKey(nameToId(collectiveName))) {
	    throw new EDuplicateClusterName(
	        prAccessor.getString("STR078") + collectiveName);
        }
	// Stamping m_vtime + 1 makes this the version processEvent expects next, provided no other
	// event is processed in between.
	return new NewCollectiveEvent(m_parent, m_starttime, m_vtime + 1,
				      collectiveName);
    }

    void processNewCollectiveEvent(NewCollectiveEvent evt)
    {
	InnerCollective c = new InnerCollective(evt.getCollective());
	m_collectives.put(c.getId(), c);
    }

    CollectiveDeletedEvent prepareCollectiveDeletedEvent(String collectiveName)
	throws EClusterNotEmpty
    {
	InnerCollective c = (InnerCollective)m_collectives.get(
						nameToId(collectiveName));
	if (c == null)
	    return null;
	// A collective can be deleted only when empty, so no broker's collective list keeps a
	// reference to a removed collective.
	if (c.getMembers().size() > 0) {
	    throw new EClusterNotEmpty(
		prMessageFormat.format(
		    prAccessor.getString("STR073"),
		    new Object[] {collectiveName}));
        }
	return new CollectiveDeletedEvent(m_parent, m_starttime, m_vtime + 1,
					  collectiveName);
    }

    void processCollectiveDeletedEvent(CollectiveDeletedEvent evt)
    {
	m_collectives.remove(nameToId(evt.getCollective()));
    }

    /**
     * A name already present yields an UpdateBrokerEvent, which replaces only the peer info and
     * keeps the broker's memberships.
     */
    IBConfigEvent prepareNewBrokerEvent(String brokerName,
				      FTPairPeerInfoHolder info)
    {
	InnerBroker b = (InnerBroker)m_brokers.get(nameToId(brokerName));
	if (b == null)
	    return new NewBrokerEvent(m_parent, m_starttime, m_vtime + 1,
				      brokerName, info);
	else
	    return new UpdateBrokerEvent(m_parent, m_starttime, m_vtime + 1,
				      brokerName, info);
    }

    void processNewBrokerEvent(NewBrokerEvent evt)
    {
	InnerBroker b = new InnerBroker(evt.getBroker(), evt.getInfo());
	m_brokers.put(b.getId(), b);
    }

    void processUpdateBrokerEvent(UpdateBrokerEvent evt)
    {
	InnerBroker b = (InnerBroker)m_brokers.get(nameToId(evt.getBroker()));
	if (b != null)
	    b.setPeerInfo(evt.getInfo());
    }

    BrokerDeletedEvent prepareBrokerDeletedEvent(String brokerName)
	throws EBrokerNotIsolated
    {
	InnerBroker b = (InnerBroker)m_brokers.get(nameToId(brokerName));
	if (b == null) {
	    return null;
	}
	// A broker can be deleted only after leaving every collective, so no member list keeps a
	// reference to it.
	if (!b.getCollectives().isEmpty()) {
	    throw new EBrokerNotIsolated(
		prMessageFormat.format(
		    prAccessor.getString("STR079"),
		    new Object[] {brokerName}));
        }
	return new BrokerDeletedEvent(m_parent, m_starttime, m_vtime + 1,
				      brokerName);
    }

    void processBrokerDeletedEvent(BrokerDeletedEvent evt)
    {
	m_brokers.remove(nameToId(evt.getBroker()));
    }

    BrokerAddedEvent prepareBrokerAddedEvent(String collective, String broker)
	throws ENoSuchCluster, ENoSuchBroker, EAlreadyInCluster, ECycleFormed
    {
	InnerCollective c = (InnerCollective)m_collectives.get(
						nameToId(collective));
	if (c == null) {
	    throw new ENoSuchCluster(
		prAccessor.getString("STR080") + collective);
        }
	InnerBroker b = (InnerBroker)m_brokers.get(nameToId(broker));
	if (b == null) {
	    throw new ENoSuchBroker(
		prAccessor.getString("STR081") + broker);
        }
	// Vector.contains uses InnerBroker.equals, so membership is tested by name code.
	if (c.getMembers().contains(b)) {
	    throw new EAlreadyInCluster(
		prAccessor.getString("STR076") +
		prMessageFormat.format(
		    prAccessor.getString("STR012"),
		    new Object[] {broker, collective}));
        }
	// Refuses the addition when the collective can already be reached from the broker through
	// shared collectives, because linking them would close a loop. Example: B and D are in C2, and
	// D is also in C1; adding B to C1 throws ECycleFormed.
	if (isReachable(c, b, null)) {
	    throw new ECycleFormed(
		prAccessor.getString("STR077") +
		prMessageFormat.format(
		    prAccessor.getString("STR012"),
		    new Object[] {broker, collective}));
        }

	// The arrays list existing members in order with the new broker last: adding D to C holding
	// [A,B] gives [A,B,D].
	Vector membs = c.getMembers();
	int numMembs = membs.size();
	String[] membnames = new String[numMembs + 1];
	FTPairPeerInfoHolder[] membhosts = new FTPairPeerInfoHolder[numMembs + 1];
	for (int i = 0; i < numMembs; ++i) {
	    InnerBroker m = (InnerBroker)membs.elementAt(i);
	    membnames[i] = m.getName();
	    membhosts[i] = m.getPeerInfo();
	}
	membnames[numMembs] = broker;
	membhosts[numMembs] = b.getPeerInfo();
	return new BrokerAddedEvent(m_parent, m_starttime, m_vtime + 1,
				    broker, b.getPeerInfo(),
				    collective,
				    membnames, membhosts);
    }

    void processBrokerAddedEvent(BrokerAddedEvent evt)
    {
	InnerCollective c = (InnerCollective)m_collectives.get(
						nameToId(evt.getCollective()));
	InnerBroker b = (InnerBroker)m_brokers.get(nameToId(evt.getBroker()));
	// Unknown names are ignored without error. The duplicate-membership check is made only in
	// prepareBrokerAddedEvent, not here.
	if (c == null || b == null)
	    return;
	c.addBroker(b);
	b.addCollective(c);
    }

    BrokerRemovedEvent prepareBrokerRemovedEvent(String collective, String broker)
    {
	InnerCollective c = (InnerCollective)m_collectives.get(
						nameToId(collective));
	InnerBroker b = (InnerBroker)m_brokers.get(nameToId(broker));
	// Returns null, not an exception, when the collective or broker is unknown or the broker is
	// not a member.
	if (c == null || b == null || !c.getMembers().contains(b))
	    return null;
	return new BrokerRemovedEvent(m_parent, m_starttime, m_vtime + 1,
				      broker, collective);
    }

    void processBrokerRemovedEvent(BrokerRemovedEvent evt)
    {
	InnerCollective c = (InnerCollective)m_collectives.get(
						nameToId(evt.getCollective()));
	InnerBroker b = (InnerBroker)m_brokers.get(nameToId(evt.getBroker()));
	if (c == null || b == null)
	    return;
	c.removeBroker(b);
	b.removeCollective(c);
    }

    /**
     * Stamped with start time 0 and version 0. processEvent returns false for it, since 0 never
     * exceeds m_vtime, which starts at 1 and only increases.
     */
    IBDBReinitEvent prepareIBDBReinitEvent()
    {
	return new IBDBReinitEvent(m_parent, 0L, 0);
    }

    RoutingAddedEvent prepareRoutingAddedEvent(RoutingConnectionInfo routing)
    {
	return new RoutingAddedEvent(m_parent, m_starttime, m_vtime + 1, routing);
    }

    void processRoutingAddedEvent(RoutingAddedEvent evt)
    {
	m_routingConfig.setRoutingConnection(evt.getRouting());
    }

    RoutingUpdatedEvent prepareRoutingUpdatedEvent(RoutingConnectionInfo routing, boolean setPassword)
    {
	return new RoutingUpdatedEvent(m_parent, m_starttime, m_vtime + 1, routing, setPassword);
    }

    void processRoutingUpdatedEvent(RoutingUpdatedEvent evt)
    {
	m_routingConfig.setRoutingConnection(evt.getRouting());
    }

    RoutingDeletedEvent prepareRoutingDeletedEvent(String routingNodeName)
	throws EGeneralException
    {
	// Unlike the other delete paths, an unknown routing node raises EGeneralException instead of
	// returning null.
	if (m_routingConfig.existsRoutingConnection(routingNodeName))
	    return new RoutingDeletedEvent(m_parent, m_starttime, m_vtime + 1,
                                           routingNodeName);
        else {
            EGeneralException e;
            e = new EGeneralException(
                1,
                prAccessor.getString("STR075"));
            throw e;
        }
    }

    void processRoutingDeletedEvent(RoutingDeletedEvent evt)
    {
	m_routingConfig.deleteRoutingConnection(evt.getRoutingNodeName());
    }

    boolean processEvent(IBConfigEvent evt)
    {
	// Events stamped with another start time are ignored, and so is any version not newer than the
	// current one. Example: with m_vtime 5, version 5 is dropped and 6 is applied. Version 8 is
	// applied after a warning expecting 6, leaving m_vtime at 8.
	if (evt.getStartTime() != m_starttime)
	    return false;
	int evttime = evt.getVTime();
	if (evttime <= m_vtime)
	    return false;

	if (evttime > m_vtime + 1)
	    BrokerComponent.getComponentContext().logMessage(
		"Warning: received interbroker config update out of sequence: " +
		evttime + " (expected " + (m_vtime + 1) + ")",
                Config.WARNING);

	// The version advances before the routing check, so a routing event skipped for lack of a
	// routing configuration still uses up its version.
	m_vtime = evttime;

        // routing events are applied only when a routing configuration is present
	if(!evt.isRoutingConfigEvent() || m_routingConfig != null) {
	    evt.callProcessMethod(this);
        }

	return true;
    }

    void setTheBean(IBConfigBean bean)
    {
	m_parent = bean;
    }

    // return true if target is part of start's cluster... recursively
    private boolean isReachable(InnerCollective target,
				InnerBroker start,
				InnerCollective exclude)
    {
	Vector cols = start.getCollectives();
	if (cols.contains(target))
	    return true;

	int numCols = cols.size();
	Vector broks;
	for (int i = 0; i < numCols; ++i) {
	    InnerCollective c = (InnerCollective)cols.elementAt(i);
	    if (c == exclude)
		continue;
	    broks = c.getMembers();
	    int numBroks = broks.size();
	    for (int j = 0; j < numBroks; ++j) {
		InnerBroker b = (InnerBroker)(broks.elementAt(j));
		if (b != start) {
		    if (isReachable(target, b, c))
			return true;
                }
            }
	}
	return false;
    }

    /**
     * Every lookup and equality test keys on this code rather than the name string; a null name
     * fails on name.length().
     */
    static int nameToId(String name)
    {
	return SubjectUtil.computeSCode(name, 0, name.length());
    }

    /**
     * Node for one broker. Its collective list must mirror each InnerCollective's member list, and
     * the constructor and the add and remove process methods update both sides together. Being a
     * non-static inner class, it carries a reference to its enclosing cache.
     */
    final class InnerBroker
	implements Serializable
    {
	private int m_id;
	private String m_name;
	private FTPairPeerInfoHolder m_info;
	private Vector m_collectives;

	InnerBroker(String name, FTPairPeerInfoHolder info)
	{
	    m_name = name;
	    m_info = info;
	    m_collectives = new Vector();
	    m_id = IBConfigBeanCache.nameToId(name);
	}

	int getId()
	{
	    return m_id;
	}

	String getName()
	{
	    return m_name;
	}

	FTPairPeerInfoHolder getPeerInfo()
	{
	    return m_info;
	}

	Vector getCollectives()
	{
	    return m_collectives;
	}

	void setPeerInfo(FTPairPeerInfoHolder info)
	{
	    m_info = info;
	}

	void addCollective(InnerCollective col)
	{
	    m_collectives.addElement(col);
	}

	void removeCollective(InnerCollective col)
	{
	    m_collectives.removeElement(col);
	}

	/**
	 * Equality and hash use only the id, so Vector.contains and removeElement match brokers by
	 * name code rather than identity.
	 */
	public boolean equals(Object obj)
	{
	    return (obj instanceof InnerBroker &&
		    ((InnerBroker)obj).getId() == m_id);
	}

	public int hashCode()
	{
	    return Objects.hash(m_id);
	}

	public String toString()
	{
	    return m_name;
	}
    }

    /**
     * Node for one collective, holding its member brokers in the order they were added; equality
     * and hash use only the id.
     */
    final class InnerCollective
	implements Serializable
    {
	private int m_id;
	private String m_name;
	private Vector m_brokers;

	InnerCollective(String name)
	{
	    m_name = name;
	    m_brokers = new Vector();
	    m_id = IBConfigBeanCache.nameToId(name);
	}

	int getId()
	{
	    return m_id;
	}

	String getName()
	{
	    return m_name;
	}

	Vector getMembers()
	{
	    return m_brokers;
	}

	void addBroker(InnerBroker b)
	{
	    m_brokers.addElement(b);
	}

	void removeBroker(InnerBroker b)
	{
	    m_brokers.removeElement(b);
	}

	public boolean equals(Object obj)
	{
	    return (obj instanceof InnerCollective &&
		    ((InnerCollective)obj).getId() == m_id);
	}

	public int hashCode()
	{
	    return Objects.hash(m_id);
	}

	public String toString()
	{
	    return m_name;
	}
    }
}
