package progress.message.jimpl;

public interface ICCFactory
{
}
