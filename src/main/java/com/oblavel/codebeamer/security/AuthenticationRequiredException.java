/*
 * Login failure that carries the value for a WWW-Authenticate challenge, so a caller can tell the
 * client how to authenticate. A null or empty challenge falls back to the Basic realm default.
 */
package com.oblavel.codebeamer.security;

import javax.security.auth.login.FailedLoginException;

import org.apache.commons.lang3.StringUtils;

public class AuthenticationRequiredException extends FailedLoginException {

	private static final long serialVersionUID = 8466427057573520957L;

	public static final String AUTHENTICATION_HEADER = "WWW-Authenticate";
	public static final String DEFAULT_AUTHENTICATION = "Basic realm=\"DOORS Bridge\"";
	
	private String authentication;
	
	public AuthenticationRequiredException(String msg
			, String authentication) {
		super(msg);
		this.authentication = StringUtils.defaultIfEmpty(authentication, DEFAULT_AUTHENTICATION);
	}
	
	public AuthenticationRequiredException(String msg) {
		this(msg, null);
	}
	
	public String getAuthentication() {
		return authentication;
	}
}
