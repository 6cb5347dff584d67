package progress.message.jimpl;

public class Lock
{
}
