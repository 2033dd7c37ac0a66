/*
 * Detects RTF data by checking that input starts with the exact, case-sensitive RTF header
 * characters, then rewinds the stream; isRTFFile wraps a file in a buffered stream, which supports
 * mark and reset, and closes it afterwards.
 */
package com.oblavel.doorsbridge.rtf;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class RTFUtils {

    private static final Logger logger = Logger.getLogger(RTFUtils.class);
    
    private static final String RTF_ID = "{\\rtf1";
    
    public static boolean isRTFContent(InputStream is) {
        // Needs a stream supporting mark; the reset in finally returns it to its start so callers
        // can still read the whole content.
        is.mark(100);
        try {
            int i = 0;
            do {
                // A read of -1 at end of input never equals a header character, so short input
                // yields false.
                int b = is.read();
                char c = RTF_ID.charAt(i);
                if (b == c) {
                    i++;
                } else {
                    return false;
                }
            } while (i < RTF_ID.length());
            return true;
        } catch (IOException ex) {
            if (logger.isDebugEnabled()) {
                logger.debug("Failed to read", ex);
            }
            return false;
        } finally {
            try {
                // A failing reset is ignored.
                is.reset();
            } catch (IOException ex) {}
        }
    }
    
    public static boolean isRTFFile(File file) {
        try {
            InputStream input = new BufferedInputStream(new FileInputStream(file));
            try {
                return isRTFContent(input);
            } finally {
                IOUtils.closeQuietly(input);
            }
        } catch (FileNotFoundException ex) {
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder("Failed to read file <").append(file).append(">").toString(), ex);
            }
            return false;
        }
    }

}
