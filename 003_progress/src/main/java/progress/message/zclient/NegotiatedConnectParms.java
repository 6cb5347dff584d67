package progress.message.zclient;

public class NegotiatedConnectParms 
{
}
