/*
 * Holds a server address with an optional user name and password, and converts it to and from
 * other forms. These are an encoded "user/password@server" string, a Basic Authorization header
 * value built and read through EnDecrypt, a map and a Jackson JsonNode. valueOf picks the right
 * parser for an arbitrary object. toString and asMap write the string and map forms back out.
 * getAbsoluteUrl prefixes relative URLs with the server.
 */
package com.oblavel.codebeamer.security.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.security.EnDecrypt;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * POJO holding a host and BasicCredentials
 *
 *
 */
public class RemoteConnection implements Serializable {

	private String server;
	private String username;
	private String password;

	public RemoteConnection() {
	}

	/**
	 * Example: "  bob/s3cret@host:8080 " is trimmed, then split at the first '@' into username
	 * "bob/s3cret" and server "host:8080". The '/' split then gives password "s3cret" and username
	 * "bob". Without any '@', all fields stay null.
	 */
	public RemoteConnection(final String encoded) {
		String spec;

		if ((spec = StringUtils.trimToNull(encoded)) != null) {
			int sepIdx = spec.indexOf('@');

			if (sepIdx >= 0) {
				this.username = StringUtils.trimToNull(spec.substring(0, sepIdx));
				this.server = StringUtils.trimToNull(spec.substring(sepIdx + 1));

				if (this.username != null && (sepIdx = this.username.indexOf('/')) >= 0) {
					// The password is not trimmed, unlike the user name, and is "" when nothing
					// follows '/'.
					this.password = this.username.substring(sepIdx + 1);
					this.username = StringUtils.trimToNull(this.username.substring(0, sepIdx));
				}
			}
		}
	}

	public RemoteConnection(final String server, final String username, final String password) {
		this.server = server;
		this.username = username;
		this.password = password;
	}

	/**
	 * A null argument gives a connection with all three fields null.
	 */
	public RemoteConnection(final RemoteConnection connection) {
		if (connection != null) {
			this.server = connection.getServer();
			this.username = connection.getUsername();
			this.password = connection.getPassword();
		}
	}

	public String getServer() {
		return this.server;
	}

	/**
	 * Both this setter and setUsername turn blank input into null, but setPassword and the
	 * three-argument constructor store values as given.
	 */
	public void setServer(final String server) {
		this.server = StringUtils.trimToNull(server);
	}

	public String getUsername() {
		return this.username;
	}

	public void setUsername(final String username) {
		this.username = StringUtils.trimToNull(username);
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	/**
	 * Returns null without a user name, so callers can omit the Authorization header; a null
	 * password is encoded as empty.
	 */
	public String toBasicAuthentication() {
		return StringUtils.isNotBlank(this.username) ? EnDecrypt.encodeCredentials(this.username
				, StringUtils.defaultString(this.password)) : null;
	}

	/**
	 * The "Basic " prefix must match exactly, including case; other values give null. The decoded
	 * connection has no server.
	 */
	public static RemoteConnection fromBasicAuthentication(final String authentication) {
		if (StringUtils.startsWith(authentication, EnDecrypt.BASIC)) {
			final String[] credentials = EnDecrypt.decodeCredentials(authentication);

			return new RemoteConnection(null, credentials[0], credentials[1]);
		}

		return null;
	}

	public String getAbsoluteUrl(final String url) {
		return (this.server != null && !StringUtils.startsWithAny(url, new String[] {"http://", "https://", this.server}))
				? this.server + url : url;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal connections hash alike.
		return (this.server != null ? this.server.hashCode() : 0)
				^ (this.username != null ? this.username.hashCode() : 0)
				^ (this.password != null ? this.password.hashCode() : 0);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj instanceof RemoteConnection) {
			final RemoteConnection other = (RemoteConnection)obj;

			return StringUtils.equals(this.server, other.getServer())
					&& StringUtils.equals(this.username, other.getUsername())
					&& StringUtils.equals(this.password, other.getPassword());
		}

		return false;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Produces the form the String constructor parses, "user/password@server". A blank
		// password is dropped. Without a user name, only the server is returned, or "" if that is
		// null too.
		if (StringUtils.isNotBlank(this.username)) {
			final StringBuilder buf = new StringBuilder(128);

			buf.append(this.username);

			if (StringUtils.isNotBlank(this.password)) {
				buf.append("/").append(this.password);
			}

			if (this.server != null) {
				buf.append("@").append(this.server);
			}

			return buf.toString();
		}

		return StringUtils.defaultString(this.server);
	}

	/*
	 * The connection as a map, or null if there is no server
	 */
	public Map<String, Object> asMap() {
		Map<String, Object> result = null;

		if (this.server != null) {
			// The LinkedHashMap keeps the key order server, username, password; valueOf reads the
			// same keys back.
			result = new LinkedHashMap<>(4);

			result.put("server", this.server);

			if (this.username != null) {
				result.put("username", this.username);
			}

			if (this.password != null) {
				result.put("password", this.password);
			}
		}

		return result;
	}

	/**
	 * An existing RemoteConnection is returned as the same instance. A map or JsonNode needs a
	 * textual "server" entry or the result is null, and user or password entries that are not
	 * strings become null. Any other type also gives null.
	 */
	public static RemoteConnection valueOf(final Object object) {
		RemoteConnection result = null;

		if (object != null) {
			if (object instanceof RemoteConnection) {
				result = (RemoteConnection)object;
			} else if (object instanceof String) {
				result = new RemoteConnection((String)object);
			} else if (object instanceof Map) {
				final Map<?, ?> props = (Map<?, ?>)object;
				final Object server = props.get("server");

				if (server instanceof String) {
					final Object username = props.get("username");
					final Object password = props.get("password");

					result = new RemoteConnection((String)server
							, (username instanceof String) ? (String)username : null
							, (password instanceof String) ? (String)password : null);
				}
			} else if (object instanceof JsonNode) {
				final JsonNode server = ((JsonNode)object).get("server");

				if (server != null && server.isTextual()) {
					final JsonNode username = ((JsonNode)object).get("username");
					final JsonNode password = ((JsonNode)object).get("password");

					result = new RemoteConnection(server.asText()
							, (username != null && username.isTextual()) ? username.asText() : null
							, (password != null && password.isTextual()) ? password.asText() : null);
				}
			}
		}

		return result;
	}
}
