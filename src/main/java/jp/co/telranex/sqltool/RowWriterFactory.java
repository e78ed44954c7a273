/*
 * Builds row writers on PrintWriters over standard output, a named file, a given stream or a
 * temporary file, choosing the writer class from the mode parameter and attaching a finisher that
 * suits the target. Output is wrapped in a BufferedWriter using the encoding from the parameters,
 * or the platform default. When a file cannot be opened, a message goes to standard output, and
 * the file-based and temporary-file create methods then return null, so callers must check for it.
 */
package jp.co.telranex.sqltool;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * IRowWriterを作成するクラス
 */
public class RowWriterFactory {
  ToolParam prm = null;

  public RowWriterFactory(ToolParam prm) {
    this.prm = prm;
  }

  /**
   * Opens a plain PrintStream on a file without the encoding setup, returning null after printing
   * a message if the file cannot be opened.
   */
  protected PrintStream getStream(String file) {
    PrintStream ps = null;
    try {
      ps = new PrintStream(new FileOutputStream(file));
      System.out.println("write file [" + file + "]");
      return ps;
    }
    catch (IOException ex) {
      System.out.println("can't write file :[" + file + "]");
    }

    return null;
  }

  /**
   * ライターを取得する。
   * @return PrintWriter
   */
  private PrintWriter getWriter(OutputStream os) {
    PrintWriter pw = null;
    String enc = prm.getEncoding();
    OutputStreamWriter ow = null;
    // A null encoding uses the platform default; an unknown name is reported and falls back to the
    // same default rather than failing.
    if (enc == null) {
      ow = new OutputStreamWriter(os);
    }
    else {
      try {
        ow = new OutputStreamWriter(os, enc);
      }
      catch (UnsupportedEncodingException ue) {
        System.out.println("Illegal Encoding [" + enc + "]");
        ow = new OutputStreamWriter(os);
      }
    }
    // Because of buffering, nothing reaches the target until a flush or close, which NullFinisher
    // and MoreFinisher perform in endPrint.
    pw = new PrintWriter(new BufferedWriter(ow));
    return pw;
  }

  /**
   * ライターを取得する。
   * @return PrintWriter
   */
  private PrintWriter getWriter(String file) {
    PrintWriter pw = null;
    try {
      // FileNotFoundException is an IOException, so an unwritable path is caught below and null is
      // returned.
      FileOutputStream fo = new FileOutputStream(file);
      pw = getWriter(fo);
      System.out.println("write file [" + file + "]");
    }
    catch (IOException ie) {
      System.out.println("can't write file :[" + file + "]");
    }
    return pw;
  }


  /**
   * 標準出力に結果を出力するWriterを作成
   * @return IRowWriter
   */
  public IRowWriter createStdoutWriter() {
    IRowWriter writer = null;
    PrintWriter pw = getWriter(System.out);

    if (pw != null) {

      // Standard-output writers follow the mode like file writers but get a NullFinisher, so
      // endPrint flushes without closing System.out.
      writer = createPrintWriter(pw);

      NullFinisher fin = new NullFinisher(prm, pw);

      writer.setFinisher(fin);
    }
    return writer;
  }

  /**
   * 標準出力に縦方向に出力するWriterを作成
   * @return IRowWriter
   */
  public IRowWriter createVerticalWriter() {
    IRowWriter writer = null;
    PrintWriter pw = getWriter(System.out);

    if (pw != null) {

      // Always vertical, whatever the mode.
      writer = new VerticalRowWriter(prm, pw);

      NullFinisher fin = new NullFinisher(prm, pw);

      writer.setFinisher(fin);
    }
    return writer;
  }

  /**
   * ファイルに結果を出力するWriterを作成
   * @return IRowWriter
   */
  public IRowWriter createPrintWriter(String file) {
    IRowWriter writer = null;
    PrintWriter pw = getWriter(file);

    if (pw != null) {
      // Writers for a named file keep the default finisher set by the row writer constructor.
      writer = createPrintWriter(pw);
    }
    return writer;
  }

  /**
   * ファイルに結果を出力するWriterを作成
   * @return IRowWriter
   */
  public IRowWriter createPrintWriter(PrintWriter pw) {
    IRowWriter writer = null;
    if (pw != null) {

      // 行指向
      if (prm.getMode() == ToolParam.MODE_HORZ) {

        writer = new PrintRowWriter(prm, pw);
      }
      // 縦指向
      else {

        writer = new VerticalRowWriter(prm, pw);
      }

    }

    return writer;
  }

  /**
   * CSVをファイルに出力するWriterを作成
   * @return IRowWriter
   */
  public IRowWriter createCsvWriter(PrintStream ps) {
    IRowWriter writer = null;
    PrintWriter pw = getWriter(ps);
    if (pw != null) {

      writer = new CsvRowWriter(prm, pw);
    }

    return writer;
  }

  /**
   * CSVをファイルに出力するWriterを作成
   * @return IRowWriter
   */
  public IRowWriter createCsvWriter(String file) {
    IRowWriter writer = null;
    PrintWriter pw = getWriter(file);
    if (pw != null) {

      // CSV writers keep the default finisher from AbstractRowWriter.
      writer = new CsvRowWriter(prm, pw);
    }

    return writer;
  }

  /**
   * 一時ファイルにPRINT形式で結果を出力するWriterを作成
   * @return IRowWriter
   */
  public IRowWriter createMoreWriter() {
    IRowWriter writer = null;

    File file = null;
    PrintWriter pw = null;
    try {
      // The temporary file goes in the default temp directory with the prefix "sql." and the
      // suffix ".tmp"; MoreFinisher deletes it after paging.
      file = File.createTempFile("sql.", ".tmp");
      pw = getWriter(new FileOutputStream(file));
    }
    catch (IOException ex) {
      System.out.println("can't create temp file :[" + file + "]");
    }

    // If the temporary file cannot be created or opened, pw stays null and null is returned.
    if (pw != null) {

      writer = createPrintWriter(pw);

      // MoreFinisher gets the same writer and file so it can close the stream before the pager
      // reads the file.
      MoreFinisher fin = new MoreFinisher(prm, pw, file);

      writer.setFinisher(fin);
    }

    return writer;
  }


}
