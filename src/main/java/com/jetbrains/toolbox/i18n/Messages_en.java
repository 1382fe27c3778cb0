/*
 * Serves English message strings as a ResourceBundle whose text is stored encoded and rebuilt once
 * in the static initializer. Two encoded blocks are split into chunks, each chunk decoded into
 * stringTable, and keys and values are then laid into a ten-slot table as pairs at even and odd
 * indices. lookup hashes a key straight to one pair, handleGetObject unwraps plural entries, and
 * getKeys walks the occupied key slots.
 */
package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_en extends ResourceBundle {
	private static final String[] stringTable;
	private static final Object[] table;
	
	// decode the encoded string blocks, then fill the hashed key/value table
	static {
		// Seven slots, filled in order through stringIndex: one string from the first block and
		// the rest from the second.
		String[] decoded = new String[7];
		int stringIndex = 0;
		
		// first block, chunks decoded with key 35
		String src = "gIz1U\033QU\031e`\\R]GPr4\001\011\016O\0270~";
		int src_length = "gIz1U\033QU\031e`\\R]GPr4\001\011\016O\0270~"
				.length();
		char chunkLength = '\u0019';
		int v = -1;
		// Each chunk's length is the char just before it, except the first, which is fixed.
		// Example: v becomes 0, the whole 25-char block is one chunk, v reaches 25 and the loop
		// ends.
		while (true) {
			v++;
			String substr = src.substring(v, v + chunkLength);
			decoded[stringIndex++] = decodeString(35, toXorChars(substr));
			if ((v += chunkLength) >= src_length)
				break;
			chunkLength = src.charAt(v);
		}
		
		// second block, chunks decoded with key 117
		src = "\037_5&\003K\006\010O=v\023E\035\001O,i\000J\005\013\016,c\023\032\037_5&\003K\006\010O=v\023E\035\001O,i\000J\005\013\016,c\023\033\037_5&\003K\006\010O=v\023E\035\001\034hb\030S\007\010\000)b\022@S'\000&r\022J\035I;1v\022\036I\020\0120rXT\005\005\006&=WG\001\005\035;c\003\031<0)e>}t\005\021\035)jZb\006\026\002;<WJ\031\010\032:g\033WTVThv\033Q\033\005\003u.\031\004HYOy/L.\0311\037,g\003M\007\003O36\012\004\013\021\006$bW_X\031Af(\033\037_5&\003K\006\010O=v\023E\035\001\034hb\030S\007\010\000)b\022@";
		src_length = "\037_5&\003K\006\010O=v\023E\035\001O,i\000J\005\013\016,c\023\032\037_5&\003K\006\010O=v\023E\035\001O,i\000J\005\013\016,c\023\033\037_5&\003K\006\010O=v\023E\035\001\034hb\030S\007\010\000)b\022@S'\000&r\022J\035I;1v\022\036I\020\0120rXT\005\005\006&=WG\001\005\035;c\003\031<0)e>}t\005\021\035)jZb\006\026\002;<WJ\031\010\032:g\033WTVThv\033Q\033\005\003u.\031\004HYOy/L.\0311\037,g\003M\007\003O36\012\004\013\021\006$bW_X\031Af(\033\037_5&\003K\006\010O=v\023E\035\001\034hb\030S\007\010\000)b\022@"
				.length();
		// Same chunk layout as the first block, but the first chunk is 26 chars and key 117 is
		// used.
		chunkLength = '\u001a';
		v = -1;
		while (true) {
			v++;
			String substr = src.substring(v, v + chunkLength);
			decoded[stringIndex++] = decodeString(117, toXorChars(substr));
			if ((v += chunkLength) >= src_length)
				break;
			chunkLength = src.charAt(v);
		}
		stringTable = decoded;
		
		// populate table based on stringTable
		Object[] entries = new Object[10];
		entries[0] = "";
		entries[1] = stringTable[4];
		entries[2] = stringTable[0];
		entries[3] = stringTable[5];
		entries[8] = stringTable[1];
		entries[9] = new String[] { stringTable[2], stringTable[3] };
		table = entries;
	}
	
	/**
	 * A one-char chunk gets an extra XOR with 28 before decodeString runs.
	 */
	private static char[] toXorChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length < 2)
			chars[0] ^= 28;//'\034';
		return chars;
	}
	/**
	 * XORs each char in place with the key combined with a mask that repeats every seven
	 * positions; e.g. index 8 gives 8 % 7 = 1, so mask 26. Interning lets equal decoded strings
	 * share one instance.
	 */
	private static String decodeString(int xor, char[] chars) {
		int i;
		for (i = 0; i < chars.length; i++) {
			chars[i] ^= xor ^ ((i % 7 == 0) ? 17 : // '\021'
							   (i % 7 == 1) ? 26 : // '\032'
							   (i % 7 == 2) ? 61 : // '='
							   (i % 7 == 3) ? 115 : // 's'
							   (i % 7 == 4) ? 2 : // '\002'
							   (i % 7 == 5) ? 81 : // 'Q'
											 28); // '\034'
		}
		return new String(chars).intern();
	}
	
	public Object lookup(String key) {
		// Probes one pair only: the non-negative hash modulo 5, doubled, is the key index.
		// Example: hash 7 gives 7 % 5 = 2, key at 4, value at 5. An empty or different key returns
		// null, with no further probing.
		int v = (((key.hashCode() & 0x7fffffff) % 5) << 1);
		Object found = table[v];
		if (found != null && key.equals(found))
			return table[v+1];
		return null;
	}
	
	@Override
	public Object handleGetObject(String key) throws MissingResourceException {
		Object value = lookup(key);
		// Plural entries are String arrays and yield their first element; other values, including
		// null for unknown keys, pass through.
		return (value instanceof String[] ? ((String[]) value)[0] : value);
	}
	
	@Override
	public Enumeration getKeys() {
		final Object[] table = Messages_en.table;
		// Walks even key slots in index order, skipping null ones; the current table yields the
		// keys at indices 0, 2 and 8.
		return new Enumeration() {
			private int idx;
			{
				String flag = Messages_zh_CN.loopFlag();
				idx = 0;
				// Moves idx to the first non-null key slot before any element is requested.
				while (idx < 10 && table[idx+0] == null) {
					idx += 2;
					if (flag != null)
						break;
				}
			}
			@Override
			public boolean hasMoreElements() {
				return idx < 10;
			}
			@Override
			public Object nextElement() {
				Object key = table[idx];
				// Skipping empty pairs here makes hasMoreElements false exactly when no keys
				// remain.
				do idx += 2; while (idx < 10 && table[idx+0] == null);
				return key;
			}
		};
	}
	
	/**
	 * Exposes the inherited parent bundle used for fallback lookups.
	 */
	public ResourceBundle getParent() {
		return parent;
	}
	
	public static final String[] get_msgid_plural_table() {
		// Builds a new one-element array on each call from the last decoded string.
		return new String[] { stringTable[6] };
	}
	public static long pluralEval(long n) {
		// Form 0 for exactly one, form 1 otherwise; e.g. n = 0 or n = 5 returns 1.
		return (long) (n != 1 ? 1 : 0);
	}
}
