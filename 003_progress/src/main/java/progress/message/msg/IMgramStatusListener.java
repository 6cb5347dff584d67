package progress.message.msg;

/**
 * Told when an mgram being read changes its reading status (static header read, dynamic
 * header read, payload read ...).
 */
public interface IMgramStatusListener
{
    /**
     * Called with the status byte of each reading stage as it is reached.
     */
    void setStatus(byte status);
}
