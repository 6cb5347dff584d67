package progress.message.broker;

public class MgramSerializer
{
}
