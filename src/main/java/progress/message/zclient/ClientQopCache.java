package progress.message.zclient;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.Iterator;

import progress.message.msg.IMgram;
import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.SubjectCache;
import progress.message.util.WrappedDataInputStream;

/**
* Synchronized cache which maps subjects to their qop. The cache is updated
* from qop update mgrams and qop messages.
*
* find returns null when a subject (or any part of a multi-subject) is not cached.
*/
public class ClientQopCache extends DebugObject implements IMessageHandler 
{
    /**
     * Sentinel value for callers; find itself returns null on a miss.
     */
    public static final int ITEM_NOT_FOUND=-1;

    private static final int      CACHE_INITIAL_CAPACITY = 128;
    private SubjectCache m_table;


    public ClientQopCache ()
    {
        this(CACHE_INITIAL_CAPACITY);
    }

    /**
     * The cache holds at most maxSize subjects; for example maxSize 50 gives initial capacity 50,
     * maxSize 500 gives 128.
     */
    public ClientQopCache (int maxSize)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "ClientQopCache" : null);

        // initial capacity never exceeds the maximum size
        int initial = (maxSize < CACHE_INITIAL_CAPACITY) ? maxSize : CACHE_INITIAL_CAPACITY;
        m_table = new SubjectCache (initial, maxSize);
        if (DEBUG)
            _id = _getNextId();
    }



    /**
     * Insert Qop keyed by subject.
     * Replaces any value which may already exist in the cache.
     */
    public synchronized void insert(int qop, ISubject subject)
    {
        
        // updateQop later changes this cached instance through setProtection instead of inserting
        // a new one.
        QOP q = new QOP(qop); // QOP is mutable, so the cached instance can be updated in place
        m_table.put(subject,q);
    }


    /**
     * Retrieves protection level: PUBLIC, PRIVATE, WIRE
     */
    public synchronized  IQop find(ISubject subject)
    {
        // For a multi-subject the result is a new QOP holding the highest protection of its parts,
        // so updating it does not change the cache.
        if (subject.isMultiSubject()) 
        {


            //Iterate over the multiple subjects, where each of the subjects
            //is guaranteed to be a singleSubject. Accumulate the stringent-qop
            //value so that it can be returned.
            Iterator i = subject.getMultiSubjects();
            // Starts at 0, the lowest level, so any cached part raises it.
            IQop retQop = new QOP(0);

            while (i.hasNext()) 
            {
                ISubject s = (ISubject) i.next();
                IQop qop = (IQop) m_table.get(s);

                // One uncached part makes the whole multi-subject count as unknown.
                if (qop == null) 
                    return null;

                //If the current qop is more stringent than any qop
                //retrieved earlier, then remember this qop instead
                if (qop.getProtection() > retQop.getProtection()) 
                {
                    try 
                    {
                        retQop.setProtection(qop.getProtection());
                    } 
                 catch (EUnknownQop ex) 
                    {
                        SessionConfig.logMessage("Invalid QOP: " + qop, ex, SessionConfig.SEVERE);
                    }
                }

                //If qop is the most stringent level, bail now
                if (retQop.getProtection() == 2) 
                    return retQop;

            }

            return retQop;
        } 
        else 
        {
            return (IQop) m_table.get(subject);
        }
    }

				
    /**
     * Payload is a short count followed by that many pairs of a qop byte and a subject; a read
     * failure stops the update and keeps the entries already applied.
     */
    public void handleUpdate(IMgram m)
    {
        ObjectInput input = m.getPayloadInputStreamHandle();
        WrappedDataInputStream is = new WrappedDataInputStream(input);

        try 
        {
            short count = input.readShort();

            for (int i = 0; i < count; i++) 
            {
                byte qop = input.readByte();

                ISubject s = Subject.createFromStream(is);
                updateQop(s, qop);
            }
        } catch (IOException ex) 
        {
           
        }
    }

    public void handleMessage(Session context, Envelope envelope) 
    {
        // Works on a clone so reading the body does not move the position of the delivered
        // message.
        Message message = (Message) envelope.getMessage().clone();

		// payload: qop byte, key count, keys, subject string
		int[] mv = null;
		short sentValue = 0;
		String subjectStr;
        try 
         {
			  sentValue = (short) message.readByte();
			  int len = message.readShort();
			  mv = new int[len];
			  for (int cur=0; cur<len; cur++) {
				  mv[cur] = message.readInt();
			  }
			  subjectStr = message.readUTF();
         } 
        catch (IOException ioe) 
         {
           
            // A malformed payload is treated as an internal error rather than skipped.
            throw new EAssertFailure(prMessageFormat.format(prAccessor.getString("STR003"), new Object[]{message.getSubject()}));
          }

        ISubject subject = new Subject(subjectStr, mv);
        updateQop(subject, (byte) sentValue);
    }

    /**
     * Inserts when unknown, otherwise changes the cached QOP in place only when the value differs.
     */
    private final void updateQop(ISubject subject, byte sentValue)
    {
        IQop currentQop = find(subject);
        int currentValue = 0;
        if (currentQop == null) 
        {
           
            if (DEBUG) {
              debug (_id +  ": adding subject: " + subject + " qop: ");
              SecurityLogic.debugPrintPublic(sentValue);
            }

            insert(sentValue, subject);

        } 
        else 
        {
            currentValue = currentQop.getProtection();

            //if not, then replace that value in cache
            if (currentValue != sentValue) 
            {
                
                if (DEBUG) {
                  debug (_id +  ": replacing subject: " + subject + " qop: ");
                  SecurityLogic.debugPrintPublic((byte)currentValue);
                }
                try 
                {
                    // For a multi-subject, find returns a new aggregate, so this changes only that
                    // copy and not the cached parts.
                    currentQop.setProtection((short) sentValue);
                }
             catch (EUnknownQop e) 
                {
                    
                    throw new EAssertFailure(prMessageFormat.format(prAccessor.getString("STR004"), 
                            new Object[]{Short.toString((short) sentValue)}), e);
                }

            }
        }
    }


/**
* static id cntr -- for debug tracing
*/
private static int _id_cntr = 0;
private static int _getNextId() { return ++_id_cntr; }
private int _id = 0;

}
