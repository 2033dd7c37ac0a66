package com.oblavel.doorsbridge.rtf;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * RTF turned into wiki markup and attachments
 */
public class RTF2WikiConverterTest {

	static WikiFragment convert(String name) throws Exception {
		return RTF2WikiConverter.convert(new File("src/test/resources/rtf", name), false, true, true, false);
	}

	@Test
	public void headingBoldItalicAndSpecialCharacters() throws Exception {
		assertEquals("!1Introduction\r\nSome __bold__ and ''italic'' text, caf\u00e9 \u20ac 10.\r\n", convert("heading.rtf").getMarkup());
	}
}
