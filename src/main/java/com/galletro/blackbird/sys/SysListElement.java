package com.galletro.blackbird.sys;

/**
 * Element of a circular doubly linked list headed by a SysListHead.
 */

public abstract class SysListElement
	extends SysObject
{
	/**
	 * 	Links in list maintainance
	 */
	public SysListElement next;
	public SysListElement prev;
	/**
	 * head points to the list's SysListHead, is null while the element is unlinked, and is the
	 * head itself for a head.
	 */
	public SysListElement head;

	public volatile int size;

	protected SysListElement(SysConfig.PackageConfig environment)
	{
		super(environment);
		prev = null;
		next = null;
		head = null;

		// Only the head's size is kept up to date; elements keep -1.
		size = -1;
	}

	/**
	 * This element must be linked; otherwise prev and head are null and the calls below fail.
	 */
	public final void insertBefore(SysListElement _new)
	{
		_new.prev = prev;
		_new.next = this;

		_new.prev.next = _new;
		this.prev = _new;

		_new.head = head;
		_new.head.size++;
	}

	public final void insertAfter(SysListElement _new)
	{
		_new.next = next;
		_new.prev = this;

		_new.next.prev = _new;
		this.next = _new;

		_new.head = head;
		_new.head.size++;
	}

	public final boolean isLinked()
	{
		return (head != null);
	}

	/**
	 *	Remove the element from the list it currently resides in.
	 */
	public final void remove()
	{
		if (this.head == null)
			return;

		prev.next = next;
		next.prev = prev;

		// update the list size
		head.size--;

        prev	= null;
        next	= null;
		head	= null;
	}

	public final SysListElement getNext()
	{
		// Returns null at the wrap back to the head, which ends forward iteration.
		return (next == head ? null : next);
	}

	public final SysListElement getPrevious()
	{
		return (prev == head ? null : prev);
	}

	public final int getListSize()
	{
		return head.size;
	}
}
