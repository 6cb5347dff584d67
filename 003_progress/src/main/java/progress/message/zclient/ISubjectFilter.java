package progress.message.zclient;

public interface ISubjectFilter 
{
}
