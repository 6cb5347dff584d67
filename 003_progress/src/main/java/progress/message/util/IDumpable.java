package progress.message.util;

/**
 * An object that can describe its state for a diagnostic dump.
 */
public interface IDumpable
{
    /**
     * Appends the description to sb and returns nothing.
     */
    void dump(StringBuffer sb);
}
