/*
 * Writes each result row vertically, one "name: value" line per column, with every name sized to
 * one width so the colons line up and a blank line after each record.
 */
package jp.co.telranex.sqltool;

import java.io.PrintWriter;

import jp.co.telranex.util.common.CmnStringBuffer;
import jp.co.telranex.util.db.DbColumn;
import jp.co.telranex.util.db.DbTable;

public class VerticalRowWriter extends PrintRowWriter {

	/**
	 * コンストラクタ
	 * @param prm パラメータ
	 * @param pw ライター
	 */
	public VerticalRowWriter(ToolParam prm, PrintWriter pw) {
		super(prm, pw);
	}

	/**
	 * Left empty, so no header is printed and column names appear on every row instead.
	 */
	@Override
	public void printColumnInfo(DbTable tbl) {
	}

	@Override
	public void printRow(DbTable tbl) {
		int			nMax = 0;

		// 最大文字列を計算する
		for ( int i = 0; i < tbl.getColumnCount(); i++ ) {
			DbColumn col = tbl.getColumn(i);
			if ( nMax < col.getName().length() ) {
				nMax = col.getName().length();
			}
		}

		for ( int i = 0; i < tbl.getColumnCount(); i++ ) {
			DbColumn col = tbl.getColumn(i);
			String data = getColumnString(tbl, i);
			CmnStringBuffer buf = new CmnStringBuffer(col.getName());
			// Width is the longest name plus one, e.g. names "ID" and "NAME" give 5.
			buf.setLength(nMax+1);

			pw.println(buf.toString() + ": " + data);
		}

		pw.println("");
		// Counts the printed record in the inherited row counter.
		nRow++;
	}
}
