package com.oblavel.codebeamer.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * I/O stream proxy, delegates to the real stream when reading but closes the stream
 * as soon as the end of file is reached.
 */
public class AutoClosingInputStream extends FilterInputStream {

	private final static Logger logger = LogManager.getLogger(AutoClosingInputStream.class);

	/**
	 * {@link Consumer} implementation to delete the file on closing. Useful if the
	 * data in the stream is not needed any more after {@link #close() closing}.   
	 */
	public static final Consumer<File> DeleteOnClose = new Consumer<File>() {
		@Override
		public void accept(File file) {
			file.delete();
		}
		
		@Override
		public String toString() {
			return "DeleteOnClose";
		}
	};

	private File file = null;
	private transient Consumer<File> onClose = null;

	public AutoClosingInputStream(File file) throws FileNotFoundException {
		super(null);
		checkFileReadable(file);
		
		this.file = file;
	}
	
	public AutoClosingInputStream setOnClose(Consumer<File> onClose) {
		this.onClose = onClose;
		
		return this;
	}

	/**
	 * Checks if everything is fine with the file.
	 * @param file the file to check
	 * @throws NullPointerException thrown when the file is null
	 * @throws FileNotFoundException thrown when the file doesn't exist or is not readable 
	 */
	private static void checkFileReadable(File file) throws FileNotFoundException {
		if (file == null) {
			throw new NullPointerException("file mustn't be null");
		}
		if (!file.exists()) {
			throw new FileNotFoundException(file.getPath());
		}
		if (!file.canRead()) {
			throw new FileNotFoundException(file.getPath() + " is not readable");
		}
	}

	public AutoClosingInputStream(InputStream inputStream) {
		super(inputStream);
	}

	protected void ensureFileOpen() throws FileNotFoundException {
		if (in == null && file != null) {
			in = new BufferedInputStream(new FileInputStream(file));
		}
	}

	private int checkEOF(int len) throws IOException {
		if ((len == 0 && super.available() == 0) || len == -1) {
			close();
		}
		return len;
	}

	@Override
	public int read() throws IOException {
		ensureFileOpen();
		// the result is a byte value, not a length: a zero byte is data, only -1 is the end of file
		int value = in == null ? -1 : super.read();
		return value == -1 ? checkEOF(value) : value;
	}

	@Override
	public int read(byte[] b) throws IOException {
		ensureFileOpen();
		return in == null ? -1 : checkEOF(super.read(b));
	}

	@Override
	public int read(byte[] b, int off, int l) throws IOException {
		ensureFileOpen();
		return in == null ? -1 : checkEOF(super.read(b, off, l));
	}

	@Override
	public void close() throws IOException {
		try {
			if (in != null) {
				super.close();
			}
			in = null;
		} finally {
			if (onClose != null && file != null) {
				onClose.accept(file);
			}
			file = null;	//-- ensure not called twice, nor the file read again
		}
	}

	@Override
	public int available() throws IOException {
		if (in != null) {
			return super.available();
		}

		return file == null ? 0 : (int) file.length();
	}

	@Override
	public void reset() throws IOException {
		if (in != null) {
			super.reset();
		}
	}

	@Override
	public boolean markSupported() {
		// mark/reset not supported if the real stream is not available
		if (in != null && super.markSupported()) {
			return true;
		}
		return false;
	}

	@Override
	public void mark(int readlimit) {
		if (in != null) {
			super.mark(readlimit);
		}
	}

	@Override
	public long skip(long n) throws IOException {
		return in != null ? super.skip(n) : 0L;
	}

	@Override
	protected void finalize() throws Throwable {
		if (in != null) {
			if (file != null) {
				logger.warn(file.getAbsoluteFile() + " was not closed, closing now...");
			} else {
				logger.warn("Stream " + in + " was not closed, closing now...");
			}
		}
		close();
		super.finalize();
	}
}
