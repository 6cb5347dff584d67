package progress.message.broker;

public class DurableCCTracker
{
}
