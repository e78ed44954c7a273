/*
 * Ends output by flushing and closing the temporary file and opening it in an external pager
 * through CmnEditor, using the command from the parameters. The file is deleted afterwards.
 */
package jp.co.telranex.sqltool;

import java.io.File;
import java.io.PrintWriter;

import jp.co.telranex.util.jni.CmnEditor;

/**
 * Moreコマンドを実行するクラス
 */
public class MoreFinisher extends StreamFinisher {
  File file = null;
  CmnEditor editor = null;

  public MoreFinisher(ToolParam prm, PrintWriter pw, File file) {
    super(prm, pw);
    this.file = file;
  }

  public void endPrint() {
    // Flush and close first so the pager reads the complete file.
    pw.flush();
    pw.close();
    try {
      editor = new CmnEditor();
      editor.execLess(prm.getLess(), file.getPath());
    }
    catch (NoClassDefFoundError ner) {
      System.out.println("can't exec less [" + prm.getLess() + "]");
      System.out.println(ner.toString());
    }
    catch (UnsatisfiedLinkError uer) {
      System.out.println("can't exec less [" + prm.getLess() + "]");
      System.out.println(uer.toString());
    }
    file.delete();

  }

}
