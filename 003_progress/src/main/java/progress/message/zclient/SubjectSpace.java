package progress.message.zclient;

public class SubjectSpace 
{
}
