/*
 * Declares an empty package-private class with no members.
 */
package progress.message.broker;

class BaseClientContext$1 {}
