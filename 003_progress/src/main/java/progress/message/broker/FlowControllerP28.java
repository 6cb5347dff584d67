package progress.message.broker;

// SKELETON
public class FlowControllerP28
{
}
