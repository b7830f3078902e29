package progress.message.zclient;

/**
 * A SHA-1 hash that is fed in pieces; the implementation (progress.message.crypto.SHA) is loaded
 * by name.
 */
public interface ISHA
{
    void add(String s);

    void add(byte[] b);

    /**
     * The hash of everything added so far; a SHA-1 hash is 20 bytes.
     */
    byte[] digest();
}
