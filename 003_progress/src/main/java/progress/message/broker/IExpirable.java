package progress.message.broker;

/**
 * Interface to be implemented by all
 * classes that wish to make use of the
 * generic mechanism to check for expired
 * messages onwhich we depend.
 */
public interface IExpirable {

  // true if msg has expired and should be deleted
  public boolean hasMsgExpired(QElement q);
    
  // checks subscription for expired messages and deletes those which have 
  // expired
  public void checkForExpiredMsgs();    
}
