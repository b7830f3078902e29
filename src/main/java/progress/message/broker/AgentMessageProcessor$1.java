/*
 * Declares an empty package-private class with no fields or methods.
 */
package progress.message.broker;

class AgentMessageProcessor$1 {}
