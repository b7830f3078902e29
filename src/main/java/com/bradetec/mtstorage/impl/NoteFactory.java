/*
 * Maps a one-byte note type read from the log to a new note object and has that object parse its
 * fields from a byte buffer. Two predicates classify type bytes, so callers can spot checkpoint
 * and transaction-end notes without building a note. createNote is how raw log bytes become notes,
 * as in NoteWriter.replicateNotes.
 */
package com.bradetec.mtstorage.impl;

final class NoteFactory
	{
	static boolean isCheckpointNote( byte noteType )
		{
		// Types 42 and 44 are the ones createNote builds as CheckpointNote and CheckpointV2Note;
		// 43, a CheckpointDoneNote, does not count.
		return noteType == 42 || noteType == 44;
		}

	static boolean isTransactionEndNote( byte noteType )
		{
		// 41 matches the TransactionEndNote case in createNote, so the two must be changed
		// together.
		return noteType == 41;
		}
	
	/**
	 * offset must point just past the type byte, at the note's first field; replicateNotes passes
	 * the note start plus the 4-byte length prefix plus 1.
	 */
	static INote createNote( byte noteType, byte[] buffer, int offset )
		{
		INote note;
		switch (noteType)
			{
			case 40:
				note = new TransactionBeginNote();
				break;
			case 41:
				note = new TransactionEndNote();
				break;
			case 50:
				note = new UpdateLogicalNote();
				break;
			case 51:
				note = new DeleteLogicalNote();
				break;
			case 52:
				note = new AllocateLogicalNote();
				break;
			case 54:
				note = new BTreeCreateTreeLogicalNote();
				break;
			case 55:
				note = new BTreeRemoveLogicalNote();
				break;
			case 56:
				note = new BTreeRemoveAnyLogicalNote();
				break;
			case 57:
				note = new BTreePutLogicalNote();
				break;
			case 58:
				note = new BTreeDeleteLogicalNote();
				break;
			case 59:
				note = new BadLogicalNote();
				break;
			case 60:
				note = new DeleteByAsyncThreadLogicalNote();
				break;
			case 6:
				note = new PageChainPrevNote();
				break;
			// Types 5 and 7 come from the note classes' NOTE_TYPE constants, so the byte their
			// writeNote emits and the one matched here cannot drift apart.
			case PageChainNextNote.NOTE_TYPE:
				note = new PageChainNextNote();
				break;
			case 8:
				note = new PageTypeNote();
				break;
			case PageAllocationNote.NOTE_TYPE:
				note = new PageAllocationNote();
				break;
			case 1:
				note = new ChainAnchorNote();
				break;
			case 9:
				note = new RecentTransactionNote();
				break;
			case 2:
				note = new CreateNote();
				break;
			case 4:
				note = new DeleteNote();
				break;
			case 3:
				note = new DeleteBlobNote();
				break;
			case 10:
				note = new ReplaceNote();
				break;
			case 11:
				note = new NextFragmentNote();
				break;
			case 12:
				note = new BTreeCreateNodeNote();
				break;
			case 13:
				note = new BTreeCreateLeafNote();
				break;
			case 14:
				note = new BTreeCopyNote();
				break;
			case 15:
				note = new BTreeEmptyNodeNote();
				break;
			case 16:
				note = new BTreeSplitNote();
				break;
			case 17:
				note = new BTreeReplaceNote();
				break;
			case 18:
				note = new BTreeInsertNote();
				break;
			case 19:
				note = new BTreeInitRootNote();
				break;
			case 20:
				note = new BTreeRootFirstEntryNote();
				break;
			case 21:
				note = new BTreeAddValueNote();
				break;
			case 22:
				note = new BTreeRemoveValueNote();
				break;
			case 23:
				note = new BTreeRemoveKeyNote();
				break;
			case 24:
				note = new BTreeSecondaryCreateNote();
				break;				
			case 25:
				note = new BTreeSetSecondaryDbkNote();
				break;
			case 26:
				note = new BTreeRemoveSecondaryPointerNote();
				break;				
			case 42:
				note = new CheckpointNote();
				break;
			case 43:
				note = new CheckpointDoneNote();
				break;
			case 44:
				note = new CheckpointV2Note();
				break;							
			case 80:
				note = new AsyncDeleteNote();
				break;
			default:
				// An unknown type raises Error rather than IOException, so callers that only catch
				// IOException will not handle a bad type byte.
				throw new Error( "Unknown type " + noteType );
			}
		note.initNote( buffer, offset );
		return note;
		}
	}
