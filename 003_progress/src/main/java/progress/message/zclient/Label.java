package progress.message.zclient;

public class Label 
{
}
