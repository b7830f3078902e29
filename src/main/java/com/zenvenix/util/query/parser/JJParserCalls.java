/*
 * Mutable node holding a token, two ints and a link to the next node.
 */
package com.zenvenix.util.query.parser;

final class JJParserCalls
{
  int gen;
  Token first;
  int arg;
  JJParserCalls next;
}
