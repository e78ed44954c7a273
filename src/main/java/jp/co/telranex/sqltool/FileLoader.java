/*
 * Loads a text file into a database table one line per row. It first queries the table with a
 * condition that matches nothing, to learn its columns into a DbTable. It then prepares an insert
 * with one placeholder per column, parses each line into that same DbTable and binds its values. A
 * parse error stops loading with a message, and an insert error is rethrown; both close the reader
 * and cancel the database first.
 */
package jp.co.telranex.sqltool;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;

import jp.co.telranex.util.db.DbAccess;
import jp.co.telranex.util.db.DbException;
import jp.co.telranex.util.db.DbTable;

/**
 * Loaderクラス
 */
public class FileLoader {
  DbAccess db;
  ToolParam prm;

  public FileLoader(ToolParam prm, DbAccess db) {
    this.prm = prm;
    this.db = db;
  }

  public void loadFile(String table, String file) throws Exception {

    StringBuilder sql = new StringBuilder();
    // The condition matches no rows, so the fetch yields only the column layout; a DbException
    // here is reported as a missing table.
    sql.append("select * from " + table + " where 1=0");

    DbTable tbl = new DbTable();
    try {
      db.executeQuery(sql.toString());
      db.fetch(tbl);
    }
    catch (DbException de) {
      System.out.println(table + " not found.");
      return;
    }
    db.cancel();

    sql = new StringBuilder();
    sql.append("insert into " + table + " values (");
    // One placeholder per column, e.g. three columns give "insert into T values (?,?,?)".
    for (int i = 0; i < tbl.getColumnCount(); i++) {
      if (i > 0) {
        sql.append(",");
      }
      sql.append("?");
    }
    sql.append(")");

    db.prepareQuery(sql.toString());

    BufferedReader br = new BufferedReader(new InputStreamReader(
        new FileInputStream(file)));
    String line;
    int nRow = 0;
    while (true) {
      line = br.readLine();
      if (line == null) {
        break;
      }
      // Counts lines as they are read, so it is the 1-based line number in the parse error and the
      // total printed at the end.
      nRow++;
      try {

        tbl.parse(line);

      }
      catch (Exception ex) {
        System.out.println("text parse error: line=" + nRow + " [" + line
            + "] " + ex.getMessage());
        if (prm.isDebug()) {
          ex.printStackTrace();
        }

        br.close();
        db.cancel();
        return;

      }

      try {
        insert(db, tbl);
      }
      catch (Exception ex) {
        br.close();
        db.cancel();
        throw ex;
      }
    }

    br.close();
    db.cancel();

    System.out.println("(" + nRow + " rows loaded)");
  }


  /**
   * 行の挿入
   *
   * @param db
   */
  private void insert(DbAccess db, DbTable tbl) throws Exception {
    PreparedStatement st = db.getStatement();

    for (int i = 0; i < tbl.getColumnCount(); i++) {
      // JDBC parameter indexes start at 1, so column i binds to index i + 1.
      st.setObject(i + 1, tbl.getObject(i));
    }

    db.executePrepared();
  }

}
