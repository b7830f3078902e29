/*
 * Declares an empty package-private class with no members or behaviour.
 */
package progress.message.zclient;

class PTPFlowControlHandlerP28Closure {}
