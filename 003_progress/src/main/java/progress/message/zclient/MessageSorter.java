package progress.message.zclient;

public class MessageSorter 
{
}
