package progress.message.zclient;

public class SecurityConfig 
{
}
