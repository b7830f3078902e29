package com.bradetec.mf.common.license;

/**
 * Linear congruential generator over an 18-bit state; all arithmetic is masked to the low 18 bits,
 * so the sequence repeats within 2^18 steps.
 */
class Random16
{
    /**
     * Creates a new random number generator whose state is derived
     * from the given seed.
     */
    Random16(long seed) {
        setSeed(seed);
    }
    /**
     * Sets the seed of this random number generator using a single
     * <code>long</code> seed. The general
     * contract of <tt>setSeed</tt> is that it alters the state of this
     * random number generator object so as to be in exactly the same
     * state as if it had just been created with the argument
     * 
     * @param     seed   the initial seed.
     */
    synchronized void setSeed(long seed) {
        // The seed is scrambled once through the same step as next(), so state never equals the
        // raw seed.
        this.seed = ((seed * multiplier) + addend) & mask;
    }

    synchronized private int next(int bits) {
        long nextseed;
        
        nextseed = (this.seed * multiplier + addend) & mask;
        this.seed = nextseed;
        // Returns the top bits of the 18-bit state; for bits=16 the low two bits are dropped,
        // giving a value in 0..65535.
        return (int)(nextseed >>> (seedBits - bits));
    }
        
    int nextInt() {
        return next(16); 
    }

    // The internal state associated with this pseudorandom number generator.
    // (The specs for the methods in this class describe the ongoing
    // computation of this value.)
    private long seed;
    private static final long multiplier = 0xCE677L;
    private static final long addend = 0xBL;
    private final static long seedBits = 18;
    private final static long mask = (1L << seedBits) - 1;
    
    public static final boolean bTraceEvents = false;
}
