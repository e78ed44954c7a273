/*
 * Holds JDBC connection settings read from a ResourceBundle, optionally under a key prefix, or
 * from the attributes of a configuration element; DbAccess.connect uses driver, url, user and
 * password.
 */
package jp.co.telranex.util.db;

import java.util.Map;
import java.util.ResourceBundle;

import jp.co.telranex.util.config.IConfiguration;

/**
 * DB接続情報
 */
public class DbInfo {
  String driver = null;
  String url = null;
  String user = null;
  String password = null;
  String encode = null;

  /**
   * @param prop driver, url, user, password, encode を持つリソース
   */
  public DbInfo(ResourceBundle prop) {
    this(prop, null);
  }

  /**
   * @param prop リソース
   * @param key 接続名（key.driver などを読む）
   */
  public DbInfo(ResourceBundle prop, String key) {
    // With key "main" the keys read are main.driver, main.url and so on, while a null key reads
    // driver and url directly. ResourceBundle.getString throws MissingResourceException when any
    // of the four required keys is absent, whereas encode is optional and stays null.
    String pre = (key == null) ? "" : key + ".";
    driver = prop.getString(pre + "driver");
    url = prop.getString(pre + "url");
    user = prop.getString(pre + "user");
    password = prop.getString(pre + "password");
    if (prop.containsKey(pre + "encode")) {
      encode = prop.getString(pre + "encode");
    }
  }

  /**
   * @param config 属性に driver, url, user, password, encode を持つ要素
   */
  public DbInfo(IConfiguration config) {
    Map<String, String> attrs = config.getAttributes();
    driver = attrs.get("driver");
    url = attrs.get("url");
    user = attrs.get("user");
    password = attrs.get("password");
    // A missing attribute, including a required one, comes back from the map as null and is not
    // checked here.
    encode = attrs.get("encode");
  }

  public String getDriver() {
    return driver;
  }

  public String getUrl() {
    return url;
  }

  public String getUser() {
    return user;
  }

  public String getPassword() {
    return password;
  }

  public String getEncode() {
    return encode;
  }
}
