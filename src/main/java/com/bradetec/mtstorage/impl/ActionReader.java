package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.IObjectInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Rebuilds the action of one logical operation from the log, as an IAction that can give the
 * object as it was before the operation and undo the operation.
 * <p>
 * A logical operation is logged as a start note, the physical notes of its changes and an end
 * note of the same type. Given the start note, the reader reads forward to the end note (snapshot
 * reads); given the end note, it reads backward to the start note (rollback). Either way the
 * reader is left past the operation. B-tree end notes carry all their operation's data, so their
 * physical notes are skipped.
 */
final class ActionReader
{
	/**
	 * @param forUpdate true when only the object's information is wanted; the data is read all the
	 *        same, since the notes must be read to find it
	 * @return the action, or null when the operation left nothing to undo
	 */
	IAction getAction(LogReader reader, ILogicalNote note, boolean forUpdate) throws IOException
	{
		// Forward, the given note is the start and endNote moves on; backward, the given note is
		// the end and note moves back to the start.
		ILogicalNote endNote = note;
		ArrayList notes = new ArrayList();
		if (note.noteStart()) {
			for (;;) {
				INote next = reader.getNext();
				// Every note up to the next logical note is taken as a physical note of this
				// operation.
				if (next instanceof ILogicalNote) {
					endNote = (ILogicalNote) next;
					break;
				}
				notes.add(next);
			}
		} else {
			for (;;) {
				INote prev = reader.getPrev();
				if (prev instanceof ILogicalNote) {
					note = (ILogicalNote) prev;
					break;
				}
				notes.add(prev);
			}
			// Read backward, the notes came last-first; reversing puts the lead fragment first, as
			// deleteAction and updateAction need.
			Collections.reverse(notes);
		}
		long transID = endNote.getTransactionNum();

		if (endNote instanceof BadLogicalNote) {
			// the operation failed half way and its changes were undone
			return null;
		}
		// B-tree actions take everything from the end note; the gathered physical notes are not
		// used.
		if (endNote instanceof BTreePutLogicalNote) {
			BTreePutLogicalNote put = (BTreePutLogicalNote) endNote;
			BTreePutAction action = new BTreePutAction();
			action.init(transID, put.getBTreeDbk(),
			            put.getKey(), put.keyOffset(), put.keyLength(),
			            put.getValue(), put.valueOffset(), put.valueLength(),
			            put.hasOldValue(), put.getOldValue(), put.oldValueOffset(), put.oldValueLength(),
			            put.valueExisted());
			return action;
		}
		if (endNote instanceof BTreeKeyValuePairAbstractLogicalNote) {
			// remove and remove-any: putting the removed entry back undoes them
			BTreeKeyValuePairAbstractLogicalNote remove = (BTreeKeyValuePairAbstractLogicalNote) endNote;
			BTreeRemoveAction action = new BTreeRemoveAction();
			// There is nothing to put back when the remove did nothing or logged no value.
			action.init(transID, remove.getBTreeDbk(),
			            remove.getKey(), remove.keyOffset(), remove.keyLength(),
			            remove.getValue(), remove.valueOffset(), remove.valueLength(),
			            remove.getNoAction() || remove.getValue() == null);
			return action;
		}
		if (endNote instanceof BTreeLifeCycleAbstractLogicalNote) {
			BTreeLifeCycleAbstractLogicalNote lifeCycle = (BTreeLifeCycleAbstractLogicalNote) endNote;
			// Any life-cycle note that is not a create is undone as a delete.
			BTreeLifeCycleAbstractAction action = (endNote instanceof BTreeCreateTreeLogicalNote)
				? (BTreeLifeCycleAbstractAction) new BTreeCreateAction() : new BTreeDeleteAction();
			action.init(lifeCycle.isUnique(), transID, lifeCycle.getDbk());
			return action;
		}
		if (endNote instanceof DeleteLogicalNote) {
			// The dbkey comes from the start note, which note holds in both directions.
			return deleteAction(transID, ((DeleteLogicalNote) note).getDbk(), notes,
			                    endNote instanceof DeleteByAsyncThreadLogicalNote);
		}
		if (endNote instanceof UpdateLogicalNote) {
			return updateAction(transID, notes);
		}
		if (endNote instanceof AllocateLogicalNote) {
			// Only the lead fragment's create note names the object; without one there is nothing
			// to undo.
			for (int i = 0; i < notes.size(); i++) {
				Object n = notes.get(i);
				if (n instanceof CreateNote && ((CreateNote) n).m_lead) {
					return new AllocateAction(transID, ((CreateNote) n).getDbkey());
				}
			}
			return null;
		}
		// An unknown end note type is an error, not an empty action.
		throw new IOException("No action for log note " + endNote);
	}

	/**
	 * The deleted object is in the delete notes of its fragments, lead fragment first.
	 */
	private IAction deleteAction(long transID, long dbkey, ArrayList notes, boolean byAsyncThread)
	{
		DeleteAction action = new DeleteAction();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DeleteNote lead = null;
		for (int i = 0; i < notes.size(); i++) {
			Object n = notes.get(i);
			// A blob delete carries no object bytes, so the action gets only the dbkey.
			if (n instanceof DeleteBlobNote) {
				action.init(transID, dbkey, byAsyncThread);
				return action;
			}
			if (n instanceof DeleteNote) {
				DeleteNote delete = (DeleteNote) n;
				if (delete.m_lead) lead = delete;
				// Fragments before the lead are skipped; from the lead on, each fragment's old
				// bytes are appended in log order.
				if (lead != null) data.write(delete.m_oldValue, delete.m_offset, delete.m_length);
			}
		}
		if (lead == null) {
			return null;
		}
		action.init(transID, lead.m_dbkey, lead.m_pageType, lead.m_classType, data.toByteArray(),
		            lead.getObjectLength(), byAsyncThread);
		return action;
	}

	/**
	 * The old object is either in the replace notes of its fragments (rewritten in place) or,
	 * when it changed its size across pages, in the delete notes written before it was allocated
	 * again; whichever of the two comes first holds it.
	 */
	private IAction updateAction(long transID, ArrayList notes)
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		Object lead = null;
		for (int i = 0; i < notes.size(); i++) {
			Object n = notes.get(i);
			// Once a lead is picked, only notes of the same kind are collected, so replace and
			// delete bytes are never mixed.
			if (n instanceof ReplaceNote && (lead == null || lead instanceof ReplaceNote)) {
				ReplaceNote replace = (ReplaceNote) n;
				if (lead == null && !replace.m_lead) continue;
				if (lead == null) lead = replace;
				// Fragments flagged m_noUndoData add no bytes; the lead's flag goes into the
				// action.
				if (!replace.m_noUndoData) data.write(replace.m_oldValue, replace.m_oldOffset, replace.m_oldLength);
				// m_last ends the collected object; the notes after it are ignored.
				if (replace.m_last) break;
			} else if (n instanceof DeleteNote && (lead == null || lead instanceof DeleteNote)) {
				DeleteNote delete = (DeleteNote) n;
				if (lead == null && !delete.m_lead) continue;
				if (lead == null) lead = delete;
				data.write(delete.m_oldValue, delete.m_offset, delete.m_length);
				if (delete.m_last) break;
			}
		}
		if (lead == null) {
			return null;
		}
		UpdateAction action = new UpdateAction();
		if (lead instanceof ReplaceNote) {
			ReplaceNote replace = (ReplaceNote) lead;
			action.init(transID, replace.m_dbkey, replace.m_noUndoData, replace.m_classType,
			            data.toByteArray(), replace.getObjectOldLength());
		} else {
			DeleteNote delete = (DeleteNote) lead;
			// Every collected delete note adds its old bytes, so noUndoData is false here.
			action.init(transID, delete.m_dbkey, false, delete.m_classType,
			            data.toByteArray(), delete.getObjectLength());
		}
		return action;
	}

	/**
	 * An allocation is undone by deleting the object. The object did not exist before, so there is
	 * no object to give.
	 */
	private static final class AllocateAction implements IAction
	{
		private final long m_transID;
		private final long m_dbkey;

		AllocateAction(long transID, long dbkey)
		{
			m_transID = transID;
			m_dbkey = dbkey;
		}

		public long getTransactionID()
		{
			return m_transID;
		}

		public IObjectInfo getObject(byte[] storageData, int startOffset)
		{
			throw new Error("There is no before image object");
		}

		public IObjectInfo getObjectInfo()
		{
			throw new Error("There is no before image object");
		}

		public void undoAction(Storage storage) throws IOException
		{
			// The object is deleted under the allocating transaction's number.
			storage.delete(new Long(m_transID), m_dbkey, false, false);
		}

		public String toString()
		{
			return getClass().getName() + ": " + m_dbkey;
		}
	}
}
