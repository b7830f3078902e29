/*
 * Empty package-private class with no members.
 */
package progress.message.dbsc.pse;

class DbSchemaCheckClosure {}
