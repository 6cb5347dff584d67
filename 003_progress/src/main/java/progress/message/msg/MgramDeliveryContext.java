package progress.message.msg;

import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.ISubjectFilter;

/**
 * What a sender knows about one delivery while the mgram is being written: the security
 * context of the channel, the receiver's subject filter, the protocol adapter that may
 * rewrite the mgram for an older client, and whether the mgram is a private copy.
 * A sender keeps one instance and sets every field again before each delivery.
 */
public class MgramDeliveryContext
{
    /** security context of the channel the mgram goes out on */
    public ClientSecurityContext csc;

    /** filter the receiver applies to the subject, or null */
    public ISubjectFilter subjectFilter;

    /** adapter that corrects the mgram for the receiver's protocol, or null */
    public IProtocolAdapter protocolAdapter;

    /** true once the guaranteed format has been corrected for this delivery */
    public boolean guarFormatCorrected;

    /** true if the mgram being delivered is a copy that may be changed */
    public boolean cloned;

    /**
     * Fields start null and false. The instance is reused, so the sender sets every field before
     * each delivery, or stale values carry over.
     */
    public MgramDeliveryContext()
    {
    }
}
