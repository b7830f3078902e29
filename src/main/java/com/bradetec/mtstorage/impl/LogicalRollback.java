/*
 * Undoes logical operations by walking a LogReader backwards with getPrev. With a
 * TransactionManager it runs in recovery mode, undoing every active update transaction and ending
 * each as not committed when its begin note is reached, until none remain; without one it rolls
 * back only m_rollbackOnlyThis and stops at that transaction's begin note. Only end notes of
 * logical operations are turned into actions by ActionReader and undone against the Storage.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

//
// A class to run logical rollback for either active transactions from
// checkpoint start note, or for a single transaction.
//
final class LogicalRollback
{
  ////////////////////////////////////////////////////////////////////////////
  LogicalRollback(Storage storage, Logger logger, LogReader logReader, TransactionManager transactionManager)
  {
    init(storage, logger, logReader, transactionManager);
  }

  ////////////////////////////////////////////////////////////////////////////
  LogicalRollback(Storage storage, Logger logger, LogReader logReader, long trasactionNum)
  {
    // This constructor passes a null manager, which is what selects single-transaction mode in
    // rollback.
    m_rollbackOnlyThis = trasactionNum;
    init(storage, logger, logReader, null);
  }

  ////////////////////////////////////////////////////////////////////////////
  void init(Storage storage,
            Logger logger,
            LogReader logReader,
            TransactionManager transactionManager)
  {
    m_storage = storage;
    m_logger = logger;
    m_logReader = logReader;
    m_transManager = transactionManager;
    m_interrupted = false;

    m_actionReader = new ActionReader();
  }

  ////////////////////////////////////////////////////////////////////////////
  void interrupt()
  {
    m_interrupted = true;
  }

  ////////////////////////////////////////////////////////////////////////////
  void rollback() throws IOException
  {
    for(;;){
      // Interruption is honored only in recovery mode; a single-transaction rollback ignores the
      // flag.
      if (m_interrupted && m_transManager != null){
        throw new RecoveryInterruptException();
      }

      // Exit condition: No further update transactions to be undone.
      if (m_transManager != null && !m_transManager.hasActiveUpdateTransaction()){
        break;
      }

      // Walk the log backwards. In the single transaction case the
      // rollback stops at the begin note of that transaction.
      INote note = m_logReader.getPrev();

      if (note instanceof TransactionBeginNote){
        Long transNum = new Long(((TransactionBeginNote) note).getTransactionNum());

        if (m_transManager != null && m_transManager.activeUpdateTransaction(transNum)){
          m_storage.endTransaction(transNum, false);
        }
        else if (m_transManager == null && transNum.longValue() == m_rollbackOnlyThis){
          m_storage.endTransaction(transNum, false);

          break; // Done, the single transaction has been rolled back.
        }
      }
      else if (note instanceof ILogicalNote){
        ILogicalNote logicalNote = (ILogicalNote) note;
        Long transNum = new Long(logicalNote.getTransactionNum());

        // Start notes are skipped, so each operation is undone once, from its end note.
        if (!logicalNote.noteStart() &&
            ( (m_transManager != null && m_transManager.activeUpdateTransaction(transNum))
              || (m_transManager == null && transNum.longValue() == m_rollbackOnlyThis)) ){
          IAction action = m_actionReader.getAction(m_logReader, logicalNote, false);
          // A null action means there is nothing to undo for this note.
          if (action != null)
            action.undoAction(m_storage);
        }
      }
    }
  }


  ////////////////////////////////////////////////////////////////////////////
  private Storage m_storage;
  private Logger m_logger;
  private LogReader m_logReader;
  private TransactionManager m_transManager;

  private ActionReader m_actionReader;
  /**
   * Compared only when the manager is null; in recovery mode it keeps its default of 0.
   */
  private long m_rollbackOnlyThis;

  private boolean m_interrupted;
}
