package com.oblavel.doorsbridge.rtf;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.Logger;

/**
 * Abstract RTF converter class
 */
public abstract class RTFConverter implements Callable<WikiFragment> , AutoCloseable {

	/** Common RTF decoder */
	public static final RTFEditorKit RTF = new RTFEditorKit();

	protected File rtf;
	protected boolean removeRTF;

	/**
	 * Protected default constructor for instance creation classes
	 *
	 * @param rtf an RTF file to convert
	 * @param removeRTF whether to remove the RTF file upon closing
	 */
    protected RTFConverter(File rtf, boolean removeRTF) {
    	this.rtf = rtf;
    	this.removeRTF = removeRTF;
    }

    /**
     * Delete the source file upon closing the object
     *
     * @throws an exception on fatal errors
     */
    @Override
	public void close() throws Exception {
    	if (rtf != null && removeRTF) {
    		try {
    			FileUtils.deleteQuietly(rtf);
    		} finally {
    			rtf = null;
    			removeRTF = false;
    		}
    	}
	}

    @Override
    protected void finalize() {
    	try {
			this.close();
		} catch (Exception e) {}
    }

    /**
     * Get the file destination
     *
     * @param object a fragment parent object
     * @param field name of the RTF content field
     * @param logger a logger to use for errors
     * @return a pair of the RTF file and whether it should be removed after use
     */
	public static Pair<File,Boolean> getRTFFile(ObjectNode object, String field, Logger logger) {
        File rtf = null;
        boolean removeRTF = false;
        JsonNode value = object.get(field);

        // check if we have a file
        if (value != null && value.isTextual()) {
        	String text = value.asText();

        	if (StringUtils.endsWith(text, ".rtf")) {
        		rtf = new File(text);
        	} else
        	if (StringUtils.startsWith(text, "{\\rtf")) {
        		// it is an RTF
        		try {
        			rtf = File.createTempFile("Doors-", ".rtf");
					try (OutputStream out = new FileOutputStream(rtf)) {
						IOUtils.copy(new StringReader(text), out, StandardCharsets.UTF_8);
					}
					removeRTF = true;
				} catch (IOException ex) {
					logger.warn("Could not write RTF text to temp file", ex);
					FileUtils.deleteQuietly(rtf);
					rtf = null;
				}
        	}
        }

        return rtf != null ? Pair.of(rtf, removeRTF) : null;
    }

    /**
     * Parse RTF file into a StyledDocument
     *
     * @param rtf RTF file to parse
     * @param removeRTF whether to remove the file upon return of the method
     * @return a styled document built on the RTF file
     * @throws an exception on errors
     */
    public static StyledDocument parse(File rtf, boolean removeRTF) throws Exception {
    	if (rtf == null) {
    		return null;
    	}

    	StyledDocument doc = new DefaultStyledDocument();
		FileInputStream input = new FileInputStream(rtf);

		// parse RTF and convert it into a document
		try {
	        RTF.read(input, doc, 0);
		} finally {
			IOUtils.closeQuietly(input);

	        if (removeRTF) {
	        	FileUtils.deleteQuietly(rtf);
	        }
		}

    	return doc;
	}
}
