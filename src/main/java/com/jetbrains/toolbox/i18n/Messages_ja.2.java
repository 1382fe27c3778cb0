package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationManagerImpl;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resource bundle for locale ja.
 */
public class Messages_ja extends ResourceBundle {

    private static final Object table[];

    public static final String[] get_msgid_plural_table() {
        Messages_zh_CN.getMarker();

        String values[] = new String[7];
        values[0] = constants[538];
        values[1] = constants[456];
        values[2] = constants[524];
        values[3] = constants[505];
        values[4] = constants[74];
        values[5] = constants[509];
        values[6] = constants[521];
        if (ApplicationManagerImpl.getMarker() != null) {
            Messages_zh_CN.setMarker("NWmBH");
        }
        return values;
    }

    // Search a String

    public Object lookup(String key) {

        // Clearing the sign bit keeps the modulo result non-negative for negative hash codes.
        int hash_val = key.hashCode() & 0x7fffffff;
        // The table holds key/value pairs in adjacent entries, so a slot number is doubled to get
        // the key's index. For example, a hash of 1000 gives slot 1000 % 617 = 383 and key index
        // 766.
        int idx = (hash_val % 617) << 1;
        {
            Object obj = table[idx];

            if (obj == null)
                return null;
            if (key.equals(obj))
                return table[idx + 1];
        }

        // Double hashing.
        int hash2 = ((hash_val % 615) + 1) << 1;
        // The probe step is 1 to 615 slots and never zero. Because 617 is prime, the probe can
        // reach every slot before repeating.
        for (;;) {
            idx += hash2;
            if (idx >= 1234)
                idx -= 1234;

            Object obj = table[idx];

            // An empty slot ends the probe chain, so the key is absent. The loop ends only if the
            // table has at least one null slot or contains the key.
            if (obj == null)
                return null;
            if (key.equals(obj))
                return table[idx + 1];

        }
    }

    // Implements java.util.ResourceBundle.handleGetObject; inherits javadoc specification.
    @Override
    public Object handleGetObject(String key) throws MissingResourceException {
        Object value = lookup(key);

        // Plural entries are stored as String arrays, and plain lookups return the first form.
        if (value instanceof String[]) return ((String[]) value)[0];
        return value;
    }

    // Implements java.util.ResourceBundle.getKeys.
    @Override
    public Enumeration getKeys() {
        return new Enumeration() {

            private int idx = 0;

            {
                String marker = Messages_zh_CN.getMarker();
                while (idx < 1234 && table[idx] == null) {
                    idx += 2;
                    if (marker != null)
                        break;
                }
            }

            @Override
            public boolean hasMoreElements() {
                return (idx < 1234);
            }

            @Override
            public Object nextElement() {
                Object key = table[idx];

                // Skip empty slots so the next call starts at a real key.
                do
                    idx += 2;
                while (idx < 1234 && table[idx] == null);

                return key;
            }
        };
    }

    /**
     * Every count maps to plural form 0.
     */
    public static long pluralEval(long n) {
        return 0L;
    }

    public ResourceBundle getParent() {
        return parent;
    }

    /**
     * The handlings for the String constants decoder
     */
    private static char[] toCharArray(String str) {
        char[] value = str.toCharArray();

        if (value.length < 2) {
            value[0] ^= 2;
        }

        return value;
    }

    private static String decodeString(int hash, char[] value) {

        char[] HASH_TABLE = {
                107, // 0
                66,  // 1
                118, // 2
                9,   // 3
                33,  // 4
                55,  // 5
                2,   // 6
        };

        for (int i = 0; i < value.length; i++) {
            value[i] ^= (hash ^ HASH_TABLE[i % HASH_TABLE.length]);
        }

        return (new String(value)).intern();
    }

    /**
     * A caching of the index strings
     */
    private static final String[] constants;
}
