package com.oblavel.doorsbridge.ole;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.tika.mime.MediaType;

/**
 * A file plus MediaType
 */
public class MediaFile {
	
	/** image/png */
	public static final MediaType PNG = MediaType.image("png");
	
	/** image/wmf, as Tika detects it */
	public static final MediaType WMF = MediaType.image("wmf");
	
	/** image/emf */
	public static final MediaType EMF = MediaType.image("emf");
	
	/** application/vnd.ms-excel */
	public static final MediaType EXCEL = MediaType.application("vnd.ms-excel");
	
	/** application/vnd.openxmlformats-officedocument.spreadsheetml.sheet */
	public static final MediaType SPREADSHEET = MediaType.application("vnd.openxmlformats-officedocument.spreadsheetml.sheet");
	
	private File file;
	private MediaType type;
	
	/**
	 * 
	 * @param file a readable File on disk
	 * @param type MediaType of the file
	 */
	public MediaFile(File file,MediaType type) {
		this.file = file;
		this.type = type;
	}
	
	/**
	 * @return a readable File on disk
	 */
	public File getFile() {
		return file;
	}
	
	/**
	 * @return MediaType of the file
	 */
	public MediaType getType() {
		return type;
	}
	
	/**
	 * @return length of the file
	 */
	public long length() {
		// A missing file also yields 0, because File.length() returns 0 for a path that does not
		// exist, so callers use length() > 0 as an "exists and is non-empty" test.
		return file != null ? file.length() : 0;
	}
	
	/**
	 * @return file extension without dot
	 */
	public String getFileExt() {
		// Takes the text after the last dot, so "a.b.png" gives "png"; a name without a dot gives
		// an empty string.
		return StringUtils.substringAfterLast(file.getName(),".");
	}
	
	/**
	 * Combines the specified basename with the file extension.
	 * @param basename desired file basename (null or empty string to preserve file name)
	 * @return filename with extension
	 */
	public String getFileName(String basename) {
		// A non-blank basename keeps only the extension, so basename "Object3" with file "x.emf"
		// gives "Object3.emf"; a blank one returns the stored name unchanged.
		return StringUtils.isBlank(basename) ? file.getName() : basename + "." +getFileExt();
	}
	
	/**
	 * @return true if this MediaFile is an Excel Spreadsheet
	 */
	public boolean isExcel() {
		if (type != null && (type.equals(EXCEL) || type.equals(SPREADSHEET))) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return true if this MediaFile is an Image
	 */
	public boolean isImage() {
		// image/emf counts as a metafile rather than an image, so callers send it to PNG
		// conversion instead of linking it directly.
		if (type != null && StringUtils.equals(type.getType(), "image") && !isWindowsMetaFile()) {
			return true;
		}
		return false;
	}

	/**
	 * @return true if this MediaFile is a Windows Metafile
	 */
	public boolean isWindowsMetaFile() {
		if (type != null && (type.equals(WMF) || type.equals(EMF))) {
			return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		return file + " (" + type + ")";
	}
}
