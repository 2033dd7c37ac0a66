package com.oblavel.codebeamer.security.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * HostNameVerifier which accepts only the host names that the default verifier accepts
 * 
 *
 */
public class DefaultHostNameVerifier implements HostnameVerifier {
	
	/**
	 * Asked only for a host name that does not match the certificate: refers it to the default verifier
	 * 
	 * @param urlHostName the host name of the URL
	 * @param session the SSL session
	 * 
	 * @return what the default verifier answers
	 */
	@Override
	public boolean verify(final String urlHostName, final SSLSession session) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostName, session);
	}
}
