/*
 * Declares an empty package-private class with no fields, methods or constructors of its own.
 */
package com.bradetec.blackbird.evs.nio.nwlink.http;

class EvsHTTPClientNetworkLinkClosure { }
