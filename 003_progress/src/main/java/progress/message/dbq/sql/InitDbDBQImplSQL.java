/*
 * Writes the starting rows of four tables: security mode, sync point, log time and broker state.
 * It uses internal JDBC connections from the shared JDBCDatabase, with table names resolved
 * through m_db.table. Each initialize method acquires the connection, runs its SQL, and passes any
 * SQLException to m_db.handleSQLException. It releases the connection in a finally block. init
 * does no work.
 */
package progress.message.dbq.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import progress.message.db.EDatabaseException;
import progress.message.db.jdbc.JDBCDatabase;
import progress.message.dbq.IInitDbDBQ;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

public class InitDbDBQImplSQL
extends DebugObject
implements IInitDbDBQ
{
    private     JDBCDatabase       m_db;    
    boolean DEBUG1 = false;

    public InitDbDBQImplSQL(JDBCDatabase db)
    {
       if (DebugState.GLOBAL_DEBUG_ON) debugName("InitDBQImplSQL ");
       this.DEBUG1 = ((this.debugFlags & 0x40) > 0); // application level debugging flag
       m_db = db;
    }
    
    public void init() 
    throws EDatabaseException {}

    public void initializeSecurityMode(byte mode)
    throws EDatabaseException
    {
        Connection con = m_db.acquireInternalConnection();

        try 
        {
            Statement st = con.createStatement();
            // The byte is concatenated as decimal text, so mode 3 yields "values (3)". No delete
            // runs first, so each call adds another row.
            st.executeUpdate("insert into " + m_db.table("BrokerMode") +
                             " values (" + mode + ")");
            st.close();
        }
        catch (SQLException e)
        {
            m_db.handleSQLException(e);        
        }
        finally
        {
            // Runs in finally so the connection is returned whether the insert succeeds, fails, or
            // handleSQLException itself throws.
            m_db.releaseInternalConnection();        
        }
    }

    public void initializeSyncPoint ()
    throws EDatabaseException
    {
        Connection con = m_db.acquireInternalConnection();

        try 
        {
            Statement st = con.createStatement();
            // Inserts the fixed pair -1 and '0' as one row per call.
            st.executeUpdate("insert into " + m_db.table("SyncPoint") +
                             " values (-1, '0')");
            st.close();
        }
        catch (SQLException e)
        {
            m_db.handleSQLException(e);        
        }
        finally
        {
            m_db.releaseInternalConnection();        
        }       
    }

    public void initializeLogTime (long t)
    throws EDatabaseException
    {
        String stmt = "insert into " + m_db.table("LogTime") +
                " values (?)";

        Connection con = m_db.acquireInternalConnection();

        try 
        {

            // Clears every existing LogTime row before the insert, so after a successful call the
            // table holds only the new time.
            PreparedStatement del = con.prepareStatement("delete from " + m_db.table("LogTime"));
            del.executeUpdate();

            PreparedStatement ins = con.prepareStatement(stmt);
            // String.valueOf writes the long in decimal, so t = 1500 is stored as "1500".
            ins.setString(1, String.valueOf(t)); // the time is stored as a string
            ins.executeUpdate();
        }
        catch (SQLException e) 
        {
            m_db.handleSQLException(e);        
        }
        finally
        {
            m_db.releaseInternalConnection();        
        }
    }

    public void initializeBrokerState(int state)
    throws EDatabaseException
    {
        Connection con = m_db.acquireInternalConnection();

        try 
        {
            Statement st = con.createStatement();
            // The int state is concatenated as decimal text, and each call adds one row with no
            // prior delete.
            st.executeUpdate("insert into " + m_db.table("BrokerState") +
                             " values (" + state + ")");
            st.close();
        }
        catch (SQLException e)
        {
            m_db.handleSQLException(e);        
        }
        finally
        {
            m_db.releaseInternalConnection();        
        }        
    }    
}
