/*
 * Sentinel head of a circular list: clear() points next, prev and head at itself, so prepend and
 * append insert directly after or before it.
 */
package com.galletro.blackbird.sys;

/**
 * Head of a circular doubly linked list of SysListElement objects.
 */

public class SysListHead
	extends SysListElement
{
	protected SysListHead(SysConfig.PackageConfig environment)
	{
		super(environment);
		clear();
	}

	public static SysListHead create(SysConfig.PackageConfig environment)
	{
		return new SysListHead(environment);
	}

	public final void prepend(SysListElement _new)
	{
		insertAfter(_new);
	}

	public final void append(SysListElement _new)
	{
		insertBefore(_new);
	}

	/**
	 * Makes _next the first element; sz must equal the number of elements skipped.
	 */
	public final void clear(SysListElement _next, int sz)
	{
		next = _next;
		next.prev = this;
		size -= sz;
	}

	public final void clear()
	{
		next = this;
		prev = this;
		head = this;
		size = 0;
	}
}
