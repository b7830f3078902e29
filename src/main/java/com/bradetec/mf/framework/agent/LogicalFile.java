/*
 * Pairs a file name with a URL; LocalFileManager fills it with a canonical cached path, or with
 * the logical name itself for uncached URLs, and getLocalFile opens getFileName.
 */
package com.bradetec.mf.framework.agent;

import java.net.URL;

public class LogicalFile 
{
    private String m_fileName;
    private URL m_url;
    
    public LogicalFile()
    {   
    }
    
    public LogicalFile (String fileName, URL url)
    {
        m_fileName = fileName;
        m_url = url;
    }

    public URL getURL() 
    {    
        return m_url;
    }
    
    public String getFileName() 
    {    
        return m_fileName;
    }
    
    public void setURL (URL url)
    {
        m_url = url;
    }
    
    public void setFileName (String fileName)
    {
        m_fileName = fileName;
    }
}
