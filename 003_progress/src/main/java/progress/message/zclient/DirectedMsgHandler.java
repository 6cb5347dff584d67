package progress.message.zclient;

public class DirectedMsgHandler 
{
}
