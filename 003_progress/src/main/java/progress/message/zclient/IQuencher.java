package progress.message.zclient;

/**
 * Told the lowest priority a full queue still takes (0 when it takes all again).
 */
public interface IQuencher
{
    /**
     * For example, 5 refuses messages below priority 5 until 0 is set again.
     */
    void setMinEnqueuePriority(int prio);
}
