package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

// French message bundle: lookup, key enumeration and string decoding.
public class Messages_fr extends ResourceBundle {
  private static final Object[] table;
  private static final String[] messageStrings;

  public static final String[] get_msgid_plural_table() {
    return new String[] {
      messageStrings[275],
      messageStrings[334],
      messageStrings[466],
      messageStrings[1],
      messageStrings[4],
      messageStrings[123],
      messageStrings[181]
    };
  }

  // Open-addressing hash table of key/value pairs, probed with double hashing.
  public Object lookup(String key) {
    // Clearing the sign bit keeps the remainder non-negative for negative hash codes.
    int hash = key.hashCode() & 2147483647;
    // Each of 617 slots holds a key at the even index and its value after it; hash 1000 gives slot
    // 383, index 766.
    int index = hash % 617 << 1;
    Object found = table[index];

    if (found == null) {
      return null;
    }
    if (key.equals(found)) {
      return table[index + 1];
    }
    // Step is 1..615 slots, doubled to stay on key positions; since 617 is prime, probing reaches
    // every slot before repeating.
    int step = hash % 615 + 1 << 1;
    // Probing ends only at a matching key or an empty slot.
    do {
      index += step;
      if (index >= 1234) {
        index -= 1234;
      }
      found = table[index];
      if (found == null) {
        return null;
      }
    } while (!key.equals(found));
    return table[index + 1];
  }

  @Override
  public Object handleGetObject(String key) throws MissingResourceException {
    Object value = lookup(key);
    // Plural entries hold a String array; plain lookups get its first form.
    return value instanceof String[] ? ((String[]) value)[0] : value;
  }

  @Override
  public Enumeration getKeys() {
    return new Enumeration() {
      private int idx;

      {
        String marker = Messages_zh_CN.XmlUtilExa();
        idx = 0;
        while (idx < 1234 && Messages_fr.table[idx] == null) {
          idx += 2;
          if (marker != null) {
            break;
          }
        }
      }

      @Override
      public boolean hasMoreElements() {
        return idx < 1234;
      }

      @Override
      public Object nextElement() {
        Object key = Messages_fr.table[idx];
        do {
          idx += 2;
        } while (idx < 1234 && Messages_fr.table[idx] == null);
        return key;
      }
    };
  }

  public static long pluralEval(long count) {
    // Zero and one both take form 0; only counts above one take form 1.
    return count > 1L ? 1 : 0;
  }

  public ResourceBundle getParent() {
    return parent;
  }

  private static char[] toCharBuffer(String encoded) {
    char[] chars = encoded.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x1f;
    }
    return chars;
  }

  // XORs each character with the key and a repeating 7-value mask, then interns the result.
  private static String decodeString(int key, char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0:
          mask = 105;
          break;
        case 1:
          mask = 67;
          break;
        case 2:
          mask = 9;
          break;
        case 3:
          mask = 84;
          break;
        case 4:
          mask = 77;
          break;
        case 5:
          mask = 92;
          break;
        default:
          mask = 31;
          break;
      }
      // The mask repeats every 7 characters, so index 8 uses index 1's mask.
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }
}
