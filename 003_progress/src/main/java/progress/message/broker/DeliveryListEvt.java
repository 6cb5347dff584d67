package progress.message.broker;

public class DeliveryListEvt extends LogEvent
{
}
