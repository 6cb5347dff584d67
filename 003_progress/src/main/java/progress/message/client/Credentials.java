package progress.message.client;

public class Credentials 
{
}
