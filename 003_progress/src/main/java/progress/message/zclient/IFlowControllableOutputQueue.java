package progress.message.zclient;

public interface IFlowControllableOutputQueue 
{
}
