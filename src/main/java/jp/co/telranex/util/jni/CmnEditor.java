/*
 * Runs an external editor or pager on a file with the current terminal's standard streams
 * inherited, and waits for it to exit.
 */
package jp.co.telranex.util.jni;

import java.util.ArrayList;
import java.util.List;

import jp.co.telranex.util.common.CmnString;

/**
 * 端末につないで外部コマンド（エディタ、ページャ）を実行する
 */
public class CmnEditor {

  /**
   * @param command エディタのコマンド
   * @param file 編集するファイル
   * @return 終了コード
   */
  public int execEditor(String command, String file) {
    return exec(command, file);
  }

  /**
   * @param command ページャのコマンド
   * @param file 表示するファイル
   * @return 終了コード
   */
  public int execLess(String command, String file) {
    return exec(command, file);
  }

  int exec(String command, String file) {
    List<String> cmd = new ArrayList<String>();
    // Splits the command on spaces and drops empty tokens, so "vi -R" becomes vi and -R, with the
    // file added as the last argument; a quoted argument that contains spaces is still split.
    for (String arg : CmnString.getStringToken(command, " ")) {
      cmd.add(arg);
    }
    cmd.add(file);
    try {
      return new ProcessBuilder(cmd).inheritIO().start().waitFor();
    } catch (Exception ex) {
      System.err.println("can't exec [" + command + "] " + ex.getMessage());
      return -1;
    }
  }
}
