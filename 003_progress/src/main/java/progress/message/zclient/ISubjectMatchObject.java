package progress.message.zclient;

/**
 * An object put under a subject of a subject space.
 */
public interface ISubjectMatchObject
{
    /** Adds this object to the results of a search for subject (global objects). */
    void prefixMatch(ISubject subject, SearchResults results);

    /** @return true if the object is collected whole into the results (local), not through prefixMatch */
    boolean localEffect();

    /**
     * The answer to isBatchAtomic may depend on batchAtomicIfNonDurable, so callers pass their own
     * setting.
     */
    boolean isBatchable();

    boolean isBatchAtomic(boolean batchAtomicIfNonDurable);
}
