/*
 * Holds an error code and an extra info value as a fixed eight-byte payload: the code as four
 * bytes, then the info as four bytes. Parsing, toByteArray and writeToStream all use that same
 * order. The payload serves as its own error handle, so the handle's setters change the bytes
 * written next.
 */
package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IErrorHandle;
import progress.message.util.ArrayUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;

final class ErrorPayload extends Payload implements IErrorHandle {	
        /**
         * Two four-byte ints, so length() stays 8 whatever the values are.
         */
        private static final int		ERROR_PAYLOAD_LEN = 8;
        
        private int						m_errCode;
        private int						m_errInfo;

        public ErrorPayload(Mgram m) {
                super(m);
        }

        void initPayloadFromStream(InputStream is) throws IOException, EMgramFormatError {
                m_errCode						= StreamUtil.readInt(is);
                m_errInfo						= StreamUtil.readInt(is);
        }

        byte[] toByteArray() {
                byte[] result	= new byte[ERROR_PAYLOAD_LEN];
                
                // Offset 4 starts right after the four-byte code.
                ArrayUtil.writeInt(result, 0, m_errCode);
                ArrayUtil.writeInt(result, 4, m_errInfo);
                
                return(result);
        }
        
        /**
         * No cached bytes to rebuild; output is made from the fields each time.
         */
        void sync() {}
        
        void writeToStream(OutputStream os) throws IOException {		
                StreamUtil.writeInt(m_errCode, os);
                StreamUtil.writeInt(m_errInfo, os);
        }
        
        public int length() {
               	return(ERROR_PAYLOAD_LEN);
        }
        
        public void setErrInfo(int errInfo) {
	       	m_errInfo	= errInfo;
        }
        
        public int getErrInfo() {
                return(m_errInfo);
        }
        
        public void setErrCode(int errCode) {
	       	m_errCode	= errCode;
        }

        public int getErrCode() {
                return(m_errCode);
        }

	public IErrorHandle getErrorHandle() {
		return this;
	}
}
