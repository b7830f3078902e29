package com.bradetec.mf.framework.agent;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.security.ConfigurePermissionDeniedException;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.security.PermissionsManager;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** The request permissions of security.PermissionsManager, checked on the container's request threads. */
class PermissionsManagerTest
{
    /**
     * Each path is stored as an attribute set named with every "/" replaced by "_0x2F_", e.g.
     * "/a/open" becomes "_0x2F_a_0x2F_open". It holds one set per user carrying VALUE.
     */
    private static void permit(IAttributeSet perms, String path, String user, String value) throws Exception
    {
        IAttributeSet p = (IAttributeSet)perms.getAttribute(path.replaceAll("/", "_0x2F_"));
        if (p == null)
            p = perms.createAttributeSet(path.replaceAll("/", "_0x2F_"));
        p.createAttributeSet(user).setStringAttribute("VALUE", value);
    }

    /** Runs the check on a request thread of the given user; returns the failure or null. */
    private static Throwable check(TaskScheduler ts, PermissionsManager pm, String user, String path, int permission) throws Exception
    {
        // The manager takes the user from the current TaskScheduler.ExecutionThread, so the check
        // must run as a scheduled task. The one-slot queue hands back "ok" or the thrown failure.
        ArrayBlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        ts.scheduleTask(() -> {
            ((TaskScheduler.ExecutionThread)Thread.currentThread()).setUserID(user);
            try { pm.configurePermissionCheck(null, path, true, permission); result.add("ok"); }
            catch (Throwable t) { result.add(t); }
        }, true);
        Object r = result.poll(10, TimeUnit.SECONDS);
        return r instanceof Throwable ? (Throwable)r : null;
    }

    @Test
    void nearestPathWithAnEntryDecides() throws Exception
    {
        IDirElement domain = ElementFactory.createElement("/domain/domain", "MF_DOMAIN", "1.0");
        domain.getAttributes().setReferenceAttribute("AUTHENTICATION_DOMAIN", new Reference("/authentication/domains/d1"));
        IDirElement configure = ElementFactory.createElement("/permissions/configure", "MF_MANAGEMENT_PERMISSIONS", "1.0");
        permit(configure.getAttributes(), "/a", "u", "0:2");       // read denied under /a
        permit(configure.getAttributes(), "/a/open", "u", "0:1");  // but allowed under /a/open
        IFrameworkComponentContext ctx = mock(IFrameworkComponentContext.class);
        // Only these two paths are stubbed; any other configuration lookup on the mock returns
        // null.
        when(ctx.getConfiguration("/domain/domain", true)).thenReturn(domain);
        when(ctx.getConfiguration("/permissions/configure", true)).thenReturn(configure);
        PermissionsManager pm = new PermissionsManager(ctx);
        assertTrue(pm.isPermissionsCheckingEnabled());

        TaskScheduler ts = new TaskScheduler(null);
        ts.start();
        // /a/b has no entry of its own. /a is the nearest path with one, and it denies this
        // request.
        assertInstanceOf(ConfigurePermissionDeniedException.class, check(ts, pm, "u", "/a/b", 1));
        assertNull(check(ts, pm, "u", "/a/b", 4));                 // no entry for write: allowed
        // /a/open is nearer to /a/open/x than /a is, so its entry wins.
        assertNull(check(ts, pm, "u", "/a/open/x", 1));
        assertNull(check(ts, pm, "v", "/a/b", 1));                 // another user
        assertNull(check(ts, pm, "Administrator", "/a/b", 1));    // the container's own requests
        ts.close();
    }
}
