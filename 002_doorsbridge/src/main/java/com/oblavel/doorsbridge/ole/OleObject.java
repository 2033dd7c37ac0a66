/*
 * Holds one embedded OLE object, named after its ".ole" file, and collects its parts as a Tika
 * EmbeddedResourceHandler. Each part is saved in the same folder as the ".ole" file: parts named
 * "thumbnail_" become the preview, all others the content. needsPreview and showPreview decide
 * which part is shown. getURI and getAttachment give the folder-relative path and the attachment
 * name that callers put into JSON and wiki markup.
 */
package com.oblavel.doorsbridge.ole;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.extractor.EmbeddedResourceHandler;
import org.apache.tika.mime.MediaType;

public class OleObject implements EmbeddedResourceHandler {

	private File file;
	private String basename;
	
	private MediaFile preview;
	private MediaFile content;

	public OleObject(File file) {
		this.file = file;
		this.basename = getBasename(file.getName());
	}
	
	public static String getBasename(String name) {
		int sepIdx = StringUtils.lastIndexOf(name, '.');
	    // The separator must be after index 0, so ".ole" stays whole while "Object1.ole" gives
	    // "Object1".
	    return ((sepIdx > 0) ? name.substring(0, sepIdx) : name);
	}
	
	public File getFolder() {
		return this.file.getParentFile();
	}

	public File getFile() {
		return file;
	}

	public String getBasename() {
		return basename;
	}

	public MediaFile getPreview() {
		return preview;
	}

	public OleObject setPreview(MediaFile preview) {
		this.preview = preview;
		return this;
	}

	public MediaFile getContent() {
		return content;
	}

	public OleObject setContent(MediaFile content) {
		this.content = content;
		return this;
	}
	
	public boolean needsPreview() {
		// True when content exists and is neither an image nor a spreadsheet, so only an image
		// preview can stand for it.
		return (this.content != null
				&& !this.content.isImage()
				&& !this.content.isExcel()) ? true : false;
	}
	
	public boolean showPreview() {
		// The preview is shown only when it is an image and either there is no content or the
		// content needs a preview.
		return (this.preview != null
				&& this.preview.isImage()
				&& (this.content == null || needsPreview())) ? true : false;
	}

	public String getURI(MediaFile part) {
		return getFolder().getName() + "/" + part.getFile().getName();
	}
	
	public String getAttachment(MediaFile part, boolean unique) {
		// With unique, idx is 0 and fails the test below, so the part keeps its own name.
		// Otherwise basename "Obj-T12" gives idx 3, the name "12" and, for a PNG, "12.png". If
		// "-T" is absent or at index 0, the part also keeps its own name.
		int idx = (unique ? 0 : StringUtils.indexOf(this.basename, "-T"));
		return part.getFileName((idx > 0) ? this.basename.substring(idx + 2) : null);
	}
	
	@Override
	public void handle(String filename, MediaType mediaType, InputStream stream) {
		boolean isPreview = StringUtils.startsWith(filename, "thumbnail_");
		// Only the first thumbnail is kept; later thumbnails are ignored and their streams are not
		// read.
		if (isPreview && this.preview != null) {
			return;
		}
		if (isPreview || StringUtils.startsWith(filename, "file_")) {
			// "thumbnail_x.png" or "file_x.xlsx" is renamed to basename plus the original
			// extension, e.g. "Object1.xlsx"; where the other part of the same type already has
			// that name, this one becomes "Object1-thumbnail_x.png", so that neither overwrites
			// the other.
			String name = this.basename + "." + StringUtils.substringAfterLast(filename, ".");
			MediaFile other = isPreview ? this.content : this.preview;
			filename = (other != null && name.equals(other.getFile().getName())) ? this.basename + "-" + filename : name;
		}
		// The name comes from the embedded data, so the part is written only if the resolved file
		// lies directly in the object's folder.
		File outFile = new File(getFolder(), filename);
		if (!isDirectChild(getFolder(), outFile)) {
			OleObjectExtractor.logger.warn("Could not save " + filename + " to : " + outFile);
			return;
		}
		try {
			OutputStream out = new FileOutputStream(outFile);
			try {
				IOUtils.copyLarge(stream, out);
			} finally {
				IOUtils.closeQuietly(out);
			}
		} catch (Throwable ex) {
			OleObjectExtractor.logger.warn("Could not save " + filename + " to : " + outFile, ex);
			// On any failure the partial file is deleted and neither preview nor content changes.
			FileUtils.deleteQuietly(outFile);
			return;
		}
		if (isPreview) {
			this.preview = new MediaFile(outFile, mediaType);
		} else {
			// A later non-thumbnail part replaces the content reference but leaves the earlier
			// file on disk.
			this.content = new MediaFile(outFile, mediaType);
		}
	}

	private static boolean isDirectChild(File folder, File file) {
		try {
			// A null folder is compared as the working directory; canonical paths resolve ".." and
			// links before the parents are compared.
			File base = (folder != null ? folder : new File(".")).getCanonicalFile();
			File parent = file.getCanonicalFile().getParentFile();
			return base.equals(parent);
		} catch (IOException ex) {
			return false;
		}
	}
}
