package progress.message.zclient;

import java.util.Vector;

/**
 * The subject space of a client connection: the subjects its message
 * handlers are bound to, with their HandlerIHandlerContainer.
 */
public class SessionSubjectTable extends SubjectSpace
{
    /** results of this many subjects are cached */
    private static final int CACHE_SIZE = 256;

    public SessionSubjectTable()
    {
        super(16, CACHE_SIZE);
    }

    /** @return the containers (HandlerIHandlerContainer) bound to subjects that match s */
    public Vector getHandlers(ISubject s)
    {
        // A new SearchResults for each call, so matches from different lookups never mix.
        SearchResults r = new SearchResults();
        get(s, r);
        return r.getObjects();
    }
}
