/*
 * Pairs a file with its Tika media type and answers the name and type questions used to build
 * attachment names and wiki markup.
 */
package com.oblavel.doorsbridge.ole;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.tika.mime.MediaType;

public class MediaFile {

	public static final MediaType PNG = MediaType.image("png");
	public static final MediaType WMF = MediaType.application("x-msmetafile");
	public static final MediaType EXCEL = MediaType.application("vnd.ms-excel");
	public static final MediaType SPREADSHEET = MediaType.application("vnd.openxmlformats-officedocument.spreadsheetml.sheet");
	
	private File file;
	private MediaType type;
	
	public MediaFile(File file, MediaType type) {
		this.file = file;
		this.type = type;
	}
	
	public File getFile() {
		return file;
	}

	public MediaType getType() {
		return type;
	}
	
	/** @return file extension (without leading dot) */
	public String getFileExt() {
		// "a.b.png" gives "png"; a name with no dot gives an empty string.
		return StringUtils.substringAfterLast(this.file.getName(), ".");
	}
	
	/** @return file name including basename and file extension (extension without leading dot) */
	public String getFileName(String basename) {
		// With basename "Object1" and file "thumbnail_x.png" this gives "Object1.png"; a blank
		// basename gives the file's own name.
		return (StringUtils.isBlank(basename) ? this.file.getName() : basename + "." + getFileExt());
	}
	
	public boolean isExcel() {
		// Covers both the legacy Excel type and the OOXML spreadsheet type; a null type is never
		// Excel.
		return (this.type != null && (this.type.equals(EXCEL) || this.type.equals(SPREADSHEET))) ? true : false;
	}

	public boolean isImage() {
		// Only the top-level type is checked, so image/png counts but WMF, an application type,
		// does not.
		return (this.type != null && StringUtils.equals(this.type.getType(), "image")) ? true : false;
	}

	@Override
	public String toString() {
		return file + " (" + type + ")";
	}
}
