/*
 * Lets the user edit the current or a past SQL statement in an external editor and returns the
 * edited text. With no argument it takes the current SQL, or else the history entry for "!!"; with
 * an argument it takes the history entry it names. The text is written to a temp file, the editor
 * from the parameters is run through CmnEditor, and the file is read back with its lines joined by
 * spaces. The CmnEditor is created on first use and kept in the field for later calls.
 */
package jp.co.telranex.sqltool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import jp.co.telranex.util.common.CmnString;
import jp.co.telranex.util.jni.CmnEditor;

/**
 * SQLをエディタで編集するクラス
 */
public class SqlEditor {
  ToolParam prm = null;
  SqlHistory hist = null;
  CmnEditor editor = null;

  public SqlEditor(ToolParam prm, SqlHistory hist) {
    this.prm = prm;
    this.hist = hist;
  }

  public String edit(String buf, String sql) {

    BufferedReader in = null;
    String edst = null;
    // コマンドの解析
    String[] vars = CmnString.getStringToken(buf, " ");
    // Only the "vi" command is accepted; any other first token prints an error and yields null.
    if (!vars[0].equals("vi")) {
      System.out.println("can't find command :" + vars[0]);
      return null;
    }

    // 最後の履歴
    if (vars.length == 1) {
      // A non-empty current SQL buffer takes precedence over the history.
      if (sql != null && sql.length() > 0) {
        edst = sql;
      } else {
        edst = hist.search("!!");
      }

      if (edst == null) {
        System.out.println("can't find history");
        return null;
      }

    } else {
      edst = hist.search(vars[1]);
      if (edst == null) {
        System.out.println("can't find history :" + vars[1]);
        return null;
      }
    }

    // If the editor class or its native library cannot be loaded, the unedited text is returned so
    // the caller still has the statement.
    if (editor == null) {
      try {
        editor = new CmnEditor();
      } catch (NoClassDefFoundError ner) {
        System.out.println("can't exec editor:" + prm.getEditor());
        System.out.println(ner.toString());
        return edst;
      } catch (UnsatisfiedLinkError uer) {
        System.out.println("can't exec editor:" + prm.getEditor());
        System.out.println(uer.toString());
        return edst;
      }
    }

    File temp = null;

    try {
      // 一時ファイルの作成
      temp = File.createTempFile("sql.", ".tmp");

      PrintWriter pw = new PrintWriter(new FileOutputStream(temp));
      pw.println(edst.trim());
      pw.flush();
      pw.close();
    } catch (IOException ie) {
      if (temp == null)
        System.out.println("can't create temp file.");
      else
        System.out.println("can't create temp file [" + temp.getPath() + "]");
      return null;
    }

    try {
      // エディタの実行
      int nRet = editor.execEditor(prm.getEditor(), temp.getPath());
      // A nonzero exit code from the editor discards the edit and returns null, while an exception
      // returns the original text.
      if (nRet != 0) {
        temp.delete();
        return null;
      }
    } catch (Exception ex) {
      temp.delete();
      return edst;
    }

    // 編集ファイルを取り込む。
    try {
      in = new BufferedReader(new FileReader(temp.getPath()));

      // Each line is appended with a trailing space, so "select *" and "from t" become "select *
      // from t ".
      edst = "";
      String line;
      while ((line = in.readLine()) != null) {
        edst = edst.concat(line + " ");
      }
    } catch (Exception ex) {
      // On a read error, the text read up to that point is returned.
      ex.printStackTrace();
      temp.delete();
      return edst;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }

    temp.delete();

    return edst;
  }

}
