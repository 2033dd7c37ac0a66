package com.oblavel.doorsbridge.rtf;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Reads RTF into a {@link StyledDocument}: one paragraph element per RTF paragraph, whose
 * character runs carry the text attributes, and the paragraph and character styles of the
 * stylesheet as named {@link Style}s that the paragraphs and runs resolve to.
 */
public class RTFReader {

	public static final Logger logger = Logger.getLogger(RTFReader.class);

	/** The beginnings of the (lower case) style names of numbered headings, e.g. "heading 1" */
	public static final String[] HEADING_STYLE_ALIASES = { "heading", "\u00fcberschrift", "titre", "t\u00edtulo", "titolo", "kop", "c\u00edmsor", "nadpis" };

	/** The Cyrillic code page */
	public static final String CS_MS1251 = "windows-1251";

	/** The default ANSI code page */
	public static final String CS_MS1252 = "windows-1252";

	/**
	 * A paragraph or table cell border
	 */
	public static class Border {

		/** The RTF border styles */
		public static enum BorderStyle {
			NONE("brdrnone"),
			SINGLE_THICKNESS("brdrs"),
			DOUBLE_THICKNESS("brdrth"),
			SHADOWED("brdrsh"),
			DOUBLE("brdrdb"),
			DOTTED("brdrdot"),
			DASHED("brdrdash"),
			HAIRLINE("brdrhair");

			public final String RTFKeyword;
			BorderStyle(String RTFKeyword) { this.RTFKeyword = RTFKeyword; }
		}

		private BorderStyle style;
		private Color color;

		public Border(BorderStyle style, Color color) {
			this.style = style;
			this.color = color;
		}

		public BorderStyle getStyle() {
			return style;
		}

		public Color getColor() {
			return color;
		}
	}

	/**
	 * Where the text and control words of a group go
	 */
	protected static class Destination {

		/**
		 * @param state the state of the new group
		 * @return the destination of a group opened inside this one
		 */
		protected Destination group(State state) {
			return this;
		}

		/**
		 * @return whether the control word was taken
		 */
		protected boolean keyword(State state, String word, Integer parameter) throws BadLocationException {
			return false;
		}

		protected void text(State state, String text) throws BadLocationException {
		}

		/**
		 * The group of this destination has ended
		 */
		protected void end(State state) throws BadLocationException {
		}
	}

	/** Ignores its group */
	protected static final Destination SKIP = new Destination();

	/**
	 * The formatting of a group
	 */
	protected static class State {
		protected MutableAttributeSet chr = new SimpleAttributeSet();
		protected MutableAttributeSet pgf = new SimpleAttributeSet();
		protected Destination dest;
		protected Charset charset;
		protected int uc = 1;

		protected State copy() {
			State result = new State();
			result.chr = new SimpleAttributeSet(chr);
			result.pgf = new SimpleAttributeSet(pgf);
			result.dest = dest;
			result.charset = charset;
			result.uc = uc;
			return result;
		}
	}

	/** Destinations whose content is not part of the text */
	private static final Set<String> SKIPPED = new HashSet<String>(Arrays.asList("info", "header", "headerl", "headerr", "headerf",
			"footer", "footerl", "footerr", "footerf", "pict", "fldinst", "pntext", "listtext", "nonshppict", "xe", "tc"));

	/** The code pages of the \fcharset values */
	private static final Map<Integer, String> CHARSETS = new HashMap<Integer, String>();
	static {
		CHARSETS.put(0, CS_MS1252);
		CHARSETS.put(77, "x-MacRoman");
		CHARSETS.put(128, "Shift_JIS");
		CHARSETS.put(129, "x-windows-949");
		CHARSETS.put(134, "GBK");
		CHARSETS.put(136, "Big5");
		CHARSETS.put(161, "windows-1253");
		CHARSETS.put(162, "windows-1254");
		CHARSETS.put(163, "windows-1258");
		CHARSETS.put(177, "windows-1255");
		CHARSETS.put(178, "windows-1256");
		CHARSETS.put(186, "windows-1257");
		CHARSETS.put(204, CS_MS1251);
		CHARSETS.put(222, "x-windows-874");
		CHARSETS.put(238, "windows-1250");
		CHARSETS.put(255, "IBM437");
	}

	protected final StyledDocument doc;
	private final Map<Integer, String> fonts = new HashMap<Integer, String>();
	private final Map<Integer, Charset> fontCharsets = new HashMap<Integer, Charset>();
	private final List<Color> colors = new ArrayList<Color>();
	private final Map<Integer, Style> paragraphStyles = new HashMap<Integer, Style>();
	private final Map<Integer, Style> characterStyles = new HashMap<Integer, Style>();
	private Charset ansi = Charset.forName(CS_MS1252);
	private int defaultFont = 0;

	private byte[] in;
	private int pos;
	protected State state;
	private final Deque<State> stack = new ArrayDeque<State>();
	/** Text bytes not yet decoded */
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	/** Decoded text not yet handed to the destination */
	private final StringBuilder text = new StringBuilder();
	/** The number of characters still to skip after a \\u character */
	private int skip;
	/** The next control word follows \* */
	private boolean starred;
	/** Where the current paragraph begins in the document */
	private int paragraphStart;

	public RTFReader(StyledDocument doc) {
		this.doc = doc;
	}

	/**
	 * Read the RTF and append its text to the document
	 *
	 * @param input the RTF stream
	 */
	public void read(InputStream input) throws IOException, BadLocationException {
		in = IOUtils.toByteArray(input);
		pos = 0;
		state = new State();
		state.dest = new TextDestination();
		state.charset = ansi;
		while (pos < in.length) {
			int ch = in[pos++] & 0xff;
			if (ch == '{') {
				flush();
				skip = 0;
				stack.push(state);
				state = state.copy();
				state.dest = state.dest.group(state);
			} else if (ch == '}') {
				flush();
				skip = 0;
				if (stack.size() <= 1) {
					// the end of the document
					break;
				}
				State done = state;
				state = stack.pop();
				if (done.dest != state.dest) {
					done.dest.end(done);
				}
			} else if (ch == '\\') {
				controlWord();
			} else if (ch != '\r' && ch != '\n') {
				textByte(ch);
			}
		}
		flush();
		finishDocument();
	}

	private void textByte(int ch) {
		if (skip > 0) {
			skip--;
		} else {
			bytes.write(ch);
		}
	}

	private void textChars(String chars) {
		if (skip > 0) {
			skip--;
		} else {
			decode();
			text.append(chars);
		}
	}

	/** Decode the pending bytes in the charset of the group */
	private void decode() {
		if (bytes.size() > 0) {
			text.append(new String(bytes.toByteArray(), state.charset != null ? state.charset : ansi));
			bytes.reset();
		}
	}

	/** Hand the pending text to the destination */
	private void flush() throws BadLocationException {
		decode();
		if (text.length() > 0) {
			String chars = text.toString();
			text.setLength(0);
			state.dest.text(state, chars);
		}
	}

	private void controlWord() throws BadLocationException {
		if (pos >= in.length) {
			return;
		}
		int ch = in[pos++] & 0xff;
		if (!isLetter(ch)) {
			switch (ch) {
				case '\'':
					if (pos + 2 <= in.length) {
						try {
							textByte(Integer.parseInt(new String(in, pos, 2, StandardCharsets.US_ASCII), 16));
						} catch (Exception ex) {
							logger.debug("Invalid hex character", ex);
						}
						pos += 2;
					}
					break;
				case '\\':
				case '{':
				case '}':
					textByte(ch);
					break;
				case '~':
					textChars("\u00a0");
					break;
				case '_':
					textChars("\u2011");
					break;
				case '*':
					starred = true;
					break;
				case '\r':
				case '\n':
					keyword("par", null);
					break;
				default:
					break;
			}
			return;
		}
		int start = pos - 1;
		while (pos < in.length && isLetter(in[pos])) {
			pos++;
		}
		String word = new String(in, start, pos - start, StandardCharsets.US_ASCII);
		Integer parameter = null;
		int numStart = pos;
		if (pos < in.length && in[pos] == '-') {
			pos++;
		}
		while (pos < in.length && Character.isDigit(in[pos])) {
			pos++;
		}
		if (pos > numStart && !(pos == numStart + 1 && in[numStart] == '-')) {
			try {
				parameter = Integer.valueOf(new String(in, numStart, pos - numStart, StandardCharsets.US_ASCII));
			} catch (NumberFormatException ex) {
				parameter = Integer.valueOf(0);
			}
		} else {
			pos = numStart;
		}
		if (pos < in.length && in[pos] == ' ') {
			pos++;
		}
		if ("bin".equals(word)) {
			// binary data is not text
			pos += parameter != null ? Math.max(0, parameter.intValue()) : 0;
			return;
		}
		if ("u".equals(word) && parameter != null) {
			int code = parameter.intValue();
			decode();
			text.append((char) (code < 0 ? code + 65536 : code));
			skip = state.uc;
			return;
		}
		skip = 0;
		flush();
		boolean ignorable = starred;
		starred = false;
		if (!keyword(word, parameter) && ignorable) {
			state.dest = SKIP;
		}
	}

	private static boolean isLetter(int ch) {
		return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
	}

	/**
	 * Handle a control word
	 *
	 * @return whether the control word was taken
	 */
	protected boolean keyword(String word, Integer parameter) throws BadLocationException {
		if (state.dest == SKIP) {
			return true;
		}
		if (state.dest.keyword(state, word, parameter)) {
			return true;
		}
		if (SKIPPED.contains(word)) {
			state.dest = SKIP;
			return true;
		}
		int value = parameter != null ? parameter.intValue() : 0;
		RTFAttribute attribute = RTFAttributes.get(word);
		if (attribute != null) {
			attribute.set(attribute.domain() == RTFAttribute.D_CHARACTER ? state.chr : state.pgf, parameter);
			return true;
		}
		switch (word) {
			case "fonttbl":
				state.dest = new FontTableDestination();
				return true;
			case "colortbl":
				state.dest = new ColorTableDestination();
				return true;
			case "stylesheet":
				state.dest = new StylesheetDestination();
				return true;
			case "ansicpg":
				Charset charset = getCharset("windows-" + value, "x-windows-" + value, "cp" + value);
				if (charset != null) {
					ansi = charset;
					state.charset = charset;
				}
				return true;
			case "deff":
				defaultFont = value;
				return true;
			case "uc":
				state.uc = value;
				return true;
			case "plain":
				resetCharacterAttributes(state.chr);
				return true;
			case "pard":
				resetParagraphAttributes(state.pgf);
				return true;
			case "f":
				setFont(state, value);
				return true;
			case "cf":
				setColor(state.chr, StyleConstants.Foreground, value);
				return true;
			case "cb":
			case "chcbpat":
			case "highlight":
				setColor(state.chr, StyleConstants.Background, value);
				return true;
			case "ulnone":
				state.chr.addAttribute(StyleConstants.Underline, Boolean.FALSE);
				return true;
			case "uld":
			case "uldb":
			case "ulw":
			case "uldash":
			case "ulth":
			case "ulwave":
				state.chr.addAttribute(StyleConstants.Underline, Boolean.valueOf(parameter == null || value != 0));
				return true;
			case "striked":
				state.chr.addAttribute(StyleConstants.StrikeThrough, Boolean.valueOf(parameter == null || value != 0));
				return true;
			case "nosupersub":
				state.chr.addAttribute(StyleConstants.Subscript, Boolean.FALSE);
				state.chr.addAttribute(StyleConstants.Superscript, Boolean.FALSE);
				return true;
			case "s":
				setStyle(state.pgf, paragraphStyles.get(value));
				return true;
			case "cs":
				setStyle(state.chr, characterStyles.get(value));
				return true;
			case "ql":
				StyleConstants.setAlignment(state.pgf, StyleConstants.ALIGN_LEFT);
				return true;
			case "qc":
				StyleConstants.setAlignment(state.pgf, StyleConstants.ALIGN_CENTER);
				return true;
			case "qr":
				StyleConstants.setAlignment(state.pgf, StyleConstants.ALIGN_RIGHT);
				return true;
			case "qj":
				StyleConstants.setAlignment(state.pgf, StyleConstants.ALIGN_JUSTIFIED);
				return true;
			default:
				return false;
		}
	}

	private static Charset getCharset(String... names) {
		for (String name : names) {
			try {
				return Charset.forName(name);
			} catch (Exception ex) {
				// try the next name
			}
		}
		return null;
	}

	private void setFont(State target, int number) {
		String name = fonts.get(number);
		if (name != null) {
			StyleConstants.setFontFamily(target.chr, name);
		}
		Charset charset = fontCharsets.get(number);
		target.charset = charset != null ? charset : ansi;
	}

	private void setColor(MutableAttributeSet target, Object key, int index) {
		Color color = index >= 0 && index < colors.size() ? colors.get(index) : null;
		if (color != null) {
			target.addAttribute(key, color);
		} else {
			target.removeAttribute(key);
		}
	}

	private static void setStyle(MutableAttributeSet target, Style style) {
		if (style != null) {
			target.setResolveParent(style);
		} else {
			target.removeAttribute(StyleConstants.ResolveAttribute);
		}
	}

	/** \plain: the default character attributes and font */
	protected void resetCharacterAttributes(MutableAttributeSet chr) {
		chr.removeAttributes(chr);
		setFont(state, defaultFont);
	}

	/** \pard: the default paragraph attributes, in the Normal style */
	protected void resetParagraphAttributes(MutableAttributeSet pgf) {
		pgf.removeAttributes(pgf);
		setStyle(pgf, paragraphStyles.get(0));
		pgf.addAttribute("pard", Boolean.TRUE);
	}

	/**
	 * Append text to the document with the character attributes of the group
	 */
	protected void insert(String chars, AttributeSet attributes) throws BadLocationException {
		doc.insertString(doc.getLength(), chars, attributes);
	}

	/**
	 * End the current paragraph
	 */
	protected void finishParagraph() throws BadLocationException {
		insert("\n", state.chr);
		setParagraphAttributes(doc.getLength() - 1, state.pgf);
		paragraphStart = doc.getLength();
		state.pgf.removeAttribute("pard");
	}

	/**
	 * Set the attributes of the paragraphs from the start of the current paragraph up to the position
	 */
	private void setParagraphAttributes(int end, AttributeSet attributes) {
		doc.setParagraphAttributes(paragraphStart, end - paragraphStart, attributes, true);
	}

	/**
	 * Give the last paragraph its attributes if it has text
	 */
	protected void finishDocument() {
		if (doc.getLength() > paragraphStart) {
			setParagraphAttributes(doc.getLength(), state.pgf);
		}
	}

	/**
	 * The text of the document
	 */
	protected class TextDestination extends Destination {

		@Override
		protected boolean keyword(State state, String word, Integer parameter) throws BadLocationException {
			String chars = null;
			switch (word) {
				case "par":
				case "sect":
				case "page":
					finishParagraph();
					return true;
				case "line":
					chars = "\n";
					break;
				case "tab":
					chars = "\t";
					break;
				case "emdash":
					chars = "\u2014";
					break;
				case "endash":
					chars = "\u2013";
					break;
				case "emspace":
				case "enspace":
				case "qmspace":
					chars = " ";
					break;
				case "bullet":
					chars = "\u2022";
					break;
				case "lquote":
					chars = "\u2018";
					break;
				case "rquote":
					chars = "\u2019";
					break;
				case "ldblquote":
					chars = "\u201c";
					break;
				case "rdblquote":
					chars = "\u201d";
					break;
				default:
					return false;
			}
			insert(chars, state.chr);
			return true;
		}

		@Override
		protected void text(State state, String text) throws BadLocationException {
			insert(text, state.chr);
		}
	}

	/**
	 * The font table: numbers, code pages and names
	 */
	protected class FontTableDestination extends Destination {
		private int number;
		private final StringBuilder name = new StringBuilder();

		@Override
		protected boolean keyword(State state, String word, Integer parameter) {
			if ("f".equals(word)) {
				number = parameter != null ? parameter.intValue() : 0;
				name.setLength(0);
				return true;
			} else if ("fcharset".equals(word)) {
				String charset = CHARSETS.get(parameter);
				if (charset != null) {
					fontCharsets.put(number, Charset.forName(charset));
				}
				return true;
			}
			return word.startsWith("f") && !word.startsWith("fonttbl");
		}

		@Override
		protected void text(State state, String text) {
			for (char ch : text.toCharArray()) {
				if (ch == ';') {
					fonts.put(number, name.toString().trim());
					name.setLength(0);
				} else {
					name.append(ch);
				}
			}
		}

		@Override
		protected void end(State state) {
			if (name.toString().trim().length() > 0) {
				fonts.put(number, name.toString().trim());
			}
			setFont(RTFReader.this.state, defaultFont);
		}
	}

	/**
	 * The color table: the colors by their index, the first one is usually the automatic color (null)
	 */
	protected class ColorTableDestination extends Destination {
		private int red = -1, green = -1, blue = -1;

		@Override
		protected boolean keyword(State state, String word, Integer parameter) {
			int value = parameter != null ? parameter.intValue() : 0;
			switch (word) {
				case "red":
					red = value;
					return true;
				case "green":
					green = value;
					return true;
				case "blue":
					blue = value;
					return true;
				default:
					return false;
			}
		}

		@Override
		protected void text(State state, String text) {
			for (char ch : text.toCharArray()) {
				if (ch == ';') {
					colors.add(red < 0 && green < 0 && blue < 0 ? null : new Color(Math.max(0, red) & 0xff, Math.max(0, green) & 0xff, Math.max(0, blue) & 0xff));
					red = green = blue = -1;
				}
			}
		}
	}

	/**
	 * The stylesheet: each group defines a style
	 */
	protected class StylesheetDestination extends Destination {
		private final List<StyleDefinition> definitions = new ArrayList<StyleDefinition>();

		@Override
		protected Destination group(State state) {
			state.chr = new SimpleAttributeSet();
			state.pgf = new SimpleAttributeSet();
			StyleDefinition definition = new StyleDefinition();
			definitions.add(definition);
			return definition;
		}

		@Override
		protected void end(State state) {
			Map<StyleDefinition, Style> styles = new HashMap<StyleDefinition, Style>();
			for (StyleDefinition definition : definitions) {
				if (definition.type != null) {
					Style style = doc.addStyle(definition.name, null);
					styles.put(definition, style);
					(Constants.STCharacter.equals(definition.type) ? characterStyles : paragraphStyles).put(definition.number, style);
				}
			}
			for (StyleDefinition definition : definitions) {
				Style style = styles.get(definition);
				if (style != null) {
					style.addAttributes(definition.attributes);
					style.addAttribute(Constants.StyleType, definition.type);
					Map<Integer, Style> family = Constants.STCharacter.equals(definition.type) ? characterStyles : paragraphStyles;
					Style parent = definition.basedOn != null ? family.get(definition.basedOn) : null;
					if (parent != null && parent != style) {
						style.setResolveParent(parent);
					}
				}
			}
		}
	}

	/**
	 * One style of the stylesheet
	 */
	protected class StyleDefinition extends Destination {
		private String type = Constants.STParagraph;
		private int number;
		private Integer basedOn;
		private String name;
		private final StringBuilder chars = new StringBuilder();
		private final MutableAttributeSet attributes = new SimpleAttributeSet();

		@Override
		protected Destination group(State state) {
			return SKIP;
		}

		@Override
		protected boolean keyword(State state, String word, Integer parameter) {
			int value = parameter != null ? parameter.intValue() : 0;
			switch (word) {
				case "s":
					type = Constants.STParagraph;
					number = value;
					return true;
				case "cs":
					type = Constants.STCharacter;
					number = value;
					return true;
				case "ds":
				case "ts":
					type = null;
					return true;
				case "sbasedon":
					basedOn = value;
					return true;
				case "snext":
				case "additive":
				case "sautoupd":
				case "shidden":
				case "slink":
				case "sqformat":
				case "spriority":
				case "ssemihidden":
				case "sunhideused":
				case "slocked":
				case "tsrowd":
					return true;
				default:
					return false;
			}
		}

		@Override
		protected void text(State state, String text) {
			chars.append(text);
		}

		@Override
		protected void end(State state) {
			String text = chars.toString();
			int sep = text.indexOf(';');
			name = (sep >= 0 ? text.substring(0, sep) : text).trim();
			attributes.addAttributes(state.pgf);
			attributes.addAttributes(state.chr);
		}
	}
}
