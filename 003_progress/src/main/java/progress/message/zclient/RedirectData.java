package progress.message.zclient;

public class RedirectData 
{
}
