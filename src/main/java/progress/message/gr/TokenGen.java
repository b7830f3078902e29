package progress.message.gr;

import java.util.Random;

/**
 * Tokens that tie the two halves of an acknowledgement exchange with a remote broker together:
 * random longs, from a generator seeded once per broker. A token of 0 means "none"; callers ask
 * again when they get it.
 */
final class TokenGen
{
    /**
     * Seeded from both clocks, so brokers started within the same millisecond get different
     * sequences.
     */
    private static final Random s_random = new Random(System.currentTimeMillis() ^ System.nanoTime());

    private TokenGen()
    {
    }

    /**
     * Any long value can come back, including negatives and 0.
     */
    static long generateToken()
    {
        synchronized (s_random) {
            return s_random.nextLong();
        }
    }
}
