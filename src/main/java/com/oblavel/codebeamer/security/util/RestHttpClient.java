/*
 * A RestTemplate bound to one RemoteConnection. Each execute call resolves relative URLs against
 * the connection's server. RequestFactory adds the connection's Basic Authorization header to each
 * request and sets DefaultHostNameVerifier on HTTPS connections. Optional interceptors wrap
 * RequestFactory through InterceptingRequestFactory; for example, CookieHandlerInterceptor carries
 * cookies from one response to later requests. Only a multipart form converter and a JSON
 * converter are registered.
 */
package com.oblavel.codebeamer.security.util;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.InterceptingClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Generic REST client which handles Basic Authentication and relative URLs of a remote server
 *
 *
 */
public class RestHttpClient extends RestTemplate {

	/**
	 * Request factory which adds Basic Authentication and verifies HTTPS host names with the {@link DefaultHostNameVerifier}
	 *
	 *
	 */
	public static class RequestFactory extends SimpleClientHttpRequestFactory {

		/**
		 * Static, so one verifier instance serves every factory.
		 */
		private static final DefaultHostNameVerifier hostNameVerifier = new DefaultHostNameVerifier();

		private RemoteConnection credentials;

		public RequestFactory(final RemoteConnection credentials) {
			this.credentials = credentials;
		}

		@Override
		protected void prepareConnection(final HttpURLConnection connection, final String httpMethod) throws IOException {
			super.prepareConnection(connection, httpMethod);

			if (connection instanceof HttpsURLConnection) {
				((HttpsURLConnection)connection).setHostnameVerifier(hostNameVerifier);
			}

			if (this.credentials != null) {
				// The header is built again for each connection from the referenced
				// RemoteConnection, so credentials changed on it apply to the next request.
				final String basicAuth = this.credentials.toBasicAuthentication();

				if (basicAuth != null) {
					connection.setRequestProperty("Authorization", basicAuth);
				}
			}
		}
	}

	public static class CookieHandlerInterceptor implements ClientHttpRequestInterceptor {

		private CookieHandler cookieHandler;

		public CookieHandlerInterceptor() {
			// A null store makes CookieManager use an in-memory one, and ACCEPT_ALL keeps cookies
			// from any server. Cookies are shared only by requests going through the same
			// interceptor instance.
			this(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		}

		public CookieHandlerInterceptor(final CookieHandler cookieHandler) {
			this.cookieHandler = cookieHandler;
		}

		/* (non-Javadoc)
		 * @see org.springframework.http.client.ClientHttpRequestInterceptor#intercept(org.springframework.http.HttpRequest, byte[], org.springframework.http.client.ClientHttpRequestExecution)
		 */
		@Override
		public ClientHttpResponse intercept(final HttpRequest request, final byte[] body, final ClientHttpRequestExecution execution) throws IOException {
			final List<String> cookies = this.cookieHandler.get(request.getURI(), request.getHeaders()).get("Cookie");

			if (cookies != null && cookies.size() > 0) {
				// Replaces any Cookie header on the request, and only when the handler has cookies
				// for this URI.
				request.getHeaders().put("Cookie", cookies);
			}

			final ClientHttpResponse result = execution.execute(request, body);

			// Hands the response headers to the handler, which stores any cookies they set for
			// later requests.
			this.cookieHandler.put(request.getURI(), result.getHeaders());

			return result;
		}

	}

	public static class InterceptingRequestFactory extends InterceptingClientHttpRequestFactory {

		private ClientHttpRequestFactory requestFactory;

		@SuppressWarnings("unchecked")
		public InterceptingRequestFactory(final ClientHttpRequestFactory requestFactory, final List<? extends ClientHttpRequestInterceptor> interceptors) {
			// The cast lets callers pass a list of an interceptor subtype, such as
			// List<CookieHandlerInterceptor>.
			super(requestFactory, (List<ClientHttpRequestInterceptor>)interceptors);
			// Kept so getRequestFactory can expose the wrapped factory.
			this.requestFactory = requestFactory;
		}

		public InterceptingRequestFactory(final RemoteConnection server, final List<? extends ClientHttpRequestInterceptor> interceptors) {
			this(new RequestFactory(server), interceptors);
		}

		public ClientHttpRequestFactory getRequestFactory() {
			return this.requestFactory;
		}
	}

	private RemoteConnection server;

	public RestHttpClient(final ClientHttpRequestFactory requestFactory) {
		super(requestFactory);

		final MappingJackson2HttpMessageConverter jsonConverter = new MappingJackson2HttpMessageConverter();
		final FormHttpMessageConverter multiPartConverter = new FormHttpMessageConverter();

		multiPartConverter.addPartConverter(jsonConverter);

		// Replaces the template's default converters. The form converter comes before the JSON
		// converter, and it also uses the JSON converter for JSON parts.
		final List<HttpMessageConverter<?>> converters = new ArrayList<>(4);

		converters.add(multiPartConverter);
		converters.add(jsonConverter);

		setMessageConverters(converters);

	}

	public RestHttpClient(final RemoteConnection server) {
	    this(new RequestFactory(server));

	    // The connection is also kept for absoluteUrl; with the factory-only constructor, it stays
	    // null and URLs pass through unchanged.
	    this.server = server;
	}

	public RestHttpClient(final RemoteConnection server, final List<? extends ClientHttpRequestInterceptor> interceptors) {
		// A null or empty list skips the intercepting wrapper.
		this((interceptors != null && interceptors.size() > 0)
				? new InterceptingRequestFactory(server, interceptors)
				: new RequestFactory(server));

	    this.server = server;
	}

	protected RemoteConnection getServer() {
		return this.server;
	}

	public SimpleClientHttpRequestFactory getSimpleRequestFactory() {
		ClientHttpRequestFactory requestFactory = super.getRequestFactory();

		// Unwraps one level of InterceptingRequestFactory; any other factory type that is not a
		// SimpleClientHttpRequestFactory gives null.
		if (requestFactory instanceof InterceptingRequestFactory) {
			requestFactory = ((InterceptingRequestFactory)requestFactory).getRequestFactory();
		}

		return (requestFactory instanceof SimpleClientHttpRequestFactory) ? (SimpleClientHttpRequestFactory)requestFactory : null;
	}

	/*
	 * GET request with the given additional headers
	 */
    public <T> T get(String url, HttpHeaders headers, ResponseExtractor<T> responseExtractor, Object... urlVariables) throws RestClientException {
        // Calling super.execute skips this class's overrides, so absoluteUrl is applied only once.
        return super.execute(absoluteUrl(url), HttpMethod.GET,
        	new RequestCallback() {

				@Override
				public void doWithRequest(final ClientHttpRequest request) throws IOException {
					if (headers != null && !headers.isEmpty()) {
						// putAll replaces request headers that have the same names.
						request.getHeaders().putAll(headers);
					}
				}
			}
        	, responseExtractor, urlVariables);
    }

	@Override
	public <T> T execute(String url, HttpMethod method, RequestCallback requestCallback, ResponseExtractor<T> responseExtractor,
			Object... urlVariables) throws RestClientException {
		// RestTemplate's String-URL convenience methods go through these overloads, so they also
		// accept relative URLs.
		return super.execute(absoluteUrl(url), method, requestCallback, responseExtractor, urlVariables);
	}

	@Override
	public <T> T execute(String url, HttpMethod method, RequestCallback requestCallback, ResponseExtractor<T> responseExtractor,
			Map<String, ?> urlVariables) throws RestClientException {
		return super.execute(absoluteUrl(url), method, requestCallback, responseExtractor, urlVariables);
	}

	protected String absoluteUrl(final String url) {
		// Without a connection, the URL is used unchanged.
		return (this.server != null) ? this.server.getAbsoluteUrl(url) : url;
	}
}
