/*
 * Holds a string and an int, printed as "s = i".
 */
package com.zenvenix.util;

class TestObject {
  String s;
  int    i;
  TestObject(String s, Integer i) {this.s=s;this.i=i;}
  public String toString() {return s+" = "+i;}
}
