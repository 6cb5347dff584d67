/*
 * Holds one recipient of a message: a client id with a lazily resolved client context, the group
 * subscription client id, a subject filter id, interned target node and local queue names, a label
 * and group tracking info. A value of -1 in an id field means not yet known, and the getters fill
 * it from the client on demand.
 */
package progress.message.broker;

import progress.message.zclient.Label;

final
class RecipientWrap
{

private IClientContext m_client = null;
private long m_clientId = -1;
private long m_groupccid = -1;
private long m_subjectFilterId = -1;
private String m_localQueueName;
private String m_targetedNodeName;

Label m_label;
LBSTrackingInfo m_groupSubscriptionList = null;

/**
 * The subject filter id is copied as given. The group id is recomputed from the client.
 */
private RecipientWrap(RecipientWrap rw)
{
m_client = rw.m_client;
m_clientId = rw.m_clientId;
m_subjectFilterId = rw.m_subjectFilterId;
m_label = rw.m_label;
m_groupSubscriptionList = rw.m_groupSubscriptionList;
m_targetedNodeName = rw.m_targetedNodeName;
m_localQueueName = rw.m_localQueueName;
setGroupCCID(rw.m_client);
}


RecipientWrap(IClientContext client, Label label)
{
m_client = client;

if (client != null)
{
m_clientId = client.getId();
setGroupCCID(client);
}

m_label = label;
}


public Object clone()
{
return(new RecipientWrap(this));
}

public IClientContext getClient()
{
if (m_client == null)
{
try
{
// The client is looked up by id only when no context is held. If the id is not registered or the
// lookup throws a NullPointerException, the result stays null and the next call tries again.
m_client = AgentRegistrar.getAgentRegistrar().getClient(m_clientId);
}

// client not registered: leave the client unset
catch(EClientNotRegistered e)
{
}

catch(NullPointerException e)
{
}
}
return m_client;
}

public void setClientContext(long id)
{
// Dropping the context and resetting the group id to -1 makes getClient and getGroupCCId resolve
// both again from the new id.
m_client = null;
m_clientId = id;
m_groupccid = -1;
}

public void setClientContext(IClientContext cc)
{
m_client = cc;
m_clientId = cc.getId();
setGroupCCID(cc);
}

public void setTargetedNodeName(String targetedNodeName)
{
m_targetedNodeName = targetedNodeName == null ? null : targetedNodeName.intern();
}

public void setLocalQueueName(String localQueueName)
{
m_localQueueName = localQueueName == null ? null : localQueueName.intern();
}

public boolean hasClientContext()
{
return (m_clientId != -1);
}

public String getTargetedNodeName()
{
return m_targetedNodeName;
}

public String getLocalQueueName()
{
return m_localQueueName;
}

public long getId()
{
return m_clientId;
}

public long getGroupCCId()
{
// A client that is not a group member leaves the id at -1, so this lookup is repeated on every
// call.
if (m_groupccid == -1)
setGroupCCID(getClient());
return m_groupccid;
}

private void setGroupCCID(IClientContext cc)
{
boolean have_group_cc = false;
if (cc != null)
{
if (cc.isGroupSubscriptionMember())
{
m_groupccid = cc.getGroupSubscriptionCC().getId(); 
have_group_cc = true;
}
}

if (!have_group_cc)
m_groupccid = -1;
}

public void setSubjectFilterId(long sfID)
{
m_subjectFilterId = sfID;
}

public long getSubjectFilterId()
{
// Filled from the client only while the stored id is -1 and a client can be found.
if (m_subjectFilterId == -1 && (getClient() != null))
{
// look up subject Id filter from client context
m_subjectFilterId = m_client.getSubjectFilterId();
}
return m_subjectFilterId;
}
}
