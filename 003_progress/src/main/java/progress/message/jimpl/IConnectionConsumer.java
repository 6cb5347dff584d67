package progress.message.jimpl;

public interface IConnectionConsumer
{
}
