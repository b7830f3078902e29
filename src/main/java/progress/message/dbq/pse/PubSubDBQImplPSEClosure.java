/*
 * Declares an empty package-private class with no fields or methods.
 */
package progress.message.dbq.pse;

class PubSubDBQImplPSEClosure {
}
