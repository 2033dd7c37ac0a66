package com.oblavel.doorsbridge.rtf;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.bind.DatatypeConverter;

public class HexUtils {

	/** Hex char table. First 0-9, then a-f. */
	static final byte[] HEX_CHAR_TABLE = {
	    (byte)'0', (byte)'1', (byte)'2', (byte)'3',
	    (byte)'4', (byte)'5', (byte)'6', (byte)'7',
	    (byte)'8', (byte)'9', (byte)'a', (byte)'b',
	    (byte)'c', (byte)'d', (byte)'e', (byte)'f'
	};

	/** Character to Hex table. 0-9, then a-f and A-F; -1 for any other character. */
	static final byte[] CHAR_HEX_TABLE = new byte[256];
	
	static {
		// Every entry not set below stays -1, which marks a character as non-hex.
		for (int i = 0; i < CHAR_HEX_TABLE.length; i++)
			CHAR_HEX_TABLE[i] = -1;
		
		CHAR_HEX_TABLE['0'] = 0;
		CHAR_HEX_TABLE['1'] = 1;
		CHAR_HEX_TABLE['2'] = 2;
		CHAR_HEX_TABLE['3'] = 3;
		CHAR_HEX_TABLE['4'] = 4;
		CHAR_HEX_TABLE['5'] = 5;
		CHAR_HEX_TABLE['6'] = 6;
		CHAR_HEX_TABLE['7'] = 7;
		CHAR_HEX_TABLE['8'] = 8;
		CHAR_HEX_TABLE['9'] = 9;
		CHAR_HEX_TABLE['a'] = 10;
		CHAR_HEX_TABLE['b'] = 11;
		CHAR_HEX_TABLE['c'] = 12;
		CHAR_HEX_TABLE['d'] = 13;
		CHAR_HEX_TABLE['e'] = 14;
		CHAR_HEX_TABLE['f'] = 15;
		CHAR_HEX_TABLE['A'] = 10;
		CHAR_HEX_TABLE['B'] = 11;
		CHAR_HEX_TABLE['C'] = 12;
		CHAR_HEX_TABLE['D'] = 13;
		CHAR_HEX_TABLE['E'] = 14;
		CHAR_HEX_TABLE['F'] = 15;
	}

	/**
	 * Converts a byte array into a lowercase hex string, using ASCII encoding<br>
	 * f.e.:<br>
	 *    in:  [ff], [01], [aa], [10]<br>
	 *    out: ff01aa10<br>
	 *    
	 * @param array input array of bytes
	 * @return hex string - null if failed
	 */
	public static String byteArrToHexString(byte[] array) {
		// A null array throws NullPointerException; an empty one gives an empty string.
		byte[] hex = new byte[2 * array.length];
	    int index = 0;
	    for(byte b : array) {
	       // Masking turns negative bytes into 0..255 so the table index is valid, e.g. (byte) -1
	       // gives "ff".
	       int v = b & 0xFF;
	       hex[index++] = HEX_CHAR_TABLE[v >>> 4];
	       hex[index++] = HEX_CHAR_TABLE[v & 0xF];
	    }
	    
	    // decode using the ASCII table
	    String res = null;
    	try {
			res = new String(hex, "ASCII"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			// On failure the error is only printed and null is returned.
			System.err.println(e);
		}

	    return res;
	}

	/**
	 * Converts a String of hex values into a byte array.<br>
	 * <br>
	 * Example:<br>
	 *  str = "cafe" ==> [ca fe]
	 * 
	 * @param str
	 *            a String with hex values. e.g.:
	 *            "cafe"
	 * @return the bytes represented by the hex string
	 * 
	 */
	public static byte[] hexStringToByteArr(String str) {
		// parseHexBinary throws IllegalArgumentException on odd length or a non-hex character.
		return DatatypeConverter.parseHexBinary(str);
	}

	/**
	 * Builds bytes from hex text fed in pieces; an odd trailing nibble waits in pendingChar, with
	 * 0 meaning none is waiting.
	 */
	public static class HexStringParser {
		private ByteArrayOutputStream buf = new ByteArrayOutputStream();
		private char pendingChar = 0;
		
		public void appendHexString(String str) {
			if (str == null || str.length() == 0)
				return;

			int i = 0;
			if (pendingChar != 0) {
				// Joins the nibble left by the previous call with this call's first character,
				// e.g. "a" then "bc" writes 0xab and leaves 'c' waiting.
				buf.write((byte) (CHAR_HEX_TABLE[pendingChar] << 4 | CHAR_HEX_TABLE[str.charAt(0)]));
				pendingChar = 0;
				i++;
			}

			// get pairs of 2 bytes (hex nibbles)
			for ( ; i < str.length()-1; i += 2) {
				try {
					// A character above 255 indexes past the table; the exception is printed and
					// that pair is skipped.
					buf.write((byte) (CHAR_HEX_TABLE[str.charAt(i)] << 4 | CHAR_HEX_TABLE[str.charAt(i+1)]));
				} catch (Exception e) {
					System.err.println(e);
					continue;
				}
			}
			// With an odd count left, the last character is kept for the next call, e.g. "abc"
			// writes 0xab and keeps 'c'.
			if (i < str.length())
				pendingChar = str.charAt(str.length()-1);
		}

		public void appendHexChar(char ch) {
			if (pendingChar != 0) {
				buf.write((byte) ((CHAR_HEX_TABLE[pendingChar] << 4) | CHAR_HEX_TABLE[ch]));
				pendingChar = 0;
				return;
			}
			
			pendingChar = ch;
		}

		public void clear() {
			buf = new ByteArrayOutputStream();
			pendingChar = 0;
		}
		
		/**
		 * A nibble still waiting in pendingChar is not included.
		 */
		public byte[] getByteArray() {
			return buf.toByteArray();
		}

	}

	/**
	 * @param ch
	 * @return true, if ch between '0' and '9' or 'a' and 'f', case insensitive
	 */
	public static boolean isHexChar(char ch) {
		// A char above 255 throws ArrayIndexOutOfBoundsException.
		if (CHAR_HEX_TABLE[ch] != (byte)-1)
			return true;
		return false;
	}
}
