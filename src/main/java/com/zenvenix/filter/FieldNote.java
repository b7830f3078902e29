/*
 * Records, for one FieldAction, three boolean notes and an optional embedded length; the booleans
 * start false until a setter changes them.
 */
package com.zenvenix.filter;

final class FieldNote
{
  private FieldAction theField;
  
  private boolean noteFieldTransient;
  private boolean noteFieldPersistent;
  private boolean noteFieldIndexable;
  /**
   * Stays null until setNoteFieldEmbeddedLength is called, so callers can tell an unset length
   * from any given value.
   */
  private Integer noteFieldEmbeddedLength;
  
  FieldNote(FieldAction theField)
  {
    this.theField = theField;
  }

  FieldAction getFieldAction()
  {
    return theField;
  }
  
  boolean getNoteFieldTransient()
  {
    return noteFieldTransient;
  }

  /**
   * Each setter returns this, so calls chain, e.g.
   * note.setNoteFieldTransient(true).setNoteFieldIndexable(true).
   */
  FieldNote setNoteFieldTransient(boolean note)
  {
    noteFieldTransient = note;
    return this;
  }
  
  boolean getNoteFieldPersistent()
  {
    return noteFieldPersistent;
  }

  FieldNote setNoteFieldPersistent(boolean note)
  {
    noteFieldPersistent = note;
    return this;
  }
  
  boolean getNoteFieldIndexable()
  {
    return noteFieldIndexable;
  }

  FieldNote setNoteFieldIndexable(boolean note)
  {
    noteFieldIndexable = note;
    return this;
  }
  
  Integer getNoteFieldEmbeddedLength()
  {
    return noteFieldEmbeddedLength;
  }

  FieldNote setNoteFieldEmbeddedLength(Integer note)
  {
    noteFieldEmbeddedLength = note;
    return this;
  }
  
}
