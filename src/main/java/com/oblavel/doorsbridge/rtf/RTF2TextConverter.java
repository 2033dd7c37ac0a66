/*
 * Extracts plain text from an RTF file: the inherited parse builds a styled document, its whole
 * text is trimmed, and the result goes into a WikiFragment; call uses single-line mode.
 */
package com.oblavel.doorsbridge.rtf;

import java.io.File;

import javax.swing.text.StyledDocument;

import org.apache.commons.lang3.StringUtils;

public class RTF2TextConverter extends RTFConverter {

    public RTF2TextConverter(File rtf, boolean removeRTF) {
        super(rtf, removeRTF);
    }

    @Override
    public WikiFragment call() throws Exception {
        return convert(this.rtf, this.removeRTF, false);
    }

    /**
     * @param multiline whether to keep the lines of the text, or join them into a single line
     */
    public static WikiFragment convert(File rtf, boolean removeRTF, boolean multiline) throws Exception {
        final StyledDocument doc = parse(rtf, removeRTF);

        final String text = doc != null
                ? StringUtils.trimToNull(doc.getText(0, doc.getLength()))
                : null;

        // Null or whitespace-only text gives null; in single-line mode line breaks are deleted
        // rather than replaced, so "a\nb" becomes "ab", while tabs become spaces.
        return text != null
                ? new WikiFragment(multiline ? text : text.replace("\n", "").replace("\r", "").replace("\t", " "), null)
                : null;
    }
}
