package progress.message.client;

public class Username 
{
}
