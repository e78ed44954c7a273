/*
 * Reads the Implementation-Title and Implementation-Version manifest entries for the package of a
 * given class, and returns null for both when the class has no package.
 */
package jp.co.telranex.util.common;

/**
 * クラスを含むjarのマニフェスト情報
 */
public class CmnManifest {
  Package pkg;

  public CmnManifest(Class<?> cls) {
    this.pkg = cls.getPackage();
  }

  /**
   * @return Implementation-Title
   */
  public String getTitle() {
    return pkg == null ? null : pkg.getImplementationTitle();
  }

  /**
   * @return Implementation-Version
   */
  public String getVersion() {
    return pkg == null ? null : pkg.getImplementationVersion();
  }
}
