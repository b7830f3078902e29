/*
 * Declares an empty package-private class with no members.
 */
package com.galletro.blackbird.io.multi;

class IOMultiConnectionHandshakerClosure
{
}
