package progress.message.zclient;

public class Group 
{
}
