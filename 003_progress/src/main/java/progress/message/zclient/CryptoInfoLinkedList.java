package progress.message.zclient;

public class CryptoInfoLinkedList 
{
}
