package progress.message.jimpl;

public interface IBeforeDeliveryListener
{
}
