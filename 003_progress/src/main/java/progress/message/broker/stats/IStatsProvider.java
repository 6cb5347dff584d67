/*
 * Declares the operations of a statistics source: lifecycle calls (init, intervalEnd, reset),
 * output of its values to a Message, a writer, a data stream or a debug stream, and reads of
 * values by interval or by statistic type. It also carries a facility id that a provider can get
 * and set.
 */
package progress.message.broker.stats;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import progress.message.zclient.Message;

public interface IStatsProvider {

    public int getNumOutputValues();
    
    public void intervalEnd();

    public void reset();

    public void init();

    public void write(Message msg);

    public void write(PrintWriter writer);

    public void write(DataOutputStream out) throws IOException;

    public void debugWrite(PrintStream out);

    public long[][] getStatistics();

    public long getStatisticValue(int interval);

    public int getStatisticType(int outputValue);

    public Enumeration getStatisticsIds();

    public void setFacilityId(int facilityId);

    public int getFacilityId();

}
