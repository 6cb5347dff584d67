package progress.message.ft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import progress.message.broker.BrokerDatabase;
import progress.message.dbsc.data.IDbDupDetectData;
import progress.message.dbsc.data.impl.DbDupDetectData;
import progress.message.gr.RouteInfo;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;

/**
 * Factory which creates all FT related operation mgrams
 */
public class FTMgramFactory {

    // Constants that represent Operation subtypes for FT messages
    public static final byte FT_OPERATION_VERSION       = 0;
    /**
     * These subtype values are written as the second header byte and read by the receiver, so
     * existing numbers must not be reassigned.
     */
    public static final byte END_SYNCPOINT              = 1;
    public static final byte REPLICATE_TXN_MGRAM        = 2;
    public static final byte USERIDMAPPING_SYNC_OP      = 3;
    public static final byte SUBSCRIPTION_SYNC_OP       = 4;
    public static final byte TXN_SYNC_COMPLETE_OP       = 5;
    public static final byte REPLICATE_DUR_MGRAM_OP     = 6;
    public static final byte REPLICATE_DUP_DETECT_OP    = 7;
    public static final byte RBREGISTRY_SYNC_OP         = 8;
    public static final byte ROUTEINFOS_SYNC_OP         = 9;
    public static final byte QUEUE_DYNAMIC_SYNC_DONE_OP = 10;

    // Fixed size of dup detect data - excludes the commit ID and
    // channel ID strings
    private static final int REPLICATE_DUP_DETECT_SIZE = 20;


    /** offset of the UserID record length field in per client collections */
    public static final int s_requestUserInfoOffset = 8;
    
    /**
     * fixed number of bytes in a client delivery info record; adding
     * up the sizeof the fields. (big_endian)
     * 
     * <pre>
     * field             size
     * cid                8
     * have-expiration    1
     *    [expiration     8]
     * fromRemote         1
     * messageid          8
     * persistent         1
     * redelivered        1
     * size               4
     * have-undelsubids   1
     *    [szUndelSubIds  4]
     *    num-undelsubids N
     *       undelsubid   2 x N
     * </pre>
     */
    final public static int REPLICATE_CDI_FIXED_SIZE = 37;


    /**
     * Creates or reloads a reflection operation.
     */
    public static FTReflectionOperation createReflectionOperation() {
        return new FTReflectionOperation();
    }

    /**
     * Creates or reloads a reflection operation.
     *
     * @param payload reflection mgram to reload
     * @throws IOException failed IO operation during reload
     * @throws ClassNotFoundException cannot locate requested FTReflectionOp
     */
    public static FTReflectionOperation 
        createReflectionOperation(IMgram payload) 
        throws IOException, ClassNotFoundException {
        return new FTReflectionOperation(payload);
    }



    /** 
     * helper to add a constant FT operation header
     */
    static public void addFTOpHeader(DataOutput output, byte ftOperation)
        throws IOException
    {
        // Every FT operation payload starts with a version byte and then a subtype byte.
        output.write(FT_OPERATION_VERSION);
        output.write(ftOperation);
    }

    /** end Syncpoint: This operation has no params */
    public static IMgram createEndSyncpointOp() {
        return createIMgram(END_SYNCPOINT);
    }

    /**
     * returns the size of the payload after filling it in with dup
     * detect data.
     *
     * @param records list of dup detect data
     *
     * return int --> total size of the given records
     */
    static int getDupDetectSize(List records) {
        int result = 0;

        if (records == null || records.isEmpty()) {
            return result;
        }
    
        for (Iterator iter = records.iterator(); iter.hasNext();) {
            IDbDupDetectData data = (IDbDupDetectData)iter.next();

            // update count
            result += REPLICATE_DUP_DETECT_SIZE + 
                ((data.getCommitID() == null) ? 0 : data.getCommitID().length())
                + ((data.getChannelID() == null) ? 0 : 
                    data.getChannelID().length()); // size of UTF
        }

        return result;
    }


    /** Replicate an array of dup detect data on a co-slave
     *
     * @param dupDetectRecords an array of dup detect data
     *
     */
    public static IMgram 
        createReplicateDupDetectOp(List dupDetectRecords,
                                   boolean lastChunk) {
        try {
            IMgram op = 
                MgramFactory.getMgramFactory().buildOperationMgram(23);
            DataOutput output = op.getPayloadOutputStreamHandle();

            addFTOpHeader(output, REPLICATE_DUP_DETECT_OP);
            
            // flag that indicates whether more chunks are coming
            output.writeBoolean(lastChunk);
         
            // A null or empty list still writes a count of 0, so the reader always finds a count
            // after the flag.
            if (dupDetectRecords == null || dupDetectRecords.isEmpty()) {
                output.writeInt(0);
                return op;
            }
        
            output.writeInt(dupDetectRecords.size());
            
            for (Iterator iter = dupDetectRecords.iterator(); iter.hasNext();) {
                IDbDupDetectData data =
                    (IDbDupDetectData)iter.next();

                // dup detect params
                output.writeUTF(data.getCommitID());   
                // The write order here must match getDupDetectData's read order: commitID,
                // endOfLife, creationTime, status, channelID.
                output.writeLong(data.getEndOfLife()); 
                output.writeLong(data.getCreationTime());
                output.writeInt(data.getStatus());            
                output.writeUTF(data.getChannelID());
            }

            return op;
         
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** decode a single dup detect record
     *
     * @param  di the data input to decode the record from
     * return IDbDupDetectData data that was read
     */
    public static IDbDupDetectData getDupDetectData(DataInput di)
        throws IOException
    {
        IDbDupDetectData data = 
            new DbDupDetectData(di.readUTF(), 
                             di.readLong(), 
                             di.readLong(), 
                             di.readInt(), 
                             di.readUTF());

        return data;
    }

    /** Replicate a collection of durable mgrams onto a co-slave
     *
     * @param list of durable mgrams
     *
     */
    public static IMgram createReplicateDurMgramsOp(boolean lastChunk,
                                                    List mgramList) {
        try {
            IMgram op = 
                MgramFactory.getMgramFactory().buildOperationMgram(23);
            DataOutput output = op.getPayloadOutputStreamHandle();

            addFTOpHeader(output, REPLICATE_DUR_MGRAM_OP);
            
            // flag that indicates whether more chunks are coming
            output.writeBoolean(lastChunk);
         
            if (mgramList != null) {
                // The mgrams travel through the operation handle, not the payload stream, so only
                // the header and flag are in the payload.
                IOperationHandle handle = op.getOperationHandle();
                for (Iterator iter = mgramList.iterator(); iter.hasNext();) {
                    handle.addMgram((IMgram)iter.next());
                }
            }
         
            return op;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * creates a queue dynamic sync complete operation mgram
     */
    public static IMgram createQueueDynamicSyncDoneOp(long lastTracking) {
        try {
            IMgram op = 
                MgramFactory.getMgramFactory().buildOperationMgram(23);
            DataOutput output = op.getPayloadOutputStreamHandle();
            
            addFTOpHeader(output, QUEUE_DYNAMIC_SYNC_DONE_OP);

            output.writeLong(lastTracking);

            return op;
         
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 
     * Replicate transaction-related mgram.
     */
    public static IMgram createReplicateTxnMgramOp(
        int tranID, short transactionOp)
    {
        try {
            IMgram op = 
                MgramFactory.getMgramFactory().buildOperationMgram(23);
            DataOutput output = op.getPayloadOutputStreamHandle();

            addFTOpHeader(output, REPLICATE_TXN_MGRAM);
            
            // transaction ID
            output.writeInt(tranID);
            
            // transaction OP
            output.writeShort(transactionOp);
            
            return op;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    } 

    /** 
     * Master signals txn sync is complete
     */
    public static IMgram createTxnDynSyncCompleteOp()
    {
        return createIMgram(TXN_SYNC_COMPLETE_OP);
    }


    /** 
     * Helper function with no params
     */
    private static IMgram createIMgram(byte operationType) {
        try {
            IMgram op = 
                MgramFactory.getMgramFactory().buildOperationMgram(23);
            DataOutput output = op.getPayloadOutputStreamHandle();
            
            addFTOpHeader(output, operationType);
            
            return op;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }        
    }

    /**
     * UserIDMapping registry sync operation
     */
    public static IMgram createUserIdMappingSyncOp(ArrayList clients,
        boolean lastChunk)
    {
        try {
            return UserIDMappingSyncOp.createUserIDMappingSyncOpMgram(
                clients, lastChunk);            
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        
    }

    /**
     * Subscription table sync operation.
     */
    public static IMgram 
       createSubscriptionSyncOp(ArrayList subscribeEvts, 
                                boolean lastChunk)
    {
        try {
            IMgram m = SubscriptionSyncOp.createSubscriptionSyncOpMgram(
                subscribeEvts, lastChunk);
            return m;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * RB registry sync operation
     */
    public static IMgram 
        createRBRegistrySyncOp(ArrayList rbds, boolean lastChunk)
    {
        try {
            return RBRegistrySyncOp.createRBRegistrySyncOpMgram(rbds,lastChunk);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        
    }

    /**
     * Dynamic sync route infos sync.
     */
    public static IMgram 
        createRouteInfosSyncOp(ArrayList routes, boolean lastChunk)
    {
        try {
            IMgram op = 
                MgramFactory.getMgramFactory().
                buildOperationMgram(23);
            DataOutput output = op.getPayloadOutputStreamHandle();

            addFTOpHeader(output, ROUTEINFOS_SYNC_OP);
            
            // flag that indicates whether more chunks are coming
            output.writeBoolean(lastChunk);

            // loop over route infos
            int size = routes.size();

            // dump number of routes
            output.writeInt(size);

            // write each route
            RouteInfo ri = null;
            for(int i=0; i<size; i++) {
                ri = (RouteInfo)routes.get(i);
                ri.writeToStream(output, (short)-1);
            }
            
            return op;
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Extracts the originating tracking number from a reply mgram
     * it is stored in the first 8 bytes of the mgram
     * 
     * @param m mgram
     * @return request tracking
     */
    public static long getRequestReplyTracking(IMgram m) {
        // Only mgrams of type 34 are accepted; the body must start with the 8-byte tracking value.
        if(m.getType() != 34) {
            throw new EAssertFailure("Invalid operation on Mgram type: " 
                + m.getType()); 
        }
        byte[] body = m.getRawBody();
        return ArrayUtil.readLong(body, 0);
    }

    /** 
     * Creates the guts for a request UndeliveredClient
     */
    public static byte[] 
        createReplicateUndelRequest_V2_Payload(List clientDeliveryInfo)
    {
        try {
            int size = clientDeliveryInfo.size();
            // Handle (n=0) case
            if(0 == size) {
                // The n=0 case is a single zero byte, not a four-byte zero count.
                return new byte[]{0};
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
  
            // No tracking value is written here, yet the V2 reader skips 8 bytes before the count,
            // so a wrapper must supply that tracking prefix.
            StreamUtil.writeInt(size, baos);
            BrokerDatabase.ClientDeliveryInfo cdi = null;
            for(Iterator i=clientDeliveryInfo.iterator(); i.hasNext(); ) {
                cdi = (BrokerDatabase.ClientDeliveryInfo)i.next();
                // write out cdi
                StreamUtil.writeLong(cdi.cid, baos);
                StreamUtil.writeBoolean(cdi.expiration != null, baos);
                if(cdi.expiration != null) {
                    StreamUtil.writeLong(cdi.expiration.getTime(), baos);
                }
                StreamUtil.writeBoolean(cdi.fromRemote, baos);
                StreamUtil.writeLong(cdi.messageid, baos);
                StreamUtil.writeBoolean(cdi.persistent, baos);
                StreamUtil.writeBoolean(cdi.redelivered, baos);
                StreamUtil.writeInt(cdi.size, baos);
                
                // write out set of undelSubjectIds
                StreamUtil.writeBoolean(cdi.undelSubjectIds != null, baos);
                if(cdi.undelSubjectIds != null) {
                    StreamUtil.writeInt(cdi.undelSubjectIds.size(), baos);
                    for(Iterator i2 = cdi.undelSubjectIds.iterator(); 
                        i2.hasNext(); ) {
                        // Unboxing fails if the set holds anything other than Short.
                        StreamUtil.writeShort((Short)i2.next(), baos);
                    }
                }
            }
            return baos.toByteArray();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
    }


    /** 
     * Creates a Request UndeliveredClient List version2 - from the body, 
     * see request in wrapper
     */
    public static List 
        createReplicateUndelRequest_V2_List(byte[] body)
    {
        ArrayList result = new ArrayList();
        try{
            ByteArrayInputStream bais = new ByteArrayInputStream(body);
            // The body begins with the 8-byte request tracking value, which this reader skips.
            StreamUtil.readLong(bais); // tracking hop past it
            int size = StreamUtil.readInt(bais);
            if(0 == size) {
               return result;
            }
            // Read N cdi and the length of undelSubjs ids and the ids 
            int count = 0;
            while(count < size) {
                
                BrokerDatabase.ClientDeliveryInfo cdi = 
                    initClientDeliveryInfo(bais); // read cid, caps, etc
                                
                boolean hasUndelSubjectIds = StreamUtil.readBoolean(bais);
                if(hasUndelSubjectIds) {
                    // read num undelSubjIds then read the shorts
                    int szUndelSubjIds = StreamUtil.readInt(bais);
                    HashSet ids = new HashSet(szUndelSubjIds);
                    for(int i=0; i<szUndelSubjIds; i++) {
                        ids.add(new Short(StreamUtil.readShort(bais)));
                    }
                    cdi.undelSubjectIds = ids;
                }
                result.add(cdi);
                count++;
            }
            return result;
        }
        catch (IOException ioe) {
            // On a read failure, the records decoded so far are returned, with no error signal to
            // the caller.
            ioe.printStackTrace();
            return result;
        }
    }

    /** 
     * Creates a Request UndeliveredClient List version1 - creates the request
     */
    public static List 
        createReplicateUndelRequestList(byte[] body)
    {
        ArrayList result = new ArrayList();
        try{
            ByteArrayInputStream bais = new ByteArrayInputStream(body);
            // Version 1 bodies have the same tracking prefix and count but no undeliverable
            // subject ID section.
            StreamUtil.readLong(bais); // tracking hop past it
            int size = StreamUtil.readInt(bais);
            if(0 == size) {
               return result;
            }
            int count = 0;
            while(count < size) {
                
                BrokerDatabase.ClientDeliveryInfo cdi = 
                    initClientDeliveryInfo(bais); // read cid, caps, etc
                result.add(cdi);
                count++;
            }
            return result;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            return result;
        }
    }


    /**
     * Do the actual reading of a ClientDeliveryInfo from a stream.
     * This is used in both the v1 and v2 instances.
     */
    private static BrokerDatabase.ClientDeliveryInfo 
        initClientDeliveryInfo(ByteArrayInputStream bais) throws IOException
    {
        BrokerDatabase.ClientDeliveryInfo cdi =
            new BrokerDatabase.ClientDeliveryInfo();
        cdi.cid =  StreamUtil.readLong(bais);

        // The expiration long follows only when the flag is true; the field order must match the
        // writer.
        boolean hasDate = StreamUtil.readBoolean(bais);
        Date date = null;
        if(hasDate) {
            long time = StreamUtil.readLong(bais);
            cdi.expiration = new Date(time);
        }
        cdi.fromRemote = StreamUtil.readBoolean(bais);   
        cdi.messageid = StreamUtil.readLong(bais);   
        cdi.persistent = StreamUtil.readBoolean(bais); 
        cdi.redelivered = StreamUtil.readBoolean(bais);    
        cdi.size = StreamUtil.readInt(bais);
        return cdi;
        
        
    }



    /** 
     * Creates a Reply UndeliveredClient List, count->mid list pair 
     */
    public static byte[] 
        createReplicateUndelReplyPayload(List msgIds)
    {
        try {
            int size = msgIds.size();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The count comes first with no tracking prefix, and the reply reader expects exactly
            // this layout.
            StreamUtil.writeInt(size, baos);
            if(0 == size) {
                return baos.toByteArray();
            }
            Long msgId = null;
            for(Iterator i=msgIds.iterator(); i.hasNext(); ) {
                msgId = (Long)i.next();
                StreamUtil.writeLong(msgId.longValue(), baos);
            }
            return baos.toByteArray();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
    }


    /** 
     * Creates a Reply UndeliveredClient List, count->mid list pair 
     */
    public static List 
        createReplicateUndelReplyList(byte[] body)
    {
        ArrayList result = new ArrayList();
        try{
            ByteArrayInputStream bais = new ByteArrayInputStream(body);
            int size = StreamUtil.readInt(bais);
            if(0 == size) {
               return result;
            }
            int count = 0;
            while(count < size) {
                
                long id = StreamUtil.readLong(bais);
                result.add(new Long(id));
                count++;
            }
            return result;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            return result;
        }
    }
}
