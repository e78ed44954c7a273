/*
 * Holds one JDBC connection and at most one current statement, prepared statement and result set.
 * connect must run first. execute, executeQuery and prepareQuery each call cancel first, so the
 * previous result set and statements are closed before new ones are made. fetch reads rows from
 * the current result set into a DbTable, and disconnect closes everything, including the
 * connection.
 */
package jp.co.telranex.util.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * DBアクセスクラス（1接続、現在のステートメントとリザルトセット）
 */
public class DbAccess {
  DbInfo info;
  Connection con = null;
  Statement stmt = null;
  PreparedStatement pstmt = null;
  ResultSet rset = null;
  /**
   * When true, fetch trims the String values it copies into columns.
   */
  boolean bTrim = false;

  public DbAccess(DbInfo info) {
    this.info = info;
  }

  /**
   * ドライバをロードして接続する
   */
  public void connect() throws DbException {
    try {
      // Loads the driver class by name before the connection is requested; any failure, including
      // a missing class, is wrapped in DbException.
      Class.forName(info.getDriver());
      con = DriverManager.getConnection(info.getUrl(), info.getUser(),
          info.getPassword());
    } catch (Exception ex) {
      throw new DbException(ex);
    }
  }

  public void disconnect() throws DbException {
    cancel();
    try {
      con.close();
    } catch (SQLException se) {
      throw new DbException(se);
    }
  }

  public void setAutoCommit(boolean bAuto) throws DbException {
    try {
      con.setAutoCommit(bAuto);
    } catch (SQLException se) {
      throw new DbException(se);
    }
  }

  /**
   * @param bTrim 以後取得する文字列をトリムする
   */
  public void setTrim(boolean bTrim) {
    this.bTrim = bTrim;
  }

  public Connection getConnection() {
    return con;
  }

  /**
   * SQLを実行する
   * @return リザルトセットがある場合true
   */
  public boolean execute(String sql) throws DbException {
    cancel();
    try {
      stmt = con.createStatement();
      boolean bRet = stmt.execute(sql);
      // rset is set only when the first result is a result set; otherwise it is null, and
      // getUpdateCount or getMoreResults read the results that follow.
      rset = bRet ? stmt.getResultSet() : null;
      return bRet;
    } catch (SQLException se) {
      throw new DbException(se);
    }
  }

  public boolean getMoreResults() throws DbException {
    try {
      boolean bRet = stmt.getMoreResults();
      rset = bRet ? stmt.getResultSet() : null;
      return bRet;
    } catch (SQLException se) {
      throw new DbException(se);
    }
  }

  public int getUpdateCount() throws DbException {
    try {
      return stmt.getUpdateCount();
    } catch (SQLException se) {
      throw new DbException(se);
    }
  }

  /**
   * 次の行をテーブルに読み込む。初回はカラムを設定する
   * @return 行がない場合false
   */
  public boolean fetch(DbTable tbl) throws DbException {
    try {
      // Columns are built only while the table has none, so the first fetch fixes the column list
      // from the metadata and later fetches reuse it.
      if (tbl.getColumnCount() == 0) {
        ResultSetMetaData meta = rset.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
          tbl.addColumn(new DbColumn(meta.getColumnLabel(i),
              meta.getColumnType(i), meta.getColumnDisplaySize(i)));
        }
      }
      if (!rset.next()) {
        return false;
      }
      // JDBC columns are numbered from 1 and table columns from 0, hence i + 1.
      for (int i = 0; i < tbl.getColumnCount(); i++) {
        Object obj = rset.getObject(i + 1);
        if (bTrim && obj instanceof String) {
          obj = ((String) obj).trim();
        }
        tbl.getColumn(i).setValue(obj);
      }
      return true;
    } catch (SQLException se) {
      throw new DbException(se);
    }
  }

  /**
   * @return 現在のステートメントの警告、ない場合はnull
   */
  public SQLWarning getWarnings() throws DbException {
    try {
      return (stmt == null) ? null : stmt.getWarnings();
    } catch (SQLException se) {
      throw new DbException(se);
    }
  }

  public void clearWarnings() throws DbException {
    try {
      if (stmt != null) {
        stmt.clearWarnings();
      }
    } catch (SQLException se) {
      throw new DbException(se);
    }
  }

  /**
   * Lets fetch read a result set obtained elsewhere, such as through getStatement; cancel will
   * then close it.
   */
  public void setResultSet(ResultSet rset) {
    this.rset = rset;
  }

  public void executeQuery(String sql) throws DbException {
    cancel();
    try {
      stmt = con.createStatement();
      rset = stmt.executeQuery(sql);
    } catch (SQLException se) {
      throw new DbException(se);
    }
  }

  public void prepareQuery(String sql) throws DbException {
    cancel();
    try {
      pstmt = con.prepareStatement(sql);
    } catch (SQLException se) {
      throw new DbException(se);
    }
  }

  public PreparedStatement getStatement() {
    return pstmt;
  }

  /**
   * Runs the statement from prepareQuery with executeUpdate, after the caller has bound parameters
   * through getStatement.
   */
  public int executePrepared() throws DbException {
    try {
      return pstmt.executeUpdate();
    } catch (SQLException se) {
      throw new DbException(se);
    }
  }

  /**
   * 現在のリザルトセットとステートメントを閉じる
   */
  public void cancel() throws DbException {
    try {
      if (rset != null) {
        rset.close();
      }
      if (stmt != null) {
        stmt.close();
      }
      if (pstmt != null) {
        pstmt.close();
      }
    } catch (SQLException se) {
      throw new DbException(se);
    } finally {
      // Fields are cleared even when a close fails, so later calls never reuse a closed object.
      rset = null;
      stmt = null;
      pstmt = null;
    }
  }
}
