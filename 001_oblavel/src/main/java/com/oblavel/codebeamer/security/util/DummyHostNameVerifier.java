package com.oblavel.codebeamer.security.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * HostNameVerifier which accepts every host name
 * 
 *
 */
public class DummyHostNameVerifier implements HostnameVerifier {
	
	/**
	 * Always accepts the host name, even if it does not match the certificate
	 * 
	 * @param urlHostName ignored
	 * @param session the SSL session
	 * 
	 * @return always true
	 */
	@Override
	public boolean verify(final String urlHostName, final SSLSession session) {
		return true;
	}
}
