package progress.message.zclient;

public class ClientSecurityContext 
{
}
