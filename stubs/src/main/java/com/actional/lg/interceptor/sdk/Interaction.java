// Stand-in for the interceptor SDK's Interaction (outside code we do not have).
package com.actional.lg.interceptor.sdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One monitored interaction (a message received or sent). It carries the
 * correlation ids (flow, operation, parent, chain), the service it names and
 * the message fields; {@link #end()} hands it to the current uplink.
 */
public abstract class Interaction
{
    private final String m_interactionID = UUID.randomUUID().toString();
    String m_flowID;
    String m_opID = UUID.randomUUID().toString();
    String m_parentID;
    String m_chainID;

    private String m_peerAddr;
    private short m_peerType;
    private String m_url;
    private short m_svcType;
    private String m_groupName;
    private String m_serviceName;
    private String m_opName;
    private boolean m_oneWay;
    private String m_failure;
    private boolean m_includeMsg = true;
    private byte[] m_payload;
    private long m_size;
    private boolean m_ended;
    private final Map<String, String> m_msgFields = new LinkedHashMap<String, String>();
    private final List<MsgFieldTransportEvaluator> m_evaluators = new ArrayList<MsgFieldTransportEvaluator>();

    protected Interaction()
    {
        m_flowID = UUID.randomUUID().toString();
        m_chainID = m_flowID;
    }

    public String getInteractionID() { return m_interactionID; }
    public String getFlowID() { return m_flowID; }
    public String getOpID() { return m_opID; }
    public String getParentID() { return m_parentID; }
    public String getChainID() { return m_chainID; }

    public String getPeerAddr() { return m_peerAddr; }
    public void setPeerAddr(String peerAddr) { m_peerAddr = peerAddr; }
    public short getPeerType() { return m_peerType; }
    public void setPeerType(short peerType) { m_peerType = peerType; }
    public String getUrl() { return m_url; }
    public void setUrl(String url) { m_url = url; }
    public short getSvcType() { return m_svcType; }
    public String getGroupName() { return m_groupName; }
    public void setGroupName(String groupName) { m_groupName = groupName; }
    public String getServiceName() { return m_serviceName; }
    public void setServiceName(String serviceName) { m_serviceName = serviceName; }
    public String getOpName() { return m_opName; }
    public void setOpName(String opName) { m_opName = opName; }
    public boolean getOneWay() { return m_oneWay; }
    public void setOneWay(boolean oneWay) { m_oneWay = oneWay; }
    public String getFailure() { return m_failure; }
    public void setFailure(String failure) { m_failure = failure; }

    /** Whether message bodies may be captured for this interaction. */
    public boolean getIncludeMsg() { return m_includeMsg; }
    public void setPayload(byte[] payload) { m_payload = payload; }
    public byte[] getPayload() { return m_payload; }
    public void setSize(long size) { m_size = size; }
    public long getSize() { return m_size; }

    /** Sets a message field; when overwrite is false an existing value is kept. */
    public void setMsgField(String name, String value, boolean overwrite)
    {
        if (overwrite || !m_msgFields.containsKey(name))
            m_msgFields.put(name, value);
    }

    public Map<String, String> getMsgFields() { return m_msgFields; }

    /** Adds an evaluator whose transport fields are reported with the interaction. */
    public void _addMsgFieldEvaluator(MsgFieldTransportEvaluator evaluator)
    {
        m_evaluators.add(evaluator);
        m_msgFields.putAll(evaluator.getFields());
    }

    /** Ends the interaction and reports it to the current uplink (once). */
    public void end()
    {
        if (m_ended)
            return;
        m_ended = true;
        UplinkConfig.getCurrent().report(this);
    }

    /** The correlation a later interaction needs to continue this one (used by the helpers). */
    public SiteStub toSiteStub()
    {
        return new SiteStub(m_flowID, m_opID, m_chainID);
    }

    /** Continues the interaction the stub was taken from (used by the helpers). */
    public void continueFrom(SiteStub parent)
    {
        adopt(parent.getFlowID(), parent.getOpID(), parent.getChainID());
    }

    /** Copies the correlation of a parent: same flow and chain, parent is the parent's operation. */
    void adopt(String flowID, String parentOpID, String chainID)
    {
        if (flowID != null)
            m_flowID = flowID;
        m_parentID = parentOpID;
        m_chainID = chainID != null ? chainID : m_flowID;
    }
}
