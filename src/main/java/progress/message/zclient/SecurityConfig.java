package progress.message.zclient;

/**
 * Settings of the challenge and response between two brokers of a routing connection: the secret
 * both ends hash together with the challenge's nonce (SHA(nonce + secret)). Both ends take it from
 * this class, so it only has to be the same on both.
 */
public final class SecurityConfig
{
    /** The secret both ends of a routing connection know. */
    public static final byte[] KNOWN_SECRET = {
        'r', 'o', 'u', 't', 'i', 'n', 'g', '-', 'c', 'h', 'a', 'l', 'l', 'e', 'n', 'g', 'e'
    };

    /**
     * The class holds only a constant, so it is never made.
     */
    private SecurityConfig()
    {
    }
}
