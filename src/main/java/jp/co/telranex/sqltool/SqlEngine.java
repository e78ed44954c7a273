/*
 * Runs SQL statements and describe requests through a DbAccess and sends the output to an
 * IRowWriter. select executes a statement and walks every result it produces, printing rows,
 * update counts and warnings. describe reads column metadata for a table, either in full or
 * narrowed to five columns. Both report errors on standard error instead of throwing, and both
 * finish by calling endPrint on the writer and cancel on the database.
 */
package jp.co.telranex.sqltool;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;

import jp.co.telranex.util.common.CmnString;
import jp.co.telranex.util.db.DbAccess;
import jp.co.telranex.util.db.DbColumn;
import jp.co.telranex.util.db.DbException;
import jp.co.telranex.util.db.DbTable;

/**
 * Sqlの実行クラス
 */
public class SqlEngine {
  DbAccess db;
  ToolParam prm;

  public SqlEngine(DbAccess db, ToolParam prm) throws Exception {
    this.db = db;
    this.prm = prm;
  }

  /**
   * Column information is printed on the first fetch even when it returns no row, so an empty
   * result still shows its header; the row count is returned.
   */
  public int fetch(DbAccess db, IRowWriter writer) throws DbException {
    DbTable tbl = new DbTable();
    int nRow = 0;

    for (;;) {
      boolean bRet = db.fetch(tbl);

      if (nRow == 0) {
        writer.printColumnInfo(tbl);
      }

      if (!bRet) {
        break;
      }

      nRow++;
      writer.printRow(tbl);
    }

    return nRow;
  }

  protected void printWarnings(IRowWriter writer) throws DbException {
    SQLWarning sw = db.getWarnings();
    while (sw != null) {
      writer.printMessage(sw.getMessage());
      sw = sw.getNextWarning();
    }
    db.clearWarnings();
  }

  /**
   * SQLを実行して、DBから結果を取得する。
   * @param sql SQL文
   * @return 成否
   */
  protected boolean select(String sql, IRowWriter writer) {
    try {
      // -1 marks that no result has been handled yet, so the first pass uses the value from
      // execute instead of calling getMoreResults.
      int nRow = -1;
      int nUpd = -1;
      if (sql.length() == 0) {
        return false;
      }

      boolean bRet = db.execute(sql);

      // Follows the JDBC result sequence. For example, "insert; select" prints "(1 rows updated)",
      // then the rows; getUpdateCount then returns -1 and ends the loop. A count of 0 is not
      // printed but keeps the loop going.
      do {
        // 次のリザルトセットがある場合
        if (nRow >= 0 || nUpd >= 0) {
          bRet = db.getMoreResults();
        }

        // 警告を出力する
        printWarnings(writer);

        if (bRet) {
          nRow = fetch(db, writer);
          writer.printMessage("(" + nRow + " rows affected)");
        } else {
          nUpd = db.getUpdateCount();
          if (nUpd > 0) {
            writer.printMessage("(" + nUpd + " rows updated)");
          }
        }

      } while (bRet || nUpd >= 0);

      // 警告を出力する
      printWarnings(writer);
    } catch (DbException dbe) {
      // Without debug, an SQLException cause is shown as "SQLState:message".
      if (prm.isDebug()) {
        dbe.printStackTrace();
      } else {
        if (dbe.getCause() == null) {
          System.err.println(dbe.getMessage());
        } else if (dbe.getCause() instanceof SQLException) {
          SQLException se = (SQLException) dbe.getCause();
          System.err.println(se.getSQLState() + ":" + se.getMessage());
        } else {
          System.err.println(dbe.getCause());
        }
      }
      // Errors still return true; only an empty SQL string returns false.
      return true;
    } catch (Exception ex) {
      if (prm.isDebug()) {
        ex.printStackTrace();
      } else {
        System.err.println(ex.getClass().getName() + ":" + ex.getMessage());
      }
      return true;
    } catch (Throwable th) {
      th.printStackTrace();
      return true;
    } finally {
      // Also runs after the early return for an empty string, so endPrint is called in every case.
      writer.endPrint();
      try {
        db.cancel();
      } catch (Exception e) {
      }
    }
    return true;
  }

  /**
   * describeコマンド
   * @param table 表名
   * @param writer IRowWriter
   */
  protected void describe(String table, IRowWriter writer, boolean bAll) {

    try {

      String catalog = null;
      String schema = null;
      // "s.t" gives schema s and table t, and "c.s.t" gives catalog, schema and table; any other
      // count leaves catalog and schema null.
      String[] arr = CmnString.getStringToken(table, ".");
      if (arr.length == 2) {
        schema = arr[0];
        table = arr[1];
      } else if (arr.length == 3) {
        catalog = arr[0];
        schema = arr[1];
        table = arr[2];
      }

      DatabaseMetaData meta = db.getConnection().getMetaData();
      ResultSet rset = meta.getColumns(catalog, schema, table, null);
      // Hands the metadata result set to db, so fetch reads it like a query result.
      db.setResultSet(rset);

      DbTable desc = new DbTable();
      DbTable tbl = new DbTable();
      int nRow = 0;

      for (;;) {
        boolean bRet = db.fetch(tbl);

        if (nRow == 0) {
          // No metadata row on the first fetch means nothing matched the name.
          if (!bRet) {
            System.err.println("table [" + table + "] not found.");
            break;
          }

          // desc receives the columns listed in cols, in that order, for the short listing used
          // when bAll is false.
          copyColumn(desc, tbl);

          if (bAll) {
            writer.printColumnInfo(tbl);
          } else {
            writer.printColumnInfo(desc);
          }
        }

        if (!bRet) {
          break;
        }

        nRow++;

        if (bAll) {
          writer.printRow(tbl);
        } else {
          writer.printRow(desc);
        }
      }
    } catch (Exception ex) {
      if (prm.isDebug()) {
        ex.printStackTrace();
      } else {
        System.err.println(ex.getClass().getName() + ":" + ex.getMessage());
      }
    } finally {
      writer.endPrint();
      try {
        db.cancel();
      } catch (Exception e) {
      }
    }

  }

  /**
   * Labels of the JDBC getColumns result kept in the short describe output.
   */
  String[] cols = new String[] { "COLUMN_NAME", "TYPE_NAME", "COLUMN_SIZE",
      "DECIMAL_DIGITS", "NULLABLE" };

  private void copyColumn(DbTable dst, DbTable src) {
    for (int i = 0; i < cols.length; i++) {
      DbColumn col = src.getColumn(cols[i]);
      dst.addColumn(col);
    }
  }

}
