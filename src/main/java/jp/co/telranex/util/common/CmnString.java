package jp.co.telranex.util.common;

import java.util.StringTokenizer;

/**
 * 文字列ユーティリティ
 */
public class CmnString {

  /**
   * 区切り文字で文字列を分割する。空のトークンは含まない。
   * @param str 文字列
   * @param delim 区切り文字
   * @return トークンの配列
   */
  public static String[] getStringToken(String str, String delim) {
    StringTokenizer st = new StringTokenizer(str, delim);
    String[] ret = new String[st.countTokens()];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = st.nextToken();
    }
    return ret;
  }
}
