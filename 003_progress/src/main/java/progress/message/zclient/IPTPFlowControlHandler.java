package progress.message.zclient;

public interface IPTPFlowControlHandler 
{
}
