/*
 * Converts a Swing text Document built from RTF into wiki markup and writes it through a
 * WikiWriter, which remembers the last character written and whether output sits at the start of a
 * table cell. writeDocument first walks the element tree to number styles and collect colours and
 * fonts. It then loads image data and table layout from document properties. For each top-level
 * paragraph it calls handleParagraphEnd with that paragraph, to close whatever the previous one
 * left open, and then writeParagraphElement to open the new paragraph's markup and write its text.
 * Most methods share mutable state: outputAttributes, the open-construct flags (preformatted,
 * comment, box, quote, list, heading, plugin), a table cursor with a stack for nested tables, and
 * the position and paragraphsCounter counters.
 */
package com.oblavel.doorsbridge.rtf;

import com.oblavel.codebeamer.utils.images.ImageFormats;

import java.awt.Color;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Segment;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class generates the wiki comment from a RTF document
 */
class WikiGenerator {
    public static final Logger logger = Logger.getLogger(WikiGenerator.class);

    /**
     * Border colours that getBoxStyleName maps to box names; the plain Color constants blue,
     * yellow, red and gray map to the same names.
     */
    public static final Color defaultInfoBoxColor = new Color(0x3c78b5);
    public static final Color defaultWarningBoxColor = new Color(0xf0c000);
    public static final Color defaultErrorBoxColor = new Color(0xcc0000);
    public static final Color defaultCommentBoxColor = new Color(0xb4b4b4);

    /**
     * Exact, case-sensitive style name that hasPreFormattedStyle treats as a preformatted
     * paragraph.
     */
    public static final String preFormattedStyleName = "Preformatted block";

    // CSS text-align values indexed by StyleConstants alignment
    public static final String[] textAlignments = {"left", "center", "right", "justify"};

    /**
     * Snapshot of the table cursor (table, row, cell and cell-begin map), pushed by
     * pushNestedTable when text enters a nested table and restored by popNestedTable when text
     * leaves it.
     */
    public static class TableContext {
        public RTFTable table;
        public RTFTable.Row row;
        public RTFTable.Cell cell;
        /**
         * Maps a character offset to the cells that begin there; getNextCellAt removes entries as
         * it writes them, and the same map object is saved and restored, so consumed cells stay
         * consumed across a push and pop.
         */
        public Map<Integer, ArrayList<RTFTable.Cell>> cellPositionsMap;

        public TableContext(RTFTable table, RTFTable.Row row, RTFTable.Cell cell, Map<Integer, ArrayList<RTFTable.Cell>> cellPositionsMap) {
            this.table = table;
            this.row = row;
            this.cell = cell;
            this.cellPositionsMap = cellPositionsMap;
        }
    }

    /**
     * Tracks the last character that went out so callers can test for line start with one
     * comparison, plus a cell-start flag that writeCellMarkup sets and every later write clears.
     */
    public static class WikiWriter extends FilterWriter {
        /**
         * Starts as a newline so the very first line-start check passes and no leading break is
         * written at the top of the output.
         */
        public int lastChr = '\n';
        private boolean atCellStart;

        public WikiWriter(Writer internal) {
            super(internal);
        }

        @Override
        public void write(int c) throws IOException {
            // Each write override updates lastChr and clears atCellStart, so the flag only
            // survives until the first character written after cell markup.
            super.write(c);
            lastChr = c;
            atCellStart = false;
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            super.write(cbuf, off, len);
            // The last character of the written range becomes lastChr; a zero-length range would
            // index one place before off.
            lastChr = cbuf[off + len - 1];
            atCellStart = false;
        }

        @Override
        public void write(String str, int off, int len) throws IOException {
            // Writer.write(String) routes through this overload, so every writeRawString call ends
            // up here and updates lastChr.
            super.write(str, off, len);
            lastChr = str.charAt(off + len - 1);
            atCellStart = false;
        }

        public int getLastWrittenChar() {
            return lastChr;
        }

        /**
         * Read by writeStringWithEscaping: line-begin keywords at the start of a cell's text are
         * escaped even though the last character written is not a newline.
         */
        public boolean isAtCellStart() {
            return atCellStart;
        }

        public void setAtCellStart(boolean atCellStart) {
            this.atCellStart = atCellStart;
        }
    }

    // color table
    private Dictionary<Color, Integer> colorTable = new Hashtable<Color, Integer>();
    /**
     * Next free colour index; index 0 is reserved for the default foreground in the constructor,
     * so the first other colour found gets 1.
     */
    private int colorCount = 0;

    // font table
    private Dictionary<String, Integer> fontTable = new Hashtable<String, Integer>();
    /**
     * Next free font index, counting from 0 in the order examineElement meets font families.
     */
    private int fontCount = 0;

    // style table
    private Hashtable<AttributeSet, Integer> styleTable = new Hashtable<AttributeSet, Integer>();
    /**
     * Highest style number handed out; tallyStyles increments before assigning, so the first style
     * gets 1 and 0 is never used.
     */
    private int styleCount;

    /**
     * Shared Integer 0, used as the reserved colour index and as the left alignment value in
     * resetParagraphAttributes.
     */
    private static final Integer zero = Integer.valueOf(0);

    private WikiWriter writer;

    /**
     * 0 while no heading is open, otherwise the heading size 1 to 5; set in checkParagraphStyle
     * and cleared in finishHeading. While non-zero, list markup, quote/CSS paragraph styling and
     * character styling chars are skipped.
     */
    private int currentHeadingSize = 0;
    /**
     * When set, the next one-boundary paragraph end writes a plain line break instead of a forced
     * break plus line break; set when a list ends or a preformatted paragraph is next.
     */
    private boolean nextTimeSimpleLineBreak = false;
    /**
     * Running paragraph and character attributes, kept in step with each element by attrDiff;
     * bold, italic, script, underline and strike-through styling are read from here.
     */
    private MutableAttributeSet outputAttributes = new SimpleAttributeSet();
    /**
     * Reused buffer for leaf text; its contents are valid only until the next getText into it.
     */
    private Segment workingSegment = new Segment();

    /**
     * Paragraph boundaries seen since breaks were last written. writeDocument adds one per
     * paragraph and writeParagraphElement adds one more for space-below, so a spaced paragraph
     * makes the next end see 2, which handleNormalParagraphEnd turns into one blank line.
     */
    private int paragraphsCounter = 0;
    /**
     * Set after a CSS span is closed so that a following word gets a separating space;
     * writeRawString consumes it.
     */
    private boolean pendingSpace = false;
    /**
     * True between the preformatted start and end keywords; text is then written raw, with no
     * escaping or styling.
     */
    private boolean preFormattedText = false;
    /**
     * True from a comment paragraph's keyword until handleParagraphEnd ends that line; suppresses
     * monospace and CSS styling.
     */
    private boolean commentLine = false;

    /**
     * List object of the list being written, compared by reference with the next paragraph's list;
     * null outside a list.
     */
    private ListTable.List currentList = null;
    /**
     * Nesting depth of the current list item, -1 outside a list; writeListMarkup raises it by at
     * most one per paragraph.
     */
    private int listLevel = -1;

    /**
     * Table layout being walked; replaced by a cell's nested table while inside one and restored
     * from tableStack afterwards.
     */
    private RTFTable rowsInfo = new RTFTable();
    /**
     * Row whose table markup is open, or null outside a table; many break and styling decisions
     * depend on it being null.
     */
    private RTFTable.Row currentRow;
    /**
     * Cell whose text is being written; null until the first cell markup of a row, or after
     * leaving a cell.
     */
    private RTFTable.Cell currentCell;
    private Map<Integer, ArrayList<RTFTable.Cell>> cellPositions;

    /**
     * One entry per nested-table level entered; writeDocument pops any left at the end so every
     * opened table is closed.
     */
    private Stack<TableContext> tableStack = new Stack<TableContext>();

    /**
     * Name of the open box; the box stays open while following paragraphs carry the same box name
     * and is closed with "%!".
     */
    private String cssBox = null;
    /**
     * Quote level of the current paragraph, overwritten for every paragraph in
     * checkParagraphStyle.
     */
    private int quoteLevel = 0;

    /**
     * True after a plugin start literal whose end literal has not yet been seen; following text
     * then continues the plugin body raw.
     */
    private boolean writingPlugin;
    /**
     * CSS opened for the current paragraph; non-null also stops writeParagraphStyle from opening
     * another block until endParagraphStyle clears it.
     */
    private Map<String, Object> paragraphCss;

    /**
     * Set by writeStringWithEscaping and reset to null by each non-empty writeRawString call;
     * putKeyword compares against it before writing a literal.
     */
    private WikiKeyword lastEscapedKeyword;

    // variable that holds default attributes
    public static final Color defaultColor = Color.black;
    public static final Color defaultBgColor = Color.white;
    public static final String defaultFontFamily = "Helvetica";

    // Default passed to attrDiff() to signal that an attribute has no value.
    private static final Object MagicToken = new Object();
    /**
     * Only this exact string is counted by newLinesWritten, because writeRawString skips its reset
     * for it; forced breaks and other text reset the count.
     */
    private static final String LINE_BREAK_LITERAL = "\r\n";

    /**
     * The single %s receives the image file name in putImageLink.
     */
    private static final String MESSAGE_UNSUPPORTED_FORMAT = "The format of the attached image '%s' is not supported. Please use jpeg, gif, png or bmp images instead.";

    /**
     * Replaced in writeDocument by the document's image-bytes property, or by an empty table when
     * the property is missing.
     */
    private Hashtable<String, byte[]> imagesMap = new Hashtable<String, byte[]>();
    private ArrayList<RTFImageInfo> imageInfoList = new ArrayList<RTFImageInfo>();

    /**
     * Number of simple line breaks written in a row; handleNormalParagraphEnd writes only a plain
     * break when this is odd.
     */
    private int newLinesWritten = 0;

    /**
     * Returns the live table that writeDocument installed, not a copy.
     */
    public Hashtable<String, byte[]> getImagesMap() {
        return imagesMap;
    }

    public ArrayList<RTFImageInfo> getImageInfoList() {
        return imageInfoList;
    }

    /**
     * Counts every character written through writeRawString, including an inserted pending space;
     * a CRLF counts as 2. Heading start and end offsets come from it.
     */
    private int position = 0; // Position in the wiki document of the cursor.

    public List<HeadingPosition> getHeadingsList() {
        return headingsList;
    }

    public void setHeadingsList(List<HeadingPosition> headingsList) {
        this.headingsList = headingsList;
    }

    private List<HeadingPosition> headingsList = new ArrayList<HeadingPosition>();
    /**
     * Heading being written; headingStarted creates it and headingEnded, or the end of
     * writeDocument, moves it into headingsList.
     */
    private HeadingPosition headingPosition = null;

    /**
     * Images met while a heading is open; finishHeading writes them after the heading's line break
     * so they do not end up inside the heading text.
     */
    private List<RTFImageInfo> pendingImages = new ArrayList<RTFImageInfo>();

    /**
     * Output offsets and size of one heading, plus the images written after it up to the next
     * heading.
     */
    public static class HeadingPosition {
        private int start;
        private int end;
        private int size;
        /**
         * putImageLink appends every image to the last recorded heading, so this collects the
         * images that follow this heading.
         */
        private List<RTFImageInfo> imageHashes = new ArrayList<RTFImageInfo>();

        public HeadingPosition() {
        }

        public int getStart() {
            return start;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public int getEnd() {
            return end;
        }

        public void setEnd(int end) {
            this.end = end;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public List<RTFImageInfo> getImageHashes() {
            return imageHashes;
        }
    }

    /**
     * Create a new WikiGenerator outputting to the given Writer.
     */
    public WikiGenerator(Writer to) {
        // Colour index 0 is taken by the default foreground; because StyleConstants.getForeground
        // returns black when no colour is set, unstyled text maps to this entry.
        colorTable.put(defaultColor, zero);
        colorCount = 1;
        writer = new WikiWriter(to);
    }

    /**
     * Convert the RTF document read from the reader a wiki text, 
     * then write it to the writer.
     */
    public void writeDocument(Document doc) throws IOException {
        // Order matters: the style table must be complete before paragraphs are written, image
        // statuses must be settled before links are generated, and table layout must be in place
        // before the first paragraph is checked against rows.
        Element root = doc.getDefaultRootElement();

        // findStyleNumber and findStyle rely on the numbers assigned during this walk.
        examineElement(root);

        // A missing property is replaced by an empty collection so the image loops below need no
        // null checks.
        imagesMap = (Hashtable<String, byte[]>) doc.getProperty(Constants.ImagesBytes);
        if (imagesMap == null) {
            imagesMap = new Hashtable<String, byte[]>();
        }
        imageInfoList = (ArrayList<RTFImageInfo>) doc.getProperty(Constants.ImagesInfo);
        if (imageInfoList == null) {
            imageInfoList = new ArrayList<RTFImageInfo>();
        }
        // Runs before callImageHandlers so images matched in the stored list already carry their
        // link and status, and only STATUS_NEW images get a generated link.
        refreshImageStatusesAndLinks(doc);
        callImageHandlers();

        // Without a rows property an empty RTFTable is installed instead.
        RTFTable docRowsInfo = (RTFTable) doc.getProperty(Constants.TableRowsInfo);
        if (docRowsInfo != null) {
            setRowsInfo(docRowsInfo);
        } else {
            setRowsInfo(new RTFTable());
        }

        int max = root.getElementCount();
        for (int i = 0; i < max; ++i) {
            Element element = root.getElement(i);

            // Called with the paragraph about to be written, so the previous paragraph is closed
            // according to what follows it; for the first paragraph paragraphsCounter is still 0.
            handleParagraphEnd(element);

            // Counts the boundary after the paragraph being written; the next call to
            // handleParagraphEnd turns the count into breaks.
            paragraphsCounter++;

            writeParagraphElement(element);
        }

        // After the last paragraph, whatever is still open is closed in this order: paragraph CSS,
        // heading record, preformatted block, box, nested tables and the outer table.
        endParagraphStyle();
        // A heading still open at the end is recorded with the final position as its end.
        if (headingPosition != null) {
            headingPosition.setEnd(position);
            headingsList.add(headingPosition);
        }
        if (preFormattedText) {
            putSimpleLineBreak();
            putKeyword(WikiKeyword.PREFORMATTED_END);
        }
        if (cssBox != null) {
            putSimpleLineBreak();
            writeRawString("%!");
        }

        // Close all pending tables.
        while (tableStack.size() > 0) {
            // Integer.MAX_VALUE is passed as an offset after all text, so each successful pop
            // closes one nested table level with its own terminator.
            if (popNestedTable(Integer.MAX_VALUE)) {
                putSimpleLineBreak();
                writeRawString("}]");
            }
        }
        // An outer table still open gets a blank line and its terminator.
        if (currentRow != null) {
            putSimpleLineBreak();
            putSimpleLineBreak();
            writeRawString("}]");
        }
    }

    /**
     * Character sequences that escapeEmoticons breaks up by inserting a space; longer ones such as
     * ":-)" are listed alongside their short forms.
     */
    public static final String[] defaultEmoticons = {
        "(/)", "(x)", "(!)", "(+)", "(-)",
        "(?)", "(y)", "(n)", "(*)",
        "<3", "(heart)",
        ":)", ":-)", ":(", ":l", ":|",
        "%-(", ":-(", ";)", ";-)",
        "*)", ":D", ":-D", ":O", ":-O", "=-O", ":P", ":p", ":-P",
        "(cool)", "B-)", "8-)", ":@", ":-@", ">:O", ">:(", "0:)",
        "(angel)",
        "|)", "|-)", "(doh)", "(devil)", "(rotfl)",
        ":*", ":-*"
    };

    /**
     * Breaks up each listed emoticon that stands alone in the buffer by inserting a space.
     * Example: in "ok (y) now", "(y)" starts at 3 and ends at 6, with spaces on both sides.
     * Because it starts with "(", a space goes in at 4, making end 7; because it also ends with
     * ")", a space goes in at 6, giving "ok ( y ) now". ":)" becomes ": )" and ":D" becomes ": D".
     */
    public static String escapeEmoticons(StringBuilder buf) {
        for (String emoticon : defaultEmoticons) {
            char space = ' ';
            // Masking with 0x7f keeps only the low seven bits of a neighbour, so for example a
            // no-break space (0xA0) tests as an ordinary space.
            char ascii = 0x7f;
            // Iterate all emoticons and search for them in the text.
            for (int start = 0; (start = buf.indexOf(emoticon, start)) != -1; ) {
                int end = start + emoticon.length();

                // The start and end of the buffer count as spaces, so an emoticon alone in the
                // text is escaped.
                char before = start > 0
                        ? (char) (ascii & buf.charAt(start - 1))
                        : space;
                char after = (end < buf.length())
                        ? (char) (ascii & buf.charAt(end))
                        : space;

                // An emoticon glued to a word or preceded by other punctuation is left as it is;
                // '~' before it also counts as a boundary.
                if (Character.isWhitespace(before) || before == '~') {
                    if (Character.isWhitespace(after)
                            || after == '!' || after == '.' || after == '?'
                            || after == ',' || after == ';') {
                        if (emoticon.startsWith("(")) {
                            buf.insert(start + 1, ' ');
                            end++;
                            if (emoticon.endsWith(")")) {
                                buf.insert(end - 1, ' ');
                                end++;
                            }
                        } else if (emoticon.endsWith(")")) {
                            buf.insert(end - 1, ' ');
                            end++;
                        } else {
                            buf.insert(start + 1, ' ');
                            end++;
                        }
                    }
                }
                // Search for the next emoticon.
                start = end;
            }
        }
        return buf.toString();
    }

    /**
     * Images are handled once per name: the first entry generates a link if it is STATUS_NEW, and
     * later entries with the same name copy that link without regenerating it.
     */
    private void callImageHandlers() {
        Map<String, String> processed = new HashMap<String, String>();
        for (RTFImageInfo imgInfo : imageInfoList) {
            String name = imgInfo.getName();
            if (processed.containsKey(name)) {
                imgInfo.setOriginalLink(processed.get(name));
                continue;
            }

            switch (imgInfo.getStatus()) {
                case RTFImageInfo.STATUS_NEW:
                    // Only new images get a generated link; STATUS_NO_CHANGE and STATUS_IGNORED
                    // images keep the link copied from the stored list.
                    imgInfo.generateLink();
                    break;
                default:
                    break;
            }

            processed.put(name, imgInfo.getOriginalLink());
        }
    }

    private void setRowsInfo(RTFTable rowsInfo) {
        this.rowsInfo = rowsInfo;
    }

    /**
     * Reads the paragraph's full text, including its closing newline, and tests it with
     * StringUtils.isBlank. A null element counts as empty, and when the range cannot be read the
     * fresh Segment stays at length 0, which also counts as blank.
     */
    private boolean isEmptyParagraph(Element element) {
        if (element == null) {
            return true;
        }
        Segment segment = new Segment();
        try {
            element.getDocument().getText(element.getStartOffset(), element.getEndOffset() - element.getStartOffset(), segment);
        } catch (javax.swing.text.BadLocationException e) {
            logger.error(e.getStackTrace());
        }

        return StringUtils.isBlank(segment);
    }

    /**
     * Step through the document and build the style, font, and color tables.
     */
    private void examineElement(Element el) {
        AttributeSet attrs = el.getAttributes();
        tallyStyles(attrs);
        if (attrs != null) {
            Color color;

            // getForeground yields black when no colour is set, which is already entry 0, so
            // unstyled elements add nothing here.
            if ((color = StyleConstants.getForeground(attrs)) != null) {
                if (colorTable.get(color) == null) {
                    colorTable.put(color, colorCount);
                    colorCount++;
                }
            }

            // Background is read directly rather than through StyleConstants, so only an
            // explicitly set background is counted.
            if ((color = (Color) attrs.getAttribute(StyleConstants.Background)) != null) {
                if (colorTable.get(color) == null) {
                    colorTable.put(color, colorCount);
                    colorCount++;
                }
            }

            // Elements without a font family count as the default family.
            String fontName = StyleConstants.getFontFamily(attrs);
            if (fontName == null) {
                fontName = defaultFontFamily;
            }
            if (fontName != null) {
                if (fontTable.get(fontName) == null) {
                    fontTable.put(fontName, fontCount);
                    fontCount++;
                }
            }
        }

        int childCount = el.getElementCount();
        for (int childIndex = 0; childIndex < childCount; ++childIndex) {
            examineElement(el.getElement(childIndex));
        }
    }

    /**
     * Walks the resolve-parent chain and numbers every Style not yet seen, so a paragraph style
     * and each style it inherits from all get numbers, in the order first met.
     */
    private void tallyStyles(AttributeSet attrs) {
        while (attrs != null) {
            if (attrs instanceof Style) {
                Integer aNum = styleTable.get(attrs);
                if (aNum == null) {
                    styleCount++;
                    aNum = styleCount;
                    styleTable.put(attrs, aNum);
                }
            }
            attrs = attrs.getResolveParent();
        }
    }

    /**
     * Returns the number of the nearest numbered Style in the resolve chain; with a non-null
     * domain that style's StyleType must equal it. Returns null when nothing in the chain matches.
     */
    private Integer findStyleNumber(AttributeSet attrs, String domain) {
        while (attrs != null) {
            if (attrs instanceof Style) {
                Integer aNum = styleTable.get(attrs);
                if (aNum != null) {
                    if ((domain == null)
                            || domain.equals(attrs.getAttribute(Constants.StyleType)))
                        return aNum;
                }
            }

            attrs = attrs.getResolveParent();
        }

        return null;
    }

    /**
     * This routine is called a lot. It returns the new value, and also
     * fills in oldAttrs with the new value.
     */
    private Object attrDiff(MutableAttributeSet oldAttrs,
            AttributeSet newAttrs,
            Object key,
            Object dfl) {
        // Both lookups resolve through parent sets. The result is newValue when it changed
        // (recorded in oldAttrs), null when unchanged, and when the key is absent from newAttrs
        // the key is removed and dfl is returned unless dfl is null or equals the old value.
        // Example: old Bold TRUE, new absent, dfl MagicToken, so Bold is removed and MagicToken is
        // returned.
        Object oldValue = oldAttrs.getAttribute(key);
        Object newValue = newAttrs.getAttribute(key);

        // Same reference, including both null, means no change and oldAttrs is left alone.
        if (newValue == oldValue) {
            return null;
        }
        if (newValue == null) {
            oldAttrs.removeAttribute(key);
            if (dfl == null) {
                return null;
            } else if (dfl.equals(oldValue)) {
                return null;
            } else {
                return dfl;
            }
        }
        // Equal but distinct values, including arrays with equal elements, also count as
        // unchanged.
        if ((oldValue != null)
                && equalArraysOK(oldValue, newValue)) {
            return null;
        }

        // Else it's really, actually new.
        oldAttrs.addAttribute(key, newValue);
        return newValue;
    }

    // Compares values, comparing arrays element by element.
    private boolean equalArraysOK(Object first, Object second) {
        if (first == second) {
            return true;
        }
        if ((first == null) || (second == null)) {
            return false;
        }

        if (first.equals(second)) {
            return true;
        }

        if (first.getClass().isArray() && second.getClass().isArray()) {
            Object[] firstArray = (Object[]) first;
            Object[] secondArray = (Object[]) second;

            if (firstArray.length != secondArray.length) {
                return false;
            }

            for (int i = 0, length = firstArray.length; i < length; ++i) {
                if (!equalArraysOK(firstArray[i], secondArray[i])) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    private void checkControlWord(MutableAttributeSet currentAttributes,
            AttributeSet newAttributes,
            RTFAttribute word) {
        Object parm;

        // The effect that matters is attrDiff's update of currentAttributes for this word's Swing
        // attribute; MagicToken lets a removed attribute be told apart from an unchanged one.
        parm = attrDiff(currentAttributes, newAttributes, word.swingName(),
                MagicToken);
        if ((parm != null) && (parm == MagicToken)) {
            parm = null; // attrDiff could not handle the defaulting thing.
        }
    }

    /**
     * Applies checkControlWord only to words of the given domain; callers pass 0 for character
     * words and 1 for paragraph words.
     */
    private void checkControlWords(MutableAttributeSet currentAttributes,
            AttributeSet newAttributes,
            RTFAttribute[] words,
            int domain) {
        int wordCount = words.length;

        for (int wordIndex = 0; wordIndex < wordCount; ++wordIndex) {
            RTFAttribute attr = words[wordIndex];

            if (attr.domain() == domain) {
                checkControlWord(currentAttributes, newAttributes, attr);
            }
        }
    }

    /**
     * Updates the current paragraph attributes (style, tabs, list and
     * paragraph control words) from the new attributes.
     */
    private void updateParagraphAttributes(MutableAttributeSet current, AttributeSet newAttributes, boolean emitStyleChanges) {
        // Style, tab and list objects are compared by reference. A different style number, a
        // different tabs object, or a list that disappears resets all paragraph attributes, after
        // which the new style number is stored and the domain-1 words are brought up to date.
        Object oldStyle, newStyle;

        if (emitStyleChanges) {
            oldStyle = current.getAttribute("paragraphStyle");
            newStyle = findStyleNumber(newAttributes, Constants.STParagraph);

            if (oldStyle != newStyle && oldStyle != null) {
                // To be safe, we have to reset all paragraph attributes.
                resetParagraphAttributes(current);

                // And none of the other values relate anymore.
                oldStyle = null;
            }
        } else {
            // With emitStyleChanges false the style step is skipped and no style number is stored.
            newStyle = oldStyle = null;
        }

        Object oldTabs = current.getAttribute(Constants.Tabs);
        Object newTabs = newAttributes.getAttribute(Constants.Tabs);

        if (oldTabs != newTabs && oldTabs != null) {
            resetParagraphAttributes(current);

            oldTabs = null;
            oldStyle = null;
        }

        Object oldList = current.getAttribute(Constants.List);
        Object newList = newAttributes.getAttribute(Constants.List);

        // A new list object is stored without a reset; only losing the list resets the other
        // attributes.
        if (oldList != newList && newList != null) {
            current.addAttribute(Constants.List, newList);
        } else if (oldList != newList && oldList != null) {
            resetParagraphAttributes(current);

            current.removeAttribute(Constants.List);

            oldTabs = null;
            oldStyle = null;
        }

        if (oldStyle != newStyle && newStyle != null) {
            current.addAttribute("paragraphStyle", newStyle);
        }
        // Runs after any reset so the defaulted words are then overwritten with this paragraph's
        // values.
        checkControlWords(current, newAttributes, RTFAttributes.attributes, 1);
    }

    private void writeParagraphElement(Element el) throws IOException {
        // Three cases: the paragraph opens a nested table inside the current cell; it lies in a
        // row of the current table; or it lies outside while a row is still open.
        if (pushNestedTable(el.getStartOffset())) {
            endParagraphStyle();
            if (writer.getLastWrittenChar() != '\n') {
                putSimpleLineBreak();
            }
            writeRawString("[{Table\n");
        } else {
            // A new row clears the cell cursor and closes paragraph CSS; only the first row writes
            // the table opening, as later rows continue the markup that handleParagraphEnd left
            // open.
            RTFTable.Row row = rowsInfo.getRowAt(el.getStartOffset());
            if (row != null) {
                if (row != currentRow) {
                    currentRow = row;
                    cellPositions = row.getCellBeginPositionsMap();
                    currentCell = null;
                    endParagraphStyle();
                    if (row.isFirstRow()) {
                        if (writer.getLastWrittenChar() != '\n') {
                            putSimpleLineBreak();
                        }
                        writeRawString("[{Table\n");
                    }
                    // else is included above handleParagraphEnd
                }
            } else {
                // A non-blank paragraph outside every row while a row is still open runs
                // handleParagraphEnd on itself again, so the table gets closed before the text.
                if (currentRow != null) {
                    if (!isEmptyParagraph(el)) {
                        handleParagraphEnd(el);
                    }
                }
            }
        }
        // The style number must be stored before checkParagraphStyle, which reads it to detect
        // headings.
        updateParagraphAttributes(outputAttributes, el.getAttributes(), true);
        checkParagraphStyle(el);
        int subCount = el.getElementCount();
        for (int idx = 0; idx < subCount; ++idx) {
            // Only the first child is left-trimmed, so leading spaces of the paragraph are dropped
            // while spaces between runs are kept.
            writeTextElement(el.getElement(idx), idx == 0);
        }
        Float spaceAfter = (Float) outputAttributes.getAttribute(StyleConstants.SpaceBelow);
        // Space below a plain paragraph adds a second boundary: with the +1 from writeDocument the
        // next end sees 2 and writes one blank line instead of a forced break.
        if ((spaceAfter != null) && (spaceAfter > 0) && (!preFormattedText) && (currentRow == null) && (currentList == null)) {
            ++paragraphsCounter;
        }
    }

    /**
     * Write the paragraph style.
     */
    private void checkParagraphStyle(Element el) throws IOException {
        // Order of openings: preformatted block, comment keyword, box. Inside a preformatted block
        // nothing more is added, because heading, quote, list and CSS markup would show as literal
        // text there.
        AttributeSet attrs = el.getAttributes();
        Integer styleNum = (Integer) outputAttributes.getAttribute("paragraphStyle");
        // findStyle yields an empty set when no style matches, so the heading check below then
        // finds no name and returns 0.
        AttributeSet currentStyle = findStyle(styleNum);
        ParagraphAttributes paragraphBorder = new ParagraphAttributes(attrs);

        if (isPreFormatted(attrs) && !preFormattedText) {
            preFormattedText = true;
            putKeyword(WikiKeyword.PREFORMATTED_START);
            putSimpleLineBreak();
        }
        if (paragraphBorder.isCommentParagraph()) {
            commentLine = true;
            if (writer.getLastWrittenChar() != '\n') {
                putSimpleLineBreak();
            }
            putKeyword(WikiKeyword.COMMENT);
        }
        String boxName = paragraphBorder.getBoxStyleName();
        if ((boxName != null) && (cssBox == null)) {
            cssBox = boxName;
            putKeyword(WikiKeyword.CSS_STYLED);
            writeRawString(boxName);
            putSimpleLineBreak();
        }

        if (preFormattedText) {
            return;
        }

        // A heading is only started when none is open; a following paragraph of the same heading
        // continues it through handleParagraphEnd instead.
        if (currentHeadingSize == 0) {
            int headingSize = checkHeadingSize(currentStyle);
            if (headingSize != 0) {
                currentHeadingSize = headingSize;
                headingStarted(headingSize);
                if (writer.getLastWrittenChar() != '\n') {
                    putSimpleLineBreak();
                }
                if (headingSize == 1) {
                    putKeyword(WikiKeyword.HEADING1);
                } else if (headingSize == 2) {
                    putKeyword(WikiKeyword.HEADING2);
                } else if (headingSize == 3) {
                    putKeyword(WikiKeyword.HEADING3);
                } else if (headingSize == 4) {
                    putKeyword(WikiKeyword.HEADING4);
                } else if (headingSize == 5) {
                    putKeyword(WikiKeyword.HEADING5);
                }
            }
        }
        int newQuoteLevel = paragraphBorder.getQuoteLevel();
        quoteLevel = newQuoteLevel;
        if (newQuoteLevel > 0) {
            // The quote keyword is repeated once per level, e.g. level 3 writes it three times.
            putKeyword(WikiKeyword.QUOTE, quoteLevel);
        }
        writeListMarkup();
        writeParagraphStyle(el, attrs);
    }

    private void writeListMarkup() throws IOException {
        // The level climbs at most one step per paragraph: a first item with level 2 gets min(0,
        // 2) = 0 and one marker, the next gets min(1, 2) = 1 and two markers, the third 2 and
        // three. An item without a level attribute drops back to 0.
        ListTable.List list = (ListTable.List) outputAttributes.getAttribute(Constants.List);
        if (list != null && currentHeadingSize == 0) { // Do not support bullets in headings.
            Integer levelValue = (Integer) outputAttributes.getAttribute(Constants.ListLevel);
            listLevel = (levelValue != null) ? Math.min(listLevel + 1, levelValue.intValue()) : 0;

            if (writer.getLastWrittenChar() != '\n') {
                putSimpleLineBreak();
            }
            if (list.isNumbered()) {
                putKeyword(WikiKeyword.NUMBERED_LIST, listLevel + 1);
            } else {
                putKeyword(WikiKeyword.BULLETED_LIST, listLevel + 1);
            }
            writeRawString(" ");
            currentList = list;
        }
    }

    /**
     * Builds padding-left from the indents, cut to whole numbers: with a left indent of 36 and a
     * first-line indent of -18 the result is "18px"; with no left indent a positive first-line
     * indent is used alone. Otherwise the result is an empty, unmodifiable map.
     */
    private Map<String, Object> getParagraphCss(AttributeSet attrs) {
        Map<String, Object> css = Collections.emptyMap();
        if (attrs != null) {
            Number fi = (Number) attrs.getAttribute(StyleConstants.FirstLineIndent);
            Number li = (Number) attrs.getAttribute(StyleConstants.LeftIndent);
            if ((li != null) && (li.intValue() > 0)) {
                css = new LinkedHashMap<String, Object>(4);
                css.put("padding-left", (li.intValue() + (fi != null ? fi.intValue() : 0)) + "px");
            } else if ((fi != null) && (fi.intValue() > 0)) {
                css = new LinkedHashMap<String, Object>(2);
                css.put("padding-left", fi.intValue() + "px");
            }
        }
        return css;
    }

    private void writeParagraphStyle(Element el, AttributeSet attrs) throws IOException {
        // Paragraph CSS is opened only for plain paragraphs: not comment, preformatted, heading,
        // table, list, box or quote, and only when no paragraph CSS is already open.
        if ((attrs != null) && !commentLine && !preFormattedText
                && (currentHeadingSize == 0)
                && (currentRow == null)
                && !rowsInfo.isInsideTable(el.getStartOffset())
                && (currentList == null)
                && (cssBox == null)
                && (quoteLevel == 0)
                && (paragraphCss == null)) {
            Map<String, Object> css = getParagraphCss(attrs);
            if ((css != null) && (css.size() > 0)) {
                putKeyword(WikiKeyword.CSS_STYLED);
                writeCss(css);
                putSimpleLineBreak();
                paragraphCss = css;
            }
        }
    }

    private void endParagraphStyle() throws IOException {
        // Writes the closing "%!" on its own line when a block is open; the field is cleared
        // either way, so calling this again writes nothing.
        if ((paragraphCss != null) && (paragraphCss.size() > 0)) {
            if (writer.getLastWrittenChar() != '\n') {
                putSimpleLineBreak();
            }
            writeRawString("%!");
        }
        paragraphCss = null;
    }

    /**
     * Records the heading start at the current output offset; the end is set when the heading is
     * finished.
     */
    private void headingStarted(int headingSize) {
        headingPosition = new HeadingPosition();
        headingPosition.setStart(position);
        headingPosition.setSize(headingSize);
    }

    private void headingEnded() {
        if (headingPosition == null) {
            return;
        }
        headingPosition.setEnd(position);
        headingsList.add(headingPosition);
        headingPosition = null;
    }

    /**
     * Returns true when paragraph represents preformatted text.
     */
    public static boolean isPreFormatted(AttributeSet style) {
        // A paragraph is preformatted through its style name or through a dotted border of one
        // colour on all four sides.
        if (hasPreFormattedStyle(style) || (new ParagraphAttributes(style)).hasDottedBox()) {
            return true;
        }
        return false;
    }

    private static boolean hasPreFormattedStyle(AttributeSet style) {
        if (style == null) {
            return false;
        }

        String styleName = (String) style.getAttribute(StyleConstants.NameAttribute);
        if ((styleName != null) && styleName.equals(preFormattedStyleName)) {
            return true;
        }
        return false;
    }

    /**
     * The lowercased style name must start with an alias, and only the first character after it is
     * parsed. For an alias "heading": "heading 12" gives "1" and size 1, "heading 2 char" gives 2,
     * "heading 7" gives 7 and then 0, and "heading x" or plain "heading" gives 0 through
     * NumberFormatException.
     */
    private int checkHeadingSize(AttributeSet currentStyle) {
        // check for a heading rtf style
        String styleName = (String) currentStyle.getAttribute(StyleConstants.NameAttribute);
        if (styleName == null) {
            return 0;
        }
        styleName = styleName.toLowerCase();
        int headingSize = 0;

        // find out which numbered heading style we were using
        // if the style starts with a heading alias it's a heading style. (H1-H5)
        for (String headingAlias : RTFReader.HEADING_STYLE_ALIASES) {
            if (styleName.startsWith(headingAlias)) {
                // if it is heading, then parse where we are in headings, like "Heading 1", "Heading 12", "Heading 2 Char" and "Heading 5"
                String headingSizeStr = styleName.substring(headingAlias.length()).trim();
                if (headingSizeStr.length() > 1) {
                    // the remaining part contains the number of the title
                    // always get rid of the trailing "Char" or "Bold"
                    headingSizeStr = headingSizeStr.substring(0, 1);
                }
                try {
                    headingSize = Integer.parseInt(headingSizeStr);
                    if (headingSize < 1 || headingSize > 5) {
                        headingSize = 0;
                    }
                    return headingSize;
                } catch (NumberFormatException nfe) {
                    return 0;
                }
            }
        }

        return 0;
    }

    /**
     * Linear search for the style with the given number, comparing the Integer objects by
     * reference; an empty attribute set is returned when none matches, so callers never get null.
     */
    private AttributeSet findStyle(Integer styleNum) {
        for (AttributeSet attr : styleTable.keySet()) {
            Integer num = styleTable.get(attr);
            if (num == styleNum) {
                return attr;
            }
        }
        return new SimpleAttributeSet();
    }

    /**
     * Write a paragraph end. Force line breaks and RTF extended line breaks
     * when necessary. Write table terminator at end of table.
     */
    private void handleParagraphEnd(Element nextParagraph) throws IOException {
        // Leaving a nested table only closes that table and returns; the other checks wait for the
        // next paragraph end.
        if (popNestedTable(nextParagraph.getStartOffset())) {
            if (writer.getLastWrittenChar() != '\n') {
                putSimpleLineBreak();
            }
            writeRawString("}]");

            putSimpleLineBreak();
            return;
        }
        // check style changes
        ParagraphAttributes paragraphBorder = new ParagraphAttributes(nextParagraph.getAttributes());
        boolean preFormatted = isPreFormatted(nextParagraph.getAttributes());


        // Closing a preformatted block: a break goes before the end keyword, and another follows
        // if none has been written since; the closing break counts as one boundary, so one
        // remaining boundary adds just one more break.
        if (preFormattedText && !preFormatted) {
            preFormattedText = false;
            putSimpleLineBreak();
            putKeyword(WikiKeyword.PREFORMATTED_END);
            if (newLinesWritten == 0) {
                putSimpleLineBreak();
            }
            if (paragraphsCounter > 0) {
                --paragraphsCounter;
            }
            if (paragraphsCounter == 1) {
                putSimpleLineBreak();
                paragraphsCounter = 0;
            }
        }

        String nextBox = paragraphBorder.getBoxStyleName();
        // A box stays open only while the next paragraph has the same box name; a different or
        // missing box closes it.
        if ((cssBox != null) && ((nextBox == null) || !nextBox.equals(cssBox))) {
            cssBox = null;
            putSimpleLineBreak();
            writeRawString("%!");
            if (paragraphsCounter == 1) {
                putSimpleLineBreak();
                paragraphsCounter = 0;
            }
        }
        // A comment line always ends at its own paragraph; when the next paragraph is the comment,
        // open paragraph CSS is closed first so the comment keyword starts a clean line.
        if (commentLine) {
            commentLine = false;
            putSimpleLineBreak();
            return;
        } else if (paragraphBorder.isCommentParagraph()) {
            endParagraphStyle();
            putSimpleLineBreak();
            return;
        }

        // Between two preformatted paragraphs each counted boundary becomes one plain break, since
        // markup inside the block would be literal.
        if (preFormattedText && preFormatted) {
            for (int i = 0; i < paragraphsCounter; ++i) {
                putSimpleLineBreak();
            }
            paragraphsCounter = 0;
        }
        if (writingPlugin && (paragraphsCounter > 0)) {
            // Inside an unfinished plugin body keep the paragraph breaks as plain line breaks.
            for (; paragraphsCounter > 0; --paragraphsCounter) {
                putSimpleLineBreak();
            }
        }

        ListTable.List nextList = (ListTable.List) nextParagraph.getAttributes().getAttribute(Constants.List);
        if (currentList != null) {
            // The same list object continues with a plain break; writeListMarkup writes the next
            // item marker.
            if (nextList == currentList) {
                // continue list
                putSimpleLineBreak();
                paragraphsCounter = 0;
                nextTimeSimpleLineBreak = false;
            } else {// stop list if no more references in rtf document
                // When the list appears again further on, forced breaks keep the text within the
                // current item and the list stays open.
                if (documentHasMoreListElements(nextParagraph)) {
                    // The list continues, just the nesting changes.
                    // Default to the same nesting.
                    for (; paragraphsCounter > 0; --paragraphsCounter) {
                        putForcedLineBreak();
                    }
                    return;
                }

                currentList = null;
                listLevel = -1;
                nextTimeSimpleLineBreak = true;
                handleNormalParagraphEnd(nextParagraph);
            }
            return;
        }

        // A list starting outside a table closes paragraph CSS and starts on a fresh line; the
        // item markup follows in writeParagraphElement.
        if ((nextList != null) && (currentRow == null)) {
            // always start a list on a new line
            endParagraphStyle();
            putSimpleLineBreak();
            paragraphsCounter = 0;
            nextTimeSimpleLineBreak = false;
            return;
        }

        // We are currently in a table
        if (currentRow != null) {
            paragraphsCounter = 0;
            nextTimeSimpleLineBreak = false;

            // Another paragraph within the same row stays in the cell as a forced break plus a
            // line break; a forced break just written gets a plain break first.
            if (currentRow.isInside(nextParagraph.getStartOffset())) { // If we should add an extra line.
                if (writer.getLastWrittenChar() == '\\') { // If we have added an extra line
                    putSimpleLineBreak();
                }
                putForcedLineBreak(); // we write a forced line break instead
                putSimpleLineBreak();

                // Clearing currentCell when the next paragraph leaves the cell lets the next
                // cell's markup be written from cellPositions.
                if ((currentCell != null) && !currentCell.isInside(nextParagraph.getStartOffset())) {
                    endParagraphStyle();
                    // Closing a cell, we need to know it.
                    currentCell = null;
                }
            } else {
                endParagraphStyle();
                // We have just left a row, we need to know it.
                if (writer.getLastWrittenChar() != '\n') {
                    putSimpleLineBreak();
                }
                // Only when the next paragraph is outside this table is the table closed; a move
                // to the next row of the same table leaves it open.
                if (!rowsInfo.isInsideTable(currentRow, nextParagraph.getStartOffset())) { // If we don't just skip to the next row continue
                    writeRawString("}]");
                    putSimpleLineBreak();
                }
                currentRow = null;
                currentCell = null;
                cellPositions = null;
            }
            return;
        }
        // Inside a nested table level no further break handling is done.
        if (tableStack.size() > 0) {
            return;
        }

        // The paragraph is a heading.
        if (currentHeadingSize > 0) {
            // A following paragraph of the same heading continues it after a forced break; any
            // other paragraph finishes the heading.
            if (hasSameHeading(nextParagraph)) {
                putForcedLineBreak();
            } else {
                finishHeading();
            }
            paragraphsCounter = 0;
            nextTimeSimpleLineBreak = false;
        }

        if ((cssBox == null) && (nextBox != null)) {
            // Only a single boundary before a new box gets a plain break; anything else goes
            // through handleNormalParagraphEnd.
            if ((paragraphsCounter > 0) && (paragraphsCounter <= 1)) {
                putSimpleLineBreak();
                paragraphsCounter = 0;
            } else {
                handleNormalParagraphEnd(nextParagraph);
            }
        }
        if (!preFormattedText && preFormatted) {
            nextTimeSimpleLineBreak = true;
        }

        // Quote paragraphs, or a paragraph before a quote, end with one plain break and no
        // paragraph spacing.
        if ((quoteLevel > 0) || ((quoteLevel == 0) && (paragraphBorder.getQuoteLevel() > 0))) {
            endParagraphStyle();
            putSimpleLineBreak();
        } else {
            handleNormalParagraphEnd(nextParagraph);
            if ((paragraphCss != null) && (paragraphCss.size() > 0)) {
                Map<String, Object> nextCss = getParagraphCss(nextParagraph.getAttributes());
                // The paragraph CSS block is kept open only when the next paragraph is plain and
                // computes the same CSS map.
                if (preFormatted || (nextBox != null) || (nextCss == null) || !nextCss.equals(paragraphCss)) {
                    endParagraphStyle();
                }
            }
            // Resets the consecutive-break count so the odd-count test in the next
            // handleNormalParagraphEnd sees only breaks written after this point.
            newLinesWritten = 0;
        }
    }

    private void finishHeading() throws IOException {
        // The heading ends at the line break, and headingEnded records the end before the pending
        // images are written, so those images fall after the heading and are attached to it by
        // putImageLink.
        putSimpleLineBreak();
        currentHeadingSize = 0;
        headingEnded();

        // generate image links, which were in heading
        for (RTFImageInfo img : pendingImages) {
            putImageLink(img);
        }
        pendingImages.clear();
    }

    private void handleNormalParagraphEnd(Element nextParagraph) throws IOException {
        // One boundary: a plain break when the previous end asked for one, the next paragraph
        // starts with ';', or an odd number of breaks was just written; otherwise a forced break
        // plus a line break. Several boundaries give one blank line per two, e.g. 2 or 3 give one
        // blank line and 4 give two; 0 writes nothing.
        if (paragraphsCounter == 1) {
            if (nextTimeSimpleLineBreak || startsWithSemicolon(nextParagraph) || (newLinesWritten % 2 == 1)) {
                // the last time we just used a 'forced' line break,
                // so now we need a simple line break
                putSimpleLineBreak();
            } else { // this is a new 'real' paragraph so we make it with an rtf extended line break
                if (writer.getLastWrittenChar() == '\\') { // If we just wrote a forced break
                    putSimpleLineBreak();                 // we add an extra line break
                }
                putForcedLineBreak();
                putSimpleLineBreak();
            }
        } else if (paragraphsCounter > 1) {
            // write an empty line
            for (int i = 0; i < (paragraphsCounter / 2); ++i) {
                putSimpleLineBreak();
                putSimpleLineBreak();
            }
        }

        paragraphsCounter = 0;
        nextTimeSimpleLineBreak = false;
    }

    /**
     * Returns true if the next paragraph begins with ';' character.
     *
     * @param nextParagraph the next paragraph, before we ending the previous one.
     * @return true if the next paragraph begins with ';' character.
     */
    private boolean startsWithSemicolon(Element nextParagraph) {
        // Reads only the first character of the next paragraph; null input, an unreadable offset
        // or an empty result counts as false.
        if (nextParagraph == null) {
            return false;
        }
        Document doc = nextParagraph.getDocument();
        String par = null;
        try {
            par = doc.getText(nextParagraph.getStartOffset(), 1);
        } catch (BadLocationException e) {
            logger.warn(e.getMessage(), e);
        }
        if ((par == null) || (par.length() <= 0) || !par.startsWith(";")) {
            return false;
        }
        return true;
    }

    /**
     * Scans forward from the next paragraph: a heading or a different list ends the search with
     * false, the current list reappearing gives true, and a non-list paragraph ends a bulleted
     * list but is skipped for a numbered one.
     */
    private boolean documentHasMoreListElements(Element nextParagraph) {
        if (currentList == null) {
            return false;
        }
        Document doc = nextParagraph.getDocument();
        Element root = doc.getDefaultRootElement();
        int nextParagraphPosition = root.getElementIndex(nextParagraph.getStartOffset());
        int max = root.getElementCount();
        for (int i = nextParagraphPosition; i < max; ++i) {
            ListTable.List list = (ListTable.List) root.getElement(i).getAttributes().getAttribute(Constants.List);
            if (checkHeadingSize(root.getElement(i).getAttributes()) > 0) {
                return false;
            }
            if ((list != null) && (list == currentList)) {
                return true;
            }
            if ((list != null) && (list != currentList)) {
                return false;
            }
            if ((list == null) && (!currentList.isNumbered())) {// no other list elements, not on bulleted list
                return false;
            }
        }
        return false;
    }

    private boolean hasSameHeading(Element paragraph) {
        // A blank paragraph, or one whose attributes contain "pard" set to TRUE, never continues a
        // heading.
        if (isEmptyParagraph(paragraph)) {
            return false;
        }
        if (paragraph.getAttributes().containsAttribute("pard", Boolean.TRUE)) {
            return false;
        }
        Object oldStyleNumber = outputAttributes.getAttribute("paragraphStyle");
        Object newStyleNumber = findStyleNumber(paragraph.getAttributes(), Constants.STParagraph);
        // With a different style number the heading continues only if the next paragraph's own
        // attributes give the same heading size; the same or no stored number counts as the same
        // heading.
        if (oldStyleNumber != newStyleNumber && oldStyleNumber != null) {
            AttributeSet nextStyle = paragraph.getAttributes();
            if (checkHeadingSize(nextStyle) == currentHeadingSize) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    private void putSimpleLineBreak() throws IOException {
        // The increment comes after the write because writeRawString does not reset the count for
        // this literal.
        writeRawString(LINE_BREAK_LITERAL);
        ++newLinesWritten;
    }

    /**
     * Put forced line break to the output
     */
    private void putForcedLineBreak() throws IOException {
        // Writes two backslash characters; handleParagraphEnd and handleNormalParagraphEnd detect
        // this through the last written character being a backslash.
        writeRawString("\\\\");
    }

    /**
     * Reset all paragraph attributes to their defaults.
     */
    private void resetParagraphAttributes(MutableAttributeSet currentAttributes) {
        // Alignment returns to 0, domain-1 words go back to their defaults, and the style number
        // and tabs are removed, so the next update treats the next paragraph's style and tabs as
        // new.
        currentAttributes.addAttribute(StyleConstants.Alignment, zero);

        int wordCount = RTFAttributes.attributes.length;

        for (int wordIndex = 0; wordIndex < wordCount; ++wordIndex)
        {
            RTFAttribute attr = RTFAttributes.attributes[wordIndex];

            if (attr.domain() == 1) {
                attr.setDefault(currentAttributes);
            }
        }

        currentAttributes.removeAttribute("paragraphStyle");
        currentAttributes.removeAttribute(Constants.Tabs);
    }

    /**
     * Same as above for character attributes.
     */
    private void updateCharacterAttributes(MutableAttributeSet current,
            AttributeSet newAttributes, boolean updateStyleChanges) {
        // When the character style number changes from a previous one, character attributes are
        // reset first; the new number is then stored or removed, and the domain-0 words are
        // brought up to date.
        if (updateStyleChanges) {
            Object oldStyle = current.getAttribute("characterStyle");
            Object newStyle = findStyleNumber(newAttributes, Constants.STCharacter);

            if (oldStyle != newStyle) {
                if (oldStyle != null) {
                    resetCharacterAttributes(current);
                }
                if (newStyle != null) {
                    current.addAttribute("characterStyle", newStyle);
                } else {
                    current.removeAttribute("characterStyle");
                }
            }
        }

        checkControlWords(current, newAttributes, RTFAttributes.attributes,
                0);
    }

    private void resetCharacterAttributes(MutableAttributeSet currentAttributes) {
        int wordCount = RTFAttributes.attributes.length;

        for (int wordIndex = 0; wordIndex < wordCount; ++wordIndex) {
            RTFAttribute attr = RTFAttributes.attributes[wordIndex];

            // Every domain-0 word is reset; the font then goes back to the default family and
            // colours, size, line spacing and style number are removed.
            if (attr.domain() == 0) {
                attr.setDefault(currentAttributes);
            }
        }
        StyleConstants.setFontFamily(currentAttributes, defaultFontFamily);
        currentAttributes.removeAttribute(StyleConstants.FontSize);
        currentAttributes.removeAttribute(StyleConstants.Background);
        currentAttributes.removeAttribute(StyleConstants.Foreground);

        currentAttributes.removeAttribute(StyleConstants.LineSpacing);
        currentAttributes.removeAttribute("characterStyle");
    }

    /**
     * Write an element that has character attributes, such as
     * textRuns or embedded objects.
     */
    private void writeTextElement(Element el, boolean firstParagraphElement) throws IOException {
        // Character attributes are updated for branch elements too, before their children are
        // visited; children after the first are never left-trimmed.
        updateCharacterAttributes(outputAttributes, el.getAttributes(), true);

        if (!el.isLeaf()) {
            int subCount = el.getElementCount();
            for (int idx = 0; idx < subCount; ++idx) {
                writeTextElement(el.getElement(idx), false);
            }
            return;
        }

        try {
            el.getDocument().getText(el.getStartOffset(),
                    el.getEndOffset() - el.getStartOffset(),
                    workingSegment);
        } catch (javax.swing.text.BadLocationException ble) {
            // An offset taken from the element itself should always be readable, so failure is
            // turned into an unchecked exception.
            throw new RuntimeException(ble);
        }
        writeText(workingSegment, el.getAttributes(), firstParagraphElement);
    }

    private void writeText(Segment segment, AttributeSet attributeSet, boolean trimLeft) throws IOException {
        String linkValue = (String) attributeSet.getAttribute(Constants.Link);
        // A link run is written whole by putLink, so its text gets no escaping or styling.
        if ((linkValue != null) && linkValue.length() > 0) {
            putLink(linkValue, segment);
            return;
        }
        RTFImageInfo imgInfo = (RTFImageInfo) attributeSet.getAttribute(Constants.Image);
        if (imgInfo != null) {
            // Only images with a link first write the markup of any cells beginning at their
            // offset, so the image lands in its own cell.
            if (imgInfo.getOriginalLink() != null) {
                // Skip all cells until the cell of the image.
                RTFTable.Cell cell = null;
                while ((cell = getNextCellAt(segment.offset)) != null) {
                    writeCellMarkup(cell);
                }
            }
            // Inside a heading the image waits in pendingImages until finishHeading.
            if (currentHeadingSize != 0) {
                pendingImages.add(imgInfo);
            } else {
                putImageLink(imgInfo);
            }
            return;
        }
        StringBuilder sb = new StringBuilder();

        final int segmentBegin = segment.getBeginIndex();
        final int segmentLen = segment.length();
        for (int i = 0; i < segmentLen; ++i) {
            int idx = segmentBegin + i;
            char chr = segment.charAt(i);

            // Text buffered so far belongs to the outer cell and is flushed before the nested
            // table markup opens.
            if (pushNestedTable(idx)) {
                handleBuffer(currentCell, sb, attributeSet);
                sb = new StringBuilder();
                if (writer.getLastWrittenChar() != '\n') {
                    putSimpleLineBreak();
                }
                writeRawString("[{Table\n");
            }
            RTFTable.Cell cell = getNextCellAt(idx);
            if (cell != null) {
                handleBuffer(currentCell, sb, attributeSet);
                sb = new StringBuilder();
                currentCell = cell;
                writeCellMarkup(cell);
                // A '<' or '^' right after cell markup would read as the span markers
                // writeCellMarkup writes, so a space is put in front.
                if ((chr == '<') || (chr == '^')) {
                    sb.append(" ");
                }
                // Reprocessing the same character lets several cells that begin at one offset,
                // such as empty cells, each get their markup, since getNextCellAt removes one cell
                // per call.
                --i;
            } else if ((chr != '\n') &&
                    (!trimLeft || (sb.length() != 0) || (chr != ' ') ||
                            preFormattedText || (currentRow != null))) {
                sb.append(chr);
            }
        }
        handleBuffer(currentCell, sb, attributeSet);
    }

    private boolean pushNestedTable(int pos) {
        // Entered only when the current cell owns a nested table that contains this offset; the
        // outer cursor is saved and the nested row at that offset becomes current, with no cell
        // yet.
        if ((currentCell != null)
                && (currentCell.getNestedTable() != null)
                && (currentCell.getNestedTable().isInsideTable(pos))) {
            tableStack.push(new TableContext(rowsInfo, currentRow, currentCell, cellPositions));
            rowsInfo = currentCell.getNestedTable();
            currentRow = rowsInfo.getRowAt(pos);
            cellPositions = currentRow.getCellBeginPositionsMap();
            currentCell = null;
            return true;
        }
        return false;
    }

    private boolean popNestedTable(int pos) {
        // Pops one level when the offset is outside the current nested table; if the offset also
        // lies past the restored cell's end, that cell is cleared.
        if ((tableStack.size() > 0)
                && !rowsInfo.isInsideTable(pos)) {
            TableContext context = tableStack.pop();
            rowsInfo = context.table;
            currentRow = context.row;
            currentCell = context.cell;
            cellPositions = context.cellPositionsMap;
            if (pos > currentCell.getEnd()) {
                currentCell = null;
            }
            return true;
        }
        return false;
    }

    private void putLink(String linkValue, Segment s) throws IOException {
        // Skip all cells until the cell of the link.
        RTFTable.Cell cell = null;
        String segmentStr = s.toString();
        // Cells that begin at the link's offset get their markup first so the link lands in the
        // right cell.
        while ((cell = getNextCellAt(s.offset)) != null) {
            writeCellMarkup(cell);
        }
        putKeyword(WikiKeyword.LINK_START);
        writeRawString(segmentStr);
        String lowerLink = linkValue.toLowerCase();
        // Because && binds tighter than ||, the target is added after '|' when the text differs
        // from it, or when it does not start with '!' and contains .png, .bmp or .jpg somewhere
        // other than at its end. Example: text "pic", target "a.png" writes "pic|a.png#".
        if (!linkValue.equals(segmentStr) || ((linkValue.contains(".png") && !linkValue.endsWith(".png"))
                || (linkValue.contains(".bmp") && !linkValue.endsWith(".bmp"))
                || (linkValue.contains(".jpg") && !linkValue.endsWith(".jpg")))
                && !(linkValue.startsWith("!"))) {
            writeRawString("|");
            writeRawString(linkValue);
            if (lowerLink.endsWith(".jpg") || lowerLink.endsWith(".gif") || lowerLink.endsWith(".png")) {
                writeRawString("#");
            }
        }
        putKeyword(WikiKeyword.LINK_END);
    }

    private void putImageLink(RTFImageInfo imgInfo) throws IOException {
        // Each image is attached to the most recently recorded heading, whether or not it has a
        // link.
        if (!headingsList.isEmpty()) {
            headingsList.get(headingsList.size() - 1).getImageHashes().add(imgInfo);
        }
        String originalLink = StringUtils.trimToNull(imgInfo.getOriginalLink());
        if (originalLink != null) {
            // An image with a link but an unidentified format writes a warning block naming the
            // file instead of a link.
            if (imgInfo.getImageFormat() == ImageFormats.ImageFormat.NOT_IDENTIFIED) {
                writeRawString("%%warning ");
                writeRawString(String.format(MESSAGE_UNSUPPORTED_FORMAT, imgInfo.getFileName()));
                writeRawString("%%\n");
            } else if (originalLink.startsWith("[")
                    && originalLink.endsWith("]")) {
                writeRawString(originalLink);
            } else {
                // A brace-wrapped link is treated as a plugin call: its final '}' is dropped so
                // width and height can be appended. Example: link "x.png" with width 200 and
                // height 0 writes "{Image wiki='[x.png]' width=200 }" between the link keywords.
                boolean plugin = originalLink.startsWith("{")
                        && originalLink.endsWith("}");
                int width = imgInfo.getWidth();
                int height = imgInfo.getHeight();
                putKeyword(WikiKeyword.LINK_START);
                if (plugin || (width > 0) || (height > 0)) {
                    if (plugin) {
                        writeRawString(originalLink.substring(0, originalLink.length() - 1));
                    } else {
                        writeRawString("{Image wiki='[" + originalLink + "]'");
                    }
                    if (width > 0) {
                        writeRawString(" width=" + width);
                    }
                    if (height > 0) {
                        writeRawString(" height=" + height);
                    }
                    writeRawString(" }");
                } else {
                    writeRawString(originalLink);
                }
                putKeyword(WikiKeyword.LINK_END);
            }
        }
    }


    private void handleBuffer(RTFTable.Cell cell, StringBuilder sb, AttributeSet attributeSet) throws IOException {
        // In a cell, text starting with '(' would directly follow the cell keyword where
        // writeCellMarkup puts "(css)", so a space is put in front.
        if ((cell != null) && (sb.length() > 0) && (sb.charAt(0) == '(')) {
            sb.insert(0, ' ');
        }
        // A header cell replaces outputAttributes with a copy without Bold, so the styling chars
        // add no bold marks to its text.
        if ((cell != null) && cell.isHeader()) {
            // \b has the same functionality as \b0 in header
            MutableAttributeSet ms = new SimpleAttributeSet(outputAttributes);
            ms.removeAttribute(StyleConstants.Bold);
            outputAttributes = ms;
        }
        handlePureText(sb.toString(), attributeSet);
    }

    private void writeCss(Map<String, Object> css) throws IOException {
        // Writes the map as "(key:value;...)", e.g. {padding-left=18px} becomes
        // "(padding-left:18px;)"; a null or empty map writes nothing.
        if ((css == null) || (css.size() <= 0)) {
            return;
        }
        writeRawString("(");
        for (Map.Entry<String, Object> entry : css.entrySet()) {
            writeRawString(entry.getKey());
            writeRawString(":");
            writeRawString(entry.getValue().toString());
            writeRawString(";");
        }
        writeRawString(")");
    }

    private void writeCellMarkup(RTFTable.Cell cell) throws IOException {
        // Every cell starts on a new line, and a first-column cell gets an extra line break before
        // it, separating rows.
        if (writer.getLastWrittenChar() != '\n') {
            putSimpleLineBreak();
        }
        if (cell.isFirstCol()) {
            putSimpleLineBreak();
        }
        putKeyword(WikiKeyword.TABLE_CELL);
        // A spanned cell writes only its span marker; CSS is written only for cells that are not
        // spanned.
        if (cell.isColSpan()) {
            writeRawString("<");
        } else if (cell.isRowSpan()) {
            writeRawString("^");
        } else {
            writeCss(getCss(cell));
        }
        writer.setAtCellStart(true);
    }

    protected Map<String, Object> getCss(RTFTable.Cell cell) {
        Map<String, Object> result = Collections.emptyMap();
        AttributeSet attribs = cell.getAttributes();
        // With no attributes and no width an empty map is returned, and header defaults are then
        // not added either.
        if ((attribs != null) || (cell.getWidth() > 0)) {
            result = new LinkedHashMap<String, Object>((attribs != null ? attribs.getAttributeCount() : 0) + 2);
            if (cell.getWidth() > 0) {
                result.put("width", cell.getWidth() + "px");
            }
            if (attribs != null) {
                Color color = (Color) attribs.getAttribute(StyleConstants.Background);
                if (color != null) {
                    result.put("background-color", ColorResolver.colorToCSSString(color));
                }
                color = (Color) attribs.getAttribute(StyleConstants.Foreground);
                if (color != null) {
                    result.put("color", ColorResolver.colorToCSSString(color));
                }
                if (Boolean.TRUE.equals(attribs.getAttribute(Constants.NoWrap))) {
                    result.put("white-space", "nowrap");
                }
                Object valign = attribs.getAttribute(Constants.VerticalAlign);
                if (valign != null) {
                    result.put("vertical-align", valign);
                }
                // getAlignment gives left alignment when none is set, so any cell with attributes
                // gets a text-align entry; values outside the four known ones are skipped.
                int align = StyleConstants.getAlignment(attribs);
                if ((align >= 0) && (align < textAlignments.length)) {
                    result.put("text-align", textAlignments[align]);
                }
            }
            // Header defaults fill only entries not already set by the cell: bold weight and a
            // light gray background.
            if (cell.isHeader()) {
                if (!result.containsKey("font-weight")) {
                    result.put("font-weight", "bold");
                }
                if (!result.containsKey("background-color")) {
                    result.put("background-color", ColorResolver.colorToCSSString(Color.lightGray));
                }
            }
        }
        return result;
    }

    private RTFTable.Cell getNextCellAt(int pos) {
        // Removes and returns the first cell beginning at this offset so each cell's markup is
        // written once; with no row open, or no cell there, returns null.
        ArrayList<RTFTable.Cell> cells = (cellPositions != null) ? cellPositions.get(Integer.valueOf(pos)) : null;
        return ((cells != null) && (cells.size() > 0))
                ? cells.remove(0) : null;
    }

    private void handlePureText(String str, AttributeSet attributeSet) throws IOException {
        if ((str == null) || (str.length() == 0)) {
            return;
        }
        // Preformatted text is written as it is, without escaping, plugin splitting or styling.
        if (preFormattedText) {
            writeRawString(str);
            return;
        }
        // Each pass splits off the text before a plugin start (escaped and styled) and the plugin
        // body (raw); text after a plugin end is handled in the next pass.
        while (str.length() > 0) {
            String pluginString = null;
            String tmp = null;
            int pluginBegin = str.indexOf(WikiKeyword.PLUGIN_START.getLiteral());
            // While a plugin is unfinished from earlier text, the body starts at 0 and the whole
            // text belongs to it until an end literal appears.
            if (writingPlugin) {
                pluginBegin = 0;
            } else if (pluginBegin != -1) {
                // pluginBegin is moved 2 past the match, and the text before the plugin is cut 2
                // before pluginBegin, at the match itself.
                pluginBegin += 2;
            }
            int pluginEnd = str.indexOf(WikiKeyword.PLUGIN_END.getLiteral(), pluginBegin);
            if (pluginBegin != -1) {
                writingPlugin = true;
                if (pluginBegin == 0) {
                    tmp = "";
                } else {
                    tmp = str.substring(0, pluginBegin - 2);
                }
                if (pluginEnd != -1) {
                    writingPlugin = false;
                    pluginString = str.substring(pluginBegin, pluginEnd);
                    str = str.substring(pluginEnd + 2);
                } else {
                    pluginString = str.substring(pluginBegin, str.length());
                    str = "";
                }
            } else {
                tmp = str;
                str = "";
            }
            if (tmp.length() != 0) {
                // Inside a heading text is escaped but gets no bold, italic, monospace or CSS
                // marks.
                if (currentHeadingSize == 0) {
                    writeStylingCharsBefore(attributeSet, tmp);
                    writeStringWithEscaping(tmp);
                    writeStylingCharsAfter(attributeSet, tmp);
                } else {
                    writeStringWithEscaping(tmp);
                }
            }
            if (pluginString != null) {
                // pluginBegin 0 only occurs when continuing an earlier plugin body, whose start
                // keyword is already written.
                if (pluginBegin != 0) { // May be zero if it was not written in the final string
                    putKeyword(WikiKeyword.PLUGIN_START);
                }
                writeRawString(pluginString);
                // The end keyword is written only when this pass found the end literal; otherwise
                // the body continues with the next text.
                if (!writingPlugin) {
                    putKeyword(WikiKeyword.PLUGIN_END);
                }
            }
        }
    }

    private void writeStringWithEscaping(String str) throws IOException {
        StringBuilder res = new StringBuilder(str);
        // Each keyword literal except plugin start/end and CSS gets the escaping literal before
        // it. A line-begin keyword, or the table cell keyword outside a table, is escaped only
        // when it follows nothing but whitespace and output is at line start or cell start; the
        // first other occurrence stops the scan for that keyword.
        for (WikiKeyword keyword : WikiKeyword.values()) {
            if ((keyword == WikiKeyword.PLUGIN_START)
                    || (keyword == WikiKeyword.PLUGIN_END)
                    || (keyword == WikiKeyword.CSS_STYLED)) {
                continue; // BRACKETS are for use without ESCAPING.
            }
            for (int pos = res.indexOf(keyword.getLiteral());
                    pos >= 0;
                    pos = res.indexOf(keyword.getLiteral(), pos + keyword.getLiteral().length())) {
                if (keyword.isLineBeginingKeyword() // ==* #
                        || ((keyword == WikiKeyword.TABLE_CELL) && (currentRow == null))) {
                    boolean atLineBegin = (pos == 0) || StringUtils.isBlank(res.subSequence(0, pos));
                    if (!atLineBegin || !writer.isAtCellStart() && (writer.getLastWrittenChar() != '\n')) {
                        break;
                    }
                }
                // The escaping literal itself is escaped only when the next character can start a
                // keyword.
                if ((keyword != WikiKeyword.ESCAPING)
                        || ((pos < res.length() - 1) && WikiKeyword.isKeywordBeginingChar(res.charAt(pos + 1)))) {
                    res.insert(pos, WikiKeyword.ESCAPING.getLiteral());
                    // A '~' just before the inserted escape would run into it, so a space goes
                    // between them.
                    if (((pos > 0) ? res.charAt(pos - 1) : writer.getLastWrittenChar()) == '~') {
                        res.insert(pos, " ");
                        ++pos;
                    }
                    lastEscapedKeyword = keyword;
                    ++pos;
                    if (keyword == WikiKeyword.QUOTE) {
                        res.insert(pos, " "); // \"\" needs a space between ""
                        ++pos;
                    }
                }
            }
        }
        // Emoticons are broken up after keyword escaping, on the final text.
        writeRawString(escapeEmoticons(res));
    }

    private boolean isMonoSpaceFont(String fontFamily) {
        // Matches "courier" or "monospace" anywhere in the lowercased family name; a null family
        // is not monospaced.
        fontFamily = (fontFamily == null) ? "" : fontFamily.toLowerCase();
        boolean isMonospaced = (fontFamily.indexOf("courier") != -1) || (fontFamily.indexOf("monospace") != -1);
        if (logger.isDebugEnabled()) {
            logger.debug("Font <" + fontFamily + "> monospaced: " + isMonospaced);
        }
        return isMonospaced;
    }

    private void writeStylingCharsBefore(AttributeSet attributeSet, String text) throws IOException {
        // Font family and colours come from the element's attributes, while bold, italic, script
        // and decoration come from outputAttributes.
        String fontFamily = StyleConstants.getFontFamily(attributeSet);
        if ((text == null) || (text.length() == 0)) {
            return;
        }
        boolean putTilde = false;
        boolean isMonospaced = isMonoSpaceFont(fontFamily);

        // Opening order is bold, italic, subscript, superscript, monospace, CSS;
        // writeStylingCharsAfter closes CSS and monospace first, then italic before bold, so those
        // nest properly.
        if (StyleConstants.isBold(outputAttributes)) {
            putKeyword(WikiKeyword.BOLD);
        }
        if (StyleConstants.isItalic(outputAttributes)) {
            putKeyword(WikiKeyword.ITALIC);
        }

        if (StyleConstants.isSubscript(outputAttributes)) {
            putKeyword(WikiKeyword.SUBSCRIPT);
        }
        if (StyleConstants.isSuperscript(outputAttributes)) {
            putKeyword(WikiKeyword.SUPERSCRIPT);
        }
        // Comment lines get no monospace or CSS markup.
        if (isMonospaced && !commentLine) {
            putKeyword(WikiKeyword.MONOSPACED_START);
            // Monospaced text starting with a single '{' gets the escaping keyword after the
            // monospace start, unless a CSS span is opened in between.
            if ((text.charAt(0) == '{') && !text.startsWith("{{")) {
                putTilde = true;
            }
        }
        if (!commentLine) {
            String cssStyles = buildCSSStylesString(attributeSet);
            if (cssStyles.length() != 0) {
                putTilde = false;
                putKeyword(WikiKeyword.CSS_STYLED);
                writeRawString('(' + cssStyles + ')');
            }
        }
        if (putTilde) {
            putKeyword(WikiKeyword.ESCAPING);
        }
    }

    /**
     * This method writes that stuff that needs be always in the end of this write
     * For example %! - to close the CSS style
     */
    private void writeStylingCharsAfter(AttributeSet attributeSet, String text) throws IOException {
        String fontFamily = StyleConstants.getFontFamily(attributeSet);
        boolean isMonospaced = isMonoSpaceFont(fontFamily);

        boolean keywordWritten = false;
        if (!commentLine) {
            String cssStyles = buildCSSStylesString(attributeSet);
            if (cssStyles.length() != 0) {
                // pendingSpace makes writeRawString add a space before a following word, so it
                // does not run into the closing "%!".
                writeRawString("%!");
                pendingSpace = true;
            }
        }
        if (isMonospaced && !commentLine) {
            // A single trailing '}' gets a space before the monospace end keyword; a trailing "}}"
            // does not.
            if (text.endsWith("}")
                    && !text.endsWith("}}")
                    && !keywordWritten) {
                writeRawString(" ");
            }
            putKeyword(WikiKeyword.MONOSPACED_END);
        }

        if (StyleConstants.isItalic(outputAttributes)) {
            putKeyword(WikiKeyword.ITALIC);
        }
        if (StyleConstants.isBold(outputAttributes)) {
            putKeyword(WikiKeyword.BOLD);
        }

        if (StyleConstants.isSubscript(outputAttributes)) {
            putKeyword(WikiKeyword.SUBSCRIPT);
        }
        if (StyleConstants.isSuperscript(outputAttributes)) {
            putKeyword(WikiKeyword.SUPERSCRIPT);
        }
    }

    /**
     * Build the string which contains needed CSS styles
     */
    private String buildCSSStylesString(AttributeSet attributeSet) {
        StringBuilder res = new StringBuilder();

        // An unset colour is replaced by the default so it produces no CSS; only colours differing
        // from the defaults are written. Example: red text on an unset background gives just
        // "color:" followed by red's CSS string.
        Color foregroundColor = StyleConstants.getForeground(attributeSet);
        Color backgroundColor = StyleConstants.getBackground(attributeSet);

        if (attributeSet.getAttribute(StyleConstants.Background) == null) {
            backgroundColor = defaultBgColor;
        }
        if (attributeSet.getAttribute(StyleConstants.Foreground) == null) {
            foregroundColor = defaultColor;
        }

        if ((foregroundColor != null) && !foregroundColor.equals(defaultColor)) {
            if (res.length() != 0) {
                res.append(';');
            }
            res.append("color:" + ColorResolver.colorToCSSString(foregroundColor));
        }
        if ((backgroundColor != null) && !backgroundColor.equals(defaultBgColor)) {
            if (res.length() != 0) {
                res.append(';');
            }
            res.append("background-color:" + ColorResolver.colorToCSSString(backgroundColor));
        }
        // Underline and strike-through both set combine into one text-decoration entry.
        if (StyleConstants.isUnderline(outputAttributes) || StyleConstants.isStrikeThrough(outputAttributes)) {
            if (res.length() != 0) {
                res.append(';');
            }
            if (StyleConstants.isUnderline(outputAttributes)) {
                if (StyleConstants.isStrikeThrough(outputAttributes)) {
                    res.append("text-decoration:line-through underline");
                } else {
                    res.append("text-decoration:underline");
                }
            } else {
                res.append("text-decoration:line-through");
            }
        }
        return res.toString();
    }

    /**
     * Write the string to the output, adding a separating space first if one is pending.
     */
    private void writeRawString(String str) throws IOException {
        // Any string other than CRLF, even an empty one, resets the consecutive-break count, since
        // this check comes before the empty-string return.
        if (!str.equals(LINE_BREAK_LITERAL)) {
            newLinesWritten = 0;
        }
        if ((str == null) || (str.length() == 0)) {
            return;
        }
        // The pending space is written only when the string starts with a letter, digit or other
        // character outside this punctuation and whitespace set; it is cleared after any non-empty
        // write either way.
        if (pendingSpace && (" !@#$%^&*()_+-=~`'\"\\|[]{};:,.<>/?\r\n".indexOf(str.charAt(0)) == -1)) {
            writer.write(" ");
            ++position;
        }
        pendingSpace = false;
        writer.write(str);
        // position grows by the string length, and by one more when a pending space was inserted.
        position += str.length();
        lastEscapedKeyword = null;
    }

    /**
     * Holds one value per side; setAll gives all four sides the same value, as a BOX border does.
     */
    private static class BorderAttributes<T> {
        public T left;
        public T right;
        public T top;
        public T bottom;

        public void setAll(T value) {
            left = value;
            right = value;
            top = value;
            bottom = value;
        }
    }

    /**
     * This class contains necessary paragraph attributes, which define the paragraph style.
     */
    private static class ParagraphAttributes {
        private BorderAttributes<Color> borderColors = new BorderAttributes<Color>();
        private BorderAttributes<RTFReader.Border.BorderStyle> borderStyles = new BorderAttributes<RTFReader.Border.BorderStyle>();

        private int leftIndent = 0;

        /**
         * A null attribute set leaves every side null, so the paragraph has no box, no dotted box,
         * no quote level and is not a comment.
         */
        public ParagraphAttributes(AttributeSet attributeSet) {
            if (attributeSet == null) {
                return;
            }
            RTFReader.Border border = (RTFReader.Border) attributeSet.getAttribute(Constants.BorderType.TOP);
            borderStyles.top = (border != null) ? border.getStyle() : null;
            borderColors.top = (border != null) ? border.getColor() : null;
            border = (RTFReader.Border) attributeSet.getAttribute(Constants.BorderType.BOTTOM);
            borderStyles.bottom = (border != null) ? border.getStyle() : null;
            borderColors.bottom = (border != null) ? border.getColor() : null;
            border = (RTFReader.Border) attributeSet.getAttribute(Constants.BorderType.LEFT);
            borderStyles.left = (border != null) ? border.getStyle() : null;
            borderColors.left = (border != null) ? border.getColor() : null;
            border = (RTFReader.Border) attributeSet.getAttribute(Constants.BorderType.RIGHT);
            borderStyles.right = (border != null) ? border.getStyle() : null;
            borderColors.right = (border != null) ? border.getColor() : null;
            // A BOX border overrides the four single-side borders read above.
            border = (RTFReader.Border) attributeSet.getAttribute(Constants.BorderType.BOX);
            if (border != null) {
                borderStyles.setAll(border.getStyle());
                borderColors.setAll(border.getColor());
            }
            // The left indent is cut to a whole number for the quote-level thresholds.
            Float indent = ((Float) attributeSet.getAttribute(StyleConstants.LeftIndent));
            leftIndent = (indent != null) ? indent.intValue() : 0;
        }

        public boolean hasDottedBox() {
            if (getBorderColor(RTFReader.Border.BorderStyle.DOTTED) != null) {
                return true;
            }
            return false;
        }

        /**
         * A single-thickness border of one colour on all sides names a box by colour; any other
         * colour, or no such border, gives null.
         */
        public String getBoxStyleName() {
            Color boxBorderColor = getBorderColor(RTFReader.Border.BorderStyle.SINGLE_THICKNESS);
            if (boxBorderColor == null) {
                return null;
            }
            if (boxBorderColor.equals(defaultInfoBoxColor) || boxBorderColor.equals(Color.blue)) {
                return "information";
            } else if (boxBorderColor.equals(defaultWarningBoxColor) || boxBorderColor.equals(Color.yellow)) {
                return "warning";
            } else if (boxBorderColor.equals(defaultErrorBoxColor) || boxBorderColor.equals(Color.red)) {
                return "error";
            } else if (boxBorderColor.equals(defaultCommentBoxColor) || boxBorderColor.equals(Color.gray)) {
                return "commentbox";
            } else {
                return null;
            }
        }

        /**
         * Colours are compared by reference, and the left colour must be present.
         */
        private boolean allBordersEqualColor() {
            return (borderColors.left != null) &&
                    (borderColors.left == borderColors.right) &&
                    (borderColors.right == borderColors.top) &&
                    (borderColors.top == borderColors.bottom);
        }

        private boolean allBordersSameStyle() {
            return (borderStyles.left == borderStyles.right) &&
                    (borderStyles.right == borderStyles.top) &&
                    (borderStyles.top == borderStyles.bottom);
        }

        /**
         * Returns the shared colour only when all four sides have the same colour object and the
         * same style, and that style is the expected one; otherwise null.
         */
        private Color getBorderColor(RTFReader.Border.BorderStyle expectedBorderStyle) {

            // Return the color if all borders have the same color and the expected style
            if (allBordersEqualColor() && allBordersSameStyle()
                    && (borderStyles.bottom == expectedBorderStyle)) {
                return borderColors.left;
            }
            return null;
        }

        public int getQuoteLevel() {
            // A quote is a single-thickness left border with no other borders. The level is the
            // smallest i from 1 to 4 with quoteSingleIndent * i + quoteIndentGap greater than the
            // left indent, otherwise 5; an indent just past one step plus the gap gives 2.
            if ((borderStyles.left == RTFReader.Border.BorderStyle.SINGLE_THICKNESS)
                    && (borderStyles.right == null) && (borderStyles.top == null) && (borderStyles.bottom == null)) {
                final int maxQuoteLevel = 5;
                for (int i = 1; i < maxQuoteLevel; ++i) {
                    if ((Constants.quoteSingleIndent * i + Constants.quoteIndentGap) > leftIndent) {
                        return i;
                    }
                }
                return maxQuoteLevel;
            }
            return 0;
        }

        public boolean isCommentParagraph() {
            // A comment paragraph has the same style and the same colour object on all four sides,
            // and that colour equals white.
            if (allBordersSameStyle() && allBordersEqualColor()) {
                return borderColors.left.equals(Color.WHITE);
            }
            return false;
        }
    }

    /**
     * Put the given keyword into the output.
     * If the previous key word produced the same escaped
     * token, add a space.
     */
    private void putKeyword(WikiKeyword keyword) throws IOException {

        // Add fake space to prevent conflict between neighboring keywords
        // For instance: {{object-id:12345}}bold{{} will not work.
        // {{object-id:12345}} *bold*{{} will work.
        if (lastEscapedKeyword == keyword) {
            writeRawString(" ");
        }
        writeRawString(keyword.getLiteral());
    }

    /**
     * Writes the literal charsNum times through putKeyword; a count of zero or less writes
     * nothing.
     */
    private void putKeyword(WikiKeyword keyword, int charsNum) throws IOException {
        // Add fake space to prevent conflict between neighboring keywords
        // For instance: {{object-id:12345}}bold{{} will not work.
        // {{object-id:12345}} *bold*{{} will work.
        if (lastEscapedKeyword == keyword) {
            writeRawString(" ");
        }
        for (int i = 0; i < charsNum; ++i) {
            putKeyword(keyword);
        }
    }

    /**
     * Replace new images statuses in retrieved imageInfoList with statuses from imageInfoList from the current document
     */
    private void refreshImageStatusesAndLinks(Document doc) {
        // A missing stored-objects property, or a missing image list inside it, counts as an empty
        // stored list, so every current image becomes STATUS_NEW.
        Hashtable<String, Object> storedObjects = (Hashtable<String, Object>) doc.getProperty(Constants.StoredObjects);
        ArrayList<RTFImageInfo> oldList;
        if (storedObjects == null) {
            oldList = new ArrayList<RTFImageInfo>();
        } else {
            oldList = (ArrayList<RTFImageInfo>) storedObjects.get(Constants.ImagesInfo);
        }
        if (oldList == null) {
            oldList = new ArrayList<RTFImageInfo>();
        }

        // Each new image matched by name in the stored list takes the stored link and
        // STATUS_IGNORED (external) or STATUS_NO_CHANGE; an unmatched image gets STATUS_NEW. Both
        // the stored and the new entry are updated.
        for (RTFImageInfo imgInfo : imageInfoList) {
            boolean statusSet = false;
            // Matching is by name, and the first stored entry with that name wins.
            for (RTFImageInfo oldInfo : oldList) {
                if (!oldInfo.getName().equals(imgInfo.getName())) {
                    continue;
                }
                imgInfo.setOriginalLink(oldInfo.getOriginalLink());
                if (oldInfo.isExternalImage()) {
                    oldInfo.setStatus(RTFImageInfo.STATUS_IGNORED);
                    imgInfo.setStatus(RTFImageInfo.STATUS_IGNORED);
                } else {
                    oldInfo.setStatus(RTFImageInfo.STATUS_NO_CHANGE);
                    imgInfo.setStatus(RTFImageInfo.STATUS_NO_CHANGE);
                }
                statusSet = true;
                break;
            }
            if (!statusSet) {
                imgInfo.setStatus(RTFImageInfo.STATUS_NEW);
            }
        }
        for (RTFImageInfo oldInfo : oldList) {
            boolean imgFound = false;
            for (RTFImageInfo imgInfo : imageInfoList) {
                if (oldInfo.getName().equals(imgInfo.getName())) {
                    imgFound = true;
                    break;
                }
            }
            // Stored images absent from the new list get STATUS_REMOVED and are appended, so
            // imageInfoList ends up covering both lists.
            if (!imgFound) {
                oldInfo.setStatus(RTFImageInfo.STATUS_REMOVED);
                imageInfoList.add(oldInfo);
            }
        }
    }
}
