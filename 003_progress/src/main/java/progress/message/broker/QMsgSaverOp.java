package progress.message.broker;

import java.io.IOException;

/**
 * This is a partial abstraction class for QMessageSaver operations
 * and their post-processing steps.  Subclasses should be implemented
 * for QMsgSaverOps for each particular, concrete store.
*/

public abstract class QMsgSaverOp  
{
  // post processing object
  private ISaverPostProcessor m_postProcessor = null;
  
  /**
   * Reported by memsize(); stays 0 unless a subclass sets it.
   */
  int m_size;
  
  private QMsgSaverOp m_prev;
  private QMsgSaverOp m_next;

  public final void setPostProcessor(ISaverPostProcessor postP) {
    m_postProcessor = postP;
  }
  
  /**
   * Perform any post processing required once the doit() 
   * method is successfully completed
   * @throws InterruptedException
   */
  void postProcess() throws InterruptedException {
    // Throws NullPointerException unless setPostProcessor was called first.
    m_postProcessor.doPostProcessing();
  }

  /**
   * Return the pointer to the previous operation
   * @return the previous QMsgSaverOp object
   */
  QMsgSaverOp getPrev ( )
  {
    return m_prev;
  }

  /**
   * Return the pointer to the next operation
   * @return the succeeding QMsgSaverOp object
   */
  QMsgSaverOp getNext ( )
  {
    return m_next;
  }

  /**
   * Set the pointer to the next operation
   * @param q the succeeding QMsgSaverOp object
   */
  void setNext ( QMsgSaverOp q )
  {
    this.m_next = q;
  }

  /**
   * Set the pointer to the previous operation
   * @param q the preceding QMsgSaverOp object
   */
  void setPrev ( QMsgSaverOp q )
  {
    this.m_prev = q;
  }


  /**
   * Post processing belongs after a successful doit(), per the postProcess contract.
   */
  abstract void doit ( ) throws IOException;
  abstract boolean isReplicateable();
  
  public boolean replicatePostDoit()
  {
      return false;
  }
  
  public int memsize() 
  { 
    return m_size; 
  }

  public long getTracking()
  {
    // -1 means the operation has no tracking number.
    return -1; 
  }

  public boolean markProcessedBySaver()
  {
    return true;
  }
}
