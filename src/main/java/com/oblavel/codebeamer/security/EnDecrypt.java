package com.oblavel.codebeamer.security;

import com.google.common.io.BaseEncoding;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base64 encoding / decoding of passwords and Basic credentials
 *
 */
public class EnDecrypt {
	
	protected static final Logger logger = LogManager.getLogger(EnDecrypt.class);
	
	public static final String BASIC = "Basic ";
	
    /**
     * Encrypt the data
     * 
     * @param data the data to encrypt
     * 
     * @return the encrypted data
     */
    public static String encrypt(byte[] data) {
    	return ( (data != null) && (data.length > 0) )
    		? BaseEncoding.base64().encode(data)
    				: (data != null) ? "" : null;
    }
    
    /**
     * Decrypt the data
     * 
     * @param data the Base64 data encoded to decrypt
     * 
     * @return the decrypted data object
     */
    public static byte[] decryptIntoBytes(final String data) {
    	return StringUtils.isNotEmpty(data)
    		? BaseEncoding.base64().decode(data)
    		: (data != null) ? new byte[0] : null;
    }

    /**
     * Encrypt the text
     *
     * @param text the string to encrypt
     *
     * @return the encrypted string
     */
    public static String encrypt(final String text) {
		if (StringUtils.isNotEmpty(text)) {
			try {
				return encrypt(text.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException ex) {
				throw new RuntimeException("No UTF-8 charset?", ex); //$NON-NLS-1$
			}
		} else {
			return (text != null) ? "" : null;
		}
    }
    
    /**
     * Decrypt the text
     *
     * @param text the encrypted string to decrypt
     *
     * @return the decrypted string
     */
    public static String decrypt(String text) {
		if (StringUtils.isNotEmpty(text)) {
			try {
				return new String(decryptIntoBytes(text), "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				throw new RuntimeException("No UTF-8 charset?", ex); //$NON-NLS-1$
			}
		} else {
			return (text != null) ? "" : null;
		}
    }
    
    /**
     * Decode a BasicCredentials string 
     * 
     * @param encodedCredentials the given authorization string with a leading BASIC type e.g. "Basic ZnVjazpkdWNr"
     * 
     * @return a String[] which contains username on the first position and a password on the second position e.g. : { "fuck", "duck" }
     *         If there is no ':' separator, the whole decoded string is the username and the password is empty.
     */
    public static String[] decodeCredentials(final String encodedCredentials) {
		final String passencode = encodedCredentials.substring(BASIC.length());
		final String decodeCred = decrypt(passencode);
		
		String userName = null;
		String userPassword = null;
		
		int pos = decodeCred.indexOf(':');
		if (pos == -1) {
			userName = decodeCred;
			userPassword	= "";
		} else {
			userName = decodeCred.substring(0,  pos);
			userPassword  = decodeCred.substring(pos+1);
		}
		
		//strip optional domain
		pos = userName.indexOf('\\');
		if (pos != -1) {
			userName = userName.substring(pos+1).trim();
		}
		
		if (logger.isTraceEnabled()) {
			logger.trace("user: <" + userName + ">");
		}

		return new String[] { userName, userPassword };
    }
    
    /**
     * Encodes a username and password into a BasicCredentials string 
     * 
     * @param userName the username string
     * @param pwd the password string
     * 
     * @return a BasicCredentials string e.g. "Basic ZnVjazpkdWNr"
     * 
     */
    public static String encodeCredentials(final String userName, final String pwd) {
    	return BASIC + encrypt(userName + ':' + pwd);
    }
    
    /**
     * Test encode/decode
     * 
     * @param args the command line parameters
     */
    public static void main(final String[] args) {
    	System.out.println("<" + decrypt(args[0]) + "> <" + encrypt(args[0]) + ">");
    }
    
}
