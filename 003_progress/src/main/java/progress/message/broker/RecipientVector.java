/*
 * Keeps a growable list of RecipientWrap entries on top of FastVector's m_data array and m_count,
 * reusing wrapper objects rather than allocating new ones. Every slot past m_count holds a ready
 * RecipientWrap, and each addElement overload fills the next slot in place. initMDatas runs before
 * each fill so that a slot exists.
 */
package progress.message.broker;

import progress.message.zclient.FastVector;
import progress.message.zclient.Label;

final
class RecipientVector
extends FastVector
{

RecipientVector()
{
    super();

    for(int i=0; i < m_data.length; i++)
        m_data[i] = new RecipientWrap(null,null);
}


RecipientVector(RecipientVector v)
{
    super(v);
}


void addElement(IClientContext cc, Label opts)
{
    addElement(cc, opts, null);
}

public void addElement(long cid,
        String targetNodeName,
        String localQueueName,
        long subjectFilterId,
        Label opts)
{
    initMDatas();

    // The wrapper is reused, so every field, including the group subscription list, is set here to
    // clear whatever an earlier use left in it.
    RecipientWrap w = (RecipientWrap)m_data[m_count++];
    w.setClientContext(cid);
    w.setLocalQueueName(localQueueName);
    w.setTargetedNodeName(targetNodeName);
    w.setSubjectFilterId(subjectFilterId);
    w.m_label = opts;
    w.m_groupSubscriptionList = null;
}

public void addElement(IClientContext cc, Label opts, LBSTrackingInfo groupSubscriptons)
{
    initMDatas();

    RecipientWrap w = (RecipientWrap) m_data[m_count++];
    w.setClientContext(cc);
    w.setTargetedNodeName(cc.getTargetNodeName());
    w.setLocalQueueName(cc.getLocalQueueName());
    w.setSubjectFilterId(cc.getSubjectFilterId());
    w.m_label = opts;
    w.m_groupSubscriptionList = groupSubscriptons;
}

private void initMDatas()
{
    // When the array is full, the inherited addElement(null) is called only for its effect on
    // m_data. The count is then stepped back so that slot is reused, and the loop puts a fresh
    // wrapper in every slot from m_count on.
    if(m_data.length == m_count)
    {
        addElement(null);
        m_count--;
        for(int i=m_count; i < m_data.length; i++)
            m_data[i] = new RecipientWrap(null,null);
    }
}


public Object clone()
{
    RecipientVector v = new RecipientVector(this);
    // The clone's array holds exactly m_count deep-copied wrappers, so it has no spare slots and
    // its next add goes through initMDatas.
    v.m_data = new Object[m_count];

    for(int ii=0; ii < m_count; ii++)
        v.m_data[ii] = ((RecipientWrap)m_data[ii]).clone();

    return(v);
}
}
