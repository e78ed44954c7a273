/*
 * Unchecked exception for parameter errors, carrying only a message.
 */
package jp.co.telranex.sqltool;

/**
 * パラメータ例外
 */
public class ParamException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public ParamException(String msg) {
    super(msg);
  }

}
