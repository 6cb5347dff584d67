package progress.message.jimpl;

public interface IAfterDeliveryListener
{
}
