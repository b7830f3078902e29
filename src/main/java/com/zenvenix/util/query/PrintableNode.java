package com.zenvenix.util.query;

import java.io.PrintWriter;

/**
 * Base class for nodes that print themselves as an indented tree.
 */
abstract class PrintableNode
{
  // The INDENT_STRING is used to indent the output.  It is indented
  // INDENT_SIZE spaces per indentation level, so its size limits the
  // indentation to 80 characters.
  private static final String INDENT_STRING =
  "                                                                                ";
  private static final int INDENT_SIZE = 2;
  protected static final int INDENT_MAX = 80;
  
  /**
   * Each level indents by INDENT_SIZE (2) spaces from an 80-space string. Level 40 gives 80
   * spaces, and a higher level makes substring throw StringIndexOutOfBoundsException.
   */
  protected String indentedString(int indentLevel, String str)
  {
    // Used for neatly indenting the printed tree.
    return INDENT_STRING.substring(0, indentLevel * INDENT_SIZE) + str;
  }
  
  // Returns the node as a string with no indentation.
  
  abstract String toPrintString();

  // This form puts indenting into the printable node.  The indent
  // parameter says how many levels of indent are appropriate for this
  // tree printout.
  
  abstract void print(PrintWriter pw, int indent);
  
} // abstract class PrintableNode
