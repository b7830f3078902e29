/*
 * Writes transaction begin and end notes, checkpoint notes and other notes through a NoteWriter,
 * flushes the log tail with optional group commit and locking, hands out LogReaders, and drives
 * crash recovery. Recovery needs a fixed order: rollforwardPrepare or backupRollforwardPrepare
 * creates m_recoveryLogReader and returns where to stop, rollforward replays from that reader, and
 * logicalRollback(Storage, TransactionManager) keeps using the same reader to undo active
 * transactions and then drops it. m_recoveryInterrupted, set by interruptRecovery, is checked in
 * each of those loops. open must run before any method that uses the note writer or the end
 * indicator.
 */
package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.replication.ReplicationManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

//
// Book keeping and coordination on top of the virtual log.
//
final class Logger
{
  /**
   * Key looked up in the open parameters; its value must be a Long giving the delay handed to
   * LogWriteGroup, or the cast in open fails.
   */
  final private static String GROUP_LOG_WRITE_DELAY_PARAMETER = "GROUP_LOG_WRITE";
  /**
   * Used when the key is absent, so by default the group is built with a delay of 0.
   */
  final private static long GROUP_LOG_WRITE_DELAY_DEFAULT = 0;

  // Notes are kept as reusable instances that are initialized each time
  // the note is used.
  private PageManager m_pageManager;
  /**
   * Created in open; every write, flush, reader and replication call goes through it, so those
   * methods need open to have run first.
   */
  private NoteWriter m_noteWriter;
  /**
   * Fetched from the virtual log in open; it supplies the last written note ID that backward
   * readers start from, and returns -1 when nothing has been logged.
   */
  private LogEndIndicator m_logEndInidicator;
  private TransactionBeginNote m_transactionBeginNote;
  private TransactionEndNote m_transactionEndNote;
  private CheckpointV2Note m_checkpointNote;
  private CheckpointDoneNote m_checkpointDoneNote;
  /**
   * Written by rollforward after it undoes a logical operation cut off at the log end, so a later
   * rollforward over the same notes meets it and undoes that operation again.
   */
  private BadLogicalNote m_badLogicalNote;
  /**
   * Set by rollforwardPrepare or backupRollforwardPrepare, advanced by rollforward, then used and
   * set to null by the recovery form of logicalRollback.
   */
  private LogReader m_recoveryLogReader;

  /**
   * Only stored by setInRecovery and returned by inRecovery; the recovery methods here do not test
   * it.
   */
  private boolean m_inRecovery;
  /**
   * Once set by interruptRecovery it is never cleared after construction, so every later recovery
   * loop and the recovery rollback throw RecoveryInterruptException.
   */
  private boolean m_recoveryInterrupted;
  /**
   * Built in open from the configured delay; forceToDisk posts group-commit requests to it.
   */
  private LogWriteGroup m_logWriteGroup;

  // Optionally taken exclusively while the log tail is forced to disk.
  private AccessSemaphore m_accessSemaphore;

  /**
   * Kept so interruptRecovery can reach a recovery rollback that is running; it stays null until
   * logicalRollback(Storage, TransactionManager) starts one.
   */
  private LogicalRollback m_logicalRollbackRecovery;

  ////////////////////////////////////////////////////////////////////////////
  Logger(AccessSemaphore accessSemaphore)
  {
    // Only the semaphore is set here; every other collaborator is created in open.
    m_accessSemaphore = accessSemaphore;
    m_recoveryInterrupted = false;
    m_logicalRollbackRecovery = null;
  }

  ////////////////////////////////////////////////////////////////////////////
  void open(File logFileDir,
            PageManager pageManager,
            HashMap optionalParameters) throws IOException
  {
    m_transactionBeginNote = new TransactionBeginNote();
    m_transactionEndNote = new TransactionEndNote();
    m_checkpointNote = new CheckpointV2Note();
    m_checkpointDoneNote = new CheckpointDoneNote();
    m_badLogicalNote = new BadLogicalNote();
    m_pageManager = pageManager;

    m_noteWriter = new NoteWriter(logFileDir);
    m_noteWriter.open(optionalParameters);
    m_logEndInidicator = m_noteWriter.getVirtualLog().getIndicator();

    long delay = GROUP_LOG_WRITE_DELAY_DEFAULT;
    // optionalParameters must not be null, and a value under the key that is not a Long throws
    // ClassCastException.
    Long delayO = (Long) optionalParameters.get(GROUP_LOG_WRITE_DELAY_PARAMETER);
    if (delayO != null){
      delay = delayO.longValue();
    }
    m_logWriteGroup = new LogWriteGroup(delay);
  }

  ////////////////////////////////////////////////////////////////////////////
  void interruptRecovery()
  {
    // The flag is set first so the loops in rollforwardPrepare and rollforward stop at their next
    // pass even when no rollback object exists yet.
    m_recoveryInterrupted = true;
    if (m_logicalRollbackRecovery != null)
      m_logicalRollbackRecovery.interrupt();
  }

  ////////////////////////////////////////////////////////////////////////////
  long getNextNoteID()
  {
    return m_noteWriter.getNextNoteID();
  }

  ////////////////////////////////////////////////////////////////////////////
  boolean newLogFile()
  {
    return m_noteWriter.getVirtualLog().newLogFile();
  }

  ////////////////////////////////////////////////////////////////////////////
  void getMetrics(Properties m, String prefix)
  {
    // Does nothing before open, while the writer is still null.
    if (m_noteWriter != null)
      m_noteWriter.getMetrics(m, prefix);
  }

  ////////////////////////////////////////////////////////////////////////////
  void setInRecovery(boolean recovery)
  {
    m_inRecovery = recovery;
  }

  ////////////////////////////////////////////////////////////////////////////
  boolean inRecovery()
  {
    return m_inRecovery;
  }

  ////////////////////////////////////////////////////////////////////////////
  void activateCache(int size)
  {
    m_noteWriter.getVirtualLog().activateCache(size);
  }

  ////////////////////////////////////////////////////////////////////////////
  long getIDAfterLastTransEnd()
  {
    return m_noteWriter.getIDAfterLastTransEnd();
  }

  ReplicationManager.ReplicationDataIndicator
  getReplicationData(long noteID, boolean waitForData)
    throws InterruptedException, IOException
  {
    return m_noteWriter.getReplicationData(noteID, waitForData);
  }

  void stopWaitingForData()
  {
    m_noteWriter.stopWaitingForData();
  }

  static int removePageHeaders(byte[] buf,
                               int length,
                               long startNoteID,
                               int maxLength)
  {
    return NoteWriter.removePageHeaders(buf, length, startNoteID, maxLength);
  }

  int replicateNotes(byte[] buf,
                     long startNoteID,
                     int startNoteOffset,
                     int length,
                     int numBytesSent,
                     long[] currentNoteID,
                     CheckpointNote[] checkpointNote) throws IOException
  {
    return m_noteWriter.replicateNotes(buf, 
                                       startNoteID, 
                                       startNoteOffset, 
                                       length, 
                                       numBytesSent, 
                                       currentNoteID, 
                                       checkpointNote);
  }

  ////////////////////////////////////////////////////////////////////////////
  void forceToDisk(boolean groupCommit, boolean semaphoreExclusiveLocked) throws IOException
  {
    // Stays null without group commit, which makes the notify step at the end skip.
    HashSet group = null;
    if (groupCommit){
      try{
        // postRequest can wait and be interrupted; a non-null result means this call performs the
        // flush for that group and notifies it afterwards.
        group = m_logWriteGroup.postRequest();
      } catch(InterruptedException e){
        // The interruption becomes an IOException carrying only its message text, so callers see a
        // single exception type.
        throw new IOException(e.toString());
      }
      if (group == null){
        // No group returned, so there is nothing more to do here.
        return;
      }
    }

    try{
      // The semaphore is held exclusively only for the flush itself, and the finally block
      // releases it even when forceTailToDisk throws.
      if (semaphoreExclusiveLocked){
        m_accessSemaphore.exclusiveLock();
      }
      m_noteWriter.forceTailToDisk();
    }
    finally{
      if (semaphoreExclusiveLocked){
        m_accessSemaphore.releaseLock();
      }
    }

    if (group != null){
      // Reached only after the tail was forced without an exception, so waiting members of the
      // group are released after their notes are flushed.
      m_logWriteGroup.notifyAndRemoveFromGroup(group);
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  void close() throws IOException
  {
    m_noteWriter.close();
  }

  ////////////////////////////////////////////////////////////////////////////
  long startTransaction(long transactionNum) throws IOException
  {
    // The single begin-note instance is reinitialized on each call; the value returned is the note
    // ID from writeNote.
    m_transactionBeginNote.initNote(transactionNum);
    return m_noteWriter.writeNote(m_transactionBeginNote);
  }

  ////////////////////////////////////////////////////////////////////////////
  long endTransaction(Long transactionNum, boolean committed) throws IOException
  {
    // transactionNum is unboxed here, so a null value throws NullPointerException.
    m_transactionEndNote.initNote(transactionNum.longValue(), committed);
    return m_noteWriter.writeNote(m_transactionEndNote);
  }

  ////////////////////////////////////////////////////////////////////////////
  long synchronousCheckpoint(TransactionManager transactionManager,
                             AsyncDeleteManager asyncDeleteManager)
    throws IOException
  {
    // The checkpoint note and its done note are written back to back and the tail flushed; the
    // checkpoint note's ID is what is returned.
    long noteID = checkpointStart(transactionManager, asyncDeleteManager);
    checkpointDone();

    return noteID;
  }

  ////////////////////////////////////////////////////////////////////////////
  long checkpointStart(TransactionManager transactionManager,
                       AsyncDeleteManager asyncDeleteManager)
    throws IOException
  {
    // initNote fills the shared checkpoint note from both managers before it is written.
    m_checkpointNote.initNote(transactionManager, asyncDeleteManager);
    return m_noteWriter.writeNote(m_checkpointNote);
  }

  ////////////////////////////////////////////////////////////////////////////
  void checkpointDone() throws IOException
  {
    // Boolean.getBoolean reads a system property; when that property is true the done note is
    // skipped, leaving a checkpoint without a done note, which rollforwardPrepare does not accept
    // as a start point.
    if (!Boolean.getBoolean("_PSETEST_CRASH")){
      m_noteWriter.writeNote(m_checkpointDoneNote);
    }

    // Flush the log tail directly, without group commit or locking.
    forceToDisk(false, false);
  }

  ////////////////////////////////////////////////////////////////////////////
  void releaseNotes(long noteID) throws IOException
  {
    m_noteWriter.releaseLog(noteID);
  }

  ////////////////////////////////////////////////////////////////////////////
  void releaseNotes() throws IOException
  {
    m_noteWriter.releaseLog();
  }

  ////////////////////////////////////////////////////////////////////////////
  long writeNote(INote note) throws IOException
  {
    return m_noteWriter.writeNote(note);
  }

  ////////////////////////////////////////////////////////////////////////////
  LogReader getNewReader(long fromLogID)
  {
    return new LogReader(m_noteWriter, fromLogID);
  }

  ////////////////////////////////////////////////////////////////////////////
  LogReader getNewReader()
  {
    return new LogReader(m_noteWriter);
  }

  ////////////////////////////////////////////////////////////////////////////
  LogReader getRollbackReader()
  {
    // Positioned at the last written note so callers can read backwards with getPrev.
    return new LogReader(m_noteWriter, m_logEndInidicator.getLastWrittenNoteID());
  }

  ////////////////////////////////////////////////////////////////////////////
  // Single transaction rollback (logical undo).
  void logicalRollback(Storage storage, long transactionNum) throws IOException
  {
    // Reading starts at the current log end; LogicalRollback walks back until the begin note of
    // transactionNum and ends that transaction as not committed.
    long lastLogID = m_logEndInidicator.getLastWrittenNoteID();
    LogReader logReader = new LogReader(m_noteWriter, lastLogID);
    LogicalRollback rollback = new LogicalRollback(storage, this, logReader, transactionNum);
    rollback.rollback();
  }

  ////////////////////////////////////////////////////////////////////////////
  void logicalRollback(Storage storage, TransactionManager transactionManager) throws IOException
  {
    // Checked before starting, so an interrupt that arrived during rollforward also stops the
    // rollback.
    if (m_recoveryInterrupted){
      throw new RecoveryInterruptException();
    }

    // Uses the reader where rollforward left it, so a prepare method and rollforward must run
    // first; with a null reader the first getPrev fails.
    m_logicalRollbackRecovery = new LogicalRollback(storage, this, m_recoveryLogReader, transactionManager);
    m_logicalRollbackRecovery.rollback();
    // Dropped afterwards, so another recovery must prepare a fresh reader.
    m_recoveryLogReader = null;
  }

  ////////////////////////////////////////////////////////////////////////////
  class RollforwardInfo{
  /**
   * Pairs the note ID that rollforward should stop at with the checkpoint note found; (-1, null)
   * stands for an empty log, and a stop ID of -1 makes rollforward replay nothing.
   */
  RollforwardInfo(long lastNoteID, CheckpointNote note)
    {
      m_lastWrittenNoteID = lastNoteID;
      m_cpNote = note;
    }

  long m_lastWrittenNoteID;
  CheckpointNote m_cpNote;
  }

  ////////////////////////////////////////////////////////////////////////////
  // Creates the recovery reader to be used by rollforward().
  RollforwardInfo backupRollforwardPrepare(long cpStartNoteID,
                                           long lastWrittenNoteID) throws IOException
  {
    // The first getNext from cpStartNoteID must return a CheckpointNote or the cast fails; the
    // stop ID is taken from the caller unchanged.
    m_recoveryLogReader = new LogReader(m_noteWriter, cpStartNoteID);
    return new RollforwardInfo(lastWrittenNoteID, 
                               (CheckpointNote) m_recoveryLogReader.getNext());
  }

  ////////////////////////////////////////////////////////////////////////////
  // Creates the recovery reader to be used by rollforward().
  RollforwardInfo rollforwardPrepare() throws IOException
  {
    // Start by finding the start of the checkpoint, if any.
    long endNoteID = m_logEndInidicator.getLastWrittenNoteID();

    // If no notes have been logged to the log, there is nothing to do.
    if (endNoteID == -1)
      return new RollforwardInfo(-1, null); // No checkpoint or last written note.

    // The reader starts at the last written note and getPrev walks backwards from there.
    m_recoveryLogReader = new LogReader(m_noteWriter, endNoteID);

    // Find the rollforward start point.
    // NOTE the raw log assumed to start from noteID 8.
    boolean foundCheckpointDone = false;
    // Stays -1 when the checkpoint is found on the very first read, so rollforward has nothing to
    // replay.
    long stopLogID = -1;
    for(int noteCount = 0; ; ++noteCount){
      if (m_recoveryInterrupted){
        throw new RecoveryInterruptException();
      }

      // Example: for a log ending with checkpoint C, done note D, then A and B, the passes see B
      // at count 0, then A, then D which sets the flag, then C at count 3, so stopLogID becomes
      // the end note ID. A checkpoint met before any done note is passed over and the walk
      // continues to an earlier one.
      INote noteCp = m_recoveryLogReader.getPrev();

      if (noteCp instanceof CheckpointDoneNote){
        // Only a checkpoint followed by its done note is used as start point.
        foundCheckpointDone = true;
      }
      else if (foundCheckpointDone || endNoteID == 8){
        // A last written note ID of 8 indicates a raw log.
        if (noteCp instanceof CheckpointNote){
          // Roll forward to the end only if notes follow the checkpoint.
          stopLogID = (noteCount > 0) ? endNoteID : -1;

          break;
        }
      }
    }

    // Continue with the reader just after the checkpoint note.
    return new RollforwardInfo(stopLogID, (CheckpointNote) m_recoveryLogReader.getNext());
  }


  ////////////////////////////////////////////////////////////////////////////
  private void rollforwardUndoHalfdoneOperation(LogReader logReader, BTreeManager btreeManager)
    throws IOException
  {
    // Undo the physical notes written after the last logical note,
    // walking backwards until that logical note is reached.
    long allocatedStartNo = 0;
    // 0 marks that no allocation has been seen; allocatedStartNo keeps the first page met going
    // back (the newest) and allocatedEndNo the last (the oldest). Example: allocations logged as
    // 40, 41, 42 give start 42 and end 40, so deallocate(40, 42) is called.
    long allocatedEndNo = 0;
    for(;;){
      // The loop has no other exit, so the reader must reach a logical note going back.
      INote note = logReader.getPrev();

      // The logical note ends the walk and is itself not undone.
      if (note instanceof ILogicalNote){
        if (allocatedEndNo != 0){
          // Undo all page allocations seen on the way back.
          m_pageManager.deallocate(allocatedEndNo, allocatedStartNo);
        }
        break;
      }

      if (note instanceof PageAllocationNote){
        long currentAllocated = ((PageAllocationNote) note).m_allocatedPage;
        if (allocatedStartNo == 0){
          allocatedStartNo = currentAllocated;
        }
        allocatedEndNo = currentAllocated;
      }
      else if (note instanceof BTreeNoteInterface){
        // BTree notes go to the BTree manager; any other physical note except async delete notes
        // is undone by the page manager.
        btreeManager.undo(note);
      }
      else if (note instanceof AsyncDeleteNote){
        // Async delete updates are not undone here.
      }
      else{
        m_pageManager.undo(note);
      }

      // Lets the page manager write pages after each undone note, as rollforward does after each
      // redone one.
      m_pageManager.writePagesIfNeeded(false);
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  // Rolls forward from the recovery reader position up to and including
  // stopNoteID; nothing is rolled forward if stopNoteID is -1.
  //
  void rollforward(TransactionManager transactionManager,
                   BTreeManager btreeManager,
                   AsyncDeleteManager asyncDeleteManager,
                   long stopNoteID,
                   boolean skipLastNoteIfHalfCompleteLogical)
    throws IOException
  {
    // These flags record which dbk change the current logical operation made so it can be reversed
    // if the operation proves cut short: a delete reserved its dbk, an allocation removed the
    // dbk's reservation.
    boolean deleteDbkReservedIfPhysicalFail = false;
    boolean allocationDbkUnReservedIfPhysicalFail = false;
    // Holds the dbk of the current delete or allocate operation in both cases; transForDbk is the
    // transaction to reserve an allocated dbk for again.
    long deleteDbkIfPhysicalFail = 0;
    long transForDbk = 0;
    // Non-zero while inside a logical operation, i.e. after its start note.
    int phase = 0;
    // A stop ID of -1 sets this at once, so the loop body never runs.
    boolean reservePhysicalComplete = stopNoteID == -1;

    for(;!reservePhysicalComplete;){
      if (m_recoveryInterrupted){
        throw new RecoveryInterruptException();
      }

      INote note = m_recoveryLogReader.getNext();

      // The note with stopNoteID is still processed and is the last one.
      if (note.getNoteID() == stopNoteID){
        reservePhysicalComplete = true;
      }

      if (note instanceof ILogicalNote){
        // Each logical note flips the phase, so a start note sets 1 and the next logical note,
        // whether an end note or a BadLogicalNote, sets it back to 0.
        phase = (phase == 0) ? 1 : 0;

        if (note instanceof BadLogicalNote){
          // The previous logical operation was marked as failed, so undo
          // its physical changes and restore its dbk reservation.
          LogReader logReader = m_recoveryLogReader.createClone();
          // Step back over the bad logical note itself.
          logReader.getPrev();

          // The clone walks back from just before the bad note, leaving the main recovery reader
          // where it is.
          rollforwardUndoHalfdoneOperation(logReader, btreeManager);

          // The flags still describe the operation before the bad note, because they are reset
          // only below, after this undo.
          if (deleteDbkReservedIfPhysicalFail){
            transactionManager.pageUnreserveDBK(deleteDbkIfPhysicalFail);
          }
          else if (allocationDbkUnReservedIfPhysicalFail){
            transactionManager.reserveDBK(new Long(transForDbk),
                                          deleteDbkIfPhysicalFail);
          }
        }

        // Cleared when an operation closes so its dbk state cannot carry into the next operation.
        if (phase == 0){
          deleteDbkReservedIfPhysicalFail = false;
          allocationDbkUnReservedIfPhysicalFail = false;
        }

        // Start of a delete logical operation.
        if (phase != 0 && (note instanceof DeleteLogicalNote ||
                           note instanceof BTreeDeleteLogicalNote)){
          // getDbk is read through IVisibleDbkLogicalNote, so each delete note type handled here
          // must implement it.
          deleteDbkIfPhysicalFail = ((IVisibleDbkLogicalNote) note).getDbk();
          if (note instanceof DeleteByAsyncThreadLogicalNote && asyncDeleteManager != null){
            asyncDeleteManager.alreadyDeleted(new Long(deleteDbkIfPhysicalFail));
          }

            // Reserve the deleted dbk for the transaction.
            transactionManager.reserveDBK(
                                          new Long(((LogicalNote) note).m_transactionNum), deleteDbkIfPhysicalFail
                                          );
          deleteDbkReservedIfPhysicalFail = true;
        }

        if (phase != 0 && (note instanceof AllocateLogicalNote ||
                           note instanceof BTreeCreateTreeLogicalNote)){
          deleteDbkIfPhysicalFail = ((IVisibleDbkLogicalNote) note).getDbk();
          transForDbk = ((LogicalNote) note).m_transactionNum;

          // A dbk of 0 is not unreserved, so the flag stays false and nothing is reserved again on
          // failure.
          if (deleteDbkIfPhysicalFail != 0){
            // Remove any reservation of the allocated dbk.
            transactionManager.pageUnreserveDBK(deleteDbkIfPhysicalFail);
            allocationDbkUnReservedIfPhysicalFail = true;
          }
        }
      }
      else if (note instanceof CheckpointNote){
        // Flush all dirty pages when a checkpoint is reached.
        m_pageManager.forceToDisk();
      }
      else if (note instanceof TransactionBeginNote){
        transactionManager.transactionBegin(((TransactionBeginNote) note).getTransactionNum());
      }
      else if (note instanceof TransactionEndNote){
        transactionManager.transactionEnd(new Long(((TransactionEndNote) note).getTransactionNum()));
        if (asyncDeleteManager != null){
          asyncDeleteManager.transEnd((TransactionEndNote) note);
        }
      }
      else if (note instanceof BTreeNoteInterface){
        // BTree update.
        btreeManager.redo(note);
      }
      else if (note instanceof AsyncDeleteNote && asyncDeleteManager != null){
        // Async delete update. 
        asyncDeleteManager.redo((AsyncDeleteNote) note);
      }
      else if ( note instanceof ITransactionControl || note instanceof AsyncDeleteNote){
        // Not redone by the page manager.
      }
      else{
        // Any note not matched above is passed to the page manager, so the order of the tests
        // decides which handler receives a note.
        m_pageManager.redo(note);
      }

      // Runs after every note, handled or skipped, so pages can be written during long replays.
      m_pageManager.writePagesIfNeeded(false);
    }

    // The log ends inside a logical operation: undo its physical changes,
    // restore its dbk reservation and mark it with a bad logical note.
    if (skipLastNoteIfHalfCompleteLogical && phase != 0){
      // Here the main recovery reader itself is moved backwards, so later users of
      // m_recoveryLogReader start from where this walk stopped.
      rollforwardUndoHalfdoneOperation(m_recoveryLogReader, btreeManager);

      if (deleteDbkReservedIfPhysicalFail){
        transactionManager.pageUnreserveDBK(deleteDbkIfPhysicalFail);
      }
      else if (allocationDbkUnReservedIfPhysicalFail){
        transactionManager.reserveDBK(new Long(transForDbk), deleteDbkIfPhysicalFail);
      }

      m_badLogicalNote.initNote();
      // Logging the bad note makes a later rollforward over this log undo the same half-done
      // operation when it meets the note.
      m_noteWriter.writeNote(m_badLogicalNote);
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  long getLastWrittenNoteID()
  {
    return m_logEndInidicator.getLastWrittenNoteID();
  }

  ////////////////////////////////////////////////////////////////////////////
  long getLogLength()
  {
    return m_noteWriter.getVirtualLog().getLogPhysicalLengthEstimate();
  }

  void replicateLog(File logDir, long fromNoteID, long toNoteID)
    throws IOException
  {
    m_noteWriter.getVirtualLog().replicateLog(logDir, fromNoteID, toNoteID);
  }
}
