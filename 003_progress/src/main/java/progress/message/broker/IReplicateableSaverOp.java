/*
 * Contract for persistence saver operations that can be replicated. Each op reports a one-byte
 * type code from the constants here, plus its serialized length and memory size. It writes itself
 * to a stream and reads itself back, exposes a tracking number, and says whether replication
 * follows its post-doit step.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.ISaverOp;

/**
 * All physical persistence saverOps must support this interface
 */
public interface IReplicateableSaverOp extends ISaverOp
{
    /**
     * Format version byte, separate from the operation type codes below even though both currently
     * share the value zero.
     */
    public static final byte VERSION = 0x00;

    /**
     * Type codes run as distinct bytes from 0x00 to 0x0d across queue message, message, route,
     * database queue message and durable trim ops; any new op needs an unused value.
     */
    public static final byte QMSGSAVEOP = 0x00;
    public static final byte QMSGDELETEOP = 0x01;
    public static final byte QMSGCOMMITOP = 0x02;

    public static final byte MSGSAVEOP = 0x03;
    public static final byte MSGDELETEALLOP = 0x04;
    public static final byte MSGDELETEOP = 0x05;
    public static final byte MSGUPDATEREDELIVERYOP = 0x06;
    public static final byte MSGCOMMITOP = 0x07;
    public static final byte MSGDURABLEOP = 0x08;
    public static final byte ROUTESAVEOP = 0x09;
    public static final byte ROUTEDELETEOP = 0x0a;

    public static final byte DBQMSGSAVEOP = 0x0b;
    public static final byte DBQMSGDELETEOP = 0x0c;

    public static final byte DURABLEMSGTRIMOP = 0x0d;

    public byte getType();
    public int length();
    public int memsize();

    public void writeToStream(OutputStream os) throws IOException;
    /**
     * Besides IOException, reading fails with EMgramFormatError when the stream content does not
     * form a valid op.
     */
    public void readFromStream(InputStream is) throws IOException,
        EMgramFormatError;

    public long getTracking();

    public boolean replicatePostDoit();
}
