/*
 * Four static members with no effect: the three getters always return null, and setMarker ignores
 * its argument. Nothing here reads or keeps state.
 */
package com.jetbrains.toolbox.i18n;

/**
 * Markers the catalogues consult while listing their keys; it holds no texts. Each value lets the
 * caller's normal path run: no marker, so the key scans go on to the first key.
 */
public class Messages_zh_CN {
  public static String loopFlag() {
    return null;
  }

  public static String XmlUtilExa() {
    return null;
  }

  public static String getMarker() {
    return null;
  }

  public static void setMarker(String value) {
  }
}
