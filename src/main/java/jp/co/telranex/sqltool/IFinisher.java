/*
 * Hook run when a row writer ends, carrying the final row count.
 */
package jp.co.telranex.sqltool;

/**
 * RowWriterの終了時に実行されるクラス
 */
public interface IFinisher {

  public void setRowCount(int nRow);

  public int getRowCount();

  public void endPrint();
}
