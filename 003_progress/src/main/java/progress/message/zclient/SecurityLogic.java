package progress.message.zclient;

public class SecurityLogic 
{
}
