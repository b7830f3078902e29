package progress.message.util.license;

//--- Utility Class will implement a limited random number generator
//--- This class also do not require saving state from run to run
//---
//--- A linear congruential generator over an 18-bit seed
//--- (maximum seed 0x0003ffff) that yields 16-bit random numbers
//---

class Random16 {

	//--- next seed value
	private long seed;

    //--- multiplier value
    private static final long multiplier = 845431L;

    //--- addend value
    private static final long addend = 11L;

    //--- number of seed bits
    private static final long seedBits = 18L;

    //--- mask keeping the seed within seedBits bits
    //--- ((1 shl 18) - 1) = 0x0003ffff
    private static final long mask = 0x3FFFF;

    Random16(long seedIn) {
        setSeed(seedIn);
    }

    synchronized void setSeed(long seedIn) {
        // One generator step is applied to seedIn itself, so the first nextInt() is two steps past
        // it. Only the low 18 bits of seedIn affect the result.
        seed = (seedIn * multiplier + addend) & mask;
    }


    private synchronized int next(int bits) {
        //--- next seed value
        long nextseed = (seed * multiplier + addend) & mask;
        seed = nextseed;
        // Keeps the top bits of the 18-bit seed; for bits = 16 the shift is 2, giving values
        // 0..65535.
        return (int) (nextseed >>> (int) (seedBits - bits));
    }

    int nextInt() {
        return next(16);
    }

    public static final boolean bTraceEvents = false;


};
