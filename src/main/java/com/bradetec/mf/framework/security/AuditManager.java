package com.bradetec.mf.framework.security;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.framework.IAuditManager;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.agent.TaskScheduler;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Records the configure and manage events of the container's requests, as the domain element
 * (/domain/domain) asks with AUDIT_CONFIGURE_EVENTS and AUDIT_MANAGE_EVENTS. Records are lines
 * appended to the file audit.log of the container's working directory (time, user, event, what,
 * details).
 */
public final class AuditManager implements IAuditManager
{
    private static final String DOMAIN_ID = "/domain/domain";
    private static final String AUDIT_FILE = "audit.log";

    private final IFrameworkComponentContext m_context;
    private final MBeanServer m_mbeanServer;
    private volatile boolean m_auditConfigure;
    private volatile boolean m_auditManage;

    public AuditManager(IFrameworkComponentContext context, MBeanServer mbeanServer)
    {
        m_context = context;
        m_mbeanServer = mbeanServer;
        refresh();
    }

    private void refresh()
    {
        IElement domain;
        try
        {
            domain = m_context.getConfiguration(DOMAIN_ID, true);
        }
        catch (RuntimeException e)
        {
            // no domain settings to be had (yet): nothing is audited until the domain element changes
            domain = null;
        }
        IAttributeSet attrs = domain == null ? null : domain.getAttributes();
        // Only Boolean.TRUE enables auditing; a missing attribute or any other value leaves it
        // off.
        m_auditConfigure = attrs != null && Boolean.TRUE.equals(attrs.getAttribute("AUDIT_CONFIGURE_EVENTS"));
        m_auditManage = attrs != null && Boolean.TRUE.equals(attrs.getAttribute("AUDIT_MANAGE_EVENTS"));
    }

    public void handleElementChange(IElementChange change)
    {
        // Only a change of the domain element re-reads the settings.
        if (change.getElement().getIdentity().getName().equals(DOMAIN_ID))
            refresh();
    }

    /** Changes of the directory's files are configure events of their logical paths. */
    public void handleFileChange(IFSElementChange change)
    {
        if (m_auditConfigure)
            record("configure", change.getLogicalPath(), "change type " + change.getChangeType());
    }

    public boolean configureAuditingEnabled()
    {
        return m_auditConfigure;
    }

    public void recordConfigureEvent(String[] logicalPaths, String[] storagePaths, int[] actions, String[] details)
    {
        if (!m_auditConfigure)
            return;
        // storagePaths and actions must be at least as long as logicalPaths, and details may be
        // null or hold nulls. A null logical path is recorded by its storage path.
        for (int i = 0; i < logicalPaths.length; i++)
            record("configure", logicalPaths[i] != null ? logicalPaths[i] : storagePaths[i],
                   "action " + actions[i] + (details != null && details[i] != null ? ": " + details[i] : ""));
    }

    public void recordManageEvent(ObjectName target, MBeanInfo info, String operationName, Object[] params, Object returnValue)
    {
        if (!m_auditManage)
            return;
        // Without MBean info, the record says only whether the target is registered.
        String className = info != null ? info.getClassName() : (m_mbeanServer.isRegistered(target) ? "registered" : "unregistered");
        // Params are shown deep, e.g. stop with {"a", 1} gives stop[a, 1]. Null params give
        // stop().
        record("manage", String.valueOf(target), operationName + (params == null ? "()" : Arrays.deepToString(params)) + " on " + className
               + " returned " + returnValue);
    }

    /**
     * Synchronized so that lines from concurrent requests are never interleaved within the file.
     */
    private synchronized void record(String event, String what, String details)
    {
        try
        {
            // Opened in append mode for each record, relative to the working directory, so nothing
            // is held open between records.
            PrintWriter out = new PrintWriter(new FileWriter(AUDIT_FILE, true));
            try
            {
                // Tab-separated: time, user, event, what, details. A request with no user prints
                // null.
                out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + '\t' + TaskScheduler.getCurrentUserID()
                            + '\t' + event + '\t' + what + '\t' + details);
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            // A failed write is logged at level 2 and the request goes on unaudited.
            m_context.logMessage("Failed to record the " + event + " event on " + what, e, 2);
        }
    }
}
