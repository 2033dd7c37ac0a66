package com.oblavel.doorsbridge.rtf;

/**
 * Which keyword is terminated by new line and which on by double new line.
 *
 */
public enum WikiKeyword {

	/**
	 * Escaping the special character
	 */
	ESCAPING("~", false, false, false),

	// inline formatting
	/**
	 * Bold formatting
	 */
	BOLD("__", false, false, false),

	/**
	 *  Italic
	 */
	ITALIC("''", false, false, false),

	/**
	 *  Superscript
	 */
	SUPERSCRIPT("^^", false, false, false),

	/**
	 *  Subscript
	 */
	SUBSCRIPT(",,", false, false, false),

	/**
	 *  Css formatting
	 */
	CSS_STYLED("%%", false, false, false),

	/**
	 * Preformated (code) text
	 */
	PREFORMATTED_START("{{{", false, false, false),
	PREFORMATTED_END("}}}", false, false, false),

	/**
	 * Monospaced text
	 */
	MONOSPACED_START("{{", false, false, false),
	MONOSPACED_END("}}", false, false, false),
	LEFTCURLYBRACE("{", true, false, false), // it has double mean

	/**
	 * Links
	 */
	LINK_SKIP("[[", false, false, false),
	LINK_START("[", false, false, false),
	LINK_END("]", false, false, false),

	// blocks
	/**
	 * Headers
	 */
	HEADING1("!1", true, true, true),
	HEADING2("!2", true, true, true),  
	HEADING2_OLD("!!!", true, true, true),
	HEADING3("!3", true, true, true),
	HEADING3_OLD("!!", true, true, true),
	HEADING4("!4", true, true, true),
	HEADING4_OLD("!", true, true, true),
	HEADING5("!5", true, true, true),

	/**
	 *  line break
	 */
	LINE_BREAK("\\\\", false, false, false),

	/**
	 *  Ruller
	 */
	HORIZONTAL_RULLER("----", true, false, false),

	/**
	 *  Wiki style comment
	 */
	COMMENT("//", true, true, true),

    /**
     * Lists
     */
    BULLETED_LIST("*", true, true, true),
    NUMBERED_LIST("#", true, true, true),

    /**
     * Quote
     */
    QUOTE(">", true, true, true),

    // table
    /**
     * Table column span
     */
    TABLE_COL_SPAN("|<", false, false, false),
    TABLE_HEAD_COL_SPAN("||<", false, false, false),

    TABLE_ROW_SPAN("|^", false, false, false),
    TABLE_HEAD_ROW_SPAN("||^", false, false, false),

    TABLE_CELL("|", false, false, false),
    TABLE_HEAD("||", false, false, false),

    // plugin
    PLUGIN_START("[{", false, false, false),
    PLUGIN_END("}]", false, false, false)
    ;

	/**
     * Literal representation of the keyword
     */
    private String literal;

    /**
     * Whether the keyword must be at the line beginning and whether it is terminated by new line or double new line
     */
    private boolean atLineBegining;
    private boolean terminatedByNewLine;
    private boolean terminatedByDoubleNewLine;

    WikiKeyword(String literal, boolean atLineBegining, boolean terminatedByNewLine, boolean terminatedByDoubleNewLine) {
        this.literal = literal;
        this.atLineBegining = atLineBegining;
        this.terminatedByNewLine = terminatedByNewLine;
        this.terminatedByDoubleNewLine = terminatedByDoubleNewLine;
    }

    public String getLiteral() {
    	return literal;
    }
    
    public String getLiteral(int charNum) {
    	StringBuilder res = new StringBuilder();
    	if (this == BULLETED_LIST || this == NUMBERED_LIST) {
    		for (int i = 0; i < charNum; i++)
        		res.append(literal);
    	} else {
    		res.append(literal);
    	}
    	
    	return res.toString();
    }

    public boolean isLineBeginingKeyword() {
    	return atLineBegining;
    }
    
    public boolean terminatedByNewLine() {
        return terminatedByNewLine;
    }
    public boolean terminatedByDoubleNewLine() {
        return terminatedByDoubleNewLine;
    }
    
    public static boolean isKeyword(String text) {
        if (getKeyword(text) != null) {
            return true;
        } else {
            return false;
        }
    }

    public static WikiKeyword getKeyword(String text) {
    	if (text == null || text.length() == 0) {
    		return null;
    	}
    	
        for (WikiKeyword keyword : WikiKeyword.values()) {
            if (keyword.literal.equals(text)) {
                return keyword;
            } else if (text.startsWith(keyword.literal)) {
            	// repeatable keywords: the text must consist of the same character only
            	if (keyword == NUMBERED_LIST || keyword == BULLETED_LIST || keyword == HORIZONTAL_RULLER || keyword == QUOTE) {
            		for (int i = 0; i < text.length(); i++) {
            			if (text.charAt(i) != text.charAt(0)) {
            				return null;
            			}
            		}
            		return keyword;
            	}
            }
        }
        return null;
    }
    
    public static boolean isKeywordBeginingChar(char ch) {
    	for (WikiKeyword keyword : WikiKeyword.values()) {
    		if (keyword.getLiteral().charAt(0) == ch) {
    			return true;
    		}
    	}
    	return false;
    }
}
