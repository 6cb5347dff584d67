/*
 * Read-only view of a stored subscription: its subject, expiration and timing values, delivery and
 * filtering flags, broker client ids, in-doubt proxy ids and selector strings, plus a full text
 * dump.
 */
package progress.message.dbsc.pse.pc.reg;

import progress.message.zclient.ISubject;

 /**
 *
 * This interface is implemented by subscriptions
 *
 */
public interface IPSESubscription {
  public ISubject getSubject();
  public long getExpiration();
  public long getTTE();
  public boolean getGuaranteed();
  public boolean getSelectorAtBroker(); 
  public boolean getUnfiltered();
  public long getVirtualClock();
  public long getCreationTime();
  public long getPreviousBrokerClientId();
  public long getRestoreToBrokerClientId();
  public boolean getIsSMOEnabled();
  public long[] getInDoubtProxies();
  public String[] getSelectors();
  String toStringAll();
}
