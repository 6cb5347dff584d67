package progress.message.zclient;

public interface IMgramEnqueuedToSendListener 
{
}
