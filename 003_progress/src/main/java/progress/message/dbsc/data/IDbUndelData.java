/*
 * Read-only view of one undelivered message record. Its single setter lets the in-memory message
 * be attached after the record is built. getDbRef gives a reference to the stored record.
 */
package progress.message.dbsc.data;

import java.util.Date;
import java.util.HashSet;

import progress.message.msg.IMgram;

/**
 * Interface for a undelivered message record in the database.
 *
 */


public interface IDbUndelData extends IDbData
{

    long      	getClientId();
    long      	getMessageId();
    long      	getSequenceNumber();
    int       	getMessageSize();
    boolean   	getRedelivery();
    Date      	getExpiration();
    boolean   	getFromRemoteBroker();
    IDbRef    	getDbRef();
    HashSet   	getUndelSubjectIds();
    IMgram    	getMgram();
    void      	setMgram(IMgram mg);

}
