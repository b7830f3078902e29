package progress.message.client;

/**
 * A connect failure that reports id 3001 rather than its parent's 121.
 */
public class EConnectionNotResumable extends EConnectFailure
{
     private static final int ERROR_ID = 3001;

    /**
     * Constructs a EConnectionNotResumable with no detail message.
     */
    public EConnectionNotResumable()
    {
		super(ERROR_ID);
    }

    /**
     * Constructs a EConnectionNotResumable with the specified detail message.
     * @param detail the detail message
     */
    public EConnectionNotResumable(String detail)
    {
		super(ERROR_ID, detail);
    }

    /**
     * Constructs a EConnectionNotResumable with the specified detail message, linking the error
     * that made the connection unresumable.
     * @param detail the detail message
     * @param linked the cause, or null
     */
    public EConnectionNotResumable(String detail, EGeneralException linked)
    {
		super(ERROR_ID, detail);
		setLinkedException(linked);
    }

    /**
     * Constructs a EConnectionNotResumable for the error that made the connection unresumable.
     * @param linked the cause
     */
    public EConnectionNotResumable(EGeneralException linked)
    {
		// linked must not be null, because its message is read first. That message becomes this
		// error's detail, and linked is then linked as the cause.
		this(linked.getMessage(), linked);
    }
}
