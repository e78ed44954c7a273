/*
 * Carries one result column's label, java.sql.Types code and display size, all fixed at
 * construction, plus the current row's value, which DbAccess.fetch overwrites for each row.
 */
package jp.co.telranex.util.db;

/**
 * 結果のカラム（名前、型、表示サイズ、現在行の値）
 */
public class DbColumn {
  String name;
  int type;
  int size;
  Object value = null;

  /**
   * @param name カラム名（ラベル）
   * @param type java.sql.Types
   * @param size 表示サイズ
   */
  public DbColumn(String name, int type, int size) {
    this.name = name;
    this.type = type;
    this.size = size;
  }

  public String getName() {
    return name;
  }

  public int getType() {
    return type;
  }

  public int getSize() {
    return size;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }
}
