package progress.message.dbsc.pse;

/**
 * Where a schema check writes its report, a line at a time.
 */
public interface ILog
{
    /**
     * Each call writes one whole line of the report.
     */
    public void logln(String s);
}
