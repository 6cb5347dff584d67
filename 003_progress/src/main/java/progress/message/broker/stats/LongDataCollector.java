package progress.message.broker.stats;

/**
 * A ring of the most recent interval samples, with their total, minimum, maximum and average.
 */
public class LongDataCollector {

    private long[] values = new long[0];
    private int next = 0;
    private long lastValue = 0L;

    /** Resizes the ring to n samples, all 0. */
    public synchronized void setNumDataValues(int n) {
        // A negative n gives an empty ring, which keeps only the latest sample.
        values = new long[Math.max(0, n)];
        next = 0;
        lastValue = 0L;
    }

    /** Puts a sample in place of the oldest one. */
    public synchronized void setNextDataValue(long value) {
        lastValue = value;
        if (values.length > 0) {
            values[next] = value;
            // next always points at the oldest sample, the one overwritten next.
            next = (next + 1) % values.length;
        }
    }

    /** Sets every sample (and the latest) to value. */
    public synchronized void resetDataValues(long value) {
        // Leaves next unchanged.
        java.util.Arrays.fill(values, value);
        lastValue = value;
    }

    public synchronized long getLastDataValue() {
        return lastValue;
    }

    public synchronized long getTotal() {
        long total = 0L;
        for (int i = 0; i < values.length; i++) {
            total += values[i];
        }
        return total;
    }

    public synchronized long getMin() {
        if (values.length == 0) {
            // With an empty ring the latest sample stands in for min, max and average, while the
            // total is 0.
            return lastValue;
        }
        long min = values[0];
        for (int i = 1; i < values.length; i++) {
            min = Math.min(min, values[i]);
        }
        return min;
    }

    public synchronized long getMax() {
        if (values.length == 0) {
            return lastValue;
        }
        long max = values[0];
        for (int i = 1; i < values.length; i++) {
            max = Math.max(max, values[i]);
        }
        return max;
    }

    public synchronized long getAvg() {
        // Integer division truncates, and unfilled slots count as 0: a ring of 4 holding 8 and 8
        // gives 4.
        return (values.length == 0) ? lastValue : getTotal() / values.length;
    }
}
