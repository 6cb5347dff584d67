/*
 * Narrows a tracked subject to a set of tracking numbers, and shares that set copy-on-write
 * between an instance and its protected clones. protectedClone marks both the original and the
 * clone as protected. After that, removeTrackingNum on either one copies the set before removing,
 * so the other keeps its view. filterTrackingNums returns the live set, not a copy.
 */
package progress.message.broker;

import java.util.Collection;
import java.util.HashSet;

import progress.message.util.EAssertFailure;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectFilter;

public class TrackedSubjectFilter implements ISubjectFilter {
    HashSet m_validSubjectIds;
    private boolean m_protected = false;

    public TrackedSubjectFilter(HashSet validSubjectIds) {
        m_validSubjectIds = validSubjectIds;
    } /* constructor */

    private TrackedSubjectFilter(TrackedSubjectFilter filter) {
        m_validSubjectIds = filter.m_validSubjectIds;
    }


    @Override
    public synchronized ISubject filter(ISubject s) {
        // Only subjects that carry subject tracking can be filtered; any other subject raises an
        // assertion failure.
        if (!s.hasSubjectTracking()) {
            throw new EAssertFailure("Unable to filter untracked subject");
        }

        return s.filterBySubjectTracking(m_validSubjectIds);
    } /* filter */

    @Override
    public synchronized Collection filterTrackingNums(ISubject s) {
        return m_validSubjectIds;
    } /* filterTrackingNums */

    @Override
    public synchronized void removeTrackingNum(ISubject s, short tracking) {
        if (m_validSubjectIds != null) {
            unprotect();
            // Entries are matched as boxed Short values, so the primitive is wrapped before
            // removal.
            m_validSubjectIds.remove(new Short(tracking));
        }
    } /* removeTrackingNum */

    // a shared set is copied before it is modified
    private final void unprotect() {
        if (m_protected) {
            m_validSubjectIds = (HashSet)m_validSubjectIds.clone();
        }
    } /* unprotect */

    @Override
    public short filterSize() {
        // The set size is narrowed to a short.
        return (short)m_validSubjectIds.size();
    } /* filterSize */

    @Override
    public final synchronized ISubjectFilter protectedClone() {
        TrackedSubjectFilter clone = new TrackedSubjectFilter(this);
        clone.m_protected = true;
        clone.m_validSubjectIds = m_validSubjectIds;
        m_protected = true;
        return clone;
    } /* protectedClone */

} /* class TrackedSubjectFilter */
