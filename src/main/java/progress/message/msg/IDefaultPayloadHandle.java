package progress.message.msg;

/**
 * Marks the default (data) payload of an mgram version, the payload that carries a subject, a
 * body and sideband data.
 */
public interface IDefaultPayloadHandle {
}
