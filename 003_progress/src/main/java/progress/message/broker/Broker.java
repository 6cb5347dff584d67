package progress.message.broker;

// SKELETON
public class Broker
{
 public static Broker getBroker(){return null;}
}
