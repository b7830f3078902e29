/*
 * Holds the settings for an external authentication service provider and loads that provider on
 * demand. The setters write static fields, so every instance shares one configuration and the last
 * call wins. getNewInstance loads the configured class through a class loader built from the
 * configured classpath, passes it the attribute settings, calls init and returns it. Each failure
 * is logged with its own error code and yields a null result.
 */
package com.bradetec.mq.components;

import com.bradetec.security.pass.broker.ConnectionException;
import com.bradetec.security.pass.broker.IAuthentication;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;

import progress.message.security.ENoAuthService;

public class ExternalDomainAuthSPIConfig
{

    final static boolean DEBUG_PASS_CPP          = true;
    final static boolean DEBUG_PASS_ASPI_EVENTS  = true;
    final public static boolean DEBUG_PASS_ASPI_RUNTIME = true; 

    private static boolean m_isExternalDomain;
    private static String m_domainName;
    private static HashMap m_groupMap;
    private static String m_authSPIReferenceName;
    private static String m_authSPIName;
    private static String m_className;
    /**
     * Starts as an empty list, and setClasspath replaces null with a new empty list, so it is
     * never null.
     */
    private static ArrayList m_classpath = new ArrayList();
    private static HashMap m_attributeSettings;

    final void setReferenceName (String referenceName)
    {
        m_authSPIReferenceName = referenceName;
    }

    final void setClassName (String className)
    {
        m_className = className;
    }

    final void setClasspath (ArrayList classpath)
    {
        m_classpath = (classpath != null) ? classpath : new ArrayList();
    }

    final void setAttributeSettings (HashMap attributeSettings)
    {
        m_attributeSettings = attributeSettings;
    }

    final String getAuthSPIName ()
    {
        return m_authSPIName;
    }

    final void setAuthSPIName (String name)
    {
         m_authSPIName = name;
    }

    public final HashMap getGroupMap ()
    {
        return m_groupMap;
    }

    final void setGroupMap (HashMap groupMap)
    {
        m_groupMap = groupMap;
    }

    final void setExternalDomainFlag (boolean externalDomain)
    {
        m_isExternalDomain = externalDomain;
    }

    final void setExternalDomainName (String externalDomainName)
    {
        m_domainName = externalDomainName;
    }

    /**
     * Returns a new, initialised provider on every call, or null if no SPI name is set or any step
     * fails.
     */
    public final IAuthentication getNewInstance () {
        IAuthentication spi = null;
        Class c = null;
        try
        {
            // A null SPI name returns null without any log entry.
            if (m_authSPIName == null) {
                return null;
            }
            // The class name is trimmed and written back into the static field; a missing or blank
            // name is logged and gives null.
            if (m_className == null || (m_className = m_className.trim()).length()==0) {
                String error = "[-2000] Authentication SPI " + progress.message.client.prAccessor.getString("CLASS_NOT_FOUND");
                BrokerComponent.getComponentContext().logMessage(error, 1);
                return null;
            }
            // An empty classpath is only logged; loading continues with no URLs, so the class must
            // then come from the parent loader.
            if (m_classpath.isEmpty()) {
                String error = "[-2005] Authentication SPI " + progress.message.client.prAccessor.getString("CLASSPATH_NOT_FOUND");
                BrokerComponent.getComponentContext().logMessage(error, 2);
            }
            URL[] urls = new URL[m_classpath.size()];
            for (int i=0; i<urls.length; i++) {
                String path = (String)m_classpath.get(i);
                File file = new File(path);
                // An entry naming an existing file or directory becomes a file URL; any other
                // entry must parse as a URL, otherwise the MalformedURLException ends in the
                // generic handler below.
                urls[i] = (file.exists()) ? file.toURL() : new URL(path);
            }
            // The broker component's class loader is the parent, so classes it can see are
            // resolved through it first.
            URLClassLoader urlLoader = new URLClassLoader(urls, BrokerComponent.getBrokerComponent().getClass().getClassLoader());
            c = urlLoader.loadClass(m_className);
            Object o = c.newInstance();
            // If the loaded object is not an IAuthentication, the class is loaded again by name
            // through Class.forName from this class's loader; if that instance still does not
            // implement the interface, the cast below throws ClassCastException, which is logged
            // with code -2001.
            if (!(o instanceof IAuthentication)) {
                BrokerComponent.getComponentContext().logMessage(prAccessor.getString("DYNAMIC_CLASS_LOADING_OF_AUTHENTICATION_SPI_FAILURE"), 2);
                c = Class.forName(m_className);
                o = c.newInstance();
            }
            spi = (IAuthentication)o;
            // Settings are passed before init, so the provider can read them during
            // initialisation.
            spi.setConfigInfo(m_attributeSettings);
            spi.init();
            return spi;
        }
        catch (ClassCastException e)
        {
            ENoAuthService ex = new ENoAuthService(-2001, "Authentication SPI "+progress.message.client.prAccessor.getString("CLASS_CAST_ERROR") + m_className );
            ex.initCause(e);
            BrokerComponent.getComponentContext().logMessage(ex.getMessage(), ex, 1);
        }
        catch (ClassNotFoundException e)
        {
            ENoAuthService ex = new ENoAuthService(-2001, "Authentication SPI "+progress.message.client.prAccessor.getString("CLASS_NOT_FOUND") + m_className );

            ex.initCause(e);

            BrokerComponent.getComponentContext().logMessage(ex.getMessage(), ex, 1);
        }
        catch (InstantiationException e)
        {
            ENoAuthService ex = new ENoAuthService(-2002, "Authentication SPI "+progress.message.client.prAccessor.getString("CANNOT_INST_CLASS") + m_className);
            ex.initCause(e);
            BrokerComponent.getComponentContext().logMessage(ex.getMessage(), ex, 1);
        }
        catch (IllegalAccessException e)
        {
            ENoAuthService ex = new ENoAuthService(-2003, "Authentication SPI "+progress.message.client.prAccessor.getString("ACCESS_ERROR") + m_className);
            ex.initCause(e);
            BrokerComponent.getComponentContext().logMessage(ex.getMessage(), ex, 1);
        }
        catch (SecurityException e)
        {
            ENoAuthService ex = new ENoAuthService(-2006, "Authentication SPI "+progress.message.client.prAccessor.getString("SECURITY_ERROR") + m_className);
            ex.initCause(e);
            BrokerComponent.getComponentContext().logMessage(ex.getMessage(), ex, 1);
        }
        catch (ConnectionException e)
        {
            ENoAuthService ex = new ENoAuthService(-2008, progress.message.client.prAccessor.getString("AUTH_SPI_EXCEPTION") + m_className);
            ex.initCause(e);
            BrokerComponent.getComponentContext().logMessage(ex.getMessage(), ex, 1);
        }
        catch (Exception e)
        {
            // Failures not matched above get code -1 and include the exception text in the
            // message.
            ENoAuthService ex = new ENoAuthService(-1, "Authentication SPI "+progress.message.client.prAccessor.getString("LOAD_CLASS_FAILED")+ m_className + " due to exception " + e);
            ex.initCause(e);
            BrokerComponent.getComponentContext().logMessage(ex.getMessage(), ex, 1);
        }
        catch (Throwable e)
        {
            // Also catches errors such as NoClassDefFoundError raised while loading or
            // initialising the class, logging them the same way.
            ENoAuthService ex = new ENoAuthService(-1, "Authentication SPI "+progress.message.client.prAccessor.getString("LOAD_CLASS_FAILED")+ m_className + " due to exception " + e);
            ex.initCause(e);
            BrokerComponent.getComponentContext().logMessage(ex.getMessage(), ex, 1);
        }
        return null;
    }
    static void verbose () {
    }

}
