package progress.message.util.license;

class Random16 {
    private long seed;
    private static final long multiplier = 845431L; // LCG's factor
    private static final long addend = 0xBL; // add shift
    private static final long seedBits = 18L; // number of bits in seed
    /**
     * The state is 18 bits, and all arithmetic wraps within that range.
     */
    private static final long mask = (1L << seedBits) - 1L;
    public static final boolean bTraceEvents = false;

    /**
     * Constructor
     */
    Random16(long somenumber) {
        setSeed(somenumber);
    }

    synchronized void setSeed(long somenumber) {
        // The same seed always yields the same sequence, and the character set order depends on
        // it.
        seed = ( (somenumber * multiplier) + addend) & mask;
    }

    // advances the generator and returns its top bits
    private synchronized int next(int bits)
    {
        long nextseed = ( (this.seed * multiplier) + addend) & mask;

        seed = nextseed;
        // This returns the top bits of the new state, so nextInt stays within 0..65535.
        return (int) (nextseed >>> (int) (seedBits - bits));
    }

    int nextInt() {
        return next(16);
    }
}
