package jp.co.telranex.sqltool;

import jp.co.telranex.util.db.DbTable;

/**
 * DbTableからの行を出力する、インターフェース
 */
public interface IRowWriter {

  /**
   * カラム情報を出力する。
   * @param tbl DBの行
   */
  public void printColumnInfo(DbTable tbl);

  /** 行を出力する。
   * @param tbl DbTable
   */
  public void printRow(DbTable tbl);

  /**
   * メッセージを出力する。
   * @param msg メッセージ
   */
  public void printMessage(String msg);

  public void endPrint();

  public void setFinisher(IFinisher fin);

}
