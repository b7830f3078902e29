/*
 * Declares an abstract source of byte-range buffers for B-tree code, each addressed by a long dbk
 * and kept with its DataPage. Subclasses allocate, fetch, update and release buffers, and
 * AllocatedBuffer carries one range together with its dbk, its page and an opaque cached state.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

abstract class BTreeAbstractBufferSupply
{
	abstract AllocatedBuffer allocateBuffer(long length, long parentDbk) throws IOException;
	abstract AllocatedBuffer getBuffer(long dbk, boolean canMove) throws IOException;
	abstract void doneUpdateBuffer(AllocatedBuffer buffer, long parentDbk) throws IOException;
	abstract void releaseBuffer(AllocatedBuffer buffer, long parentDbk) throws IOException;
	abstract void setCachedState(AllocatedBuffer buffer);
	abstract long getBufferNoteID(long toWrite) throws IOException;
	
	static class AllocatedBuffer extends BTreeBufferRange
	{
		long m_dbk;
		DataPage m_page;
		/**
		 * Opaque to this class; it is set only through setCachedState.
		 */
		Object m_cachedState;
		
		AllocatedBuffer()
		{
		}

		AllocatedBuffer(byte[]buffer, int offset, int length, long dbk, DataPage page)
		{
			super(buffer, offset, length);
			m_dbk = dbk;
			m_page = page;
		}
		
		public String toString()
		{
			return super.toString() + " isNull " + m_dbk; //$NON-NLS-1$
		}
	}
}
