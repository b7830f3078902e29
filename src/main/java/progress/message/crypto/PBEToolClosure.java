/*
 * Declares a package-private class with no fields, methods or constructors.
 */
package progress.message.crypto;

class PBEToolClosure
{
}
