/*
 * Writes rows as delimited text. Each value from getColumnString is followed by the column
 * separator, and the last value in a row by the row separator, both from the parameters. A header
 * line of column names is written only when the parameters ask for it.
 */
package jp.co.telranex.sqltool;

import java.io.PrintWriter;

import jp.co.telranex.util.db.DbColumn;
import jp.co.telranex.util.db.DbTable;

/**
 * DbTableからの行を出力する：CSV
 */
public class CsvRowWriter extends AbstractRowWriter {

  public CsvRowWriter(ToolParam prm, PrintWriter pw) {
    super(prm, pw);

  }

  /**
   * カラム情報を出力する。
   * @param tbl DBの行
   */
  public void printColumnInfo(DbTable tbl) {
    // カラム情報なし
    if (!prm.isWithCol())
      return;

    for (int i = 0; i < tbl.getColumnCount(); i++) {
      DbColumn col = tbl.getColumn(i);
      pw.print(col.getName());
      if (i == tbl.getColumnCount() - 1) {
        pw.print(prm.getRowSep());
      } else {
        pw.print(prm.getColSep());
      }
    }

    // The header resets the count, so only the data rows after it are counted.
    nRow = 0;

  }

  /** 行を出力する。
   * @param tbl DbTable
   */
  public void printRow(DbTable tbl) {
    for (int i = 0; i < tbl.getColumnCount(); i++) {
      // Values are written unpadded; the widths from getColumnLen play no part in this format.
      String data = getColumnString(tbl, i);
      pw.print(data);

      if (i == tbl.getColumnCount() - 1) {
        pw.print(prm.getRowSep());
      } else {
        pw.print(prm.getColSep());
      }

    }

    nRow++;

  }

  public void printMessage(String msg) {
    // Messages go to standard output rather than into the delimited stream, so they stay out of
    // the data.
    System.out.println(msg);
  }
}
