/*
 * Identifies image formats in two ways and re-encodes images as PNG: for a file, ImageIO is asked
 * which readers accept it; for a byte array, the leading bytes are compared with each enum
 * constant's stored prefix. Each constant carries a prefix, a file extension and a media type. I/O
 * failures give an empty list or null rather than an exception.
 */
package com.oblavel.codebeamer.utils.images;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tika.mime.MediaType;

public class ImageFormats {
	
	public enum ImageFormat {
		BMP(new byte[] { 0x42, 0x4D }, "bmp"),
		JPEG(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF }, "jpg"),
		GIF(new byte[] { 0x47, 0x49, 0x46, 0x38 }, "gif"),
		PNG(new byte[] { (byte) 0x89, 0x50, 0x4E, 0x47 }, "png"),
		TIFF(new byte[] {}, ""),
		WMF(new byte[] {}, "wmf"),
		EMF(new byte[] {}, "emf"),
		OLE(new byte[] {}, "", MediaType.application("")),
		NOT_IDENTIFIED(null, "");

		private byte[] prefix;
		private String fileExtension;
		private MediaType mediaType;

		private ImageFormat(byte[] bytePrefix, String fileExtension) {
			this(bytePrefix, fileExtension, null);
		}

		/**
		 * With no media type given and a non-blank extension, the type is built as
		 * image/<extension>, so "png" gives image/png; constants with a blank extension and no
		 * explicit type keep a null media type.
		 */
		private ImageFormat(byte[] bytePrefix, String fileExtension, MediaType mediaType) {
			this.prefix = bytePrefix;
			this.fileExtension = fileExtension;
			if (mediaType == null && !StringUtils.isBlank(fileExtension)) {
				mediaType = MediaType.image(fileExtension);
			}
			this.mediaType = mediaType;
		}

		public String getExtension() {
			return fileExtension;
		}
		
		public MediaType getMediaType() {
			return mediaType;
		}

	}

	private static final Logger logger = LogManager.getLogger(ImageFormats.class);

	public static List<String> detectImageFormat(final File imageFile) {
		List<String> formats = new ArrayList<>();
		try {
			ImageInputStream iis = ImageIO.createImageInputStream(imageFile);
			try {
				Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
			
				// Every registered reader that claims the stream adds its lower-cased format name,
				// so one file can yield several names or none.
				while (readers.hasNext()) {
					String name = readers.next().getFormatName();
				
					if (name != null) {
						formats.add(name.toLowerCase());
					}
				}
			}
			finally {
				iis.close();
			}			
		} catch (Exception ignored) {
			if (logger.isDebugEnabled()) {
				logger.debug("Ingored", ignored);
			}
		}
		
		return formats;
	}
	
	public static ImageFormat detectImageFormat(byte[] imgBytes) {
		if (imgBytes == null) {
			return ImageFormat.NOT_IDENTIFIED;
		}
		// Constants are tried in declaration order and the first whose whole prefix matches the
		// start of the array wins; an array shorter than a prefix skips that constant.
		for (ImageFormat elem : ImageFormat.values()) {
			// formats without a known prefix are not detected from bytes
			if(elem.prefix == null || elem.prefix.length == 0) {
				continue;
			}
			if (imgBytes.length >= elem.prefix.length) {
				boolean mismatch = false;
				for (int i = 0; i < elem.prefix.length; i++) {
					if (elem.prefix[i] != imgBytes[i]) {
						mismatch = true;
					}
				}
				if (mismatch) {
					// try next format
					continue;
				}
				
				return elem;
			}
		}
		return ImageFormat.NOT_IDENTIFIED;
	}
	
	public static byte[] convertToPNG(byte[] imageBytes) {
		try {
			// ImageIO.read returns null when no installed reader recognises the bytes, which
			// becomes a null result here.
			BufferedImage srcImage = ImageIO.read(new ByteArrayInputStream(imageBytes));
			if(srcImage == null) {
				return null;
			}
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			ImageIO.write(srcImage, "png", byteOut);
			if(byteOut.size() <= 0) {
				return null;
			}
			return byteOut.toByteArray();
		} catch (IOException e) {
			// I/O errors are printed and also end in null, so a caller cannot tell them apart from
			// unrecognised data.
			e.printStackTrace();
		}
		return null;
	}
}
