/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.bradetec.blackbird.http.impl.server;

class HTTPServerClosure {}
