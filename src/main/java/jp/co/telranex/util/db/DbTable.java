/*
 * Holds the ordered columns of a result and each column's current value. Values come from the
 * column objects, or `parse` sets them from a tab-separated line. That line is split, checked
 * against the column count, and each field is converted by its JDBC type code. Index lookups
 * follow insertion order; name lookups ignore case.
 */
package jp.co.telranex.util.db;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 結果のカラムと現在行の値
 */
public class DbTable {
  /**
   * Order matters: index `i` here matches field `i` of a parsed line.
   */
  List<DbColumn> cols = new ArrayList<DbColumn>();

  public void addColumn(DbColumn col) {
    cols.add(col);
  }

  public int getColumnCount() {
    return cols.size();
  }

  public DbColumn getColumn(int nCol) {
    return cols.get(nCol);
  }

  /**
   * @param name カラム名
   * @return カラム、ない場合はnull
   */
  public DbColumn getColumn(String name) {
    // Returns the first name match, so with duplicate names the earlier-added column wins.
    for (DbColumn col : cols) {
      if (col.getName().equalsIgnoreCase(name)) {
        return col;
      }
    }
    return null;
  }

  public Object getObject(int nCol) {
    return getColumn(nCol).getValue();
  }

  /**
   * @return 値の文字列、NULLの場合はnull
   */
  public String getString(int nCol) {
    Object obj = getObject(nCol);
    return (obj == null) ? null : obj.toString();
  }

  /**
   * 数値をDecimalFormatで整形する
   */
  public String formatDecimal(String name, String fmt) {
    // `getColumn(name)` returns null for an unknown name, so callers must pass an existing column.
    Object obj = getColumn(name).getValue();
    return (obj == null) ? null : new DecimalFormat(fmt).format(obj);
  }

  /**
   * 日付をSimpleDateFormatで整形する
   */
  public String formatDate(String name, String fmt) {
    Object obj = getColumn(name).getValue();
    return (obj == null) ? null : new SimpleDateFormat(fmt).format(obj);
  }

  /**
   * タブ区切りの行を各カラムの型の値にする。空の項目はNULL
   * @param line 行
   */
  public void parse(String line) throws ParseException {
    // Limit -1 keeps trailing empty fields. For example, "2\t\t2024-03-04\t" yields four items (2,
    // empty, date, empty) instead of three.
    String[] vals = line.split("\t", -1);
    if (vals.length != cols.size()) {
      throw new ParseException("column count " + vals.length + " != "
          + cols.size(), 0);
    }
    SimpleDateFormat dtfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat tmfmt = new SimpleDateFormat("HH:mm:ss");
    SimpleDateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd");
    for (int i = 0; i < vals.length; i++) {
      DbColumn col = cols.get(i);
      String val = vals[i];
      Object obj = val;
      // An empty field becomes SQL NULL for every type, including text columns.
      if (val.length() == 0) {
        obj = null;
      } else {
        switch (col.getType()) {
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.DECIMAL:
        case Types.NUMERIC:
          // All numeric types, including REAL and DOUBLE, become BigDecimal, so "12.50" keeps its
          // scale of 2.
          obj = new BigDecimal(val);
          break;
        case Types.DATE:
          // 日付だけの形式も読む（後ろの時刻は読み飛ばす）
          obj = new java.sql.Date(dfmt.parse(val).getTime());
          break;
        case Types.TIMESTAMP:
          obj = new Timestamp(dtfmt.parse(val).getTime());
          break;
        case Types.TIME:
          obj = new Time(tmfmt.parse(val).getTime());
          break;
        // Other types, such as character types, keep the raw string.
        default:
          break;
        }
      }
      col.setValue(obj);
    }
  }
}
