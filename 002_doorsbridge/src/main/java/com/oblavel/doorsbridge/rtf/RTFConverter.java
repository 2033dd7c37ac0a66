package com.oblavel.doorsbridge.rtf;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Callable;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public abstract class RTFConverter implements Callable<WikiFragment> {
	/** Cached version */
	public static final RTFEditorKit RTF = new RTFEditorKit();

	/** The source for the conversion */
	protected File rtf;

	/** Whether to remove the RTF after the conversion, or not */
	protected boolean removeRTF;

	protected RTFConverter(File rtf, boolean removeRTF) {
		this.rtf = rtf;
		this.removeRTF = removeRTF;
	}

	/**
	 * Parse the RTF and return the document structure.
	 *
	 * @param rtf
	 * @param removeRTF
	 * @return
	 * @throws Exception
	 */
	public static StyledDocument parse(File rtf, boolean removeRTF) throws Exception {
		if (rtf == null) {
			return null;
		}

		// read the contents
		StyledDocument doc = new DefaultStyledDocument();
		FileInputStream input = new FileInputStream(rtf);
		try {
			RTF.read(input, doc, 0);
		} finally {
			IOUtils.closeQuietly(input);

			// delete the RTF, read or not
			if (removeRTF) {
				FileUtils.deleteQuietly(rtf);
			}
		}
		return doc;
	}
}
