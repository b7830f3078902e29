package progress.message.broker.stats;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import progress.message.zclient.Message;

/**
 * A statistic of the broker: its ids, values and output.
 */
public interface IStatsProvider
{
    public void debugWrite(PrintStream ps);
    public int getFacilityId();
    public int getNumOutputValues();
    /**
     * statId is one of the ids that getStatisticsIds enumerates.
     */
    public int getStatisticType(int statId);
    public long getStatisticValue(int statId);
    public Enumeration getStatisticsIds();
    public void init();
    public void intervalEnd();
    public void reset();
    /**
     * The three write methods give the same statistics to a stream, a message and a text writer.
     */
    public void write(DataOutputStream dos) throws IOException;
    public void write(Message msg);
    public void write(PrintWriter ps);
}
