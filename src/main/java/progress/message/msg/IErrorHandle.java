package progress.message.msg;

/**
 * Access to an error mgram (type -1).
 */
public interface IErrorHandle {
  int getErrCode();

  void setErrCode(int errCode);

  /**
   * Extra detail, kept apart from the error code.
   */
  int getErrInfo();

  void setErrInfo(int errInfo);
}
