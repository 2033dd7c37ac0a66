/*
 * Lists each wiki markup token with its literal and three flags: whether it must start a line, and
 * whether a newline or a blank line ends it. It also maps raw text back to a token. getKeyword
 * scans the constants in declaration order, so exact literals win, and the list, quote and ruler
 * tokens also match any run of their repeated char. isKeywordBeginingChar tests only the first
 * char of each literal, and getLiteral(int) builds a list marker for a given depth.
 */
package com.oblavel.doorsbridge.rtf;

/**
 * Wiki markup keywords.
 */
public enum WikiKeyword {
	/** ~ */
	ESCAPING ("~", false, false, false),
	/** __ */
	BOLD ("__", false, false, false),
	/** '' */
	ITALIC ("''", false, false, false),
	/** ^^ */
	SUPERSCRIPT ("^^", false, false, false),
	/** ,, */
	SUBSCRIPT (",,", false, false, false),
	/** %% */
	CSS_STYLED ("%%", false, false, false),
	/** {{{ */
	PREFORMATTED_START ("{{{", false, false, false),
	/** }}} */
	PREFORMATTED_END ("}}}", false, false, false),
	/** {{ */
	MONOSPACED_START ("{{", false, false, false),
	/** }} */
	MONOSPACED_END ("}}", false, false, false),
	/** { */
	LEFTCURLYBRACE ("{", false, false, false),
	/** } */
	RIGHTCURLYBRACE ("}", false, false, false),
	/** [[ */
	LINK_SKIP ("[[", false, false, false),
	/** [ */
	LINK_START ("[", false, false, false),
	/** ] */
	LINK_END ("]", false, false, false),
	/** ! */
	HEADING ("!", true, true, true),
	/** !1 */
	HEADING1 ("!1", true, true, true),
	/** !2 */
	HEADING2 ("!2", true, true, true),
	/** !3 */
	HEADING3 ("!3", true, true, true),
	/** !4 */
	HEADING4 ("!4", true, true, true),
	/** !5 */
	HEADING5 ("!5", true, true, true),
	/** \\ */
	LINE_BREAK ("\\\\", false, false, false),
	/** ---- */
	HORIZONTAL_RULLER ("----", true, false, false),
	/** // */
	COMMENT ("//", true, true, true),
	/** * */
	BULLETED_LIST ("*", true, true, true),
	/** # */
	NUMBERED_LIST ("#", true, true, true),
	/** > */
	QUOTE (">", true, true, true),
	/** |< */
	TABLE_COL_SPAN ("|<", false, false, false),
	/** ||< */
	TABLE_HEAD_COL_SPAN ("||<", false, false, false),
	/** |^ */
	TABLE_ROW_SPAN ("|^", false, false, false),
	/** ||^ */
	TABLE_HEAD_ROW_SPAN ("||^", false, false, false),
	/** | */
	TABLE_CELL ("|", false, false, false),
	/** || */
	TABLE_HEAD ("||", false, false, false),
	/** [{ */
	PLUGIN_START("[{", false, false, false),
	/** }] */
	PLUGIN_END("}]", false, false, false);

    private String literal;
    /**
     * True for the headings, the ruler, comments, lists and quotes, and false for every inline
     * token.
     */
    private boolean atLineBegining;
    private boolean terminatedByNewLine;
    /**
     * Set only together with terminatedByNewLine. The ruler is the one line-begin token with
     * neither flag.
     */
    private boolean terminatedByDoubleNewLine;

    WikiKeyword(String literal, boolean atLineBegining, boolean terminatedByNewLine,
    		boolean terminatedByDoubleNewLine) {
        this.literal = literal;
        this.atLineBegining = atLineBegining;
        this.terminatedByNewLine = terminatedByNewLine;
        this.terminatedByDoubleNewLine = terminatedByDoubleNewLine;
    }

    public String getLiteral() {
        return literal;
    }

    /**
     * Only list markers repeat to show depth, e.g. NUMBERED_LIST with 3 gives "###", and a charNum
     * of 0 or less gives "" for them. Every other token returns its literal unchanged.
     */
    public String getLiteral(int charNum) {
        StringBuilder res = new StringBuilder();
        if (this == WikiKeyword.BULLETED_LIST || this == WikiKeyword.NUMBERED_LIST) {
            for (int i = 0; i < charNum; i++) {
                res.append(literal);
            }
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
        }
        return false;
    }

    public static WikiKeyword getKeyword(String text) {
        if ((text == null) || (text.length() == 0)) {
            return null;
        }

        // Each constant is tested for exact equality before the prefix test, and the first hit in
        // declaration order is returned.
        for (WikiKeyword keyword : WikiKeyword.values()) {
            if (keyword.literal.equals(text)) {
                return keyword;
            }
            // Any other constant whose literal is only a prefix of the text is skipped, so "!6" or
            // "{{{{" yields null.
            if (text.startsWith(keyword.literal)) {
                // Repeatable keywords match only when the text consists of one repeated char
                if ((keyword == WikiKeyword.NUMBERED_LIST) ||
                    (keyword == WikiKeyword.BULLETED_LIST) ||
                    (keyword == WikiKeyword.HORIZONTAL_RULLER) ||
                    (keyword == WikiKeyword.QUOTE)) {
					for (int j = 0; j < text.length(); j++) {
						if (text.charAt(j) != text.charAt(0)) {
							// One differing char ends the whole lookup with null, so "*a" returns
							// null without trying later constants. "-----" passes and maps to
							// HORIZONTAL_RULLER.
							return null;
						}
					}
					return keyword;
				}
            }
        }
        return null;
    }

    /**
     * True if any literal starts with ch, e.g. '-' through the ruler or '%' through CSS_STYLED.
     * 'a' gives false.
     */
    public static boolean isKeywordBeginingChar(char ch) {
        for (WikiKeyword keyword : WikiKeyword.values()) {
            if (keyword.getLiteral().charAt(0) == ch) {
                return true;
            }
        }
        return false;
    }
}
