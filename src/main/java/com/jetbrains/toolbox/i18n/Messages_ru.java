/*
 * Serves messages as a ResourceBundle backed by a static open-addressed hash table, where each key
 * sits in an even slot and its value in the next slot. lookup probes that table, handleGetObject
 * unwraps plural arrays to their first form, and getKeys walks the even slots. pluralEval picks
 * which plural form index a count needs.
 */
package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_ru extends ResourceBundle {
  /**
   * 617 key/value pairs. Null key slots end a probe chain, so removing entries would break lookups
   * of keys placed after them.
   */
  private static final Object[] table = new Object[1234];
  private static final String[] messages = new String[569];

  public static final String[] get_msgid_plural_table() {
    return new String[] {
      messages[494], messages[248], messages[208], messages[292], messages[276], messages[488], messages[496]
    };
  }

  public Object lookup(String key) {
    // Masking the sign bit keeps the index non-negative. A key whose masked hash gives 5 modulo
    // 617 starts at slot 10.
    int i = (key.hashCode() & Integer.MAX_VALUE) % 617 << 1;
    Object found = table[i];
    if (found == null)
      return null; 
    if (key.equals(found))
      return table[i + 1]; 
    // The step is even and at least 2, so probing stays on key slots. With a masked hash of 5
    // modulo 615, the step is 12.
    int j = ((key.hashCode() & Integer.MAX_VALUE) % 615 + 1 << 1);
    do {
      i += j;
      if (i >= 1234)
        i -= 1234; 
      found = table[i];
      if (found == null)
        return null; 
    } while (!key.equals(found));
    return table[i + 1];
  }

  @Override
  public Object handleGetObject(String key) throws MissingResourceException {
    Object value = lookup(key);
    // String[] values hold plural forms, and only the first form is returned here.
    return (value instanceof String[]) ? ((String[])value)[0] : value;
  }

  @Override
  public Enumeration getKeys() {
    return new Enumeration() {
        private int idx;
      
        {
          String stopAfterFirst = Messages_zh_CN.XmlUtilExa();
          this.idx = 0;
          // Skip empty slots; a non-null marker stops the scan after one step.
          while (this.idx < 1234 && Messages_ru.table[this.idx] == null) {
            this.idx += 2;
            if (stopAfterFirst != null)
              break;
          }
        }

        @Override
        public boolean hasMoreElements() {
          return (this.idx < 1234);
        }
        
        @Override
        public Object nextElement() {
          Object key = Messages_ru.table[this.idx];
          this.idx += 2;
          // This moves past empty key slots, so hasMoreElements turns false once no keys remain.
          for (; this.idx < 1234 && Messages_ru.table[this.idx] == null; this.idx += 2);
          return key;
        }
      };
  }
  
  /**
   * Returns 0 for 1 and 21, 1 for 3, and 2 for 11 or 5. A negative count gives a negative
   * remainder and so yields 3.
   */
  public static long pluralEval(long count) {
    return ((count % 10L == 1L && count % 100L != 11L) ? 0 : ((count % 10L >= 2L && count % 10L <= 4L && (count % 100L < 12L || count % 100L > 14L)) ? 1 : ((count % 10L == 0L || (count % 10L >= 5L && count % 10L <= 9L) || (count % 100L >= 11L && count % 100L <= 14L)) ? 2 : 3)));
  }
  
  public ResourceBundle getParent() {
    return this.parent;
  }
  
  private static char[] toScrambledChars(String paramString) {
    char[] arrayOfChar = paramString.toCharArray();
    if (arrayOfChar.length < 2)
      arrayOfChar[0] = (char)(arrayOfChar[0] ^ 0x12);
    return arrayOfChar;
  }

  // XORs each char in place with the key and a 7-step rolling mask, then interns the result.
  private static String xorDecode(int paramInt, char[] paramArrayOfChar) {
    for (int i = 0; i < paramArrayOfChar.length; i++) {
      int k;
      switch (i % 7) {
        case 0:
          k = 123;
          break;
        case 1:
          k = 83;
          break;
        case 2:
          k = 16;
          break;
        case 3:
          k = 22;
          break;
        case 4:
          k = 66;
          break;
        case 5:
          k = 20;
          break;
        default:
          k = 18;
          break;
      }
      paramArrayOfChar[i] = (char)(paramArrayOfChar[i] ^ (paramInt ^ k));
    }
    // Interning makes equal decoded strings share one instance.
    return new String(paramArrayOfChar).intern();
  }
}
