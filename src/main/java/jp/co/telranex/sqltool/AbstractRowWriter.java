/*
 * Shared base for the row writers. It holds the tool parameters, the output PrintWriter and a
 * finisher, works out column widths for fixed-width output, and turns each column value into a
 * string using the float, date and time formats from the parameters. Subclasses print rows and
 * count them in nRow. endPrint hands off to the finisher, which is a StreamFinisher on the same
 * writer unless setFinisher replaces it.
 */
package jp.co.telranex.sqltool;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Types;

import jp.co.telranex.util.db.DbColumn;
import jp.co.telranex.util.db.DbTable;

/**
 * DbTableからの行を出力する、抽象クラス
 */
public abstract class AbstractRowWriter implements IRowWriter {
  ToolParam prm = null;
  PrintWriter pw = null;
  OutputStreamWriter os = null;
  IFinisher fin = null;
  /**
   * Rows printed since the last column header; subclasses reset it in printColumnInfo and
   * increment it in printRow.
   */
  int nRow = 0;

  public AbstractRowWriter(ToolParam prm, PrintWriter pw) {
    this.prm = prm;
    this.pw = pw;
    // 終了ハンドラ
    fin = new StreamFinisher(prm, pw);
  }

  /**
   * Replaces the default StreamFinisher; call it before endPrint, which uses whatever finisher is
   * set at that moment.
   */
  public void setFinisher(IFinisher fin) {
    this.fin = fin;
  }


  /*
   * カラムのバイト長を取得する
   */
  protected int getColumnLen(DbColumn col) {
    // Width starts from the declared column size and is then clamped by type: LONGVARCHAR at most
    // 80, DATE and TIMESTAMP at least 26, TIME at least 8; for example, a DATE of size 10 becomes
    // 26.
    int nLen = col.getSize();
    switch (col.getType()) {
    case Types.LONGVARCHAR:
      if (nLen > 80)
        nLen = 80;
      break;
    case Types.DATE:
      if (nLen < 26)
        nLen = 26;
      break;
    case Types.TIME:
      if (nLen < 8)
        nLen = 8;
      break;
    case Types.TIMESTAMP:
      if (nLen < 26)
        nLen = 26;
      break;
    default:
      break;
    }

    // カラム名の長さを加味する場合
    if (prm.getColLen() == ToolParam.COLLEN_NAME) {
      // When widths follow column names, a column of size 3 named AMOUNT becomes 6 wide.
      if (nLen < col.getName().length())
        nLen = col.getName().length();
    }

    // The 1024 cap is applied after the name adjustment, so a very long name cannot push the width
    // past it.
    if (nLen > 1024) {
      nLen = 1024;
    }

    return nLen;
  }


  /**
   * カラムを文字列として取得する。
   * FLOAT、DOUBLE型はフォーマットを適用する
   * @param tbl DbTable
   * @param nCol カラムのindex
   * @return 値の文字列
   */
  public String getColumnString(DbTable tbl, int nCol) {
    String ret = null;
    DbColumn col = tbl.getColumn(nCol);
    switch (col.getType()) {
    case Types.FLOAT:
    case Types.DOUBLE:
      // FLOAT and DOUBLE values go through formatDecimal with the configured float format.
      ret = tbl.formatDecimal(col.getName(), prm.getFloatFormat());
      break;
    case Types.DATE:
      // Any exception while formatting a DATE, TIME or TIMESTAMP gives an empty string instead of
      // propagating.
      try {
        ret = tbl.formatDate(col.getName(), prm.getDateFormat());
      }
      catch (Exception e) {
        ret = "";
      }
      break;
    case Types.TIME:
      try {
        ret = tbl.formatDate(col.getName(), prm.getTimeFormat());
      }
      catch (Exception e) {
        ret = "";
      }
      break;
    case Types.TIMESTAMP:
      try {
        // TIMESTAMP uses the date format; no separate timestamp format is applied.
        ret = tbl.formatDate(col.getName(), prm.getDateFormat());
      }
      catch (Exception e) {
        ret = "";
      }
      break;
    default:
      ret = tbl.getString(nCol);
      break;
    }
    // A null from any branch becomes "", so callers always get a string to print.
    if (ret == null)
      ret = "";
    return ret;
  }

  /**
   * Does nothing here; subclasses override it to show messages.
   */
  public void printMessage(String msg) {
  }

  public void endPrint() {
    // 終了処理の実行
    fin.endPrint();
  }

}
