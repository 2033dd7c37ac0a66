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
        return convert(this.rtf, this.removeRTF);
    }

    public static WikiFragment convert(File rtf, boolean removeRTF) throws Exception {
        final StyledDocument doc = parse(rtf, removeRTF);

        // A null document, or text that is empty or only whitespace, gives a null fragment.
        final String text = doc != null
                ? StringUtils.trimToNull(doc.getText(0, doc.getLength()))
                : null;

        return text != null
                ? new WikiFragment(text.replace("\n", "").replace("\r", "").replace("\t", " "), null)
                : null;
    }
}
