package progress.message.broker.stats;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import progress.message.broker.GetStats;
import progress.message.broker.StatsMetrics;
import progress.message.zclient.Message;

/**
 * A statistic sampled once per refresh interval from a counter provider. In difference mode each
 * sample is the counter's increase since the previous sample (for counters that only grow);
 * otherwise it is the counter's current level. The statistic outputs one row (metric id and
 * value) per (id, type) registered with outputStatistic; the type says which figure the row shows
 * (1 total, 2 latest sample; subclasses add more).
 */
public class StatsObj implements IStatsProvider {

    private String name;
    private int facilityId;
    private ICounterProvider counter;
    private boolean differenceMode = false;

    /**
     * The counter reading at the last sample, used as the base in difference mode.
     */
    private long lastCounterValue;
    private long lastDataValue;
    private long total;

    // output rows: metric ids and their types, in registration order
    private Vector outputIds = new Vector();
    /**
     * Parallel to outputIds: the same index holds one row's id and its type.
     */
    private Vector outputTypes = new Vector();

    public StatsObj() {
        this((String)null);
    }

    public StatsObj(String statsName) {
        name = statsName;
    }

    public StatsObj(int facilityId, ICounterProvider counter) {
        this.facilityId = facilityId;
        this.counter = counter;
    }

    public void setCounterProvider(ICounterProvider counter) {
        this.counter = counter;
    }

    public void setDifferenceMode(boolean differenceMode) {
        this.differenceMode = differenceMode;
    }

    public void setFacilityId(int facilityId) {
        this.facilityId = facilityId;
    }

    public int getFacilityId() {
        return facilityId;
    }

    /**
     * Outputs the statistic under a new metric of this facility described by statName.
     */
    public void outputStatistic(String statName, int type) {
        if (name == null) {
            // Only the first name given is kept, for debugWrite and toString.
            name = statName;
        }
        outputStatistic(GetStats.addMetric(statName, facilityId, type), type);
    }

    public synchronized void outputStatistic(int statId, int type) {
        outputIds.addElement(Integer.valueOf(statId));
        outputTypes.addElement(Integer.valueOf(type));
    }

    public synchronized int getNumOutputValues() {
        return outputIds.size();
    }

    public synchronized void init() {
        // Starting from the current reading makes the first difference count only what happened
        // after init.
        lastCounterValue = (counter == null) ? 0L : counter.getCurrentValue();
        lastDataValue = 0L;
        total = 0L;
    }

    public synchronized void reset() {
        // Same as init: a new base reading, with total and latest sample zeroed.
        init();
    }

    /** Takes this interval's sample. */
    public synchronized void intervalEnd() {
        long value = (counter == null) ? 0L : counter.getCurrentValue();
        if (differenceMode) {
            // Readings of 100 then 130 give a sample of 30; a counter that falls gives a negative
            // sample.
            lastDataValue = value - lastCounterValue;
            lastCounterValue = value;
        } else {
            lastDataValue = value;
        }
        // In level mode the total adds up levels, not increases.
        total += lastDataValue;
    }

    public synchronized long getLastDataValue() {
        return lastDataValue;
    }

    /** The figure of the given type: 1 the total of all samples, otherwise the latest sample. */
    public synchronized long getStatistic(int type) {
        // Type 0, which is returned for an unregistered id, and every type but 1 give the latest
        // sample.
        return (type == 1) ? total : lastDataValue;
    }

    /** value * scale / per, or 0 when per is 0 (e.g. a count per 1000 ms of elapsed time). */
    protected static long compute(long value, long per, int scale) {
        // 500 messages over 2000 ms at scale 1000 give 250.
        return (per == 0) ? 0L : (value * scale) / per;
    }

    public synchronized int getStatisticType(int statId) {
        // When the same id is registered twice, the type from the first registration is used.
        int i = outputIds.indexOf(Integer.valueOf(statId));
        return (i < 0) ? 0 : ((Integer)outputTypes.elementAt(i)).intValue();
    }

    public long getStatisticValue(int statId) {
        return getStatistic(getStatisticType(statId));
    }

    public synchronized Enumeration getStatisticsIds() {
        // Enumerates a copy, so later registrations do not disturb the caller.
        return ((Vector)outputIds.clone()).elements();
    }

    /** One row {metric id, value} per output statistic. */
    public synchronized long[][] getStatistics() {
        long[][] rows = new long[outputIds.size()][];
        for (int i = 0; i < rows.length; i++) {
            int id = ((Integer)outputIds.elementAt(i)).intValue();
            rows[i] = new long[] { id, getStatistic(((Integer)outputTypes.elementAt(i)).intValue()) };
        }
        return rows;
    }

    public void write(Message msg) {
        // All rows come from one locked snapshot, so the values written agree with each other.
        long[][] rows = getStatistics();
        for (int i = 0; i < rows.length; i++) {
            // Each row goes out as an int id followed by a long value.
            msg.writeInt((int)rows[i][0]);
            msg.writeLong(rows[i][1]);
        }
    }

    public void write(PrintWriter writer) {
        long[][] rows = getStatistics();
        for (int i = 0; i < rows.length; i++) {
            writer.println(rows[i][0] + "\t" + rows[i][1]);
        }
    }

    public void write(DataOutputStream out) throws IOException {
        long[][] rows = getStatistics();
        for (int i = 0; i < rows.length; i++) {
            out.writeInt((int)rows[i][0]);
            out.writeLong(rows[i][1]);
        }
    }

    public void debugWrite(PrintStream out) {
        long[][] rows = getStatistics();
        for (int i = 0; i < rows.length; i++) {
            // Falls back to the statistic's name when the metric has no caption.
            Object caption = GetStats.metricCaptions.get(Integer.valueOf((int)rows[i][0]));
            out.println("  " + StatsMetrics.getFacilityName(facilityId) + " "
                        + (caption != null ? caption : name) + " = " + rows[i][1]);
        }
    }

    public String toString() {
        return "StatsObj[" + name + ", facility " + facilityId + "]";
    }
}
