package progress.message.jimpl;

public interface EventHandler
{
}
