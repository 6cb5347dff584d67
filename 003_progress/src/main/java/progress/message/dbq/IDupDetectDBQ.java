/*
 * Declares the storage operations for duplicate-detection records, addressed by channel and key,
 * plus a set of methods ending in Tx that take a broker name. Several methods are paired with a
 * public Class[] constant naming their parameter types.
 */
package progress.message.dbq;

import java.util.List;

import progress.message.db.EDatabaseException;
import progress.message.dbsc.data.IDbDupDetectData;

/**
 * Every method declared here reports storage failures as EDatabaseException, and some also declare
 * IllegalArgumentException.
 */
public interface IDupDetectDBQ extends IDBQBase
{
    /**
     * Each Class[] constant lists, in order, the parameter types of the method whose name it
     * echoes. Here that is String then long, matching delete(String, long), so keep each constant
     * in step when a signature changes.
     */
    public static final Class[] s_deleteParams = new Class[] {String.class, long.class};
    /**
     * Null rather than an empty array, for deleteAll, which takes no arguments.
     */
    public static final Class[] s_deleteAllParams = null;
    public static final Class[] s_deleteOldParams = new Class[] {long.class};
    public static final Class[] s_deleteChannelRecordParams = new Class[] {String.class, String.class};
    public static final Class[] s_updateChannelRecordParams = new Class[] {String.class, long.class, int.class, String.class};
    public static final Class[] s_writeParams = new Class[] {String.class, long.class, long.class, int.class, String.class};
    /**
     * Unlike its neighbours this name has no Params suffix, but it still lists the parameter types
     * of updateAllRecordInfoTx in order.
     */
    public static final Class[] s_updateAllRecordInfoTx = new Class[] {String.class, long.class, int.class, String.class};
    public static final Class[] s_writeTxParams = new Class[] {String.class, long.class, long.class, int.class, String.class};

    public void init() throws EDatabaseException;
    public int delete(String channel, long key) throws EDatabaseException;
    public int deleteAll() throws EDatabaseException;
    public int deleteOld(long expiry) throws EDatabaseException;
    public int deleteChannelRecord(String channel, String key) throws EDatabaseException, IllegalArgumentException;
    public int updateChannelRecord(String channel, long destKey, int deliveryCount, String key) throws EDatabaseException, IllegalArgumentException;
    public int write(String channel, long connectionKey, long sequenceNumber, int redelivery, String actionKey) throws EDatabaseException, IllegalArgumentException;
    public void updateAllRecordInfoTx(String connectionKey, long sequenceNumber, int dupCount, String brokerName) throws EDatabaseException, IllegalArgumentException;
    public IDbDupDetectData getRecordInfoTx(String brokerName) throws EDatabaseException;
    public int writeTx(String connectionKey, long sequenceNumber, long brokerSession, int countIndicator, String brokerName) throws EDatabaseException, IllegalArgumentException;
    public List getRecords(String channel, String key, int limit, boolean isTransacted) throws EDatabaseException;
    public String[] getLimits() throws EDatabaseException;
}
