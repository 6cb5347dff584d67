package progress.message.msg;

/**
 * An mgram that carries another mgram being replicated to the standby broker.
 */
public interface IReplicatedMgramHandle
{
    /** the mgram carried */
    IMgram getReplicatedMgram();
}
