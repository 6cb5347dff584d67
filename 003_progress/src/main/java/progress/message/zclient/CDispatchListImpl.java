package progress.message.zclient;

public class CDispatchListImpl 
{
}
