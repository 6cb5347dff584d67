package progress.message.zclient;

public interface INackable 
{
}
