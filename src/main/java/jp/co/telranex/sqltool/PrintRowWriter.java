/*
 * Prints rows as fixed-width columns: each column gets its width from getColumnLen, with a space
 * between columns and a newline at the end of a row. printColumnInfo writes a line of names and a
 * line of dashes, and printRow fits each value to its width, treating numeric types differently
 * from text. checkPos tracks the running character position within a row and wraps to a new line
 * when the next column would pass the window width, so the header and the data wrap at the same
 * columns.
 */
package jp.co.telranex.sqltool;

import java.io.PrintWriter;
import java.sql.Types;
import java.util.Arrays;

import jp.co.telranex.util.common.CmnStringBuffer;
import jp.co.telranex.util.db.DbColumn;
import jp.co.telranex.util.db.DbTable;

/**
 * DbTableからの行を出力する：PRINT形式
 */
public class PrintRowWriter extends AbstractRowWriter {

  public PrintRowWriter(ToolParam prm, PrintWriter pw) {
    super(prm, pw);
  }

  /**
   * Returns the position after a column of width nLen and its separating space; with a window of
   * 80, position 70 and width 15, 86 exceeds 80, so a newline is printed and the position becomes
   * 16.
   */
  protected int checkPos(int nPos, int nLen) {
    // 改行しない場合
    if (prm.getWinSize() == 0) {
      return nPos + nLen + 1;
    }

    if (nPos + nLen + 1 > prm.getWinSize()) {
      pw.println("");
      nPos = nLen + 1;
    } else {
      nPos = nPos + nLen + 1;
    }

    return nPos;
  }

  protected int printColumnName(DbColumn col, int nPos, boolean bSep) {
    String str;
    int nLen = getColumnLen(col);

    nPos = checkPos(nPos, nLen);

    // The underline fills the full column width with dashes.
    if (bSep) {
      char[] cSep = new char[nLen];
      Arrays.fill(cSep, '-');
      str = new String(cSep);
    } else {
      // The name is fitted to the column width so it lines up with the data below.
      CmnStringBuffer buf = new CmnStringBuffer(col.getName());
      buf.setLength(nLen);
      str = buf.toString();
    }
    pw.print(str);

    return nPos;
  }

  /**
   * カラム情報を出力する。
   * @param tbl DBの行
   */
  public void printColumnInfo(DbTable tbl) {
    int nPos = 0;

    for (int i = 0; i < tbl.getColumnCount(); i++) {
      DbColumn col = tbl.getColumn(i);

      nPos = printColumnName(col, nPos, false);

      if (i == tbl.getColumnCount() - 1) {
        pw.println("");
      } else {
        pw.print(" ");
      }

    }

    // Reset so the dash line wraps at the same places as the name line.
    nPos = 0;

    for (int i = 0; i < tbl.getColumnCount(); i++) {
      DbColumn col = tbl.getColumn(i);

      nPos = printColumnName(col, nPos, true);

      if (i == tbl.getColumnCount() - 1) {
        pw.println("");
      } else {
        pw.print(" ");
      }

    }

    nRow = 0;
  }

  /** 行を出力する。
   * @param tbl DbTable
   */
  public void printRow(DbTable tbl) {
    int nPos = 0;

    for (int i = 0; i < tbl.getColumnCount(); i++) {
      DbColumn col = tbl.getColumn(i);
      int nLen = getColumnLen(col);

      // Uses the same widths and wrap rule as the header, so values stay under their names.
      nPos = checkPos(nPos, nLen);

      String data = getColumnString(tbl, i);
      CmnStringBuffer buf = new CmnStringBuffer(data);
      // カラムのバイト長に合わせる
      switch (col.getType()) {
      case Types.BIGINT:
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.FLOAT:
      case Types.DECIMAL:
      case Types.NUMERIC:
      case Types.DOUBLE:
        buf.setLength(nLen, false);
        break;
      case Types.BINARY:
        break;
      default:
        buf.setLength(nLen);
        break;
      }
      pw.print(buf.toString());

      if (i == tbl.getColumnCount() - 1) {
        pw.println("");
      } else {
        pw.print(" ");
      }
    }

    nRow++;

  }

  /**
   * Messages go into the same output as the rows.
   */
  public void printMessage(String msg) {
    pw.println(msg);
  }

  public void endPrint() {
    // The count is passed to the finisher before it runs.
    fin.setRowCount(nRow);

    super.endPrint();
  }

}
