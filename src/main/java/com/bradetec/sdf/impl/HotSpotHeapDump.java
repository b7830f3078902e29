package com.bradetec.sdf.impl;

import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IDiagnosticsContext;
import com.bradetec.sdf.WriterUtil;

import java.lang.reflect.Method;

/**
 * Writes binary heap dumps through the HotSpotDiagnosticMXBean, which is
 * accessed via reflection. The dump file can be browsed with: jhat <dump file>
 */
public class HotSpotHeapDump implements IDiagnosticsConstants {
	private static final String HOTSPOT_HEAP_FILE_POSTFIX = ".hprof";
	private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";

	/**
	 * Cleared by either static block when a class or method cannot be found; callers check it
	 * through heapDumpSupported.
	 */
	private static boolean m_heapDumpSupported = true;
	private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
	private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
	private static Class HotSpotDiagnosticMXBean_CLASS;
	private static Class ManagementFactory_CLASS;
	private static Class MBeanServer_CLASS;
	private static Class MBeanServerConnection_CLASS;

    static {
		// check availability of HotSpotDiagnosticMXBean
		try {
			// HotSpotDiagnosticMXBean is in com.sun.management package.
			HotSpotDiagnosticMXBean_CLASS = Class
					.forName("com.sun.management.HotSpotDiagnosticMXBean");

			ManagementFactory_CLASS = Class
					.forName("java.lang.management.ManagementFactory");

			MBeanServer_CLASS = Class
					.forName("javax.management.MBeanServer");

			MBeanServerConnection_CLASS = Class
					.forName("javax.management.MBeanServerConnection");

		} catch (Throwable t) {
			// no HotSpotDiagnosticMXBean class present
			m_heapDumpSupported = false;
		}
    }

	// newPlatformMXBeanProxy () method signature
	static Class NEW_PLATFORM_PROXY_SIGNATURE[] = {
			MBeanServerConnection_CLASS,
			String.class,
			Class.class
	};

	// dumpHeap () method signature
	static Class DUMP_HEAP_SIGNATURE[] = {
			String.class,
			Boolean.TYPE
	};

	private static Method newPlatformMXBeanProxy_METHOD;
	private static Method getPlatformMBeanServer_METHOD;

	private static Method dumpHeap_METHOD;
	
	static {
		// resolve all needed methods
		try {
			// All methods are resolved once up front so each dump needs only the reflective calls.
			newPlatformMXBeanProxy_METHOD = ManagementFactory_CLASS.getMethod(
					"newPlatformMXBeanProxy",
					NEW_PLATFORM_PROXY_SIGNATURE);

			getPlatformMBeanServer_METHOD = ManagementFactory_CLASS.getMethod(
					"getPlatformMBeanServer",
					EMPTY_CLASS_ARRAY);

			dumpHeap_METHOD = HotSpotDiagnosticMXBean_CLASS.getMethod(
					"dumpHeap",
					DUMP_HEAP_SIGNATURE);

		} catch (Throwable t) {
			// expected a complete set of methods
			// better to continue w/o them (but HEAP DUMP will not
			// be supported on this VM
			m_heapDumpSupported = false;
		}
	}

    private static void doDumpHeap (String filename) throws Exception {

		Object server = getPlatformMBeanServer_METHOD.invoke (
				null,
				EMPTY_OBJECT_ARRAY);

		// Proxy to the HotSpot diagnostic bean on the platform MBean server.
		Object proxy = newPlatformMXBeanProxy_METHOD.invoke (
				null,
				server,
				HOTSPOT_BEAN_NAME,
				HotSpotDiagnosticMXBean_CLASS);

		// TRUE asks dumpHeap to dump only live objects.
		dumpHeap_METHOD.invoke(proxy, filename, Boolean.TRUE);
    }

    
    static String describe () {
    	StringBuffer buff = new StringBuffer ();
    	buff.append ("This HotSpot JVM generates binary JVM heap dumps; the jhat utility can be used to browse the dump file");
    	return buff.toString ();
    }
    
    static boolean heapDumpSupported () {
    	return m_heapDumpSupported;
    }
    
    // Creates binary heap dump and appends the outcome to the buffer
    static void dumpHeap (final StringBuffer buff, final IDiagnosticsContext diagCtx) {

    	try {
			// The high resolution timestamp keeps repeated dumps on the same day from writing to
			// the same file name.
			String fileName = diagCtx.generateFileNameBase( true ) + HOTSPOT_HEAP_FILE_POSTFIX;
			doDumpHeap (fileName);
			buff.append("Binary heap dump was written to file ").append(fileName);
			buff.append("; use: 'jhat ").append(fileName).append("' to browse the heap dump.");
    	} catch (Throwable t) {
    		buff.append ("jvm.heap").append (" failed to generate a heap dump for a HostSpot JVM:");
    		buff.append (NEWLINE).append (WriterUtil.getExceptionAsString (t));
    	}
    }

}
