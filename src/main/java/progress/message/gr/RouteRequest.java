package progress.message.gr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.ArrayUtil;

/**
 * A dynamic routing request exchanged between routing nodes: advertise (1), update (2) or
 * remove (3) routes, with the routes it is about and a date (for an update request, only routes
 * newer than the date are wanted). On the wire it is the body of a route request mgram: the
 * request type (4 bytes), the date (8), the count of routes (4), then each RouteInfo.
 */
public class RouteRequest
{
    /**
     * Expected to be 1, 2 or 3 as listed above. Neither constructor nor reader checks the value.
     */
    private int m_requestType;
    private Date m_requestDate = new Date();
    private final Vector m_infos = new Vector();

    /** An empty request, to be filled by fromIMgramPayload. */
    public RouteRequest()
    {
    }

    public RouteRequest(int requestType)
    {
        m_requestType = requestType;
    }

    public int getRequestType()
    {
        return m_requestType;
    }

    public Date getRequestDate()
    {
        return m_requestDate;
    }

    public void setRequestDate(Date date)
    {
        m_requestDate = date;
    }

    public void addInfo(RouteInfo ri)
    {
        m_infos.addElement(ri);
    }

    public RouteInfo getInfo(int i)
    {
        return (RouteInfo) m_infos.elementAt(i);
    }

    public void removeInfo(int i)
    {
        m_infos.removeElementAt(i);
    }

    public int getInfoCount()
    {
        return m_infos.size();
    }

    /** The request as a route request mgram; version is the peer's format version (-1: current). */
    public IMgram getIMgram(short version)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Only the routes go into this buffer. Type, date and count are passed to the factory
            // separately and form the 16-byte header that fromIMgramPayload reads.
            for (int i = 0; i < m_infos.size(); i++)
                getInfo(i).writeToStream(out, version);
            out.flush();
        } catch (IOException e) {
            // a byte array stream does not fail
        }
        return MgramFactory.getMgramFactory().buildRouteRequest(0, m_requestType, m_requestDate.getTime(),
                m_infos.size(), bytes.toByteArray());
    }

    /** Reads a request from the body of a route request mgram. */
    public void fromIMgramPayload(byte[] body, short version)
    {
        // Header offsets are type at 0, date at 4 and count at 12, with routes from byte 16.
        // Example: a 16-byte body with count 0 gives a request with no routes.
        m_requestType = ArrayUtil.readInt(body, 0);
        m_requestDate = new Date(ArrayUtil.readLong(body, 4));
        int count = ArrayUtil.readInt(body, 12);
        // Routes left from an earlier read are dropped.
        m_infos.removeAllElements();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body, 16, body.length - 16));
        try {
            // count comes from the body. If fewer routes follow, readFromStream throws at the end
            // of the data and the loop stops.
            for (int i = 0; i < count; i++) {
                RouteInfo ri = new RouteInfo();
                ri.readFromStream(in, version);
                m_infos.addElement(ri);
            }
        } catch (IOException e) {
            // a truncated request keeps the routes read so far
        }
    }

    public String toString()
    {
        return "RouteRequest type= " + m_requestType + " date= " + m_requestDate + " routes= " + m_infos.size();
    }
}
