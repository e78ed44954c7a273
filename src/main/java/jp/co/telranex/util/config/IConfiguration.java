package jp.co.telranex.util.config;

import java.util.Iterator;
import java.util.Map;

/**
 * 設定の要素
 */
public interface IConfiguration {

  /**
   * @param name 要素名
   * @return 指定した名前の子要素
   */
  public Iterator<IConfiguration> getChilds(String name);

  /**
   * @return 要素の属性
   */
  public Map<String, String> getAttributes();
}
