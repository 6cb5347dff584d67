package progress.message.zclient;

public interface ISubjectMatchObject 
{
}
