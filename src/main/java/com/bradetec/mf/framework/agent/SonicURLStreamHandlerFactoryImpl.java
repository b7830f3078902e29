package com.bradetec.mf.framework.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * The container's URL handlers: "sonicfs:///path" URLs read the file of that path in the
 * directory service, through the container's local copy of it (its config cache). Other
 * protocols keep the JDK's handlers.
 */
final class SonicURLStreamHandlerFactoryImpl implements URLStreamHandlerFactory
{
    static final String PROTOCOL = "sonicfs";

    private final ContainerImpl m_container;

    SonicURLStreamHandlerFactoryImpl(ContainerImpl container)
    {
        m_container = container;
    }

    public URLStreamHandler createURLStreamHandler(String protocol)
    {
        // Returning null leaves every other protocol to the JDK's handlers.
        if (!PROTOCOL.equalsIgnoreCase(protocol))
            return null;
        return new URLStreamHandler()
        {
            protected URLConnection openConnection(URL url)
            {
                return new DSFileConnection(url);
            }
        };
    }

    private final class DSFileConnection extends URLConnection
    {
        private File m_file;

        DSFileConnection(URL url)
        {
            super(url);
        }

        public void connect() throws IOException
        {
            if (connected)
                return;
            try
            {
                m_file = m_container.getLocalFile(PROTOCOL + "://" + url.getPath());
            }
            catch (Exception e)
            {
                IOException io = new IOException("Failed to get " + url);
                io.initCause(e);
                throw io;
            }
            // A null result or anything that is not a regular file, such as a directory, is
            // reported as not found.
            if (m_file == null || !m_file.isFile())
                throw new FileNotFoundException(url.toString());
            connected = true;
        }

        public InputStream getInputStream() throws IOException
        {
            connect();
            return new FileInputStream(m_file);
        }

        public long getContentLengthLong()
        {
            try
            {
                connect();
                return m_file.length();
            }
            catch (IOException e)
            {
                // A length of -1 means unknown, as URLConnection defines it.
                return -1;
            }
        }
    }
}
