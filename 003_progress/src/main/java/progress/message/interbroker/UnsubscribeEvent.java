/*
 * Carries the neighbor id, subject and label of an interbroker unsubscribe. process hands the
 * event back to Interbroker.processUnsubscribe.
 */
package progress.message.interbroker;

import progress.message.zclient.ISubject;
import progress.message.zclient.Label;

/**
 * Interbroker Unsubscribe Event
 *
 */

final class UnsubscribeEvent
extends IBEvent
{
    private ISubject m_subject;
    private long    m_id;
    private Label   m_label;

    UnsubscribeEvent(long id,
                     ISubject subject,
                     Label   label)
    {
        m_id = id;
        m_subject = subject;
        m_label   = label;
    }

    @Override
    public void process(Interbroker ib)
    {
        // Double dispatch: the event picks its own Interbroker method, so callers only need
        // process().
        ib.processUnsubscribe(this);
    }

    ISubject getSubject() {
        return m_subject;
    }

    long getId() {
        return m_id;
    }

    Label getLabel() {
        return m_label;
    }

    @Override
    public String toString()
    {
        // Only the subject is printed; the id and label are left out.
        return "UnsubscribeEvent: " +
            "subject= " + m_subject;
    }
}
