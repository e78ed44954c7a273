/*
 * Collects the SQL tool's runtime settings into one object. The constructor first loads defaults
 * and values from the sqltool property file through the string setters. It then lets sql.* system
 * properties override a subset, and finally resolves connection details into a DbInfo, from either
 * an XML config named by sql.config or the DbEnv resource bundle. Each string setter parses its
 * text and throws ParamException for words or numbers it doesn't accept, and setVar reuses those
 * same setters for the interactive ':set key=value' command.
 */
package jp.co.telranex.sqltool;

import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import jp.co.telranex.util.common.CmnProperty;
import jp.co.telranex.util.common.CmnString;
import jp.co.telranex.util.config.DOMConfiguration;
import jp.co.telranex.util.config.IConfiguration;
import jp.co.telranex.util.db.DbException;
import jp.co.telranex.util.db.DbInfo;

/**
 * コマンドラインパラメータ解析
 */
public class ToolParam {
	/**
	 * Key names shared by the property lookups in the constructor and by the key matching in
	 * setVar, so renaming one changes both the file format and the command syntax.
	 */
	static String PROP_DRIVER	= "driver";
	static String PROP_ENCODING	= "encoding";
	static String PROP_EDITOR	= "editor";
	static String PROP_LESS		= "less";
	static String PROP_HIST_FILE	= "historyfile";

	static String PROP_AUTO_COMMIT = "autocommit";
	static String PROP_TRIM	= "trim";
	static String PROP_WIN_SIZE = "winsize";
	static String PROP_MAX_HIST = "history";
	static String PROP_SAVE_HIST= "savehist";

	static String PROP_MODE		= "mode";
	static String PROP_WITH_COL	= "withcol";
	static String PROP_COL_LEN	= "collen";
	static String PROP_COL_SEP	= "colsep";
	static String PROP_ROW_SEP	= "rowsep";
	static String PROP_FLOAT_FMT	= "floatfmt";
	static String PROP_DATE_FMT		= "datefmt";
	static String PROP_TIME_FMT		= "timefmt";

	/**
	 * Connection details chosen by the constructor; after a normal return it is non-null, because
	 * the config branch throws when nothing matches, and showSet relies on that.
	 */
	DbInfo		info = null;
	CmnProperty prm;

	String 		driver = null;
	String 		encoding = null;
	String 		editor = null;
	String 		less = null;
	String		historyFile = null;

	boolean 	bAutoCommit = false;
	boolean 	trim = false;
	/**
	 * Only kept if the constructor stops before the history key; a missing key sets 200 through
	 * setMaxHist.
	 */
	int			nMaxHist = 100;
	boolean		bSaveHist = true;
	int			nWinSize = 80;

	/**
	 * Holds MODE_HORZ or MODE_VERT; static fields are initialized before any instance, so this
	 * starts as 0, horizontal.
	 */
	int			nMode = MODE_HORZ;
	static int	MODE_HORZ = 0;
	static int	MODE_VERT = 1;

	boolean		bWithCol = true;
	int			nColLen = COLLEN_NAME;
	static int	COLLEN_NAME = 0;
	static int	COLLEN_DATA = 1;
	/**
	 * Separators for CSV output, kept as single chars; setColSep and setRowSep turn backslash
	 * escapes into these.
	 */
	char		cColSep = '\t';
	char		cRowSep = '\n';

	boolean		debug = false;
	int			debugLevel = 0;

	String		fltfmt = "0.000000000";

	String		dtfmt = "yyyy-MM-dd HH:mm:ss";
	String		tmfmt = "HH:mm:ss";

	/**
	 * コンストラクタ
	 */
	public ToolParam() throws Exception {
		// Each key below falls back to a literal default when absent, so every setter gets text in
		// the same form a user would type with :set.
		prm = new CmnProperty("sqltool");

		// Only ParamException is caught: the first bad value prints usage and skips every later
		// key, which keep their field initial values. A non-numeric winsize or history raises
		// NumberFormatException instead, which escapes the constructor.
		try {
			String buf = prm.getString(PROP_DRIVER, null);
			if ( buf != null ) {
				setDriver(buf);
			}
	
			buf = prm.getString(PROP_ENCODING, null);
			if ( buf != null ) {
				setEncoding(buf);
			}
	
			buf = prm.getString(PROP_EDITOR, null);
			if ( buf == null ) {
				buf = "vi";
			}
			setEditor(buf);
	
			buf = prm.getString(PROP_LESS, null);
			if ( buf == null ) {
				buf = "more";
			}
			setLess(buf);
	
			// Default history path is the home directory, the platform separator and .sqlhist, for
			// example /home/u/.sqlhist on a Unix-like system.
			buf = prm.getString(PROP_HIST_FILE, null);
			if ( buf == null ) {
				buf = System.getProperty("user.home");
				buf = buf.concat( System.getProperty("file.separator") );
				buf = buf.concat(".sqlhist");
			}
			setHistoryFile(buf);

			buf = prm.getString(PROP_AUTO_COMMIT, null);
			if ( buf == null ) {
				buf = "off";
			}
			setAutoCommit(buf);
	
			buf = prm.getString(PROP_TRIM, null);
			if ( buf == null ) {
				buf = "off";
			}
			setTrim(buf);

			buf = prm.getString(PROP_WIN_SIZE, null);
			if ( buf == null ) {
				buf = "80";
			}
			setWinSize(buf);

			buf = prm.getString(PROP_MAX_HIST, null);
			if ( buf == null ) {
				buf = "200";
			}
			setMaxHist(buf);

			buf = prm.getString(PROP_SAVE_HIST, null);
			if ( buf == null ) {
				buf = "on";
			}
			setSaveHist(buf);

			buf = prm.getString(PROP_MODE, null);
			if ( buf == null ) {
				buf = "horz";
			}
			setMode(buf);

			buf = prm.getString(PROP_WITH_COL, null);
			if ( buf == null ) {
				buf = "on";
			}
			setWithCol(buf);

			buf = prm.getString(PROP_COL_LEN, null);
			if ( buf == null ) {
				buf = "name";
			}
			setColLen(buf);

			// The default is a real tab character, not backslash-t, so setColSep takes its else
			// branch and stores it directly; the newline default for rowsep works the same way.
			buf = prm.getString(PROP_COL_SEP, null);
			if ( buf == null ) {
				buf = "\t";
			}
			setColSep(buf);

			buf = prm.getString(PROP_ROW_SEP, null);
			if ( buf == null ) {
				buf = "\n";
			}
			setRowSep(buf);

			buf = prm.getString(PROP_FLOAT_FMT, null);
			if ( buf == null ) {
				buf = "0.000000000";
			}
			setFloatFormat(buf);

			buf = prm.getString(PROP_DATE_FMT, null);
			if ( buf == null ) {
				buf = "yyyy-MM-dd HH:mm:ss";
			}
			setDateFormat(buf);

			buf = prm.getString(PROP_TIME_FMT, null);
			if ( buf == null ) {
				buf = "HH:mm:ss";
			}
			setTimeFormat(buf);

		// 設定ファイル取り込み時エラー表示用
		} catch ( ParamException pe ) {
			showUsage();
		}

		// Applied after the file, so for driver, encoding, editor and less these properties win;
		// these setters don't throw ParamException, so they sit outside the try.
		String buf = System.getProperty("sql.driver");
		if ( buf != null ) {
			setDriver(buf);
		}

		buf = System.getProperty("sql.encoding");
		if ( buf != null ) {
			setEncoding(buf);
		}

		buf = System.getProperty("sql.editor");
		if ( buf != null ) {
			setEditor(buf);
		}

		buf = System.getProperty("sql.less");
		if ( buf != null ) {
			setLess(buf);
		}

		// Any sql.debug value turns debug on; a non-numeric value leaves the level at 0 because
		// setDebugLevel ignores parse errors.
		buf = System.getProperty("sql.debug");
		if ( buf != null ) {
			setDebug(true);
			setDebugLevel(buf);
		}

		// With no driver key, the first db element is taken; otherwise the first whose name
		// attribute equals the key. If none matches, DbException reports the key.
		buf = System.getProperty("sql.config");
		if ( buf != null ) {
			DOMConfiguration root = new DOMConfiguration(buf);
			Iterator<IConfiguration> itr = root.getChilds("db");
			while ( itr.hasNext() ) {
				IConfiguration config = itr.next();
				String name = config.getAttributes().get("name");

				if ( getDriver() == null ) {
					info = new DbInfo(config);
					break;
				} else if ( getDriver().equals(name) ) {
					info = new DbInfo(config);
					break;
				}
			}
			if ( info == null ) {
				throw new DbException("name[" + getDriver() + "] not found."); 
			}
		} else {
			// DbInfo reads the DbEnv bundle, using the driver key to pick entries when one was
			// given; a missing bundle makes getBundle throw MissingResourceException.
			ResourceBundle prop = 
				PropertyResourceBundle.getBundle("DbEnv");

			// パッケージ、URL、ユーザーを変数から取得
			if ( getDriver() == null ) {
				info = new DbInfo(prop);
			} else {
				info = new DbInfo(prop, getDriver());
			}
		}
	}

	/**
	 * @return DbInfo を戻します。
	 */
	public DbInfo getDbInfo() {
		return info;
	}

	/**
	 * The first five characters are skipped as the ':set ' prefix, so text of length 5 or less
	 * prints usage. The rest is tokenized on '='. A lone 'all' prints the current values, and
	 * exactly two tokens are dispatched by key: if ':set trim=on' yields trim and on, setTrim
	 * stores true. Keys not listed, such as driver and historyfile, print usage. Any exception
	 * from a setter also prints usage and leaves that field unchanged, since each one throws
	 * before assigning.
	 */
	public void setVar(String buf) {
		if ( buf.length() < 6 ) {
			showUsage();
			return;
		}

		String[] vars = CmnString.getStringToken(buf.substring(5), "=");
		if ( vars.length == 1 && vars[0].equals("all") ) {
			showSet();
			return;
		}

		if ( vars.length != 2 ) {
			showUsage();
			return;
		}

		try {
			String key = vars[0];
			String val = vars[1];

			if ( key.equals(PROP_EDITOR) ) {
				this.setEditor(val);
			} else if ( key.equals(PROP_LESS) ) {
				this.setLess(val);
			} else if ( key.equals(PROP_ENCODING) ) {
				this.setEncoding(val);
			} else if ( key.equals(PROP_AUTO_COMMIT) ) {
				this.setAutoCommit(val);
			} else if ( key.equals(PROP_TRIM) ) {
				this.setTrim(val);
			} else if ( key.equals(PROP_WIN_SIZE) ) {
				this.setWinSize(val);
			} else if ( key.equals(PROP_MAX_HIST) ) {
				this.setMaxHist(val);
			} else if ( key.equals(PROP_SAVE_HIST) ) {
				this.setSaveHist(val);

			} else if ( key.equals(PROP_MODE) ) {
				this.setMode(val);
			} else if ( key.equals(PROP_WITH_COL) ) {
				this.setWithCol(val);
			} else if ( key.equals(PROP_COL_LEN) ) {
				this.setColLen(val);
			} else if ( key.equals(PROP_COL_SEP) ) {
				this.setColSep(val);
			} else if ( key.equals(PROP_ROW_SEP) ) {
				this.setRowSep(val);

			} else if ( key.equals(PROP_FLOAT_FMT) ) {
				this.setFloatFormat(val);
			} else if ( key.equals(PROP_DATE_FMT) ) {
				this.setDateFormat(val);
			} else if ( key.equals(PROP_TIME_FMT) ) {
				this.setTimeFormat(val);
			} else {
				showUsage();
			}
		} catch ( Exception ex) {
			showUsage();
		}
	}

	/**
	 * 設定値取り出し ("on", "off"）
	 * @return boolean 
	 */
	boolean getOnOff(String val) throws ParamException {
		// Accepts exactly the lowercase words on and off; ON or an empty string throws
		// ParamException, and null throws NullPointerException from equals.
		boolean bRet = false;

		if ( val.equals("on") ) {
			bRet = true;
		} else if ( val.equals("off") ) {
			bRet = false;
		} else {
			throw new ParamException("[on] or [off] allowed");
		}

		return bRet;
	}

	/*************************************************************
	 * set / get
	 */
	void setDriver(String val) {
		driver = val;
	}

	/**
	 * @return driver を戻します。
	 */
	public String getDriver() {
		return driver;
	}

	void setEncoding(String val) {
		try {
			// The writer is built only to test the charset name: an unsupported name throws before
			// the assignment, so the previous encoding stays and only a message is printed.
			new OutputStreamWriter(System.out, val);
			encoding = val;
		} catch ( UnsupportedEncodingException ue ) {
			System.out.println("Illegal Encoding [" + val + "]");
		}
	}

	/**
	 * @return encoding を戻します。
	 */
	public String getEncoding() {
		return encoding;
	}

	void setEditor(String val) {
		editor = val;
	}

	/**
	 * @return editor を戻します。
	 */
	public String getEditor() {
		return editor;
	}

	void setLess (String val) {
		less = val;
	}

	/**
	 * @return less を戻します。
	 */
	public String getLess() {
		return less;
	}

	void setAutoCommit(String val) {
		bAutoCommit = getOnOff(val);
	}

	/**
	 * @return bAutoCommit を戻します。
	 */
	public boolean isAutoCommit() {
		return bAutoCommit;
	}

	void setTrim(String val) {
		trim = getOnOff(val);
	}

	/**
	 * @return trim を戻します。
	 */
	public boolean isTrim() {
		return trim;
	}

	void setWinSize(String val) {
		// No range check; non-numeric text throws NumberFormatException, which the constructor
		// passes on and setVar turns into usage.
		nWinSize = Integer.valueOf(val).intValue();
	}

	/**
	 * @return nWinSize を戻します。
	 */
	public int getWinSize() {
		return nWinSize;
	}

	/**
	 * @param val The historyFile to set.
	 */
	public void setHistoryFile(String val) {
		historyFile = val;
	}

	/**
	 * @return historyFile を戻します。
	 */
	public String getHistoryFile() {
		return historyFile;
	}

	void setMaxHist(String val) {
		// Parsing comes first, so non-numeric text fails before the range test; the range is 1 to
		// 1000 inclusive, so 0 and 1001 throw ParamException.
		int nVal = Integer.valueOf(val).intValue();

		if ( nVal >= 1 && nVal <= 1000 ) {
			nMaxHist = nVal;
		} else {
			throw new ParamException("illegal history number:" + val);
		}
	}

	/**
	 * @return nMaxHist を戻します。
	 */
	public int getMaxHist() {
		return nMaxHist;
	}

	void setSaveHist(String val) {
		bSaveHist = getOnOff(val);
	}

	/**
	 * @return bSaveHist を戻します。
	 */
	public boolean isSaveHist() {
		return bSaveHist;
	}

	void setMode(String val) {
		if ( val.equals("vert") ) {
			nMode = MODE_VERT;
		} else if ( val.equals("horz") ) {
			nMode = MODE_HORZ;
		} else {
			throw new ParamException("illegal value :" + val);
		}
	}

	/**
	 * @return nMode を戻します。
	 */
	public int getMode() {
		return nMode;
	}

	void setWithCol(String val) {
		bWithCol = getOnOff(val);
	}

	/**
	 * @return bWithCol を戻します。
	 */
	public boolean isWithCol() {
		return bWithCol;
	}

	void setColLen(String val) {
		// Matching is exact and case-sensitive; only name and data are accepted.
		if ( val.equals("name") ) {
			nColLen = COLLEN_NAME;
		} else if ( val.equals("data") ) {
			nColLen = COLLEN_DATA;
		} else {
			throw new ParamException("illegal value :" + val);
		}
	}

	/**
	 * @return nColLen を戻します。
	 */
	public int getColLen() {
		return nColLen;
	}


	void setColSep(String val) {
		// Text starting with a backslash is read as a two-character escape, so typed backslash-t
		// becomes a tab and backslash-x throws ParamException. Otherwise only the first character
		// counts, so 'ab' stores 'a', and an empty string throws from charAt(0).
		if ( val.charAt(0) == '\\' ) {
			switch ( val.charAt(1) ) {
			case 'f':
				cColSep = '\f';
				break;
			case 'n':
				cColSep = '\n';
				break;
			case 't':
				cColSep = '\t';
				break;
			case '\\':
				cColSep = '\\';
				break;
			default:
				throw new ParamException("illegal value :" + val);
			}
		} else {
			cColSep = val.charAt(0);
		}
	}

	/**
	 * @return cColSep を戻します。
	 */
	public char getColSep() {
		return cColSep;
	}

	void setRowSep(String val) {
		// Same escape rules as setColSep, applied to the row separator.
		if ( val.charAt(0) == '\\' ) {
			switch ( val.charAt(1) ) {
			case 'f':
				cRowSep = '\f';
				break;
			case 'n':
				cRowSep = '\n';
				break;
			case 't':
				cRowSep = '\t';
				break;
			case '\\':
				cRowSep = '\\';
				break;
			default:
				throw new ParamException("illegal value :" + val);
			}
		} else {
			cRowSep = val.charAt(0);
		}
	}

	/**
	 * @return cRowSep を戻します。
	 */
	public char getRowSep() {
		return cRowSep;
	}

	void setFloatFormat(String val) {
		fltfmt = val;
	}

	/**
	 * @return fltfmt を戻します。
	 */
	public String getFloatFormat() {
		return fltfmt;
	}

	void setDateFormat(String val) {
		dtfmt = val;
	}

	/**
	 * @return dtfmt を戻します。
	 */
	public String getDateFormat() {
		return dtfmt;
	}

	void setTimeFormat(String val) {
		tmfmt = val;
	}

	/**
	 * @return tmfmt を戻します。
	 */
	public String getTimeFormat() {
		return tmfmt;
	}

	/**
	 * @return debug を戻します。
	 */
	public boolean isDebug() {
		return debug;
	}

	/**
	 * @param var デバッグモード設定
	 */
	public void setDebug(boolean var) {
		this.debug = var;
	}

	/**
	 * @return debugLevel を戻します。
	 */
	public int getDebugLevel() {
		return debugLevel;
	}

	/**
	 * @param var デバッグレベル設定
	 */
	public void setDebugLevel(String var) {
		try {
			// Parse failures are swallowed, so the previous level stays.
			debugLevel = Integer.valueOf(var).intValue();
		} catch ( Exception e) {}
	}

	/**
	 * キャラクター表示変換
	 * @param cChr キャラクター
	 * @return 文字列
	 */
	private String printChar(char cChr) {
		// Turns tab, newline and form feed back into their backslash spellings so showSet output
		// stays readable; any other char, a backslash included, prints as itself.
		switch (cChr) {
		case '\t':		return "\\t";
		case '\n':		return "\\n";
		case '\f':		return "\\f";
		default:		return String.valueOf(cChr);
		}
	}

	/**
	 * 現在の設定値一覧を表示する
	 */
	private void showSet() {
		// Prints the driver key, or <None>, and the DbInfo fields, then each variable; flags print
		// as on or off and separators go through printChar.
		String key = getDriver();
		if ( key == null ) {
			key = "<None>";
		}
		System.out.println("key     : " + key);
		System.out.println("driver  : " + info.getDriver());
		System.out.println("url     : " + info.getUrl());
		System.out.println("user    : " + info.getUser());

		String enc = info.getEncode();
		if ( enc == null ) {
			enc = "<Default>";
		}
		System.out.println("encode  : " + enc);
		System.out.println("history : " + historyFile);
		System.out.println("");
		System.out.println("var\t\tvalue");
		System.out.println("--------------------------");

		enc = getEncoding();
		if ( enc == null ) {
			enc = "<Default>";
		}
		System.out.println("encoding\t" + enc);
		System.out.println("editor\t\t" + editor);
		System.out.println("less\t\t" + less);
		System.out.println("history\t\t" + nMaxHist);
		System.out.println("savehist\t" + (bSaveHist ? "on" : "off"));
		System.out.println("autocommit\t" + (bAutoCommit ? "on" : "off"));
		System.out.println("trim\t\t" + (trim ? "on" : "off"));
		System.out.println("winsize\t\t" + nWinSize);
		System.out.println("mode\t\t" + (nMode==MODE_VERT ? "vertical" : "horizontal"));
		System.out.println("collen\t\t" + (nColLen==COLLEN_DATA ? "data" : "name"));
		System.out.println("withcol\t\t" + (bWithCol ? "on" : "off"));
		System.out.println("colsep\t\t" + printChar(cColSep));
		System.out.println("rowsep\t\t" + printChar(cRowSep));
		System.out.println("floatfmt\t" + fltfmt);
		System.out.println("datefmt\t\t" + dtfmt);
		System.out.println("timefmt\t\t" + tmfmt);
	}

	/**
	 * 設定値の使い方を表示する
	 */
	private void showUsage() {
		// Lists the keys setVar handles with their accepted values; the constructor also prints it
		// when the property file holds a rejected value.
		System.out.println(":set all");
		System.out.println(":set var=value");
		System.out.println("var\t\tvalue");
		System.out.println("------------------------");
		System.out.println("encoding\tEncoding");
		System.out.println("editor\t\tSQL editor");
		System.out.println("less\t\tResult viewer with gom command.");
		System.out.println("history\t\thistory size (1-1000)");
		System.out.println("savehist\tsave history (on/off)");
		System.out.println("autocommit\tauto commit SQL (on/off)");
		System.out.println("trim\t\ttrim string (on/off)");
		System.out.println("winsize\t\twindow size");
		System.out.println("mode\t\tshow mode (horz/vert)");
		System.out.println("collen\t\tcolumn length (name/data)");
		System.out.println("withcol\t\twith column name to CSV file (on/off)");
		System.out.println("colsep\t\tColumn separator on CSV file");
		System.out.println("rowsep\t\tRow Separator on CSV file");
		System.out.println("floatfmt\tFLOAT print format. Refer to the printf()");
		System.out.println("datefmt\t\tDATE conversion format. Refer to class DateFormat");
		System.out.println("timefmt\t\tTIME conversion format. Refer to class DateFormat");
	}
}
