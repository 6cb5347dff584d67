package progress.message.zclient;

public class PayloadWrapper 
{
}
