/*
 * Logs two registry roots of the broker store, the sync-point location and the last broker state,
 * inside the caller's open transaction. Unlike the pub/sub check, it does not commit, so the
 * transaction stays open for the caller.
 */
package progress.message.dbsc.pse;

import com.odi.Database;
import com.odi.Session;

import progress.message.broker.BrokerStatus;
import progress.message.dbsc.pse.pc.reg.PSEBrokerState;
import progress.message.dbsc.pse.pc.reg.PSESyncPoint;
import progress.message.util.EAssertFailure;

public class DbSchemaCheckReg {

  Database m_db;
  ILog m_logger;

  // -------------------------------------------------------------------------
  public DbSchemaCheckReg(Database db, ILog log) {
    m_db = db;
    m_logger = log;
  }

  // -------------------------------------------------------------------------
  public void checkDb() {

    Session sess = Session.getCurrent();
    if (sess == null) throw new EAssertFailure("No current Session");
    if (sess.inTransaction() == false) throw new EAssertFailure("No current Transaction");

    m_logger.logln("\nChecking Reg Schema...");
    dumpRegInfo();
    m_logger.logln("\nCompleted Checking Reg Schema.");
  }
  // ------------------------------------------------------------------------

  private void dumpRegInfo() {

    PSESyncPoint sp = (PSESyncPoint) m_db.getRoot("SyncPoint");
    if (sp != null) {
      // A missing SyncPoint root is logged and skipped; the file number is narrowed to short for
      // display.
      short fileNumber = (short) sp.getFileNumber();
      long position = sp.getPos();
      m_logger.logln("SyncpointLoc: fileNumber= " + fileNumber + " position= " + position);
    } else {
      m_logger.logln("PSESyncpoint does not exist in Db");
    }
    m_logger.logln("\n");
    int state = 0;
    PSEBrokerState bstate = (PSEBrokerState) m_db.getRoot("BrokerState");
    if (bstate != null) {
      // The stored int is turned into a named broker state through BrokerStatus.State.get for the
      // log line; a missing root leaves only a notice.
      state = bstate.getLastBrokerState();
      m_logger.logln("BrokerLastKnownState= " + BrokerStatus.State.get(state));
    } else {
      m_logger.logln("PSEBrokerState does not exist in Db");
    }

  }
}
