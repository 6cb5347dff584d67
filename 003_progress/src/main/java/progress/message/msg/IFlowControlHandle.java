package progress.message.msg;

/**
 * The fields of a flow control mgram.
 */
public interface IFlowControlHandle
{
    /**
     * The priority limit that this flow control mgram carries, held in one byte.
     */
    byte getMinPriority();
    void setMinPriority(byte priority);
}
