package progress.message.broker.stats;

/**
 * For cases where we have a stats value which does not roll over, and 
 * not a counter.  ie. when the stored number does not increase or 
 * decrease in a specified interval (or monotonically). 
 * An example here might be number of clients, where the current number
 * can go up or down at a given time.
 */
public class LValueStatsObj extends IntervalStatsObj implements ICounterProvider {
    /**
     * Sampled as an absolute level, not a difference, because difference mode is off.
     */
    protected long currentValue;

    public LValueStatsObj() {
        super();
        setDifferenceMode(false);
        setCounterProvider(this);
    }
    public LValueStatsObj(String name) {
        super(name);
        setDifferenceMode(false);
        setCounterProvider(this);
    }

    public LValueStatsObj(int facilityId) {
        super();
        setDifferenceMode(false);
        setCounterProvider(this);
        setFacilityId(facilityId);
    }

    public LValueStatsObj(int facilityId, String name, int type) {
        this(facilityId);
        outputStatistic(name, type);
    }

    public LValueStatsObj(int facilityId, int id, int type) {
        this(facilityId);
        outputStatistic(id, type);
    }


    public synchronized void init() {
        currentValue = 0;
        super.init();
    }

    public synchronized void reset() {
        currentValue = 0;
        super.reset();
    }

    public synchronized long getCurrentValue() {
        return currentValue;
    }


    public synchronized void add(long inc) {
        currentValue += inc;
        // Clamped at 0, so a decrement larger than the current value gives 0 rather than a
        // negative count.
        if (currentValue < 0) currentValue = 0;
    }

    /**
     * update sets the value with no clamp, so a negative number is kept as given.
     */
    public synchronized void update(long num) {
        currentValue = num;
    }

    public synchronized long getStatistic(int type) {
        switch (type) {
        case 2:
            // Type 2 reports the live value, not the last sample taken at interval end.
            return currentValue;
        default:
            return super.getStatistic(type);
        }
    }

}
