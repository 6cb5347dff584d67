package progress.message.msg;

/**
 * Marks the payload of a data mgram (the default payload of every format version).
 */
public interface IDefaultPayloadHandle
{
}
