package progress.message.ft;

/**
 * The replication side of a fault-tolerant broker as the registrar hands it out
 * (AgentRegistrar.getReplicationConnection); the ReplicationManager is it. No caller uses a member
 * through this type yet.
 */
public interface IReplicationConnection
{
}
