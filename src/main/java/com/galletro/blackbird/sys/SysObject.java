/*
 * Base for objects that take their debug flags and trace level from a package configuration,
 * falling back to off and level 0 when none is given, and that each own a SysTrace built at that
 * level.
 */
package com.galletro.blackbird.sys;

public abstract class SysObject
{
	// Debug parameters, set from the package configuration.
	protected boolean   checked;
	protected boolean   threaded;
	protected int       traceLevel;
	protected int       testMode;

	// Trace.
	protected SysTrace  trace;
	
	protected SysObject(SysConfig.PackageConfig pp)
	{
		this.checked = pp != null ? pp.checked : false;
		this.threaded = pp != null ? pp.threaded : false;
		this.traceLevel = pp != null ? pp.traceLevel : 0;
		this.testMode = pp != null ? pp.testMode : 0;

		// The trace instance
		
		trace = SysTrace.create(traceLevel);
	}

	//
	// Protected services.
	//
	
	protected final void setDefaultTracePrefix()
	{
		String fullClassName = getClass().getName();
        String packageName = getClass().getPackage().getName();
		
		// For class x.y.Foo in package x.y this gives "Foo," followed by the hash code; the +1
		// skips the dot.
		trace.updatePrefix(fullClassName.substring(packageName.length() + 1)
						   + "," + hashCode());
	}
}
