package progress.message.zclient;

public class BrokerURL 
{
}
