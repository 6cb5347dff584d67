package progress.message.zclient;

public class FailoverRedirectData 
{
}
