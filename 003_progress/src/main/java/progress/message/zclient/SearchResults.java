package progress.message.zclient;

public class SearchResults 
{
}
