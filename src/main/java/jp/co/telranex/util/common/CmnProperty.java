/*
 * Loads name.properties from the classpath through the class loader and serves string lookups that
 * fall back to a caller default.
 */
package jp.co.telranex.util.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * クラスパス上のプロパティファイル（name.properties）を読む
 */
public class CmnProperty {
  Properties prop = new Properties();

  public CmnProperty(String name) throws IOException {
    InputStream in = CmnProperty.class.getClassLoader()
        .getResourceAsStream(name + ".properties");
    // When no resource is found, prop stays empty, so every getString call returns its default.
    if (in == null) {
      return;
    }
    try {
      prop.load(in);
    } finally {
      in.close();
    }
  }

  /**
   * @param key キー
   * @param def キーがない場合の値
   * @return 設定値
   */
  public String getString(String key, String def) {
    return prop.getProperty(key, def);
  }
}
