/*
 * Runs an interactive SQL console: the constructor connects to the database described by ToolParam
 * and builds the engine, history, writers, editor and loader, and cmd() then reads stdin line by
 * line. Ordinary lines accumulate into a pending SQL buffer; "go" and its variants pick a row
 * writer, execute the buffer and record it in history. Other keywords and colon commands recall,
 * edit, read, write, load, save or change settings. A shutdown hook writes the history when the
 * JVM shuts down.
 */
package jp.co.telranex.sqltool;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import jp.co.telranex.util.common.CmnManifest;
import jp.co.telranex.util.common.CmnString;
import jp.co.telranex.util.db.DbAccess;
import jp.co.telranex.util.db.DbException;
import jp.co.telranex.util.db.DbInfo;

/**
 * SqlToolメインクラス
 */
public class SqlTool
{
	/**
	 * Title and version come from the manifest and are printed by :ver.
	 */
	CmnManifest mn = new CmnManifest(this.getClass());
	String title = mn.getTitle();
	String version = mn.getVersion();
	
	DbAccess db = null;
	SqlEngine engine = null;
	SqlHistory hist = null;
	ToolParam prm = null;
	IRowWriter defwriter = null;
	RowWriterFactory rwFactory = null;
	SqlEditor editor = null;
	FileLoader loader = null;
	
	public SqlTool() throws Exception
	{
		// ShutdownHook登録
		Thread shut = new Thread() {
			public void run() {
				if (hist != null) hist.write();
			}
		};
		Runtime.getRuntime().addShutdownHook(shut);

		prm = new ToolParam();
		
		// DbAccess作成
		DbInfo info = prm.getDbInfo();
		db = new DbAccess(info);
		// The connection opened here is closed only at the end of cmd().
		db.connect();
		// Initial autocommit and trim come from the parameters; :set re-applies them to the
		// connection when they change.
		db.setAutoCommit(prm.isAutoCommit());
		db.setTrim(prm.isTrim());
		
		// 各クラス作成
		engine = new SqlEngine(db, prm);
		hist = new SqlHistory(prm);
		rwFactory = new RowWriterFactory(prm);
		// Writer used by plain "go"; rebuilt after each :set so it reflects new settings.
		defwriter = rwFactory.createStdoutWriter();
		editor = new SqlEditor(prm, hist);
		loader = new FileLoader(prm, db);
	}

	
	////////////////////////////////////////////////////
    // コマンドライン処理
    ////////////////////////////////////////////////////
	
	/**
	 * ヘルプメッセージ
	 */
	private void showHelp()
	{
		System.out.println("help\t\t: show this help");
		System.out.println("reset\t\t: cancel sql statement.");
		System.out.println("quit\t\t: quit this program.");
		System.out.println("history\t\t: show sql history");
		System.out.println("vi\t\t: edit previous sql.");
		System.out.println("vi ![#]\t\t: edit sql. refer event no #");
		System.out.println("vi ![str]\t: edit sql. search history starts with str");
		System.out.println("![#]\t\t: search history. refer event no #.");
		System.out.println("![str]\t\t: search history. starts with str.");
		System.out.println("go\t\t: execute sql statement.");
		System.out.println("gom\t\t: execute sql statement. display results with more");
		System.out.println("gov\t\t: execute sql statement. display results vertically");
		System.out.println("got [filename]\t: execute sql statement. write result to file");
		System.out.println("goc [filename]\t: execute sql statement. write result to CSV file");
		System.out.println("desc [table]\t: describe table. results are stored as result set.");
		System.out.println("descall [table]\t: describe table. results are stored as result set.");
		System.out.println(":r [filename]\t: read sql statement from file.");
		System.out.println(":w [filename]\t: write current sql statement to file.");
		System.out.println(":load [table] [filename]\t: load file to table.");
		System.out.println(":save [table] [filename]\t: save table to file.");
		System.out.println(":set\t\t: show :set usage.");
		System.out.println(":set all\t: show all values.");
		System.out.println(":set var=value\t: set value to var.");
		System.out.println(":ver\t\t: show version");
	}
	
	/**
	 * ファイル名取得
	 */
	private String getFileName(String buf)
	{
		// Returns the second space-separated token, e.g. "got out.txt" gives "out.txt" and "desc
		// emp" gives "emp"; null when only the command word is present.
		String vars[] = CmnString.getStringToken(buf, " ");
		if (vars.length < 2) return null;
		return vars[1];
	}
	
	
	/**
	 * :rコマンド
	 * @return SQL文、読み込めない場合はnull
	 */
	private String readSql(String buf)
	{
		String file = getFileName(buf);
		if (file == null) {
			System.out.println("file not found:[" + buf + "]");
			return null;
		}
		
		String sql = null;
		BufferedReader in = null;
		try {
	        in = new BufferedReader(new FileReader(file));
	        // Each line is joined with a trailing space, so lines "select *" and "from t" become
	        // "select * from t ".
	        sql = "";
	        while(true)
	        {
	            String line = in.readLine();
	            if (line == null) break;
				sql = sql.concat(line + " ");
			}
        }
        catch(Exception ex) {
		    System.out.println("can't read file :[" + file + "]");
			return null;
        }
        finally {
          if (in != null) {
              try {in.close();}catch(IOException e){}
          }
        }
		System.out.println("read SQL file :[" + file + "]");
		return sql;
	}


	/**
	 * :wコマンド
	 */
	private void writeSql(String buf)
	{
		String file = getFileName(buf);
		if (file == null) {
			System.out.println("file not found:[" + buf + "]");
			return;
		}
		
		// 現在のSQL取得
		String sql = hist.search("!!");
		if (sql == null) {
			System.out.println("SQL not found");
			return;
		}
		try {
			PrintWriter pw = new PrintWriter(new FileOutputStream(file));
			pw.println(sql);
			pw.flush();
			pw.close();
		}
		catch(IOException ex) {
		    System.out.println("can't write file :[" + file + "]");
			return;
		}
		System.out.println("write SQL file :[" + file + "]");
	}


	/**
	 * :loadコマンド
	 * @param buf データ変更コマンド
	 */
	private void loadFile(String buf)
	{
    	String vars[] = CmnString.getStringToken(buf, " ");
		// Exactly a table and a file must follow the command.
		if (vars.length != 3) {
			System.out.println("must be :load [table] [file]:[" + buf + "]");
			return;
		}
   		try {
	    	loader.loadFile(vars[1], vars[2]); // ファイルを読み込んで、dbにloadする
	    }
	    catch(DbException dbe) {
	    	// Prints the wrapped cause's message when the DbException carries one.
	    	System.err.println(dbe.getCause() == null ? dbe.getMessage() : dbe.getCause().getMessage());
	    }
	    catch(Exception ex) {
	    	System.err.println(ex.getMessage());
	    }
	    catch(Throwable th) {
	    	th.printStackTrace();
	    }
	}


	/**
	 * :saveコマンド
	 * @param buf データ変更コマンド
	 */
	private void saveFile(String buf)
	{
    	String vars[] = CmnString.getStringToken(buf, " ");
		if (vars.length != 3) {
			System.out.println("must be :save [table] [file]:[" + buf + "]");
			return;
		}
        
    	try {
    		// Column headers are switched off for the CSV export and set back to the saved value
    		// after the select returns.
    		boolean bFlg = prm.isWithCol();
    		prm.setWithCol("off");

	        String sql = "select * from " + vars[1];
	    	IRowWriter writer = rwFactory.createCsvWriter(vars[2]);
    		engine.select(sql, writer);
        
    		prm.setWithCol(bFlg?"on":"off");
    	}
	    catch(Exception ex) {
	    	System.err.println(ex.getMessage());
	    }
	    catch(Throwable th) {
	    	th.printStackTrace();
	    }
	}
	
    
	////////////////////////////////////////////////////
    // コマンドループ
    ////////////////////////////////////////////////////
    
	/**
	 * メインループ
	 */
	private void cmd()
	{
		try {
			int nHist = 0;
			// Line number within the statement being built; commands that add nothing to it
			// decrement the counter so the next prompt reuses the same number, e.g. typing help at
			// "2>" shows "2>" again.
			int nPrompt = 0;
			String sql = "";
			IRowWriter writer = null;
			
			BufferedReader in =
				new BufferedReader(
						new InputStreamReader(System.in));
			while(true)
			{
				nPrompt++;
				System.out.print(nPrompt + "> ");
				String buf = in.readLine();
				// End of input ends the loop just like quit.
				if (buf == null) {
					System.out.println("");
					break;
				}
				buf = buf.trim();
				if (buf.length() == 0) {
					continue;
				}
				// Comment lines are ignored and do not advance the prompt number.
				if (buf.startsWith("#")) { // comment
					nPrompt--;
					continue;
				}
				// A recalled SQL entry replaces the buffer and waits for go; a recalled colon
				// command falls through and runs immediately.
				if (buf.startsWith("!")) {
					// 履歴コマンド実行
					String tmp = hist.search(buf);
					if (tmp == null) {
						System.out.println(buf + ": no such event");
						continue;
					}
					nPrompt = 1;
					System.out.println(nPrompt + "> " + tmp);
					if (tmp.startsWith(":") == false) {
						sql = tmp;
						continue;
					}
					buf = tmp; // 次の処理へ
				}
				
				// Each pass starts from the default writer; the go variants replace it and rewrite
				// buf to "go" so a single branch executes.
				writer = defwriter;
				if (buf.startsWith("got ")) {
					// to file
					String file = getFileName(buf);
					if (file == null) {
						System.out.println("file not found:[" + buf + "]");
						continue;
					}
					writer = rwFactory.createPrintWriter(file);
					// A null writer from the factory abandons the command and reuses the prompt
					// number.
					if (writer == null) {
						nPrompt--;
						continue;
					}
					buf = "go"; //ここからgoに変える
				}
				else if (buf.startsWith("goc ")) {
					// CSV to file
					String file = getFileName(buf);
					if (file == null) {
						// Without a file name, CSV goes to standard output.
						writer = rwFactory.createCsvWriter(System.out);
					}
					else
						writer = rwFactory.createCsvWriter(file);
					if (writer == null) {
						nPrompt--;
						continue;
					}
					buf = "go"; //ここからgoに変える
				}
				else if (buf.equals("gom")) {
					// more
					writer = rwFactory.createMoreWriter();
					if (writer == null) {
						nPrompt--;
						continue;
					}
					buf = "go";
				}
				else if (buf.equals("gov")) {
					// vertical
					writer = rwFactory.createVerticalWriter();
					if (writer == null) {
						nPrompt--;
						continue;
					}
					buf = "go";
				}
				
				// ここからコマンド処理
				if (buf.equals("quit")) {
					break;
				}
				else if (buf.equals("go")) {
					// SQL実行
					if (sql.startsWith("desc ")) {
						String tbl = getFileName(sql);
						engine.describe(tbl, writer, false);
					}
					else if (sql.startsWith("descall ")) {
						String tbl = getFileName(sql);
						engine.describe(tbl, writer, true);
					}
					else {
						// On a failed select the buffer is cleared here, so the add below receives
						// an empty string and nothing is recorded.
						boolean bRet = engine.select(sql, writer);
						if (bRet == false) {
							sql = "";
							nPrompt = 0;
						}
					}
					nHist++;
					
					nPrompt = 0;
					// add ignores empty strings, so a bare go also leaves no history entry.
					hist.add(sql);
					sql = "";
					continue;
				}
				else if (buf.equals("reset")) {
					sql = "";
					nPrompt = 0;
					continue;
				}
				else if (buf.equals("vi") || buf.startsWith("vi ")) {
					// エディタ起動
					sql = editor.edit(buf, sql);
					if (sql == null) {
						sql = "";
						nPrompt--;
						continue;
					}
					nPrompt = 1;
					System.out.println("1> " + sql);
					continue;
				}
				else if (buf.equals("help")) {
					showHelp();
					nPrompt--;
					continue;
				}
				else if (buf.equals("history")) {
					hist.showAll();
					nPrompt--;
					continue;
				}
				else if (buf.startsWith(":")) {
					// コロンコマンド
					if (buf.startsWith(":set")) {
						// Snapshots before setVar so only settings that actually changed are
						// pushed to the connection.
						boolean bAuto = prm.isAutoCommit();
						boolean bTrim = prm.isTrim();
						prm.setVar(buf);
						if (bAuto != prm.isAutoCommit()) {
							db.setAutoCommit(prm.isAutoCommit());
						}
						if (bTrim != prm.isTrim()) {
							db.setTrim(prm.isTrim());
						}
						// writer再設定
						defwriter = rwFactory.createStdoutWriter();
						nPrompt--;
						continue;
					}
					else if (buf.startsWith(":r")) { //read from file
						// The file content replaces the buffer instead of being appended; on
						// failure the buffer is emptied.
						sql = readSql(buf);
						nPrompt = 1;
						if (sql != null) System.out.println("1> " + sql);
						else sql = "";
						continue;
					}
					else if (buf.startsWith(":w")) { // write to file
						writeSql(buf);
						nPrompt--;
						continue;
					}
					else if (buf.equals(":ver")) {
						System.out.println(title + " ver " + version);
						nPrompt--;
						continue;
					}
					else if (buf.startsWith(":load")) {
						loadFile(buf);
						nPrompt = 0;
						// Load and save commands go into history themselves so "!" can rerun them;
						// any pending SQL is discarded.
						hist.add(buf);
						sql = "";
						continue;
					}
					else if (buf.startsWith(":save")) {
						saveFile(buf);
						nPrompt = 0;
						hist.add(buf);
						sql = "";
						continue;
					}
					// An unrecognised colon command prints the help.
					showHelp();
					nPrompt--;
					continue;
				}
				// Any other line is appended with a trailing space, building a multi-line
				// statement until go.
				sql = sql.concat(buf);
				sql = sql.concat(" ");
			}
		} catch(Throwable ex) {
			System.out.println("Exception=" + ex.getMessage());
			ex.printStackTrace();
		}
		try { db.disconnect(); } catch(Throwable e) {}
	}
	
	/**
	 * メインメソッド
	 */
	public static void main(String args[])
	{
		try {
			// --version prints manifest information without connecting to the database.
			if (args.length > 0 && args[0].equals("--version")) {
				CmnManifest mn = new CmnManifest(SqlTool.class);
				System.out.println(mn.getTitle() + " ver " + mn.getVersion());
			}
			else {
				SqlTool obj = new SqlTool();
				obj.cmd();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
