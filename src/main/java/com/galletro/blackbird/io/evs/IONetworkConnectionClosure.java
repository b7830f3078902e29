/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.galletro.blackbird.io.evs;

class IONetworkConnectionClosure
{
}
