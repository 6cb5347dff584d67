package progress.message.jimpl.api;

public interface IConnection
{
}
