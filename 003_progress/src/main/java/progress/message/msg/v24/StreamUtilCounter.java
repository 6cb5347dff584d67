/*
 * Wraps StreamUtil reads and keeps a running total of the bytes they consume, so a caller can
 * measure how much of a stream a parse used. resetCounter starts a new measurement, and
 * incrementCounter adds bytes read by other means.
 */
package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;

import progress.message.util.StreamUtil;

/*
  This is just a wrapper class for StreamUtil.java.
  The only difference is that this class keeps track of
  the number of bytes read and there is an option for 
  resetting the counter.
*/
final class StreamUtilCounter {
    private int m_count = 0;

    public short readShort(InputStream is) throws IOException {
        short returnVal;
        // Fixed-size reads add their width before reading, so a read that throws still counts its
        // full width.
        m_count += 2;
        returnVal = StreamUtil.readShort(is);
        return returnVal;
    }

    public long readLong(InputStream is) throws IOException {
        long returnVal;
        m_count += 8;
        returnVal = StreamUtil.readLong(is);
        return returnVal;
    }

    public long read6ByteLong(InputStream is) throws IOException {
        long returnVal;
        m_count += 6;
        returnVal = StreamUtil.read6ByteLong(is);
        return returnVal;
    }

    public int readInt(InputStream is) throws IOException {
        int returnVal;
        m_count += 4;
        returnVal = StreamUtil.readInt(is);
        return returnVal;
    }

    public byte[] readUTFString(InputStream is) throws IOException {
        byte returnVal[] = StreamUtil.readUTFString(is);
        // The length is added only after the read returns, so a failed read adds nothing, unlike
        // the fixed-size reads.
        m_count += returnVal.length;
        return returnVal;
    }

    public void readBytes(InputStream is, byte[] target, int offset, int length) throws IOException {
        // The requested length is counted up front, as in the fixed-size reads.
        m_count += length;
        StreamUtil.readBytes(is, target, offset, length);
    }

    public byte readByte(InputStream is) throws IOException {
        byte returnVal;
        m_count++;
        returnVal = StreamUtil.readByte(is);
        return returnVal;
    }

    public void resetCounter() {
        m_count = 0;
    }

    public int getCounter() {
        return m_count;
    }

    public void incrementCounter(int value) {
        m_count += value;
    }

}
