/*
 * Declares database calls that check for, save and load an mgram by id. It also reads lists by id,
 * transacted hi value, recipient count and excluded user flags, and saves lists back, through
 * getSyncUndelMessagesTx and saveUndelMessagesTx.
 */
package progress.message.ft;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

import progress.message.db.EDatabaseException;
import progress.message.msg.IMgram;

public interface IPubSubDbSyncSupport
{
    public boolean mgamExistsTx(long mgramID) throws EDatabaseException, IOException;
    public boolean saveMgramTx(IMgram mgram) throws EDatabaseException, IOException;
    public IMgram getMgramTx(long mgramID) throws EDatabaseException, InterruptedIOException;

    public List getSyncUndelMessagesTx(long mgramID, long transactedHi, int recipCount, int userFlagsToExclude) throws EDatabaseException, InterruptedIOException;
    public void saveUndelMessagesTx(List un) throws EDatabaseException, InterruptedIOException;
}
