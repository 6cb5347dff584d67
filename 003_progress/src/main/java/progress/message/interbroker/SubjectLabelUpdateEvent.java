/*
 * A label change tied to one subject: the id and the old and new labels go to LabelUpdateEvent,
 * and this class adds the subject, which is all toString shows.
 */
package progress.message.interbroker;

import progress.message.zclient.ISubject;
import progress.message.zclient.Label;

class SubjectLabelUpdateEvent extends LabelUpdateEvent
{
    private ISubject m_subject;

    SubjectLabelUpdateEvent(long id, ISubject subject, Label oldLabel, Label newLabel)
    {
        super(id, oldLabel, newLabel);
        m_subject = subject;
    }

    ISubject getSubject()
    {
        return m_subject;
    }
    
    public String toString()
    {
        return "SubjectLabelUpdateEvent: subject= "+m_subject;
    }
}
