package progress.message.jimpl.xmessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.mail.util.ByteArrayDataSource;

import progress.message.jimpl.JMSExceptionUtil;

class Part implements progress.message.jclient.Part,progress.message.jclient.Header, Cloneable{
  // Different parts of the multipart message may use different encodings;
  // text parts fall back to the configured or platform default charset.

  private static final String DEF_CHARSET = findDefaultCharset(); 
  private static final boolean AUTO_ADD_CHARSET = autoAddDefaultCharset();

  protected Header m_header;
  protected Object m_contentObj;
  protected byte   m_contentBytes[];
  protected DataHandler m_dataHandler;
  protected boolean m_readOnly = false;

  // stream over the unpacked content bytes, returned by getInputStream
  protected ByteArrayInputStream  m_bis;
  
  // the content output stream can be used for output of user's own content,
  // not for java objects. The content of this bos will be used in
  // transport translation.
  
  protected ByteArrayOutputStream m_bos = new ByteArrayOutputStream();

  protected int        m_contentFormat;

  // Format types for the content buffer. Once the content format has been
  // chosen, any set or get operations must be consistent with this choice.
  // Thus this value is 0 until an object or raw content has been set.
  private static final int BYTES_CONTENT       = 1;
  private static final int OBJ_CONTENT         = 2;
  private static final int DH_CONTENT          = 3;
  
  private static final String BYTES_CONTENT_TYPE = "java.lang.ByteArray";
  private static final String STRING_CONTENT_TYPE =  "java.lang.String";
  private static final String FILE_CONTENT_TYPE =   "java.io.File";
  private static final String USER_CONTENT_TYPE  =  "user_content_type";


  private MultipartMessage m_parentMM; //parent

  private boolean MM_DEBUG = false;

  public Part() {
    m_header = new Header();
    m_header.setParentPart(this);
  }

  public Part(Object obj, String contentType) {
    createHeader(obj, contentType,null);
    m_contentFormat = OBJ_CONTENT;
    m_contentObj = obj;
    m_header.setParentPart(this);
  }

  public Part(DataHandler dataHandler) throws JMSException {
    Object contentObj = null;

    // check for special case 
    DataSource ds = dataHandler.getDataSource();
    // A file-backed handler is kept by reference and its content is not read here, so the header
    // gets the handler name as content id and the file x-type.
    if (null!= ds && ds instanceof FileDataSource){
      contentObj = null;
    }
    else{
      // Any other handler is read eagerly, so a read failure surfaces from the constructor as a
      // JMSException rather than at marshal time.
      try{
	contentObj = dataHandler.getContent();
      }catch(IOException e){
	throw JMSExceptionUtil.createJMSException(e);
      }
    }
    
    createHeader(contentObj, dataHandler.getContentType(),
		 dataHandler.getName ());
    m_contentFormat = DH_CONTENT;
    m_dataHandler = dataHandler;
    m_header.setParentPart(this);
  }

  /**
   * When obj is null and cid is null or empty, no branch assigns a header, so the default Header
   * below is used and the x-type stays unset.
   */
  private void createHeader(Object obj, String contentType, String cid){
    if (null==obj){
      if (null!=cid && !cid.equals("")){
        m_header = new Header(contentType,cid, FILE_CONTENT_TYPE);
      }
    }
    else if ( obj instanceof String ){
      m_header = new Header(contentType,cid, STRING_CONTENT_TYPE);
    }
    else if (obj instanceof byte[]){
      m_header = new Header(contentType,cid, BYTES_CONTENT_TYPE);
    }
    else{
      m_header = new Header(contentType,cid, USER_CONTENT_TYPE);
    }

    if (null == m_header) m_header = new Header();
  }


  public progress.message.jclient.Header getHeader(){
    return m_header;
  }
  
  public DataHandler getDataHandler() 
     throws JMSException
  {

    // A handler set earlier takes precedence; otherwise raw bytes win over an object, so a part
    // holding both reports the bytes.
    if (m_dataHandler != null) return m_dataHandler;
    Object obj = null;
    if (m_contentBytes != null)
      obj = m_contentBytes;
    else if (m_contentObj != null) obj = m_contentObj;
    if (null!= obj) 
      return new DataHandler(obj, getContentType ());
    return null;
  }
  
  public void setDataHandler(DataHandler dataHandler) 
                           throws JMSException
  {
    if (m_readOnly) throw new MessageNotWriteableException ("");
    
    Object contentObj = null;
    // check for special case 
    DataSource ds = dataHandler.getDataSource();
    // File-backed content is never loaded, so m_contentObj is cleared and the header is rewritten
    // to describe the file.
    if (null!= ds && ds instanceof FileDataSource){
      m_contentObj = null;
      // reset the header
      m_header.setXType(FILE_CONTENT_TYPE);
      // typeType and contentId
      m_header.setContentType(dataHandler.getContentType());
      m_header.setContentId(dataHandler.getName ());
    }
    else{
      try{
	contentObj = dataHandler.getContent();
      }catch(IOException e){
	throw JMSExceptionUtil.createJMSException(e);
      }
      // setContent sets the format to OBJ_CONTENT and marks the parent dirty; both are overridden
      // or repeated just below, so the final format is DH_CONTENT.
      setContent(contentObj, dataHandler.getContentType());
    }

    m_dataHandler = dataHandler;
    m_contentFormat = DH_CONTENT;
    
    if (null!= m_parentMM)
      m_parentMM.setDirty(true);
  }
  
  public InputStream getInputStream() 
    throws JMSException
  {
    // After unpacking, each call returns a fresh stream over the unpacked bytes, so every reader
    // sees the whole content.
    if (null != m_bis) return new ByteArrayInputStream(m_contentBytes);
    
    // if some output has been written, pipe it back in as the output 
    if (m_bos.size() > 0) {
      return new ByteArrayInputStream(m_bos.toByteArray());
    }

    try{
      switch (m_contentFormat){
      case BYTES_CONTENT:
	return new ByteArrayInputStream(m_contentBytes);
      case OBJ_CONTENT:
	// OBJ_CONTENT falls through into DH_CONTENT on purpose, after wrapping the object in a
	// handler; this replaces any earlier m_dataHandler.
	m_dataHandler = new DataHandler (m_contentObj, getContentType());
      case DH_CONTENT:
	Object obj = null;
	// for special case
	DataSource ds = m_dataHandler.getDataSource();
	if (null!= ds && ds instanceof FileDataSource){
	  obj = null;
	}
	else{
	  obj = m_dataHandler.getContent();
	}
	// String content is encoded with the part charset (see encodeStringContent) so that readers
	// see the same bytes that marshalPart would send.
	if (null != obj && obj instanceof String)
	  return new ByteArrayInputStream(encodeStringContent((String)obj));
	else if (null != obj && obj instanceof byte[])
	  return new ByteArrayInputStream((byte[])obj);
	else
	  return m_dataHandler.getInputStream();
      default:
	return null;
      }
    }catch(IOException e){
      throw JMSExceptionUtil.createJMSException(e);
    }
  }
  
  public OutputStream getOutputStream() 
    throws JMSException
  {
    if (m_readOnly) throw new MessageNotWriteableException ("");
    return m_bos;
    }
  
  public Object getContent(){
    
    if (m_contentObj != null) return m_contentObj;
    if (null!= m_dataHandler)
      try {
	return m_dataHandler.getContent();
      }catch(IOException e){
	// A content read failure is reported as null instead of an exception, so callers cannot tell
	// it apart from a part with no content.
	return null;
      }
    else
      return null;
  }
  
  public byte[] getContentBytes(){
    
    if (null != m_contentBytes) return m_contentBytes;
    Object obj = getContent();
    if (null==obj) return null;
    if (obj instanceof byte[]) return (byte[] )obj;
    else if(obj instanceof String){
      try{
        return encodeStringContent((String)obj);
      }catch(UnsupportedEncodingException e){}
      // If unsupported encoding exception was thrown fall thru
      return((String)obj).getBytes();
    }
    else
      return null;
  }
  
  public void setContent(Object object, String type)
    throws JMSException,
    MessageNotWriteableException
  {
    if (m_readOnly) throw new MessageNotWriteableException ("");
    m_contentObj = object;
    if (object instanceof String)
      m_header.setXType(STRING_CONTENT_TYPE);
    else if (object instanceof byte[])
      m_header.setXType(BYTES_CONTENT_TYPE);
    else
      m_header.setXType(USER_CONTENT_TYPE);
    // type may be null; the header keeps whatever it is given.
    m_header.setContentType(type);
    m_contentFormat = OBJ_CONTENT;
   if (null!= m_parentMM)
      m_parentMM.setDirty(true);
  }
  
  public void setContent(byte[]bytes)
    throws JMSException,
    MessageNotWriteableException
  {
    if (m_readOnly) throw new MessageNotWriteableException ("");
    m_contentBytes = bytes;
    m_header.setXType(BYTES_CONTENT_TYPE);
    m_contentFormat = BYTES_CONTENT;
   if (null!= m_parentMM)
      m_parentMM.setDirty(true);
  }

  public String getContentId ()
  {
    return m_header.getContentId();
  }
  
  public void setContentId(String cid) 
    throws JMSException,
           MessageNotWriteableException
  {
    // No read-only check here, unlike setContent; only the parent is marked dirty.
    m_header.setContentId(cid);
   if (null!= m_parentMM)
      m_parentMM.setDirty(true);
  }
  public void setContentType(String type) 
    throws JMSException, 
           MessageNotWriteableException
  {
    // Unlike the other setters, this does not mark the parent message dirty.
    m_header.setContentType(type);
  }
  public String  getContentType()
  {
    return m_header.getContentType();
  }

  public Enumeration  getHeaderFieldNames()
  {
    return m_header.getHeaderFieldNames();
  }

  public String getHeaderField(String name)
  {
    return m_header.getHeaderField(name);
  }

  public String getHeaderField(String name, String def)
  {
    return m_header.getHeaderField(name,def);
  }

  public void setHeaderField(String name, String value)
    throws JMSException,
	   MessageNotWriteableException
  {
    m_header.setHeaderField(name,value);
   if (null!= m_parentMM)
      m_parentMM.setDirty(true);
  }

  public void removeHeaderField(String name) throws JMSException {
    m_header.removeHeaderField(name);
   if (null!= m_parentMM)
      m_parentMM.setDirty(true);
  }

  /**
   * Remove all header fields other than the Content-Type.
   */
  public void removeAllHeaders() throws JMSException {
    m_header.removeAllHeaders();
    if (null!= m_parentMM) m_parentMM.setDirty(true);
  }

  void marshalHeader(ObjectOutput out) 
    throws JMSException
  {
    // The charset header must be added before the header is written, because marshalPart encodes
    // strings using that same header value.
    addDefaultCharsetHeader();
    m_header.marshal(out);
  }

  /**
   * Wire format: a 4-byte length followed by exactly that many bytes; unpackContent reads it back
   * the same way. Pending m_bos output, if any, is sent instead of the content.
   */
  void marshalPart(ObjectOutput out) 
    throws JMSException
  {
    try{

      if (m_bos.size() > 0) {
	out.writeInt(m_bos.size());
	out.write(m_bos.toByteArray());  
	return;
      }

      switch (m_contentFormat){
      case BYTES_CONTENT:
	if (m_contentBytes == null)
	  out.writeInt(0);
	else {
	  out.writeInt(m_contentBytes.length);
	  out.write(m_contentBytes);
	}
	return;
      case OBJ_CONTENT: // convert object to data handler and marshal from there
	// Same deliberate fall-through as in getInputStream.
	m_dataHandler = new DataHandler (m_contentObj, getContentType());
      case DH_CONTENT:{
	DataSource ds = m_dataHandler.getDataSource();
	Object obj = null;
        // case for special case
	if (!(null!= ds && ds instanceof FileDataSource)){
	  obj = m_dataHandler.getContent();
	  // A non-file handler with null content is written as length 0, which unpacks as an empty
	  // byte array.
	  if (null == obj){
	    out.writeInt(0);
	    return;
	  }
	}
	byte[] bytes = null;
	// for special case
	if (null != obj && obj instanceof String) {
	  bytes = encodeStringContent((String)obj);
	  out.writeInt(bytes.length);
	  out.write(bytes);	
	}else if (null != obj && obj instanceof byte[]){
	  bytes = (byte[]) obj;
	  out.writeInt(bytes.length);
	  out.write(bytes);	
	}
	else{
	  // Other content is serialized through the handler into m_bos, so m_bos is non-empty
	  // afterwards and later calls to marshalPart or getInputStream reuse those bytes.
	  m_dataHandler.writeTo (m_bos);
	  out.writeInt(m_bos.size());
	  out.write(m_bos.toByteArray());
	  if (MM_DEBUG)
	    System.out.println("marshal out DH size  = " + m_bos.size()); 
	}
	return;
      }
      default: // This is here for the rare case when user re-set bytes
	if (m_contentBytes != null){
	  int len = m_contentBytes.length;
	  out.writeInt(len);
	  // Zero-length content writes only the length word.
	  if (0 < len)
	    out.write(m_contentBytes);
	  return;	
	}
	else{
	  out.writeInt(0);
	  return;
	}
      }
    }
    catch (IOException e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /*
   * If a default charset is specified by the properties, 
   * add it to the headers of string-type parts lacking the charset header.  
   */
  private final void addDefaultCharsetHeader() throws JMSException {
    // Nothing is added unless the property is enabled and a default charset was found; an existing
    // charset header is never overwritten.
    if( AUTO_ADD_CHARSET && DEF_CHARSET != null ) {
      Object contentObj = getContent();
      if( contentObj != null && contentObj instanceof String )
        if( m_header.getHeaderField("x-sonicmq-text-charset") == null )
          m_header.setHeaderField("x-sonicmq-text-charset",DEF_CHARSET);
    }
  }
  
  /*
   * Encode string in charset specified by the header.
   * If not present, encode in default charset, if configured.
   * Otherwise, encode in default platform charset.
   */
  private final byte[] encodeStringContent(String str) throws UnsupportedEncodingException {
    // The header charset wins, then the configured default, then the platform charset. Decoding
    // skips the middle step, so the header must be present for a round trip that does not use the
    // platform charset.
    String charset = m_header.getHeaderField("x-sonicmq-text-charset");
    if( charset != null )
      return str.getBytes(charset);
    else if( AUTO_ADD_CHARSET && DEF_CHARSET != null )
      return str.getBytes(DEF_CHARSET); 
    else
      return str.getBytes();
  }
  
  /*
   * Decode byte array in charset specified by the header.
   * If not present, decode in default platform charset.
   */
  private final String decodeStringContent(byte[] srcArray) throws UnsupportedEncodingException {
    String charset = m_header.getHeaderField("x-sonicmq-text-charset");
    if( charset != null )
      return new String(srcArray,charset);
    else
      return new String(srcArray);
  }
  
  void unpackHeader(ObjectInput in) 	
    throws JMSException
  {
    m_header.unpack(in);
  }

  void unpackContent(ObjectInput in)
    throws JMSException
  {
    // all the content will be bytes 
    try {
      // The length comes from the stream and is checked in readContentBytes before any bytes are
      // read.
      int size = in.readInt();

      // Raw bytes are always kept, even when the content is decoded into a String or object below.
      m_contentBytes = readContentBytes(in, size);

      if (STRING_CONTENT_TYPE.equals(getXType())){
    	internalSetContent(decodeStringContent(m_contentBytes), null);
      }
      // if it is a user content or underlying java content structure
      else if (USER_CONTENT_TYPE.equals(getXType())){
	  decodeUserContent();
      	}
	else{ // if it is a byte array
      	internalSetContent(m_contentBytes, null);	
	}
      // keep the raw bytes available for getInputStream
      m_bis = new ByteArrayInputStream(m_contentBytes);
    }catch(IOException e){
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Reads in blocks of at most 8192 bytes, so a large declared size does not allocate its full
   * buffer up front. For example, a size of 20000 is read as 8192 + 8192 + 3616, or more loops if
   * reads come back short. Negative sizes and early end of stream raise IOException.
   */
  private static byte[] readContentBytes(ObjectInput in, int size) throws IOException {
    if (size < 0)
      throw new IOException("Invalid part size: " + size);
    int chunk = Math.min(size, 8192);
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
    byte[] buf = new byte[chunk];
    int remaining = size;
    while (remaining > 0) {
      int n = in.read(buf, 0, Math.min(buf.length, remaining));
      if (n < 0)
        throw new java.io.EOFException();
      out.write(buf, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  /**
   * Rebuilds a handler from the raw bytes and the content type. If the handler only returns an
   * InputStream, or the read fails, the part keeps plain bytes instead.
   */
  private void decodeUserContent(){
    try{
      // unpack back to data handler
      DataSource ds = new ByteArrayDataSource(m_contentBytes, getContentType());
      DataHandler dataHandler = new DataHandler(ds);
      Object content = dataHandler.getContent();
      if (content instanceof InputStream) // yet another special case
	internalSetContent(m_contentBytes, null);
      else	// but we keep the content bytes, for further mm unpacking
	internalSetContent(content,dataHandler);		    
    }catch(IOException e){
      internalSetContent(m_contentBytes,null); 
    }
  }

  void setReadOnly(boolean flag){
    m_readOnly = flag;
    // The header gets the same read-only flag, so both the body and the header fields are locked
    // together.
    m_header.setReadOnly(flag);
  }

  void setHeader(Header header) {
    this.m_header = header;
  }

  /**
   * Whether this part holds a SonicMQ message.
   */
  public boolean isMessagePart() {
    return m_header.isSonicmqMessageType();
  }

  public Object clone(){
    Part part = null;
    try{
      // The shallow clone still shares the content object, content bytes, handler and input stream
      // with the original. Only the header and the output buffer are copied.
      part =  (Part)super.clone();
      part.m_header = (Header)m_header.clone();
      // The cloned header must point back to the clone, not to the original part.
      part.m_header.setParentPart(part);

	part.m_bos = new ByteArrayOutputStream();
	if (m_bos.size() >0){
	  part.m_bos.write(m_bos.toByteArray ());
	}
    }catch(IOException e){
      throw new InternalError(e.getMessage());
    }catch (CloneNotSupportedException e){
      throw new InternalError(e.getMessage());
    }

    return part;
  }
  
  String getXType ()
  {
    return m_header.getXType();
  }

  boolean isContentIdAlreadyExist(String contentId)
  {
    // A detached part has no siblings, so no duplicate content id is possible.
    if(m_parentMM == null)
      return false;
    
    Part part = null;
    try{
      part = (Part) m_parentMM.getPart (contentId);
    }catch(JMSException e){return false;}

    if (null!= part) return true;
    return false;
  }

  MultipartMessage getParentMM() {return m_parentMM;}
  void setParentMM(MultipartMessage mm) {m_parentMM = mm;}


  // this method is for the unpacking process only.  user should not call this naked method
  final void internalSetContent(Object object, DataHandler dataHandler)
  {
    m_contentObj = object;
    
    // byte[] content always becomes BYTES_CONTENT, even when a handler is passed; the handler is
    // kept only for non-byte content.
    if (object instanceof byte[]){
      m_contentFormat = BYTES_CONTENT;
      if (MM_DEBUG)
	System.out.println("unpack get an obj of byte[] size  = " + ((byte[]) object).length); 
    }else if (null != dataHandler){
      m_dataHandler = dataHandler;
      m_contentFormat = DH_CONTENT;
    }
    else
      m_contentFormat = OBJ_CONTENT;
  }
  
  /*
   * Find the appropriate default charset, if any.
   */
  private static String findDefaultCharset() {
    String charset = null;
    try {
      // If set, override defaults below.
      charset = System.getProperty("SonicMQ.DEFAULT_MULTIPART_TEXT_CHARSET");
    }
    catch( SecurityException se ) {}
    if( charset == null ) {
      try {
        // If we can instantiate an OutputStreamWriter, then get its encoding.
        OutputStreamWriter osw = new OutputStreamWriter(new ByteArrayOutputStream());
        charset = osw.getEncoding();
      }
      catch( Throwable t ) { }
    }
    return charset;
  }
  
  /*
   * See whether the auto-add property should be enabled.
   */
  private static boolean autoAddDefaultCharset() {
    boolean autoAddCharsest = true;
    try {
      // Off unless the property is "true"; if the property cannot be read, it stays true.
      Boolean b = new Boolean(System.getProperty("SonicMQ.ADD_MULTIPART_CHARSET_HEADER","false"));
      autoAddCharsest = b.booleanValue();
    } catch (SecurityException se ) {}
    return autoAddCharsest;
  }

}
