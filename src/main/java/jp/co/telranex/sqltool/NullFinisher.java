/*
 * Finisher that only flushes the writer and leaves it open; the factory uses it for standard
 * output so that System.out stays open.
 */
package jp.co.telranex.sqltool;

import java.io.PrintWriter;

/**
 * RowWriterの終了時に実行されるクラス
 */
public class NullFinisher implements IFinisher {
  ToolParam prm;
  PrintWriter pw;
  /**
   * Stored by setRowCount; endPrint does not use it.
   */
  int nRow;

  public NullFinisher(ToolParam prm, PrintWriter pw) {
    this.prm = prm;
    this.pw = pw;
  }

  public void setRowCount(int nRow) {
    this.nRow = nRow;
  }

  public int getRowCount() {
    return nRow;
  }

  /**
   * StreamWriterの終了時に実行される
   */
  public void endPrint() {
    pw.flush();
  }
}
