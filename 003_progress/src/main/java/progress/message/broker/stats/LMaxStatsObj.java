package progress.message.broker.stats;

/**
 * A value stat which used its internal current value (ie. not a counter
 * value) and does Max collection rather than tracking data!
 */
public class LMaxStatsObj extends LValueStatsObj {
    /**
     * The latest update, kept so the next interval starts from the current level, not the old
     * peak.
     */
    private long lastValue;

    public LMaxStatsObj() {
        super();
    }

    public LMaxStatsObj(int facilityId) {
        super(facilityId);
    }

    public LMaxStatsObj(int facilityId, String name, int type) {
        this(facilityId);
        outputStatistic(name, type);
    }

    public LMaxStatsObj(int facilityId, int id, int type) {
        this(facilityId);
        outputStatistic(id, type);
    }


    public synchronized void update(long value) {
        // Only a larger value raises the peak; lastValue is always replaced.
        if (value > currentValue) {
            currentValue = value;
        }
        lastValue = value;
    }
    
    public synchronized void intervalEnd() {
        super.intervalEnd();
        // roll over the last value stored to the current value address
        currentValue = lastValue;
    }


}
