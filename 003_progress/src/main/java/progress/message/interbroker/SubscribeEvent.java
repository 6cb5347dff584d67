/*
 * Carries one subscription, as a client id, a subject and a label, through the Interbroker event
 * queue. When processed it hands itself to Interbroker.processSubscribe, which reads the fields
 * through the getters; toString shows only the subject.
 */
package progress.message.interbroker;

import progress.message.zclient.ISubject;
import progress.message.zclient.Label;

final class SubscribeEvent extends IBEvent
{
    private ISubject m_subject;
    private long     m_id;
    private Label    m_label;

    SubscribeEvent(long id, ISubject subject, Label label)
    {
        m_id = id;
        m_subject = subject;
        m_label = label;
    }

    public void process(Interbroker ib)
    {
        ib.processSubscribe(this);
    }

    ISubject getSubject()
    {
        return m_subject;
    }
    
    long getId()
    {
        return m_id;
    }
    
    Label getLabel()
    {
        return m_label;
    }
    
    public String toString()
    {
        return "SubscribeEvent: subject= "+m_subject;
    }
}
