package com.oblavel.doorsbridge.rtf;

import com.oblavel.codebeamer.utils.images.ImageFormats;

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
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 *
 * Beside the text, the document gets the properties that {@link WikiGenerator} reads: the
 * tables ({@link Constants#TableRowsInfo}), the pictures and embedded objects
 * ({@link Constants#ImagesInfo}, {@link Constants#ImagesBytes}); the paragraphs of lists carry
 * their {@link ListTable.List} and level, hyperlinks the {@link Constants#Link} attribute and
 * the pictures the {@link Constants#Image} attribute at their place in the text.
 */
public class RTFReader {

	public static final Logger logger = Logger.getLogger(RTFReader.class);

	/** The beginnings of the (lower case) style names of numbered headings, e.g. "heading 1" */
	public static final String[] HEADING_STYLE_ALIASES = { "heading", "\u00fcberschrift", "titre", "t\u00edtulo", "titolo", "kop", "c\u00edmsor", "nadpis" };

	/** The Cyrillic code page */
	public static final String CS_MS1251 = "windows-1251";

	/** The default ANSI code page */
	public static final String CS_MS1252 = "windows-1252";

	/** Stands in the text for a picture or an embedded object */
	public static final String OBJECT_CHAR = "\ufffc";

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
		 * Binary data (\bin) of the group
		 */
		protected void binary(byte[] data) {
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
	 * A field: its instruction, and the hyperlink that it makes of its result
	 */
	protected static class Field {
		protected final StringBuilder instruction = new StringBuilder();
	}

	/**
	 * The formatting of a group
	 */
	protected static class State {
		protected MutableAttributeSet chr = new SimpleAttributeSet();
		protected MutableAttributeSet pgf = new SimpleAttributeSet();
		protected Destination dest;
		protected Charset charset;
		protected int uc = 1;
		/** The table nesting level of the paragraph, 0 outside tables */
		protected int itap;
		/** The field whose instruction or result the group is part of */
		protected Field field;
		/** Where the group begins in the RTF */
		protected int groupStart;

		protected State copy() {
			State result = new State();
			result.chr = new SimpleAttributeSet(chr);
			result.pgf = new SimpleAttributeSet(pgf);
			result.dest = dest;
			result.charset = charset;
			result.uc = uc;
			result.itap = itap;
			result.field = field;
			return result;
		}
	}

	/**
	 * The table at one nesting level: the finished rows, and the cells of the current row
	 */
	protected class TableLevel {
		protected RTFTable table = new RTFTable();
		protected List<RTFTable.Cell> cells = new ArrayList<RTFTable.Cell>();
		/** The cell definitions of the row (\cellx), with their attributes */
		protected List<RTFTable.Cell> definitions = new ArrayList<RTFTable.Cell>();
		protected RTFTable.Cell pending = newDefinition();
		protected boolean header;
		/** Where the next cell begins in the document */
		protected int cellStart;
		/** Where the last row ended: a row that begins there continues the table */
		protected int rowEnd = -1;

		protected RTFTable.Cell newDefinition() {
			RTFTable.Cell definition = new RTFTable.Cell();
			definition.setAttributes(new SimpleAttributeSet());
			return definition;
		}
	}

	/** Destinations whose content is not part of the text */
	private static final Set<String> SKIPPED = new HashSet<String>(Arrays.asList("info", "header", "headerl", "headerr", "headerf",
			"footer", "footerl", "footerr", "footerf", "pntext", "listtext", "nonshppict", "nonesttables", "shpinst", "xe", "tc"));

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

	/** The target of a HYPERLINK field instruction */
	private static final Pattern HYPERLINK = Pattern.compile("^\\s*HYPERLINK\\s+(?:\\\\[a-z]\\s+)*\"?([^\"\\s]+)");

	protected final StyledDocument doc;
	private final Map<Integer, String> fonts = new HashMap<Integer, String>();
	private final Map<Integer, Charset> fontCharsets = new HashMap<Integer, Charset>();
	private final List<Color> colors = new ArrayList<Color>();
	private final Map<Integer, Style> paragraphStyles = new HashMap<Integer, Style>();
	private final Map<Integer, Style> characterStyles = new HashMap<Integer, Style>();
	private Charset ansi = Charset.forName(CS_MS1252);
	private int defaultFont = 0;
	private ListTable listTable;
	private final List<TableLevel> tables = new ArrayList<TableLevel>();
	/** Where the cells of a table nested deeper than the ones so far would begin */
	private int deeperCellStart;
	private final ArrayList<RTFImageInfo> images = new ArrayList<RTFImageInfo>();
	private final Hashtable<String, byte[]> imageBytes = new Hashtable<String, byte[]>();

	/** The border that the border style and color control words describe */
	private MutableAttributeSet borderTarget;
	private Object borderSide;
	private Border.BorderStyle borderStyle;
	private Color borderColor;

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
				state.groupStart = pos - 1;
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
						} catch (NumberFormatException ex) {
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
			// binary data, e.g. of a picture
			int length = Math.min(parameter != null ? Math.max(0, parameter.intValue()) : 0, in.length - pos);
			flush();
			state.dest.binary(Arrays.copyOfRange(in, pos, pos + length));
			pos += length;
			return;
		}
		if ("u".equals(word) && parameter != null) {
			int code = parameter.intValue() & 0xffff;
			if (state.charset instanceof WingDings && code >= 0xf000 && code <= 0xf0ff) {
				// a symbol font character, as Word writes it
				textByte(code & 0xff);
			} else {
				decode();
				text.append((char) code);
			}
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
		if (tableKeyword(word, parameter) || borderKeyword(word, value)) {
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
			case "listtable":
				listTable = new ListTable();
				state.dest = new ListTableDestination();
				return true;
			case "listoverridetable":
				state.dest = new ListOverrideTableDestination();
				return true;
			case "pict":
				state.dest = new PictureDestination(image -> insertImage(image));
				return true;
			case "object":
				state.dest = new ObjectDestination(state.groupStart);
				return true;
			case "field":
				state.field = new Field();
				return true;
			case "fldinst":
				state.dest = new FieldInstructionDestination(state.field);
				return true;
			case "fldrslt":
				String link = getHyperlink(state.field);
				if (link != null) {
					state.chr.addAttribute(Constants.Link, link);
				}
				return true;
			case "shppict":
			case "shp":
			case "shprslt":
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
				state.itap = 0;
				borderTarget = null;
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
			case "ls":
				if (listTable != null && listTable.getListByLs(value) != null) {
					state.pgf.addAttribute(Constants.List, listTable.getListByLs(value));
				}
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

	/**
	 * The control words of tables: rows, cells and their definitions
	 */
	private boolean tableKeyword(String word, Integer parameter) throws BadLocationException {
		int value = parameter != null ? parameter.intValue() : 0;
		switch (word) {
			case "intbl":
				state.itap = Math.max(1, state.itap);
				return true;
			case "itap":
				state.itap = value;
				return true;
			case "cell":
				endCell(1);
				return true;
			case "nestcell":
				endCell(Math.max(2, state.itap));
				return true;
			case "row":
				endRow(1);
				return true;
			case "nestrow":
				endRow(Math.max(2, state.itap));
				return true;
			case "nesttableprops":
				return true;
			case "trowd":
				table().definitions.clear();
				table().pending = table().newDefinition();
				table().header = false;
				borderTarget = null;
				return true;
			case "trhdr":
				table().header = true;
				return true;
			case "cellx":
				table().pending.setCellX(value);
				table().definitions.add(table().pending);
				table().pending = table().newDefinition();
				borderTarget = null;
				return true;
			case "clcbpat":
				setColor(cellAttributes(), StyleConstants.Background, value);
				return true;
			case "clvertalt":
			case "clvertalc":
			case "clvertalb":
				cellAttributes().addAttribute(Constants.VerticalAlign, word.endsWith("t") ? "top" : word.endsWith("c") ? "middle" : "bottom");
				return true;
			case "clNoWrap":
				cellAttributes().addAttribute(Constants.NoWrap, Boolean.TRUE);
				return true;
			case "clmrg":
				table().pending.setColSpan(true);
				return true;
			case "clvmrg":
				table().pending.setRowSpan(true);
				return true;
			case "clmgf":
			case "clvmgf":
				return true;
			default:
				return false;
		}
	}

	/**
	 * @param nesting the nesting level, from 1
	 * @return the table at the nesting level
	 */
	private TableLevel table(int nesting) {
		while (tables.size() < nesting) {
			TableLevel level = new TableLevel();
			level.cellStart = deeperCellStart;
			tables.add(level);
		}
		return tables.get(nesting - 1);
	}

	/**
	 * @return the table at the nesting level of the paragraph, whose row the definitions are for
	 */
	private TableLevel table() {
		return table(Math.max(1, state.itap));
	}

	/**
	 * @return the attributes of the cell being defined
	 */
	private MutableAttributeSet cellAttributes() {
		return (MutableAttributeSet) table().pending.getAttributes();
	}

	/**
	 * The cells of the tables nested deeper than the level begin here
	 */
	private void startCells(int nesting) {
		for (int i = nesting; i < tables.size(); i++) {
			tables.get(i).cellStart = doc.getLength();
		}
		deeperCellStart = doc.getLength();
	}

	/**
	 * \cell or \nestcell: the text since the end of the previous cell is a cell
	 */
	private void endCell(int nesting) {
		TableLevel level = table(nesting);
		RTFTable.Cell cell = new RTFTable.Cell(level.cellStart, doc.getLength() - 1);
		Object alignment = state.pgf.getAttribute(StyleConstants.Alignment);
		if (alignment != null) {
			SimpleAttributeSet attributes = new SimpleAttributeSet();
			attributes.addAttribute(StyleConstants.Alignment, alignment);
			cell.setAttributes(attributes);
		}
		if (tables.size() > nesting && !tables.get(nesting).table.getRows().isEmpty()) {
			// the tables nested in the cell
			cell.setNestedTable(tables.get(nesting).table);
			tables.get(nesting).table = new RTFTable();
		}
		level.cells.add(cell);
		startCells(nesting - 1);
	}

	/**
	 * \row or \nestrow: the cells so far are a row, with the cell definitions
	 */
	private void endRow(int nesting) throws BadLocationException {
		TableLevel level = table(nesting);
		List<RTFTable.Cell> cells = level.cells;
		level.cells = new ArrayList<RTFTable.Cell>();
		finishParagraph();
		if (cells.isEmpty()) {
			return;
		}
		boolean first = level.table.getRows().isEmpty() || cells.get(0).getBegin() != level.rowEnd;
		for (int i = 0; i < cells.size(); i++) {
			RTFTable.Cell cell = cells.get(i);
			if (i < level.definitions.size()) {
				RTFTable.Cell definition = level.definitions.get(i);
				cell.setCellX(definition.getCellX());
				cell.setColSpan(definition.isColSpan());
				cell.setRowSpan(definition.isRowSpan());
				if (definition.getAttributes().getAttributeCount() > 0) {
					SimpleAttributeSet attributes = new SimpleAttributeSet(definition.getAttributes());
					if (cell.getAttributes() != null) {
						attributes.addAttributes(cell.getAttributes());
					}
					cell.setAttributes(attributes);
				}
			}
			cell.setHeader(level.header);
			cell.setFirstCol(i == 0);
			cell.setFirstRow(first);
		}
		level.table.addRow(new RTFTable.Row(cells));
		level.rowEnd = doc.getLength();
		startCells(nesting - 1);
	}

	/**
	 * The control words of paragraph and cell borders
	 */
	private boolean borderKeyword(String word, int value) {
		Object side = null;
		MutableAttributeSet target = null;
		for (Constants.BorderType type : Constants.BorderType.values()) {
			if (word.equals(type.RTFKeyword)) {
				side = type;
				target = state.pgf;
			} else if (word.equals("cl" + type.RTFKeyword)) {
				side = type;
				target = cellAttributes();
			}
		}
		if (side != null) {
			borderTarget = target;
			borderSide = side;
			borderStyle = null;
			borderColor = null;
			return true;
		}
		if (word.startsWith("trbrdr")) {
			// the borders of the row are not kept
			borderTarget = null;
			return true;
		} else if (!word.startsWith("brdr")) {
			return false;
		}
		if (word.equals("brdrcf")) {
			borderColor = value >= 0 && value < colors.size() ? colors.get(value) : null;
		} else {
			for (Border.BorderStyle style : Border.BorderStyle.values()) {
				if (word.equals(style.RTFKeyword) || (style == Border.BorderStyle.DASHED && word.startsWith("brdrdash"))) {
					borderStyle = style;
				}
			}
		}
		if (borderTarget != null && borderStyle != null) {
			borderTarget.addAttribute(borderSide, new Border(borderStyle, borderColor));
		}
		return true;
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
	 * @return the target of a HYPERLINK field, or null
	 */
	private static String getHyperlink(Field field) {
		Matcher matcher = field != null ? HYPERLINK.matcher(field.instruction) : null;
		return matcher != null && matcher.find() ? matcher.group(1) : null;
	}

	/**
	 * Append text to the document with the character attributes of the group
	 */
	protected void insert(String chars, AttributeSet attributes) throws BadLocationException {
		doc.insertString(doc.getLength(), chars, attributes);
	}

	/**
	 * Place a picture or an embedded object into the text
	 */
	protected void insertImage(RTFImageInfo image) {
		SimpleAttributeSet attributes = new SimpleAttributeSet(state.chr);
		attributes.addAttribute(Constants.Image, image);
		images.add(image);
		try {
			insert(OBJECT_CHAR, attributes);
		} catch (BadLocationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * End the current paragraph
	 */
	protected void finishParagraph() throws BadLocationException {
		insert("\n", state.chr);
		setParagraphAttributes(doc.getLength() - 1, state.pgf);
		paragraphStart = doc.getLength();
		state.pgf.removeAttribute("pard");
		startCells(state.itap);
	}

	/**
	 * Set the attributes of the paragraphs from the start of the current paragraph up to the position
	 */
	private void setParagraphAttributes(int end, AttributeSet attributes) {
		doc.setParagraphAttributes(paragraphStart, end - paragraphStart, attributes, true);
	}

	/**
	 * Give the last paragraph its attributes if it has text, and the document its tables and pictures
	 */
	protected void finishDocument() {
		if (doc.getLength() > paragraphStart) {
			setParagraphAttributes(doc.getLength(), state.pgf);
		}
		if (!tables.isEmpty() && !tables.get(0).table.getRows().isEmpty()) {
			RTFTable table = tables.get(0).table;
			table.prepareSpans();
			doc.putProperty(Constants.TableRowsInfo, table);
		}
		if (!images.isEmpty()) {
			doc.putProperty(Constants.ImagesInfo, images);
			doc.putProperty(Constants.ImagesBytes, imageBytes);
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
					addFont();
				} else {
					name.append(ch);
				}
			}
		}

		private void addFont() {
			String font = name.toString().trim();
			fonts.put(number, font);
			if ("Wingdings".equalsIgnoreCase(font)) {
				fontCharsets.put(number, new WingDings());
			}
			name.setLength(0);
		}

		@Override
		protected void end(State state) {
			if (name.toString().trim().length() > 0) {
				addFont();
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

	/**
	 * The list table: the lists, whether they are numbered, and their ids
	 */
	protected class ListTableDestination extends Destination {

		@Override
		protected boolean keyword(State state, String word, Integer parameter) {
			int value = parameter != null ? parameter.intValue() : 0;
			switch (word) {
				case "list":
					listTable.newList();
					return true;
				case "listid":
					listTable.setCurrentListId(value);
					return true;
				case "levelnfc":
				case "levelnfcn":
					// 23 is a bullet, 255 no number at all
					listTable.setCurrentListNumbering(value != 23 && value != 255);
					return true;
				case "listname":
				case "leveltext":
				case "levelnumbers":
					state.dest = SKIP;
					return true;
				default:
					return true;
			}
		}

		@Override
		protected void end(State state) {
			listTable.finishCurrentList();
		}
	}

	/**
	 * The list override table: the \ls numbers of the lists
	 */
	protected class ListOverrideTableDestination extends Destination {
		private int listId;

		@Override
		protected boolean keyword(State state, String word, Integer parameter) {
			int value = parameter != null ? parameter.intValue() : 0;
			if ("listid".equals(word)) {
				listId = value;
			} else if ("ls".equals(word) && listTable != null) {
				listTable.setListLs(listId, value);
			} else if ("lfolevel".equals(word)) {
				state.dest = SKIP;
			}
			return true;
		}
	}

	/**
	 * A picture: its format, size and data
	 */
	protected class PictureDestination extends Destination {
		private final RTFImageInfo image = new RTFImageInfo();
		private final HexUtils.HexStringParser hex = new HexUtils.HexStringParser();
		private final ByteArrayOutputStream binary = new ByteArrayOutputStream();
		private final Consumer<RTFImageInfo> done;
		private int width, height, goalWidth, goalHeight;
		private boolean bitmap, metafile;

		protected PictureDestination(Consumer<RTFImageInfo> done) {
			this.done = done;
		}

		@Override
		protected Destination group(State state) {
			return SKIP;
		}

		@Override
		protected boolean keyword(State state, String word, Integer parameter) {
			int value = parameter != null ? parameter.intValue() : 0;
			switch (word) {
				case "pngblip":
					image.setImageFormat(ImageFormats.ImageFormat.PNG);
					break;
				case "jpegblip":
					image.setImageFormat(ImageFormats.ImageFormat.JPEG);
					break;
				case "emfblip":
					image.setImageFormat(ImageFormats.ImageFormat.EMF);
					metafile = true;
					break;
				case "wmetafile":
					image.setImageFormat(ImageFormats.ImageFormat.WMF);
					metafile = true;
					break;
				case "dibitmap":
					image.setImageFormat(ImageFormats.ImageFormat.BMP);
					bitmap = true;
					break;
				case "picw":
					width = value;
					break;
				case "pich":
					height = value;
					break;
				case "picwgoal":
					goalWidth = value;
					break;
				case "pichgoal":
					goalHeight = value;
					break;
				case "picscalex":
					image.setPicscalex(value);
					break;
				case "picscaley":
					image.setPicscaley(value);
					break;
				default:
					break;
			}
			return true;
		}

		@Override
		protected void text(State state, String text) {
			hex.appendHexString(text.replaceAll("[^0-9a-fA-F]", ""));
		}

		@Override
		protected void binary(byte[] data) {
			binary.write(data, 0, data.length);
		}

		@Override
		protected void end(State state) {
			byte[] data = binary.size() > 0 ? binary.toByteArray() : hex.getByteArray();
			if (bitmap) {
				data = toBitmapFile(data);
			}
			// the size in twips: the goal, else from pixels (bitmaps) or 0.01 mm (metafiles)
			image.setPicw(goalWidth > 0 ? goalWidth : metafile ? width * 1440 / 2540 : width * 15);
			image.setPich(goalHeight > 0 ? goalHeight : metafile ? height * 1440 / 2540 : height * 15);
			image.setName("image" + (imageBytes.size() + 1));
			imageBytes.put(image.getName(), data);
			done.accept(image);
		}
	}

	/**
	 * A device independent bitmap with the BMP file header
	 */
	private static byte[] toBitmapFile(byte[] dib) {
		if (dib.length < 40) {
			return dib;
		}
		int headerSize = littleEndian(dib, 0, 4);
		int bitCount = littleEndian(dib, 14, 2);
		int compression = littleEndian(dib, 16, 4);
		int colorsUsed = littleEndian(dib, 32, 4);
		int colors = colorsUsed != 0 ? colorsUsed : bitCount <= 8 ? 1 << bitCount : 0;
		int offset = 14 + headerSize + 4 * colors + (compression == 3 && headerSize == 40 ? 12 : 0);
		int size = 14 + dib.length;
		byte[] result = new byte[size];
		result[0] = 'B';
		result[1] = 'M';
		for (int i = 0; i < 4; i++) {
			result[2 + i] = (byte) (size >> (8 * i));
			result[10 + i] = (byte) (offset >> (8 * i));
		}
		System.arraycopy(dib, 0, result, 14, dib.length);
		return result;
	}

	private static int littleEndian(byte[] data, int offset, int length) {
		int result = 0;
		for (int i = length - 1; i >= 0; i--) {
			result = (result << 8) | (data[offset + i] & 0xff);
		}
		return result;
	}

	/**
	 * An embedded OLE object: its RTF, which the object is extracted from, and the picture of its result as preview
	 */
	protected class ObjectDestination extends Destination {
		private final int start;
		private final RTFImageInfo image = new RTFImageInfo();

		protected ObjectDestination(int start) {
			this.start = start;
			image.setImageFormat(ImageFormats.ImageFormat.OLE);
		}

		@Override
		protected boolean keyword(State state, String word, Integer parameter) {
			int value = parameter != null ? parameter.intValue() : 0;
			switch (word) {
				case "objw":
					image.setPicw(value);
					break;
				case "objh":
					image.setPich(value);
					break;
				case "objscalex":
					image.setPicscalex(value);
					break;
				case "objscaley":
					image.setPicscaley(value);
					break;
				case "result":
					state.dest = new ResultDestination(image);
					break;
				default:
					if (!word.startsWith("obj") && !word.startsWith("rsltbmp") && !word.startsWith("rsltpict")) {
						return false;
					}
					if (state.groupStart > start) {
						// objdata, objclass, ...: read from the RTF of the object
						state.dest = SKIP;
					}
					break;
			}
			return true;
		}

		@Override
		protected void end(State state) {
			image.setName(new String(in, start, pos - start, Charset.forName(CS_MS1251)));
			insertImage(image);
		}
	}

	/**
	 * The result of an embedded object: its picture is the preview of the object
	 */
	protected class ResultDestination extends Destination {
		private final RTFImageInfo object;

		protected ResultDestination(RTFImageInfo object) {
			this.object = object;
		}

		@Override
		protected boolean keyword(State state, String word, Integer parameter) {
			if ("pict".equals(word)) {
				state.dest = new PictureDestination(preview -> object.setPreview(preview));
			} else if ("nonshppict".equals(word)) {
				state.dest = SKIP;
			}
			return true;
		}
	}

	/**
	 * The instruction of a field
	 */
	protected static class FieldInstructionDestination extends Destination {
		private final Field field;

		protected FieldInstructionDestination(Field field) {
			this.field = field != null ? field : new Field();
		}

		@Override
		protected void text(State state, String text) {
			field.instruction.append(text);
		}
	}
}
