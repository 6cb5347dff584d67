package progress.message.zclient;

public class SubjectLevel 
{
}
