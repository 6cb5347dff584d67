package progress.message.broker;

// SKELETON
public class DurableSMOUpdateEvt
{
}
