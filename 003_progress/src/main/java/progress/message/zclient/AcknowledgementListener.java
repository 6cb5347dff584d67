package progress.message.zclient;

public class AcknowledgementListener 
{
}
