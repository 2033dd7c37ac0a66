/*
 * Writes an HTTP response body to a file, from a RestTemplate response or from a Spring MVC test
 * result. Both paths choose the target the same way. With no file set, they create a temp file
 * named after the Content-Disposition filename; with a directory, they create that name inside it;
 * otherwise they overwrite the given file. The chosen file is stored in the field, so a later call
 * writes to the same file.
 */
package com.oblavel.codebeamer.security.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.web.client.ResponseExtractor;

public class RestFileExtractor implements ResponseExtractor<File> {

	private File file;
	
	public RestFileExtractor() {
		this(null);
	}

	public RestFileExtractor(final File file) {
		this.file = file;
	}

	@Override
	public File extractData(final ClientHttpResponse response) throws IOException {
		final InputStream body = response.getBody();

		if (body != null) {
			try {
				//extract filename, without any path parts
				final String name = FilenameUtils.getName(StringUtils.substringBetween(
						response.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION), "filename=\"", "\""));

				if (this.file == null) {
					// File.createTempFile rejects prefixes under three characters, hence the '_'
					// padding: "a.txt" gives prefix "a__" and suffix ".txt". Without a header the
					// prefix is "download" and the suffix null, so createTempFile uses ".tmp".
					final String prefix = StringUtils.rightPad(StringUtils.defaultIfEmpty(StringUtils.substringBeforeLast(name, "."), "download"), 3, '_');
					final String suffix = StringUtils.substringAfterLast(name, ".");

					this.file = File.createTempFile(prefix, (suffix != null) ? "." + suffix : null);
				} else if (this.file.isDirectory()) {
					this.file = new File(this.file, StringUtils.defaultIfEmpty(name, "download"));
				}

				final OutputStream out = new FileOutputStream(this.file);

				try {
					// copyLarge streams the body into the file. Both streams are closed in finally
					// blocks even if copying fails.
					IOUtils.copyLarge(body, out);
				} finally {
					IOUtils.closeQuietly(out);
				}
			} finally {
				IOUtils.closeQuietly(body);
			}
		}

		return this.file;
	}

	public File extractData(final MvcResult result) throws IOException {
		final byte[] body = result.getResponse().getContentAsByteArray();

		// An empty body writes nothing and returns the current field, which is null if no file was
		// given.
		if (body != null && body.length > 0) {
			//extract filename, without any path parts
			final String name = FilenameUtils.getName(StringUtils.substringBetween(
					result.getResponse().getHeader(HttpHeaders.CONTENT_DISPOSITION), "filename=\"", "\""));

			if (this.file == null) {
				final String prefix = StringUtils.rightPad(StringUtils.defaultIfEmpty(StringUtils.substringBeforeLast(name, "."), "download"), 3, '_');
				final String suffix = StringUtils.substringAfterLast(name, ".");

				this.file = File.createTempFile(prefix, (suffix != null) ? "." + suffix : null);
			} else if (this.file.isDirectory()) {
				this.file = new File(this.file, StringUtils.defaultIfEmpty(name, "download"));
			}

			final OutputStream out = new FileOutputStream(this.file);

			try {
				IOUtils.copyLarge(new ByteArrayInputStream(body), out);
			} finally {
				IOUtils.closeQuietly(out);
			}
		}

		return this.file;
	}
}
