package progress.message.zclient;

/**
 * A subject a message handler is bound to, with the container of the handler and its inner
 * handler for that subject.
 */
class HandlerBinding {
  /**
   * Both fields are final, so a binding stays with one subject and one container.
   */
  private final ISubject m_subject;
  private final HandlerIHandlerContainer m_container;

  HandlerBinding(ISubject subject, HandlerIHandlerContainer container) {
    m_subject = subject;
    m_container = container;
  }

  ISubject getSubject() {
    return m_subject;
  }

  HandlerIHandlerContainer getHandlerIHandler() {
    return m_container;
  }
}
