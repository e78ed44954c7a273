/*
 * Drives `SqlTool.main` in the same JVM by feeding commands through a replaced standard input.
 * Standard output and error are captured into one buffer, and the text is checked for results,
 * messages and prompts. System properties passed to `run` pick the driver, config file, editor and
 * pager, and they are cleared afterwards. The history file is deleted before each test, so event
 * numbers start at 1. One test starts separate JVMs, because the history file it checks only
 * persists between processes.
 */
package jp.co.telranex.sqltool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SqlToolに標準入力からコマンドを与え、出力を確かめるテスト
 */
public class SqlToolTest {
  /**
   * Inputs use "\n", but the tool's output uses the platform separator, so expectations are built
   * with this.
   */
  static final String NL = System.lineSeparator();
  /**
   * The `:set all` output names this path as the history file.
   */
  static final Path HIST = Paths.get("target/test-sqlhist");
  /**
   * Each statement ends with a "go" line, which runs it; this leaves table t with the single row
   * (1, 'a').
   */
  static final String TABLE = "create table t(id int, name varchar(10))\ngo\n"
      + "insert into t values(1, 'a')\ngo\n";

  /**
   * JUnit creates a fresh directory per test, so file names like out.txt never collide between
   * tests.
   */
  @TempDir
  Path dir;

  @BeforeEach
  void clearHistory() throws Exception {
    Files.deleteIfExists(HIST);
  }

  /**
   * SqlTool.mainを実行して標準出力と標準エラーを返す
   * @param input 入力
   * @param props システムプロパティ（名前, 値, ...）
   */
  static String run(String input, String... props) {
    // The originals are kept so the finally block can restore them even when main throws.
    InputStream in = System.in;
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(buf, true);
    // `props` must come in name/value pairs; an odd count would index past the end.
    for (int i = 0; i < props.length; i += 2) {
      System.setProperty(props[i], props[i + 1]);
    }
    try {
      System.setIn(new ByteArrayInputStream(input.getBytes()));
      System.setOut(ps);
      // Errors go into the same buffer, so messages appear in their place among normal output.
      System.setErr(ps);
      SqlTool.main(new String[0]);
    } finally {
      System.setIn(in);
      System.setOut(out);
      System.setErr(err);
      // Clearing the properties lets the next run start from the default configuration.
      for (int i = 0; i < props.length; i += 2) {
        System.clearProperty(props[i]);
      }
    }
    return buf.toString();
  }

  String file(String name) {
    return dir.resolve(name).toString();
  }

  String read(String name) throws Exception {
    return new String(Files.readAllBytes(dir.resolve(name)));
  }

  @Test
  void startConnectsWithDbEnvConfigAndSettings() {
    // With no properties, the default driver entry and the test history path are used.
    String out = run(":set all\n");
    assertTrue(out.contains("url     : jdbc:h2:mem:sqltool"), out);
    assertTrue(out.contains("history : target/test-sqlhist"), out);
    assertTrue(out.contains("timefmt\t\tHH.mm.ss" + NL), out);

    out = run(":set all\n", "sql.driver", "other", "sql.encoding", "UTF-8",
        "sql.editor", "ed", "sql.less", "cat");
    assertTrue(out.contains("key     : other" + NL), out);
    assertTrue(out.contains("url     : jdbc:h2:mem:other"), out);
    assertTrue(out.contains("encoding\tUTF-8" + NL), out);
    assertTrue(out.contains("editor\t\ted" + NL), out);
    assertTrue(out.contains("less\t\tcat" + NL), out);

    // A different config file changes the connection URL. An unknown driver name in that file
    // gives "not found" and no connection details.
    String xml = "src/test/resources/config.xml";
    out = run(":set all\n", "sql.config", xml);
    assertTrue(out.contains("url     : jdbc:h2:mem:xml"), out);
    out = run(":set all\n", "sql.config", xml, "sql.driver", "nope");
    assertTrue(out.contains("name[nope] not found."), out);
    assertFalse(out.contains("url"), out);

    // With `sql.debug` set, a failing statement prints a stack trace whose frames include the
    // tool's packages.
    out = run("select x\ngo\n", "sql.debug", "1");
    assertTrue(out.contains("at jp.co.telranex"), out);
  }

  @Test
  void goPrintsResultsUpdatesAndErrors() {
    // Prompts are printed without a newline and input is not echoed. So the output of the "go"
    // typed at prompt 3 starts right after "3> ".
    String out = run(TABLE + "select bad from t\ngo\nselect * from t\ngo\n"
        + "select 5 as\nvisits\ngo\nquit\n");
    assertTrue(out.contains("(1 rows updated)"), out);
    assertTrue(out.contains("42S22:Column \"BAD\" not found"), out);
    // INTEGER gets width 11 and is right-aligned; varchar(10) gets 10 and is left-aligned.
    assertTrue(out.contains("ID          NAME      " + NL
        + "----------- ----------" + NL
        + "          1 a         " + NL
        + "(1 rows affected)" + NL), out);
    assertTrue(out.contains("3> VISITS "), out);
  }

  @Test
  void govAndVerticalModePrintOneLinePerColumn() {
    String out = run(TABLE + "select * from t\ngov\n");
    // Names are padded to the longest column name ("NAME", 4 characters) before the colon.
    assertTrue(out.contains("ID   : 1" + NL + "NAME : a" + NL), out);
    out = run(TABLE + ":set mode=vert\nselect * from t\ngo\n");
    assertTrue(out.contains("ID   : 1" + NL + "NAME : a" + NL), out);
  }

  @Test
  void gomShowsResultThroughPagerAndRemovesTempFile() throws Exception {
    // Using "cp -t dir" as the pager copies the temporary result file into the test directory. The
    // file's name then shows which temp file must have been deleted afterwards.
    String out = run(TABLE + "select * from t\ngom\n", "sql.less",
        "cp -t " + dir);
    File[] copied = dir.toFile().listFiles();
    assertEquals(1, copied.length, out);
    assertTrue(read(copied[0].getName()).contains("          1 a"), out);
    File temp = new File(System.getProperty("java.io.tmpdir"),
        copied[0].getName());
    assertFalse(temp.exists());
  }

  @Test
  void gotWritesPrintFormToFile() throws Exception {
    String out = run(TABLE + "select * from t\ngot " + file("out.txt") + "\n");
    assertTrue(out.contains("write file [" + file("out.txt") + "]"), out);
    assertEquals("ID          NAME      " + NL + "----------- ----------" + NL
        + "          1 a         " + NL + "(1 rows affected)" + NL,
        read("out.txt"));
  }

  @Test
  void gocWritesCsvWithSeparatorsAndHeader() throws Exception {
    // With the defaults, goc writes a header row and uses a tab between columns and "\n" after
    // each row. The second file uses the custom separators with no header, so it is just "1,a;".
    run(TABLE + "select * from t\ngoc " + file("a.csv") + "\n"
        + ":set colsep=,\n:set rowsep=;\n:set withcol=off\n"
        + "select * from t\ngoc " + file("b.csv") + "\n");
    assertEquals("ID\tNAME\n1\ta\n", read("a.csv"));
    assertEquals("1,a;", read("b.csv"));
  }

  @Test
  void descShowsColumnsOrMetadata() {
    // The (?s) flag lets ".*" cross line breaks, so a pattern can match anywhere in the output.
    String out = run(TABLE + ":set winsize=0\ndesc T\ngo\ndescall T\ngo\n"
        + "desc NOPE\ngo\n");
    assertTrue(out.matches("(?s).*COLUMN_NAME +TYPE_NAME +COLUMN_SIZE "
        + "DECIMAL_DIGITS NULLABLE.*"), out);
    assertTrue(out.matches("(?s).*" + NL + "ID +INTEGER +32 +0 +1" + NL
        + "NAME +CHARACTER VARYING +10 +0 +1" + NL + ".*"), out);
    assertTrue(out.matches("(?s).*TABLE_CAT .*TABLE_NAME .*IS_NULLABLE .*"),
        out);
    assertTrue(out.contains("table [NOPE] not found."), out);
  }

  @Test
  void resetQuitHelpAndComments() {
    // reset drops the unrun "select 1 a", so no column A is printed. An empty "go" and a "#" line
    // leave the prompt at 1. After quit, "select 3 c" never runs.
    String out = run("select 1 a\nreset\ngo\n# comment\nhelp\n"
        + "select 2 b\ngo\nquit\nselect 3 c\ngo\n");
    assertTrue(out.contains(":ver\t\t: show version" + NL), out);
    assertTrue(out.contains(NL + "1> 2> 1> 1> 1> help"), out);
    assertFalse(out.contains("A    "), out);
    assertTrue(out.contains("          2" + NL), out);
    assertFalse(out.contains("C    "), out);
  }

  @Test
  void historyRecallsEvents() {
    // Recalled lines are joined with a trailing space. A recall replaces the buffer rather than
    // adding to it, so "go" after "!1" runs only "select 1 a".
    String out = run("select 1 a\ngo\nselect 2 b\ngo\nhistory\n"
        + "!sel\n!!\n!1\ngo\n!9\n!x\n");
    assertTrue(out.contains("   1: select 1 a " + NL + "   2: select 2 b "
        + NL), out);
    assertTrue(out.contains("1> select 2 b " + NL + "2> 1> select 2 b " + NL
        + "2> 1> select 1 a " + NL + "2> A"), out);
    assertTrue(out.contains("!9: no such event"), out);
    assertTrue(out.contains("!x: no such event"), out);
  }

  @Test
  void historyFileIsKeptAtExitUnlessSavehistOff() throws Exception {
    // A per-run value keeps the check from matching history written by an earlier build.
    String mark = "select " + System.nanoTime() % 1000000 + " x";
    String java = System.getProperty("java.home") + "/bin/java";
    List<String> outs = new ArrayList<String>();
    // Run 1 saves the mark. Run 2 lists it, then turns savehist off before running 999. Run 3
    // proves 999 was not saved.
    String[] inputs = { mark + "\ngo\nquit\n",
        "history\n:set savehist=off\nselect 999 y\ngo\nquit\n", "history\n" };
    for (String input : inputs) {
      Process proc = new ProcessBuilder(java, "-cp",
          System.getProperty("java.class.path"),
          SqlTool.class.getName()).redirectErrorStream(true).start();
      proc.getOutputStream().write(input.getBytes());
      proc.getOutputStream().close();
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] b = new byte[4096];
      // `read` returns -1 at end of stream, which ends the loop once the child closes its output.
      for (int n; (n = proc.getInputStream().read(b)) > 0;) {
        buf.write(b, 0, n);
      }
      proc.waitFor();
      outs.add(buf.toString());
    }
    assertTrue(outs.get(1).contains("   1: " + mark), outs.get(1));
    assertTrue(outs.get(2).contains("   1: " + mark), outs.get(2));
    assertFalse(outs.get(2).contains("999"), outs.get(2));
  }

  @Test
  void viEditsSqlWithEditor() {
    // The editor command replaces the first "1" on each line with "7". "vi !1" edits history event
    // 1, which is already "select 7 a", so it stays the same; "vi !sel" turns "select 21 b" into
    // "select 27 b".
    String out = run("select 1 a\nvi\ngo\nselect 21 b\ngo\nvi !1\nreset\n"
        + "vi !sel\nvi !9\n", "sql.editor", "sed -i s/1/7/");
    assertTrue(out.contains("1> select 7 a " + NL + "2> A"), out);
    assertTrue(out.contains("          7" + NL), out);
    // !1 は編集後の select 7 a（1がないので変わらない）、!sel は select 21 b
    assertTrue(out.contains("1> select 7 a " + NL + "2> 1> 1> select 27 b "),
        out);
    assertTrue(out.contains("can't find history :!9"), out);
  }

  @Test
  void readAndWriteSqlFiles() throws Exception {
    Files.write(dir.resolve("in.sql"), "select 5\n as e\n".getBytes());
    // `:r` joins file lines with spaces. "select 5\n as e\n" becomes "select 5  as e " with two
    // spaces, because the second line starts with one.
    String out = run(":r " + file("in.sql") + "\ngo\n:w " + file("out.sql")
        + "\n:r " + file("none.sql") + "\n");
    assertTrue(out.contains("1> select 5  as e " + NL + "2> E"), out);
    assertTrue(out.contains("can't read file :[" + file("none.sql") + "]"),
        out);
    assertEquals("select 5  as e " + NL, read("out.sql"));
  }

  @Test
  void saveThenLoadRoundTrip() throws Exception {
    String t = "create table t(id int, amt decimal(10,2), d date, s varchar(5))"
        + "\ngo\ninsert into t values(1, 12.50, date '2024-01-02', null)\ngo\n";
    Files.write(dir.resolve("bad.tsv"), "1\t2\n".getBytes());
    // The empty second and last fields load as NULL. The date-only field loads into the DATE
    // column.
    Files.write(dir.resolve("d.tsv"), "2\t\t2024-03-04\t\n".getBytes());
    String out = run(t + ":save T " + file("t.tsv") + "\n"
        + "create table u as select * from t where 1=0\ngo\n"
        + ":load U " + file("t.tsv") + "\n:load NOPE " + file("t.tsv") + "\n"
        + ":load U " + file("bad.tsv") + "\n:load U " + file("d.tsv") + "\n"
        + "select count(*) n from u where id = 1 and amt = 12.5 and "
        + "d = date '2024-01-02' and s is null or d = date '2024-03-04'\ngov\n");
    // The DATE value is saved with a time part, and NULL is saved as an empty field.
    assertEquals("1\t12.50\t2024-01-02 00:00:00\t\n", read("t.tsv"));
    assertTrue(out.contains("(1 rows loaded)"), out);
    assertTrue(out.contains("NOPE not found."), out);
    assertTrue(out.contains("text parse error: line=1 [1\t2]"), out);
    // The count is 2: the saved row matches the first condition and the d.tsv row matches the
    // date.
    assertTrue(out.contains("N : 2" + NL), out);
  }

  @Test
  void setShowsUsageValuesAndReachesConnection() {
    String sets = ":set encoding=UTF-8\n:set editor=ed\n:set less=cat\n"
        + ":set history=50\n:set savehist=off\n:set trim=on\n:set winsize=99\n"
        + ":set mode=vert\n:set collen=data\n:set withcol=off\n:set colsep=,\n"
        + ":set rowsep=\\f\n:set floatfmt=0.0\n:set datefmt=yyyy\n"
        + ":set timefmt=HH\n:set autocommit=on\n";
    String sql = "select autocommit() ac, cast('a' as char(3)) c\ngo\n";
    // The query runs once before the settings and once after, so the two outputs can be compared.
    String out = run(sql + ":set\n:set autocommit=yes\n:set bad=1\n" + sets
        + ":set all\n" + sql);
    assertTrue(out.contains("AC    C  " + NL
        + "----- ---" + NL + "false a  " + NL), out);
    // Splitting gives one more piece than there are occurrences, so the expected count is 3.
    assertEquals(3, out.split("autocommit\tauto commit SQL").length - 1, out);
    assertTrue(out.contains("encoding\tUTF-8" + NL + "editor\t\ted" + NL
        + "less\t\tcat" + NL + "history\t\t50" + NL + "savehist\toff" + NL
        + "autocommit\ton" + NL + "trim\t\ton" + NL + "winsize\t\t99" + NL
        + "mode\t\tvertical" + NL + "collen\t\tdata" + NL + "withcol\t\toff"
        + NL + "colsep\t\t," + NL + "rowsep\t\t\\f" + NL + "floatfmt\t0.0"
        + NL + "datefmt\t\tyyyy" + NL + "timefmt\t\tHH" + NL), out);
    assertTrue(out.contains("AC : true" + NL + "C  : a" + NL), out);
  }

  @Test
  void printFormWidthsAlignmentAndWrapping() {
    String out = run("create table w(id int, name varchar(3), longname "
        + "varchar(2))\ngo\ninsert into w values(12, 'ab', 'x')\ngo\n"
        + "select * from w\ngo\n:set collen=data\n:set winsize=15\n"
        + "select * from w\ngo\n");
    // By default each column is at least as wide as its header, so NAME widens to 4 and LONGNAME
    // to 8.
    assertTrue(out.contains("ID          NAME LONGNAME" + NL
        + "----------- ---- --------" + NL
        + "         12 ab   x       " + NL), out);
    // With collen=data, headers are cut to the column width (NAM, LO). At winsize=15, ID already
    // takes 12 characters, so the other columns wrap into a second block.
    assertTrue(out.contains("ID          " + NL + "NAM LO" + NL
        + "----------- " + NL + "--- --" + NL
        + "         12 " + NL + "ab  x " + NL), out);
  }

  @Test
  void floatAndDateFormats() {
    String sql = "select cast(1.5 as double) d, date '2024-01-02' dt, "
        + "time '10:11:12' tm\ngov\n";
    String out = run(sql + ":set floatfmt=0.0\n:set datefmt=yyyy/MM/dd\n"
        + ":set timefmt=HH.mm\n" + sql);
    // The defaults print a double with nine decimals, a date with a time part, and a time as
    // HH.mm.ss.
    assertTrue(out.contains("D  : 1.500000000" + NL
        + "DT : 2024-01-02 00:00:00" + NL + "TM : 10.11.12" + NL), out);
    assertTrue(out.contains("D  : 1.5" + NL + "DT : 2024/01/02" + NL
        + "TM : 10.11" + NL), out);
  }

  @Test
  void historyNumbersGoOnPastTheLimit() {
    // With history=2 only events 2 and 3 remain. Numbering still counts up, so "!1" is gone while
    // "!3" still works.
    String out = run(":set history=2\nselect 1 a\ngo\nselect 2 b\ngo\n"
        + "select 3 c\ngo\nhistory\n!1\n!3\n");
    assertTrue(out.contains("   2: select 2 b " + NL + "   3: select 3 c "
        + NL), out);
    assertFalse(out.contains("   1: "), out);
    assertTrue(out.contains("!1: no such event"), out);
    assertTrue(out.contains("1> select 3 c " + NL), out);
  }
}
