/*
 * Wraps a StringBuilder with chaining append and delete, plus a setLength that pads with spaces or
 * truncates to a fixed width, aligned left or right.
 */
package jp.co.telranex.util.common;

/**
 * 桁合わせ付きの文字列バッファ
 */
public class CmnStringBuffer {
  StringBuilder buf;

  public CmnStringBuffer() {
    buf = new StringBuilder();
  }

  public CmnStringBuffer(String str) {
    buf = new StringBuilder(str);
  }

  public CmnStringBuffer append(String str) {
    buf.append(str);
    return this;
  }

  public CmnStringBuffer delete(int nStart, int nEnd) {
    buf.delete(nStart, nEnd);
    return this;
  }

  public int length() {
    return buf.length();
  }

  /**
   * 左詰めで指定の長さにする（空白で埋める、または切り詰める）
   * @param nLen 長さ
   */
  public void setLength(int nLen) {
    setLength(nLen, true);
  }

  /**
   * 指定の長さにする（空白で埋める、または切り詰める）
   * @param nLen 長さ
   * @param bLeft true:左詰め false:右詰め
   */
  public void setLength(int nLen, boolean bLeft) {
    // Text that is already long enough is cut from the end whatever bLeft is; for example,
    // "abcdef" with nLen 4 becomes "abcd".
    if (buf.length() >= nLen) {
      buf.setLength(nLen);
      return;
    }
    StringBuilder pad = new StringBuilder();
    // Adds spaces until pad plus text reach nLen; "ab" with nLen 5 gets three spaces, giving "ab
    // " or "   ab".
    while (pad.length() + buf.length() < nLen) {
      pad.append(' ');
    }
    if (bLeft) {
      buf.append(pad);
    } else {
      buf.insert(0, pad);
    }
  }

  public String toString() {
    return buf.toString();
  }
}
