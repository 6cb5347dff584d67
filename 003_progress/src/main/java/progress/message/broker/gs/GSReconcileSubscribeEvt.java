package progress.message.broker.gs;

import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;

/**
 * A global subscribe replayed from a reconciliation list. It is logged and applied as any
 * GSSubscribeEvt; its class tells the registrar that the subscription may already exist
 * (a re-subscribe with the same or an older clock is vetoed, not an error).
 */
public class GSReconcileSubscribeEvt extends GSSubscribeEvt
{
    /**
     * Takes the same arguments as GSSubscribeEvt, including the virtual clock; only the class
     * marks it as a reconcile replay.
     */
    public GSReconcileSubscribeEvt(Envelope req, long id, ISubject subject, Label label,
                                   String[] messageSelectors, boolean isSelectorAtBroker,
                                   GSVirtualClock virtualClock)
    {
        super(req, id, subject, label, messageSelectors, isSelectorAtBroker, virtualClock);
    }
}
