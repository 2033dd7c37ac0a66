package com.oblavel.doorsbridge.rtf;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

/**
 * Reads RTF into a styled document with {@link RTFReader}.
 */
public class RTFEditorKit extends StyledEditorKit {

	private static final long serialVersionUID = 1L;

	@Override
	public String getContentType() {
		return "text/rtf";
	}

	/**
	 * Read RTF into the (empty) document
	 *
	 * @param in the RTF stream
	 * @param doc a styled document to fill
	 * @param pos ignored, the text is appended
	 */
	@Override
	public void read(InputStream in, Document doc, int pos) throws IOException, BadLocationException {
		new RTFReader((StyledDocument) doc).read(in);
	}
}
