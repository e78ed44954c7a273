/*
 * Checked exception that DbAccess uses to wrap SQL and driver-loading failures, or to carry a
 * plain message.
 */
package jp.co.telranex.util.db;

/**
 * DBアクセス例外
 */
public class DbException extends Exception {
  private static final long serialVersionUID = 1L;

  public DbException(String msg) {
    super(msg);
  }

  /**
   * @param cause 原因（SQLExceptionなど）
   */
  public DbException(Throwable cause) {
    super(cause);
  }
}
