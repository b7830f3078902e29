package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBeanFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * A file kept in the directory (an MF_FILE element whose content is its blob), with its
 * creation and modification times, creator and size.
 */
public class ConfigBeanFile extends ConfigBeanImpl implements IConfigBeanFile
{
    static final String FILE_TYPE = "MF_FILE";
    static final String FILE_VERSION = "100";
    static final String CREATION_TIME = "CREATION_TIME";
    static final String LAST_MODIFIED_TIME = "LAST_MODIFIED_TIME";
    static final String SIZE = "SIZE";
    static final String CREATED_BY = "CREATED_BY";
    static final String PERMISSIONS = "PERMISSIONS";
    static final String HIDDEN = "HIDDEN";

    public ConfigBeanFile(String name, String user, ConfigServer configServer) throws ConfigServiceException
    {
        // A file has no config type, so it gets no attribute description and no initial values
        // from a type.
        super(name, FILE_TYPE, FILE_VERSION, configServer, (com.bradetec.mx.config.IConfigType) null);
        long now = System.currentTimeMillis();
        // Creation and modification times start out equal; setContents later moves only the
        // modification time and the size.
        putFileAttribute(CREATION_TIME, Long.valueOf(now));
        // A null user is stored as an empty string, so CREATED_BY always holds a String for a file
        // made here.
        putFileAttribute(CREATED_BY, user == null ? "" : user);
        putFileAttribute(LAST_MODIFIED_TIME, Long.valueOf(now));
        putFileAttribute(SIZE, Integer.valueOf(0));
        putFileAttribute(PERMISSIONS, "");
        putFileAttribute(HIDDEN, Boolean.FALSE);
        HashMap meta = new HashMap();
        meta.put("TYPE", FILE_TYPE);
        setMetaAttributes(meta);
    }

    public ConfigBeanFile(IDirElement dirElement, ConfigServer configServer) throws ConfigServiceException
    {
        super(dirElement, configServer, (com.bradetec.mx.config.IConfigType) null);
    }

    private void putFileAttribute(String name, Object value)
    {
        put(name, value, false);
    }

    public long getCreationTime()
    {
        Object value = _get(CREATION_TIME);
        // Falls back to the element's own creation time when the attribute is missing or is not a
        // Long.
        return (value instanceof Long) ? ((Long) value).longValue() : super.getCreationTime();
    }

    public long getLastModifiedTime()
    {
        Object value = _get(LAST_MODIFIED_TIME);
        return (value instanceof Long) ? ((Long) value).longValue() : 0;
    }

    public String getCreateBy()
    {
        return (String) _get(CREATED_BY);
    }

    public int getFileSize()
    {
        Object value = _get(SIZE);
        return (value instanceof Integer) ? ((Integer) value).intValue() : 0;
    }

    /** Replaces the content (read fully now); stored with the element. */
    public void setContents(InputStream stream) throws ConfigServiceException
    {
        try
        {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // With an 8192-byte buffer, read returns at least one byte until the end of the
            // stream, where it returns -1.
            while ((n = stream.read(buffer)) > 0)
                os.write(buffer, 0, n);
            // The whole content is held in memory. SIZE is its byte count; for example, 10000
            // bytes arrive as reads of 8192 and 1808, and SIZE becomes 10000.
            byte[] content = os.toByteArray();
            put(SIZE, Integer.valueOf(content.length), true);
            put(LAST_MODIFIED_TIME, Long.valueOf(System.currentTimeMillis()), true);
            // The element is given its own stream over the copied bytes and does not keep the
            // caller's stream.
            setInputStream(new ByteArrayInputStream(content));
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("cbf-set-contents-failed", new Object[] { m_name }, e);
        }
    }

    public InputStream getContents() throws ConfigServiceException
    {
        return getInputStream();
    }

    public String toXML()
    {
        return "";
    }
}
