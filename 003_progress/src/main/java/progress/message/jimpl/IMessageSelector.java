package progress.message.jimpl;

public interface IMessageSelector
{
}
