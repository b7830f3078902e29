/*
 * Declares a package-private class with no fields, methods or behavior of its own.
 */
package com.bradetec.mx.config.util;

class SonicFSFileSystemClosure {
}
