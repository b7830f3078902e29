package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IAckHandle;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.prAccessor;

/**
 * The <code>NackPayload</code> is used by Mgrams of type NACK.  The way that
 * we store the payload before doing anything with it is simply as a byte
 * array which means that we have to copy the bytes around internally quite
 * a bit.
 */
final class NackPayload extends Payload implements IAckHandle {
        /**
         * Just the tracking number, held as a 6-byte value.
         */
        private static final int	NACK_PAYLOAD_LENGTH = 6;

        private long				m_trackingNum;
        
        // the byte stuff!
        private byte[]				m_payload;

        /**
         *  Constructs an empty NackPayload.
         *
         */
        public NackPayload(Mgram m) {
                super(m);
        }

        /**
         * Initialize this payload.
         *
         */
        void initPayloadFromStream(InputStream is) throws IOException, EMgramFormatError {
                // The raw bytes are kept so that writeToStream and getRawPayload return them as
                // read.
                m_payload	= new byte[NACK_PAYLOAD_LENGTH];
                StreamUtil.readBytes(is, m_payload, 0, NACK_PAYLOAD_LENGTH);
                // Only 6 bytes are stored, so a tracking number must fit in 48 bits to survive a
                // round trip.
                m_trackingNum	= ArrayUtil.read6ByteLong(m_payload, 0);
                
        }

        /**
         * Convert the contents of this NackPayload to a byte array.
         *
         */
    	byte[] toByteArray() {
    		// sync does nothing here, because setTrackingNumber writes into m_payload at once.
    		sync();
    		
    		byte[] result	= new byte[NACK_PAYLOAD_LENGTH];
    		// Returns a copy, so callers cannot change m_payload through it.
    		System.arraycopy(m_payload, 0, result, 0, NACK_PAYLOAD_LENGTH);
    		
    		return(result);
    	}

        void sync() {}

    	/**
    	 * Returns the live array, unlike toByteArray. Changes made by the caller alter what
    	 * writeToStream sends.
    	 */
    	byte[] getRawPayload() {
    		sync();
        	return(m_payload);
        }
        
        void writeToStream(OutputStream os) throws IOException {
        	sync();
        	os.write(m_payload);
        }

        /**
         * Consider this an invalid operation.
         *
         */
        public void setClientID(long id) {
        	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
        }

        /**
         * Consider this an invalid operation.
         *
         */
        public long getClientID() {
                throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
        }

        /**
         * Consider this an invalid operation.
         *
         */
        public void setErr(short err) {
	        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
        }

         /**
          * Consider this an invalid operation.
          *
          */
        public short getErr() {
                throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
        }

        /**
         * Always false. The subject tracking accessors below throw.
         */
        public boolean isSubjectAck() {
        	return(false);
        }

        /**
         * Consider this an invalid operation.
         * @throws EAssertFailure
         */
        public short getSubjectTracking() {
                throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
        }

        /**
         * Consider this an invalid operation.
         * @throws EAssertFailure
         */
        public void setSubjectTracking(short subjectTracking) {
                throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
        }
        

        public long getTrackingNumber() {
                return(m_trackingNum);
        }

        public void setTrackingNumber(long number) {
                m_trackingNum	= number;    
                // Updates the field and the bytes together so that both stay in step.
                ArrayUtil.write6ByteLong(m_payload, 0, m_trackingNum);			        
        }

		public IAckHandle getAckHandle() {
			return this;
		}
	}
