package progress.message.broker;

// SKELETON
public class DeliveryListEvt
{
}
