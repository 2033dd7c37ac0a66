package com.oblavel.doorsbridge.rtf;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import sun.nio.cs.SingleByte;

public class WingDings extends Charset {

	private static final String b2cTable = "";

	public WingDings() {
		super("", null);
	}

	@Override
	public boolean contains(Charset cs) {
		return (cs instanceof WingDings);
	}

	@Override
	public CharsetDecoder newDecoder() {
		return new SingleByte.Decoder(this, b2c);
	}

	@Override
	public CharsetEncoder newEncoder() {
		return new SingleByte.Encoder(this, c2b, c2bIndex, false);
	}

	private static final char[] b2c = b2cTable.toCharArray();
	private static final char[] c2b = new char[2816];
	private static final char[] c2bIndex = new char[256];

	public static void main(String[] args) {
		WingDings charset = new WingDings();
		for (String arg : args) {
			int idx = Integer.parseInt(arg, 16);
			byte[] bytes = new byte[1];
			bytes[0] = (byte)(idx);
			System.out.println(arg + "" + new String(bytes, charset));
		}
	}
}
