/*
 * Converts sample RTF files and compares the markup with exact expected strings, covering
 * headings, styles, tables, lists, pictures, embedded objects, links, borders, symbols and code
 * pages. Pictures and objects are saved as files beside the converted copy. They are returned as
 * attachments keyed by file name, each value being the temporary folder's name plus the file.
 * Plain text conversion and the main methods that print their results are checked as well.
 */
package com.oblavel.doorsbridge.rtf;

import static org.junit.Assert.assertEquals;

import com.oblavel.codebeamer.security.EnDecrypt;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RTF turned into wiki markup and attachments, or into plain text
 */
public class RTF2WikiConverterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A copy of the test RTF file, as the pictures and objects are saved beside it */
	File copy(String name) throws Exception {
		File rtf = new File(folder.getRoot(), name);
		FileUtils.copyFile(new File("src/test/resources/rtf", name), rtf);
		return rtf;
	}

	WikiFragment convert(String name) throws Exception {
		// These flags give attachment markup, and previewsLinkTheirSource sets the first two the
		// other way to get Image src links instead.
		return RTF2WikiConverter.convert(copy(name), false, true, true, false);
	}

	Map<String, String> attachments(String... names) {
		// Builds the expected attachments, mapping each name to the temporary folder's name, a
		// slash and the name.
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String name : names) {
			result.put(name, folder.getRoot().getName() + "/" + name);
		}
		return result;
	}

	@Test
	public void headingBoldItalicAndSpecialCharacters() throws Exception {
		// Lines end in CRLF: !1 marks the heading, double underscores mark bold and two
		// apostrophes mark italic, while é and € stay as characters.
		assertEquals("!1Introduction\r\nSome __bold__ and ''italic'' text, caf\u00e9 \u20ac 10.\r\n", convert("heading.rtf").getMarkup());
	}

	@Test
	public void tableWithHeaderMergedCellsAndNestedTable() throws Exception {
		// Header cells carry their width, bold weight and grey background in a style prefix.
		String header = "|(width:125px;font-weight:bold;background-color:#c0c0c0;)";
		// A cell spanning two columns is 250px and is followed by |<, a cell merged from above
		// continues with |^, and the nested table appears inside its outer cell.
		assertEquals("Before the table\\\\\r\n[{Table\n\r\n"
				+ header + "Name\r\n" + header + "Value\r\n" + header + "Note\r\n\r\n"
				+ "|(width:250px;)Merged\r\n|<\r\n|(width:125px;background-color:#ffff00;vertical-align:middle;text-align:center;)Centered\r\n\r\n"
				+ "|(width:125px;)Outer\r\n|(width:125px;)\r\n[{Table\n\r\n|(width:175px;)N1\r\n|(width:50px;)N2\r\n}]\r\n|^\r\n}]\r\n"
				+ "After the table\r\n", convert("table.rtf").getMarkup());
		// a row without cells beside a row with cell boundaries
		RTFTable table = new RTFTable();
		RTFTable.Cell cell = new RTFTable.Cell(0, 1);
		cell.setCellX(1440);
		table.addRow(new RTFTable.Row(Arrays.asList(cell)));
		table.addRow(new RTFTable.Row(Collections.<RTFTable.Cell>emptyList()));
		// Spans are prepared over both rows, and the row without cells must leave the other row's
		// cell width intact.
		table.prepareSpans();
		// The expected widths fit 16 twips per pixel: 1440 / 16 = 90 here, and 1500 / 16 = 93.75
		// rounds to the 94 below.
		assertEquals(90, cell.getWidth());
	}

	@Test
	public void numberedAndBulletedListsOfTwoLevels() throws Exception {
		// Nesting depth shows as a repeated # or * character.
		assertEquals("Steps:\r\n# First\r\n## First detail\r\n# Second\r\nNotes:\r\n* Point\r\n** Sub point\r\nEnd\r\n", convert("list.rtf").getMarkup());
	}

	@Test
	public void pngAndMetafilePicturesAreAttached() throws Exception {
		WikiFragment result = convert("pictures.rtf");
		// Pictures are named after the RTF file and their order, and the metafile keeps its own
		// file, linked from its PNG rendering.
		assertEquals("A logo: [!pictures-1.png!]\\\\\r\nA drawing: [pictures-2.wmf|!pictures-2.png!]\r\n", result.getMarkup());
		assertEquals(attachments("pictures-1.png", "pictures-2.wmf", "pictures-2.png"), result.getAttachments());
		// the metafile rendered at its goal size, 1500 x 750 twips
		BufferedImage preview = ImageIO.read(new File(folder.getRoot(), "pictures-2.png"));
		assertEquals(94, preview.getWidth());
		// Pixel 47, 23 lies in the middle of the 94 pixel wide rendering.
		assertEquals(0xff3c78b5, preview.getRGB(47, 23));
	}

	@Test
	public void embeddedDocumentWithItsMetafilePreview() throws Exception {
		WikiFragment result = convert("object.rtf");
		// The embedded document is saved under its own name and linked from its preview image.
		assertEquals("Attached: [notes.txt|!object-1.png!]", result.getMarkup());
		assertEquals(attachments("notes.txt", "object-1.png"), result.getAttachments());
		assertEquals("Release notes\r\n", FileUtils.readFileToString(new File(folder.getRoot(), "notes.txt"), "UTF-8"));
		assertEquals(0xff00ff00, ImageIO.read(new File(folder.getRoot(), "object-1.png")).getRGB(47, 23));
		// a picture with a preview of its own type keeps the picture
		assertEquals(attachments("picture-1.png"), convert("picture.ole").getAttachments());
		assertEquals(0xffff0000, ImageIO.read(new File(folder.getRoot(), "picture-1.png")).getRGB(0, 0));
		// a file named without its folder, as the command is given one in the working folder
		FileUtils.copyFile(new File("src/test/resources/rtf/object.rtf"), new File("object.rtf"));
		try {
			assertEquals("Attached: [notes.txt|!object-1.png!]", RTF2WikiConverter.convert(new File("object.rtf"), false, true, true, true).getMarkup());
		} finally {
			for (String name : new String[] { "object.rtf", "notes.txt", "object-1.png" }) {
				FileUtils.deleteQuietly(new File(name));
			}
		}
	}

	@Test
	public void previewsLinkTheirSource() throws Exception {
		// With the first two flags swapped, each picture is shown by an Image plugin with its
		// source path, and the metafile is no longer linked.
		assertEquals("A logo: [{Image src='" + folder.getRoot().getName() + "/pictures-1.png' }]\\\\\r\nA drawing: [{Image src='"
				+ folder.getRoot().getName() + "/pictures-2.png' }]\r\n", RTF2WikiConverter.convert(copy("pictures.rtf"), true, false, true, false).getMarkup());
	}

	@Test
	public void hyperlinkBordersAndQuotes() throws Exception {
		assertEquals("See [the documentation|http://www.example.com/doc] for details.", convert("link.rtf").getMarkup());
		// A bordered paragraph becomes a %%information block, a quote starts with >, and an indent
		// becomes 36px of left padding.
		assertEquals("%%information\r\nImportant information\r\n%!\r\nPlain text\r\n>A quoted remark\r\nEnd\r\n\r\n"
				+ "%%(padding-left:36px;)\r\nIndented\\\\\r\n%!", convert("border.rtf").getMarkup());
	}

	@Test
	public void wingdingsSymbolsAndCyrillicCodePage() throws Exception {
		// Wingdings characters come out as Unicode symbols, and text in the Cyrillic code page
		// comes out as Cyrillic letters.
		assertEquals("Check \u2714 done \u263a and \u2b8a\\\\\r\n\u041f\u0440\u0438\u0432\u0435\u0442\r\n", convert("symbols.rtf").getMarkup());
	}

	@Test
	public void plainTextKeepsItsLinesUnlessSingleLine() throws Exception {
		// With lines kept they are joined by a bare LF, and otherwise they are joined with nothing
		// between them.
		assertEquals("Steps:\nFirst\nFirst detail\nSecond\nNotes:\nPoint\nSub point\nEnd", RTF2TextConverter.convert(copy("list.rtf"), false, true).getMarkup());
		assertEquals("Steps:FirstFirst detailSecondNotes:PointSub pointEnd", RTF2TextConverter.convert(copy("list.rtf"), false, false).getMarkup());
	}

	@Test
	public void theCommandsPrintTheirResults() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured as UTF-8 so the symbols survive, and the finally block restores the
		// console whatever fails.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			RTF2WikiConverter.main(new String[] { copy("link.rtf").getPath() });
			WingDings.main(new String[] { "fc", "4a" });
			EnDecrypt.main(new String[] { "aGVsbG8=" });
		} finally {
			System.setOut(out);
		}
		// The printed lines come in order: the input path and its markup, each code with its
		// symbol, then the EnDecrypt line, with \R splitting on any line break.
		assertEquals(Arrays.asList(new File(folder.getRoot(), "link.rtf").getPath(), "See [the documentation|http://www.example.com/doc] for details.", "fc\u2714", "4a\u263a", "<hello> <YUdWc2JHOD0=>"),
				Arrays.asList(printed.toString("UTF-8").split("\\R")));
	}
}
