/*
 * Defines a single-byte Charset whose decoder and encoder both come from one 256-entry character
 * table. A static initializer derives the reverse lookup arrays from that table once, and each
 * newDecoder or newEncoder call wraps these shared arrays in new SingleByte coder objects. A small
 * main method decodes bytes given as hex arguments.
 */
package com.oblavel.doorsbridge.rtf;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import sun.nio.cs.SingleByte;

public class WingDings extends Charset {

	/**
	 * The characters of the bytes 0x80 to 0xFF, then 0x00 to 0x7F (the order of SingleByte.Decoder):
	 * the Unicode characters of the Wingdings glyphs, U+FFFD where there is none in the BMP.
	 */
	private static final String b2cTable =
		"\u24EA\u2460\u2461\u2462\u2463\u2464\u2465\u2466" +
		"\u2467\u2468\u2469\u24FF\u2776\u2777\u2778\u2779" +
		"\u277A\u277B\u277C\u277D\u277E\u277F\uFFFD\uFFFD" +
		"\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\u00B7\u2022" +
		"\u25AA\u26AA\uFFFD\uFFFD\u25C9\u25CE\uFFFD\u25AA" +
		"\u25FB\uFFFD\u2726\u2605\u2736\u2734\u2739\u2735" +
		"\u2BD0\u2316\u27E1\u2311\u2BD1\u272A\u2730\uFFFD" +
		"\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD" +
		"\uFFFD\uFFFD\uFFFD\u2BB0\u2BB1\u2BB2\u2BB3\u2BB4" +
		"\u2BB5\u2BB6\u2BB7\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD" +
		"\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\u232B\u2326\u2B98" +
		"\u2B9A\u2B99\u2B9B\u2B88\u2B8A\u2B89\u2B8B\uFFFD" +
		"\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD" +
		"\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\u21E6" +
		"\u21E8\u21E7\u21E9\u2B04\u21F3\u2B00\u2B01\u2B03" +
		"\u2B02\uFFFD\uFFFD\uFFFD\u2714\uFFFD\uFFFD\uFFFD" +
		"\000\001\002\003\004\005\006\007" +
		"\010\011\012\013\014\015\016\017" +
		"\020\021\022\023\024\025\026\027" +
		"\030\031\032\033\034\035\036\037" +
		"\u0020\u270F\u2702\u2701\uFFFD\uFFFD\uFFFD\uFFFD" +
		"\uFFFD\u2706\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD" +
		"\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\u231B\uFFFD" +
		"\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\u2707\u270D" +
		"\uFFFD\u270C\uFFFD\uFFFD\uFFFD\u261C\u261E\u261D" +
		"\u261F\uFFFD\u263A\uFFFD\u2639\uFFFD\u2620\uFFFD" +
		"\uFFFD\u2708\u263C\uFFFD\u2744\uFFFD\u271E\uFFFD" +
		"\u2720\u2721\u262A\u262F\u0950\u2638\u2648\u2649" +
		"\u264A\u264B\u264C\u264D\u264E\u264F\u2650\u2651" +
		"\u2652\u2653\uFFFD\uFFFD\u25CF\uFFFD\u25A0\u25A1" +
		"\uFFFD\u2751\u2752\u2B27\u29EB\u25C6\u2756\u2B25" +
		"\u2327\u2BB9\u2318\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD";

	public WingDings() {
		// The null alias set means this charset is known only by its canonical name.
		super("x-Wingdings", null);
	}

	@Override
	public boolean contains(Charset cs) {
		return (cs instanceof WingDings);
	}

	@Override
	public CharsetDecoder newDecoder() {
		// Each call builds a new decoder over the shared b2c array, because coder objects keep
		// state and must not be shared.
		return new SingleByte.Decoder(this, b2c);
	}

	@Override
	public CharsetEncoder newEncoder() {
		return new SingleByte.Encoder(this, c2b, c2bIndex, false);
	}

	private static final char[] b2c = b2cTable.toCharArray();
	private static final char[] c2b = new char[2816];
	private static final char[] c2bIndex = new char[256];

	static {
		SingleByte.initC2B(b2c, null, c2b, c2bIndex);
	}

	public static void main(String[] args) {
		WingDings charset = new WingDings();
		for (String arg : args) {
			// The argument is read as hex: "41" gives 65, while "FF" gives 255 and "1FF" gives
			// 511, which the cast below both turn into byte -1, so only the low eight bits count.
			int idx = Integer.parseInt(arg, 16);
			byte[] bytes = new byte[1];
			bytes[0] = (byte)(idx);
			System.out.println(arg + "" + new String(bytes, charset));
		}
	}
}
