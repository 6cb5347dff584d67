package progress.message.jimpl;

public interface IXMessageFactory
{
}
