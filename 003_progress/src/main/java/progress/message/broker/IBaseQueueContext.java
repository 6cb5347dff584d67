package progress.message.broker;

/**
 * Marker interface for queue contexts.
 */
public interface IBaseQueueContext {
}
