package progress.message.broker.stats;

/**
 * A value stat which used its internal current value (ie. not a counter
 * value) and does Min collection rather than tracking data!
 */
public class LMinStatsObj extends LValueStatsObj {
    /**
     * The latest update, which starts the next interval's minimum.
     */
    private long lastValue;

    public LMinStatsObj() {
        super();
    }

    public LMinStatsObj(int facilityId) {
        super(facilityId);
    }

    public LMinStatsObj(int facilityId, String name, int type) {
        this(facilityId);
        outputStatistic(name, type);
    }

    public LMinStatsObj(int facilityId, int id, int type) {
        this(facilityId);
        outputStatistic(id, type);
    }


    public synchronized void update(long value) {
        // currentValue begins at 0 after init, so positive updates never lower it until an
        // interval ends.
        if (value < currentValue) {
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
