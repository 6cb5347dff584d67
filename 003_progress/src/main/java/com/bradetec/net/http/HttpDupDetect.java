/*
 * Detects duplicate HTTP message ids by beginning a transaction for the user and application, then
 * committing with the id's decimal string as key and the default no-dup lifespan, returning the
 * commit's result.
 */
package com.bradetec.net.http;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.TransactionMgr;
import progress.message.dd.NoDupDetectDb;

public final class HttpDupDetect {
    // returns false if the id was already seen or the check failed
    public static boolean check (long id, String userID, String appID) {
        AgentRegistrar ar = AgentRegistrar.getAgentRegistrar();
        TransactionMgr tm = ar.getTransactionMgr();
        try {
            int tid = tm.beginTxn(userID, appID);
            long uid = AddrUtil.stringToClientId(userID, appID);
            return tm.commit(tid, (int)uid, String.valueOf(id),
			     NoDupDetectDb.getDefaultLifeSpan());
        }
        catch (Exception e) {
            // Any exception, including one from starting the transaction, gives false, so a
            // failure looks the same as an already-seen id.
            return false;
        }
    }
}
